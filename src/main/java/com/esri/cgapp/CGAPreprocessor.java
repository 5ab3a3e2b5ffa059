package com.esri.cgapp;

import com.esri.cgac.Activator;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.corebounce.collections.CharList;
import org.corebounce.rcp.Log;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TypedRegion;
import org.eclipse.jface.text.rules.FastPartitioner;

/**
 * Preprocesses CGA code: comments are replaced by blanks (keeping line breaks),
 * '\r' characters are replaced by blanks, and a '\r' marker is inserted before
 * the line break that precedes each top-level definition.
 */

public class CGAPreprocessor
{
	private static final Log log = Activator.getDefault().log;

	/**
	 * Returns the preprocessed code.
	 * 
	 * @param orig The original code.
	 * 
	 * @return The preprocessed code.
	 */
	
	public static String preprocess(final String orig)
	{
		// The extra 1024 chars leave room for the leading newline and the inserted '\r' markers
		// without regrowing.
		final CharList result = new CharList(orig.length() + 1024);
		
		try
		{
			// A leading '\n' means a definition on the first line is also preceded by a line
			// break, so it can be marked like any other.
			result.add('\n');
			final int orig_off = 1;
			final int orig_len = orig.length();
			
			result.add(orig);
			// The backing array is edited in place; indices run 1..orig_len because of the leading
			// '\n'.
			final char[] orig_buf = result._getArray();
			
			// Replace '\r' by ' ', so we don't double count line numbers,
			// or generate duplicate line seperators:
			for (int i = orig_off; i <= orig_len; ++i)
				if (orig_buf[i] == '\r')
					orig_buf[i] = ' ';
			
			// We collect the partitions in a list, as we create them, in
			// order to do a final pass over them:
			final LinkedList<ITypedRegion> regions = new LinkedList<ITypedRegion>();
			
			// Same length as the document, with comment characters blanked, so region offsets
			// index both texts.
			final StringBuffer orig_noncomment = new StringBuffer(); // Just for partitioning purposes only
			
			// Create a (filtered) document.  We will use this document to
			// compute the partitioning, then we'll use the partitions to
			// preprocess the code:
			final Document document = new Document(result.toString());
			
			// Compute the partitioning:
			final FastPartitioner partitioner  = new FastPartitioner(new CGAPartitionScanner(), CGAPartitionScanner.getContentTypes());
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
			
			// Now use the partitioning as line lexer
			TypedRegion def = null; // The partition as we grow this
			// Adjacent default and comment regions are merged into one default region; strings and
			// other regions end it.
			for (ITypedRegion region : partitioner.computePartitioning(0, document.getLength()))
			{
				if (region.getType().equals(IDocument.DEFAULT_CONTENT_TYPE))
				{	// Default region. Append to current def, if any
					def = growDefault(def, region);
					
					// Going to parse over the default text. To facilitate the
					// DEF_SUFFIX pattern, which needs to detect EOF during lookahead,
					// we need the global EOF there. So save the default at this point:
					orig_noncomment.append(document.get(region.getOffset(), region.getLength()));
				}
				else if (region.getType().equals(CGAScanner.ContentType.CGA_COMMENT.name()) ||
				         region.getType().equals(CGAScanner.ContentType.CGA_SL_COMMENT.name()))
				{	// Comment.  Add whitespace to current def, if any,
					// but keep line numbers:
					def = growDefault(def, region);
					
					// Keep line numbers:
					for (int i = region.getOffset(), end_off = i + region.getLength(); i < end_off; ++i)
						orig_noncomment.append(document.getChar(i) == '\n' ? '\n' : ' ');
				}
				else
				{	// Not a default or comment.  Append to the regions:
					if (def != null)
					{	// We have a default region.  Add it before continuing
						// to the non-default region:
						regions.add(def);
						def = null;
					}
					regions.add(region);
					
					// Also save the non-comment text for the next pass
					orig_noncomment.append(document.get(region.getOffset(), region.getLength()));
				}
			}
			// Just in case, to ensure we do not loose default / comment region without
			// "proper"  (i.e. non-default/non-comment) terminator
			if (def != null)
				regions.add(def);
			
			partitioner.disconnect();
			
			result.clear();
			
			// Never set to true in this method, so the "\n" prefix and final newline are not
			// added.
			boolean line = false; // True, if we are currently in a multi-partition line
			int brc = 0; // The nesting count of curly brackets
			
			for (ITypedRegion region : regions)
			{
				if (region.getType().equals(IDocument.DEFAULT_CONTENT_TYPE))
				{	// Default region, taken from the comment-free text:
					// Text comes from orig_noncomment, so comments are already blank here.
					final String str = (line ? "\n" : "") + substring(orig_noncomment, region.getOffset(), region.getLength());
					line = false;

					final Matcher m = DEF_SUFFIX.matcher(str);
					int j = 0; // The last match event
					// The matcher restarts at the end of the previous match; text between matches
					// is copied as part of the next piece.
					while (m.find(j))
					{	// Found a definition.  Check that it's not in an argument list
						try
						{
							int p1 = m.start(); // The pos (= index) of the char. before the DEF_SUFFIX
							
							// From the char before "=" or "-->", walk back over whitespace, an
							// optional argument list, more whitespace, the name, then spaces or
							// tabs.
							p1 = WS(p1, str); // Char before prev. WS
							
							// If the previous parenthesis is a closing one, then
							// skip until before the arglist:
							final char c = str.charAt(p1);
							if (c == ')')
							{
								p1 = arglist(p1, str);
							}
							
							int p2 = WS(p1, str); // Char before prev. WS
							p2 = ID(p2, str); // The char. before the identifier before the '='
							p2 = TS(p2, str); // Char. before prev. TS
							
							final char c2 = str.charAt(p2);
							
							// If it's a termination sign:
							if (c2 == '\n')
							{	// If we are at the top level (no open braces), then we split the '=':
								// brc carries depth from earlier regions; countBraces adds depth
								// within this string up to p2.
								if (brc + countBraces(str, p2) == 0)
								{	// Copy all chars up to p2, emit '\r',
									// copy chars from p2 to m.end()
									
									result.add(str.substring(j, p2));
									// The '\r' goes right before the '\n' preceding the
									// definition; all original '\r' were blanked earlier, so each
									// '\r' in the output is a marker.
									result.add('\r');
									result.add(str.substring(p2, m.end()));
								}
								else
								{
									result.add(str.substring(j, m.end()));
								}
							}
							else
							{
								// Detect special "suffix keywords" in the context of the previous
								// identifier.  This is keywords like attr and const.
								
								// Look for the previous identifier:
								int p3 = ID(p2, str);
								// Everything after the char before the previous word, so
								// startsWith checks whether that word is attr or const.
								final String orig_keyword = str.substring(p3 + 1); // Cut off the char before the identifier
								
								p3 = TS(p3, str); // Char. before prev. TS
								
								final char c3 = str.charAt(p3);
								
								// For "attr x =" or "const x =" at line start, the marker goes
								// before the keyword's line break.
								if (c3 == '\n' && (orig_keyword.startsWith("attr") || orig_keyword.startsWith("const")))
								{	// Okay, we're in the context of an "suffix keyword"
									// Copy all chars up to p3, emit '\r',
									// copy chars from p3 to m.end()
									
									result.add(str.substring(j, p3));
									result.add('\r');
									result.add(str.substring(p3, m.end()));
								}
								else
								{
									result.add(str.substring(j, m.end()));
								}
							}
						}
						catch (final Exception ex)
						{	// Fall back to copying the match unchanged:
							result.add(str.substring(j, m.end()));
						}
						
						j = m.end();
					}
					
					// Copy remaining chars beyond the last match:
					result.add(str.substring(j));
					
					// Look for nesting of braces (in other words, curly bracket depth):
					brc += countBraces(str, str.length());
				}
				else
				{	// A non-default region, copied unchanged:
					result.add(substring(orig_noncomment, region.getOffset(), region.getLength()));
				}
			}
			
			if (line)
				result.add('\n');
		}
		catch (final Exception ex)
		{
			// On failure the partial result is returned, not the original text.
			log.severe("Error while pre-processing.", ex);
		}
		
		return result.toString();
	}
	
