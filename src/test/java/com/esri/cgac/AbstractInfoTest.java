/*
 * Checks the SAX info base classes by feeding small inline XML documents through minimal
 * subclasses. The cases are typed option attributes and arrays, codec file extensions with their
 * MIME types, and a rule file's style hierarchy and declared styles read from annotation
 * arguments.
 */
package com.esri.cgac;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.esri.lang.cga.ast.ITypedNode;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.swt.graphics.Image;
import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** The SAX handler bases, subclassed and fed XML as their callers do. */
public class AbstractInfoTest {

	/**
	 * Runs a new SAX parser over the string and returns the same handler, so a test reads its
	 * results straight off it.
	 */
	private static <H extends DefaultHandler> H parse(H handler, String xml) throws Exception {
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return handler;
	}

	/** Typed options: an Attribute element per key, array values as Item elements. */
	static class Options extends AbstractInfo {
		final Map<String, Object> values = new HashMap<String, Object>();
		private String key;

		@Override
		public void startElement(String uri, String local, String qName, Attributes attrs) {
			if ("Attribute".equals(qName)) {
				// The key is kept because endElement receives no attributes, and endAttribute
				// needs it to store the finished value.
				key = attrs.getValue("key");
				startAttribute(attrs, values);
			}
		}

		@Override
		public void endElement(String uri, String local, String qName) {
			if ("Attribute".equals(qName))
				endAttribute(key, values);
			else if ("Item".equals(qName))
				endItem();
		}
	}

	@Test
	public void typedAttributesAndArrays() throws Exception {
		Map<String, Object> v = parse(new Options(), "<Options>"
				+ "<Attribute key='scale' type='float' value='2.5'/><Attribute key='count' type='int' value='3'/>"
				+ "<Attribute key='flip' type='bool' value='true'/><Attribute key='name' type='str' value='x'/>\n"
				+ "<Attribute key='sizes' type='float_array'>\n <Item>1</Item>\n <Item>2.5</Item>\n</Attribute>\n"
				+ "<Attribute key='ids' type='int_array'><Item>4</Item></Attribute>"
				+ "<Attribute key='flags' type='bool_array'><Item>true</Item><Item>false</Item></Attribute>"
				+ "<Attribute key='tags' type='str_array'><Item>a</Item><Item>b c</Item></Attribute>"
				+ "<Attribute key='blob' type='blind' value='?'/></Options>").values;
		// assertEquals on Objects uses equals, so scalars must come back boxed as Double, Integer,
		// Boolean and String. Array types come back as primitive arrays, and the whitespace
		// between Item elements must add no entries.
		assertEquals(2.5, v.get("scale"));
		assertEquals(3, v.get("count"));
		assertEquals(true, v.get("flip"));
		assertEquals("x", v.get("name"));
		assertArrayEquals(new double[] { 1, 2.5 }, (double[]) v.get("sizes"), 0);
		assertArrayEquals(new int[] { 4 }, (int[]) v.get("ids"));
		assertArrayEquals(new boolean[] { true, false }, (boolean[]) v.get("flags"));
		assertArrayEquals(new String[] { "a", "b c" }, (String[]) v.get("tags"));
		// An attribute of type blind is not stored at all.
		assertFalse(v.containsKey("blob"));
	}

	static class Codec extends AbstractCodecInfo {
		Codec() {
			super("com.example.obj");
		}

		@Override
		public void startElement(String uri, String local, String qName, Attributes attrs) {
			if ("Codec".equals(qName)) {
				name = attrs.getValue("name");
				setFileExts(attrs.getValue("extensions"));
			}
		}
	}

	@Test
	public void fileExtensionsAndMIMETypes() throws Exception {
		Codec codec = parse(new Codec(), "<Codec name='Images' extensions='png;.jpg ; cga'/>");
		// The list is split at ';', trimmed and stripped of a leading dot, so "png;.jpg ; cga"
		// gives png, jpg and cga.
		assertArrayEquals(new String[] { "png", "jpg", "cga" }, codec.getFileExtensions());
		// Only png and jpg yield MIME types here; cga adds none, and the types are joined by
		// commas.
		assertEquals("image/png,image/jpeg", codec.getMIMETypes());
	}

	/** A rule file's annotations: Annotation elements holding typed, named Arg elements. */
	static class RuleFile extends AbstractRuleFileInfo {
		private CGAAnnot annot;

		RuleFile(String fullPrefix) {
			super(URI.create("file:/rules/a.cga"), fullPrefix);
		}

		@Override
		public void startElement(String uri, String local, String qName, Attributes attrs) {
			if ("RuleFile".equals(qName)) {
				annotations = new ArrayList<CGAAnnot>();
			} else if ("Annotation".equals(qName)) {
				annot = new CGAAnnot(attrs.getValue("name"));
				annotations.add(annot);
			} else if ("Arg".equals(qName)) {
				// The type code is the first character of the type attribute, here 's', and only
				// the string value is filled in.
				CGAAnnotArgument arg = new CGAAnnotArgument(ITypedNode.Type.valueOf(attrs.getValue("type").charAt(0)),
						attrs.getValue("key"));
				arg.sval = attrs.getValue("value");
				annot.getArguments().add(arg);
			}
		}

		@Override
		public Image getImage(Object element) {
			return null;
		}

		@Override
		public String getText(Object element) {
			return getName();
		}
	}

	/**
	 * Hierarchy arguments map a style to "parent;description" or to a bare parent. Declared styles
	 * are keyed by prefix, with '.' for the empty one.
	 */
	private static final String RULE_FILE = "<RuleFile><Annotation name='_$STYLE_HIERARCHY'>"
			+ "<Arg type='s' key='Winter' value='Default;Snowy look'/><Arg type='s' key='Default' value=':cgalib'/>"
			+ "<Arg type='s' key='Night' value='Winter'/></Annotation>"
			+ "<Annotation name='_$DECLARED_STYLES'><Arg type='s' key='.' value='Default;Winter;'/>"
			+ "<Arg type='s' key='lib' value='Night'/></Annotation></RuleFile>";

	@Test
	public void styleHierarchyAndDeclaredStyles() throws Exception {
		RuleFile info = parse(new RuleFile(""), RULE_FILE);
		// Styles come back as Default, Night, Winter, not in document order.
		assertEquals(asList("Default", "Night", "Winter"), info.getStyles());
		assertEquals("Default", info.getParentStyle("Winter"));
		// The value ':cgalib' gives Default no parent style.
		assertNull(info.getParentStyle("Default"));
		assertEquals("Snowy look", info.getStyleDesc("Winter"));
		// Night's value has no ';', so it has no description.
		assertNull(info.getStyleDesc("Night"));
		// The empty prefix reads the '.' argument, and its trailing ';' adds no empty style.
		assertEquals(asList("Default", "Winter"), info.getDeclaredStyles());
		assertEquals(asList("Night"), parse(new RuleFile("lib"), RULE_FILE).getDeclaredStyles());
	}
}
