package com.esri.cgapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.junit.Test;

public class CGAPartitionScannerTest {

	/** The partitions as TYPE[text], with the default content type as DEFAULT. */
	private static String partitions(IDocument doc, IDocumentPartitioner partitioner) throws Exception {
		StringBuilder b = new StringBuilder();
		// The regions cover the whole document, so their texts joined give it back.
		for (ITypedRegion r : partitioner.computePartitioning(0, doc.getLength()))
			b.append(IDocument.DEFAULT_CONTENT_TYPE.equals(r.getType()) ? "DEFAULT" : r.getType()).append('[')
					.append(doc.get(r.getOffset(), r.getLength())).append("]\n");
		return b.toString();
	}

	@Test
	public void addPartitionScannerConnectsOnce() throws Exception {
		// The text ends in a line break, which belongs to the line comment's partition.
		Document doc = new Document("Lot --> color(\"#f00\") X // red\n");
		IDocumentPartitioner partitioner = CGAPartitionScanner.addPartitionScanner(doc);
		// A second call finds the partitioner already registered under ID and returns it.
		assertSame(partitioner, CGAPartitionScanner.addPartitionScanner(doc));
		assertSame(partitioner, doc.getDocumentPartitioner(CGAPartitionScanner.ID));
		assertEquals("DEFAULT[Lot --> color(]\nCGA_STRING[\"#f00\"]\nDEFAULT[) X ]\nCGA_SL_COMMENT[// red\n]\n",
				partitions(doc, partitioner));
	}

	@Test
	public void partitionBoundaries() throws Exception {
		// line comments end after their line break; a block comment spans lines and hides quotes and
		// "//"; a string hides comment starts and ends at its unescaped quote; "#" at the end of the
		// text ends there
		String text = "a = 1 // x \"y\"\n/* b\n \"c\" // */s = \"/* // # \\\" \" # z";
		Document doc = new Document(text);
		// Connected directly, so it is not registered under CGAPartitionScanner.ID.
		FastPartitioner partitioner = new FastPartitioner(new CGAPartitionScanner(), CGAPartitionScanner.getContentTypes());
		partitioner.connect(doc);
		assertEquals("DEFAULT[a = 1 ]\nCGA_SL_COMMENT[// x \"y\"\n]\nCGA_COMMENT[/* b\n \"c\" // */]\nDEFAULT[s = ]\n"
				+ "CGA_STRING[\"/* // # \\\" \"]\nDEFAULT[ ]\nCGA_SL_COMMENT[# z]\n", partitions(doc, partitioner));
	}
}
