/*
 * A SAX DefaultHandler base that turns attribute elements of an XML description into typed values
 * in a map that the caller supplies. Subclasses call startAttribute at an attribute's start
 * element, endItem after each array item's text, and endAttribute at its end element. characters
 * keeps the latest text chunk in chars. Scalar types are stored at once from the "value" XML
 * attribute. Array types only record the type, gather the item texts and convert them into a typed
 * array in endAttribute. The pending type and the item list are shared instance state, so only one
 * array attribute can be collected at a time.
 */
package com.esri.cgac;

import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractInfo extends DefaultHandler {

    // :--- fields

    protected String chars;
    // --- array items are collected until the attribute ends
    private PrimitiveType _arrayType;
    /**
     * Item texts of the array attribute being collected; endAttribute clears them.
     */
    private final ArrayList<String> _array = new ArrayList<String>();

    @Override
    public final void characters(char[] ch, int start, int length) throws SAXException {
        // Replaces the previous text rather than appending to it, so only the chunk from the
        // latest call is kept.
        chars = new String(ch, start, length);
    }

    protected void startAttribute(Attributes attrs, Map<String, Object> target) {
        String key = attrs.getValue("key");
        // Unknown or missing type names give PT_UNDEFINED, which reaches the default branch and
        // stores nothing.
        PrimitiveType type = PrimitiveType.valueOfPrimitiveType(attrs.getValue("type"));
        // Resets the text so that text read before this element is not taken as an item.
        chars = "";

        switch (type) {

            case PT_BOOL:
                // Boolean.valueOf yields true only for "true" in any case; anything else, null
                // included, gives false.
                target.put(key, Boolean.valueOf(attrs.getValue("value")));
                break;
            case PT_INT:
                // Integer.valueOf and Double.valueOf throw NumberFormatException when the value is
                // missing or not a number.
                target.put(key, Integer.valueOf(attrs.getValue("value")));
                break;
            case PT_FLOAT:
                target.put(key, Double.valueOf(attrs.getValue("value")));
                break;
            case PT_STRING:
                target.put(key, attrs.getValue("value"));
                break;

            case PT_BOOL_ARRAY:
            case PT_INT_ARRAY:
            case PT_FLOAT_ARRAY:
            case PT_STRING_ARRAY:
            case PT_BLIND_DATA:
                // Only the type is recorded here; the values come in later through endItem and are
                // stored by endAttribute.
                _arrayType = type;
                break;
            default:
                break;
        }
    }

    protected void endAttribute(String key, Map<String, Object> target) {
        // Scalar attributes leave _arrayType null, so they skip this block.
        if (_arrayType != null) {

            // Example: an int_array with the items "1" and "2" stores int[]{1, 2} under key;
            // PT_BLIND_DATA reaches the default branch, stores nothing and is still reset below.
            switch (_arrayType) {

                case PT_STRING_ARRAY:
                    String[] sf = new String[_array.size()];
                    int i = 0;
                    for (String s : _array) {
                        sf[i++] = s;
                    }
                    target.put(key, sf);
                    break;

                case PT_FLOAT_ARRAY:
                    double[] df = new double[_array.size()];
                    int j = 0;
                    for (String s : _array) {
                        df[j++] = Double.parseDouble(s);
                    }
                    target.put(key, df);
                    break;

                case PT_BOOL_ARRAY:
                    boolean[] bf = new boolean[_array.size()];
                    int k = 0;
                    for (String s : _array) {
                        bf[k++] = Boolean.parseBoolean(s);
                    }
                    target.put(key, bf);
                    break;

                case PT_INT_ARRAY:
                    int[] ir = new int[_array.size()];
                    int l = 0;
                    for (String s : _array) {
                        ir[l++] = Integer.parseInt(s);
                    }
                    target.put(key, ir);
                    break;

                default:
                    break;
            }

            // Reset so that the next attribute starts with no pending type and an empty list.
            _arrayType = null;
            _array.clear();
        }
    }

    protected void endItem() {
        // Takes the text from the most recent characters call, then clears it, so an item with no
        // text gets "" instead of the text before it.
        _array.add(chars);
        chars = "";
    }

    public enum PrimitiveType {

        // :--- value constants

        PT_UNDEFINED,
        // ---
        PT_STRING, PT_FLOAT, PT_BOOL, PT_INT, PT_STRING_ARRAY, PT_FLOAT_ARRAY, PT_BOOL_ARRAY, PT_INT_ARRAY,
        // ---
        PT_BLIND_DATA, PT_BLIND_DATA_ARRAY,
        // ---
        PT_COUNT;

        // :--- util

        public static PrimitiveType valueOfPrimitiveType(String type) {
            // Matches are exact and case-sensitive; null and any other text fall through to
            // PT_UNDEFINED.
            if ("bool".equals(type)) {
                return PT_BOOL;
            }
            if ("int".equals(type)) {
                return PT_INT;
            }
            if ("float".equals(type)) {
                return PT_FLOAT;
            }
            if ("str".equals(type)) {
                return PT_STRING;
            }
            if ("bool_array".equals(type)) {
                return PT_BOOL_ARRAY;
            }
            if ("int_array".equals(type)) {
                return PT_INT_ARRAY;
            }
            if ("float_array".equals(type)) {
                return PT_FLOAT_ARRAY;
            }
            if ("str_array".equals(type)) {
                return PT_STRING_ARRAY;
            }
            return PT_UNDEFINED;
        }
    }
}
