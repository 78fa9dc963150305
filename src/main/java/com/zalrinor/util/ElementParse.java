/*
 * Reads typed values from a DOM element's text or from one of its attributes, returning the
 * caller's default when the value is absent or can't be parsed. Every reader swallows all
 * exceptions, so a null element, a null node value or a bad number never escapes.
 */
package com.zalrinor.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ElementParse {

	/**
	 * Any exception, such as the one thrown by trimming a null node value, is dropped, and the
	 * incoming default is returned.
	 */
	public static String stringValue(Element e, String defValue) {
		try {
			if (e.getNodeType() == Node.ELEMENT_NODE && e.hasChildNodes()) {
				// All the element's text, joined across its child nodes (comments left out).
				defValue = e.getTextContent().trim();
			} else {
				defValue = e.getNodeValue().trim();
			}
		} catch (Exception e1) {
		}
		return defValue;
	}

	public static long longValue(Element e, long defValue) {
		try {
			if (e.getNodeType() == Node.ELEMENT_NODE && e.hasChildNodes()) {
				// Unlike stringValue, this reads only the first child's value. Text split over
				// several child nodes, or led by a child element, falls back to the default.
				defValue = Long.parseLong(e.getFirstChild().getNodeValue().trim());
			} else {
				defValue = Long.parseLong(e.getNodeValue().trim());
			}
		} catch (NumberFormatException NumberFE) {
		} catch (Exception e1) {
		}
		return defValue;
	}

	public static int intValue(Element e, int defValue) {
		try {
			if (e.getNodeType() == Node.ELEMENT_NODE && e.hasChildNodes()) {
				defValue = Integer.parseInt(e.getFirstChild().getNodeValue().trim());
			} else {
				defValue = Integer.parseInt(e.getNodeValue().trim());
			}
		} catch (NumberFormatException NumberFE) {
		} catch (Exception e1) {

		}
		return defValue;
	}

	public static boolean boolValue(Element e, boolean defValue) {
		try {
			// The default is passed in as text, so an element without text keeps it. Any text
			// other than "true", in any letter case, gives false.
			defValue = Boolean.parseBoolean(stringValue(e, String.valueOf(defValue)));
		} catch (NumberFormatException NumberFE) {
		} catch (Exception e1) {
		}
		return defValue;
	}

	public static String stringAttribute(Element e, String attrName, String defValue) {
		try {
			// DOM returns an empty string for a missing attribute, so that one keeps the default.
			if (e.hasAttribute(attrName))
				defValue = e.getAttribute(attrName).trim();
		} catch (Exception e1) {
		}
		return defValue;
	}

	public static long longAttribute(Element e, String attrName, long defValue) {
		try {
			defValue = Long.parseLong(e.getAttribute(attrName).trim());
		} catch (NumberFormatException NumberFE) {
		} catch (Exception e1) {
		}
		return defValue;
	}

	public static int intAttribute(Element e, String attrName, int defValue) {
		try {
			defValue = Integer.parseInt(e.getAttribute(attrName).trim());
		} catch (NumberFormatException NumberFE) {
		} catch (Exception e1) {
		}
		return defValue;
	}

	public static boolean boolAttribute(Element e, String attrName,
			boolean defValue) {
		try {
			// A missing attribute reads as an empty string, and parseBoolean turns that into false
			// without throwing. The default therefore survives only when an exception occurs.
			defValue = Boolean.parseBoolean(e.getAttribute(attrName).trim());
		} catch (NumberFormatException NumberFE) {
		} catch (Exception e1) {
		}
		return defValue;
	}
}
