package com.esri.cgapp;

import com.esri.cgapp.CGAScanner.ContentType;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;

public class CGAPartitionScanner extends RuleBasedPartitionScanner
{
	public final static String ID = "com.procedural.lang.cga.partitioner"; //Name the partitioner
	private static String[] ALL_CONTENT_TYPES = null; // An accessor will initialize this
	
	/**
	 * Rules are tried in array order, so the single-line comment rules come before the multi-line
	 * comment rule and the string rule.
	 */
	public static IPredicateRule[] PARTITION_RULES = new IPredicateRule[] {
		new EndOfLineRule(ContentType.CGA_SL_COMMENT.getStart(),
			ContentType.CGA_SL_COMMENT.getNamedToken()),
		new EndOfLineRule(ContentType.CGA_SL_COMMENT.getEnd(),
			ContentType.CGA_SL_COMMENT.getNamedToken()),
		new MultiLineRule(ContentType.CGA_COMMENT.getStart(),
			ContentType.CGA_COMMENT.getEnd(),
			ContentType.CGA_COMMENT.getNamedToken()),
		new SingleLineRule(ContentType.CGA_STRING.getStart(),
			ContentType.CGA_STRING.getEnd(),
			ContentType.CGA_STRING.getNamedToken(),
			'\\')
	};
	
	/**
	 * Synchronized so the lazy array is built once even with concurrent callers; the same array is
	 * returned every time and callers must not modify it.
	 */
	public synchronized static String[] getAllContentTypes()
	{
		if (ALL_CONTENT_TYPES == null)
		{
			// One slot per ContentType plus one for the default content type.
			ALL_CONTENT_TYPES = new String[ContentType.values().length + 1];
			int i = 0;
			for (ContentType contentType : ContentType.values())
				ALL_CONTENT_TYPES[i++] = contentType.name();
			ALL_CONTENT_TYPES[i++] = IDocument.DEFAULT_CONTENT_TYPE;
		}
		return ALL_CONTENT_TYPES;
	}
	
	public CGAPartitionScanner()
	{
		super();
		
		setPredicateRules(PARTITION_RULES);
	}
	
	public static String[] getContentTypes()
	{
		return getAllContentTypes();
	}
	
	/**
	 * Returns null only for a null document; the cast requires doc to implement
	 * IDocumentExtension3.
	 */
	public static IDocumentPartitioner addPartitionScanner(IDocument doc)
	{
		if (doc != null)
		{
			/* extension3 allows associating a partitioner using the
			 * partitioner id. */
			IDocumentExtension3 extension3 = (IDocumentExtension3)doc;
			
			/* Lookup the partitioner. No need to repeat this work if we have
			 * already associated one with the document */
			IDocumentPartitioner partitioner = extension3.getDocumentPartitioner(CGAPartitionScanner.ID);
			// Reuse keeps one partitioner per document under ID, so repeated calls never connect a
			// second one.
			if (partitioner == null)
			{
				/* create the scanner and connect to document in code below */

				/* Create a partitioner for the document of the given document.  Use
				 * the FastPartitioner for best performance */
				partitioner = new FastPartitioner(new CGAPartitionScanner(), CGAPartitionScanner.getContentTypes());

				/* Connect the partitioner to the document.  Allow the
				 * partitioner to initialize itself on the document's
				 * content. */
				partitioner.connect(doc);
				
				/* associate this partitioner with the document */
				extension3.setDocumentPartitioner(CGAPartitionScanner.ID, partitioner);
			}
			return partitioner;
		}
		return null;
	}
}