	// Naive approach, count open and closed curly braces.
	private static int countBraces(final String str, final int len)
	{
		int brc = 0;
		for (int i = 0; i < len; ++i)
		{
			if (str.charAt(i) == '{')
				++brc;
			else if (str.charAt(i) == '}')
				--brc;
		}
		return brc;
	}
	
	/**
	 * Walks back from a ')' to the char before its '(' over comma-separated names; stops early if
	 * no progress is made, so nested parentheses end the scan.
	 */
	private static int arglist(int p1, final String str)
	{
		if (str.charAt(p1--) != ')')
			throw new IllegalArgumentException();
		
		int p1_old = p1; // Varialbe used for checking that we don't get stuck in an inf. loop
		while (str.charAt(p1) != '(')
		{
			// Skip over previous top-level statement
			p1 = WS(p1, str);
			p1 = ID(p1, str);
			p1 = WS(p1, str);
			if (str.charAt(p1) == ',')
				--p1;
			if (p1 == p1_old)
				return p1;
			p1_old = p1;
		}
		if (str.charAt(p1) == '(')
			--p1;
		return p1;
	}
	
	/**
	 * WS, TS and ID each return the index of the first char before the run; they throw if the run
	 * reaches the start of str.
	 */
	private static int WS(int p, final String str)
	{
		while (CGAScanner.isWhitespace(str.charAt(p)))
			--p;
		return p;
	}
	
	private static int TS(int p, final String str)
	{
		while (str.charAt(p) == ' ' || str.charAt(p) == '\t')
			--p;
		return p;
	}
	
	private static int ID(int p, final String str)
	{
		while (CGAScanner.isIdPart(str.charAt(p)))
			--p;
		return p;
	}
	
	/**
	 * Extends def to the end of region, assuming region follows def.
	 */
	private static TypedRegion growDefault(final ITypedRegion def, final ITypedRegion region)
	{
		if (def == null)
			return new TypedRegion(region.getOffset(), region.getLength(), IDocument.DEFAULT_CONTENT_TYPE);
		final int offset = def.getOffset();
		final int end = region.getOffset() + region.getLength();
		return new TypedRegion(offset, end - offset, def.getType());
	}
	
	private static String substring(final StringBuffer sb, final int offset, final int length)
	{
		return sb.substring(offset, offset + length);
	}
	
	// TODO: Improve detection logic!
	public static Pattern DEF_SUFFIX = Pattern.compile("([^-]-->)|([^=<>!]=[^=])|([^=<>!]=\\z)");
}
