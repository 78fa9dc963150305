package com.zalrinor.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each reader returns the supplied default when the node, its text or the parse fails, and trims
 * values before use.
 */
public class ElementParse {

	public static String stringValue(Element e, String type) {
		try {
			if (e.getNodeType() == Node.ELEMENT_NODE && e.hasChildNodes()) {
				// All the element's text, joined across its child nodes (comments left out).
				type = e.getTextContent().trim();
			} else {
				type = e.getNodeValue().trim();
			}
		} catch (Exception e1) {
		}
		return type;
	}

	public static long longValue(Element e, long type) {
		try {
			if (e.getNodeType() == Node.ELEMENT_NODE && e.hasChildNodes()) {
				type = Long.parseLong(e.getFirstChild().getNodeValue().trim());
			} else {
				type = Long.parseLong(e.getNodeValue().trim());
			}
		} catch (NumberFormatException NumberFE) {
		} catch (Exception e1) {
		}
		return type;
	}

	public static int intValue(Element e, int type) {
		try {
			if (e.getNodeType() == Node.ELEMENT_NODE && e.hasChildNodes()) {
				type = Integer.parseInt(e.getFirstChild().getNodeValue().trim());
			} else {
				type = Integer.parseInt(e.getNodeValue().trim());
			}
		} catch (NumberFormatException NumberFE) {
		} catch (Exception e1) {

		}
		return type;
	}

	public static boolean boolValue(Element e, boolean type) {
		try {
			type = Boolean.parseBoolean(stringValue(e, String.valueOf(type)));
		} catch (NumberFormatException NumberFE) {
		} catch (Exception e1) {
		}
		return type;
	}

	public static String stringAttribute(Element e, String attrName, String type) {
		try {
			// DOM returns an empty string for a missing attribute, so that one keeps the default.
			if (e.hasAttribute(attrName))
				type = e.getAttribute(attrName).trim();
		} catch (Exception e1) {
		}
		return type;
	}

	public static long longAttribute(Element e, String attrName, long type) {
		try {
			type = Long.parseLong(e.getAttribute(attrName).trim());
		} catch (NumberFormatException NumberFE) {
		} catch (Exception e1) {
		}
		return type;
	}

	public static int intAttribute(Element e, String attrName, int type) {
		try {
			type = Integer.parseInt(e.getAttribute(attrName).trim());
		} catch (NumberFormatException NumberFE) {
		} catch (Exception e1) {
		}
		return type;
	}

	public static boolean boolAttribute(Element e, String attrName,
			boolean type) {
		try {
			// parseBoolean never throws: anything but "true", ignoring case, gives false,
			// including a missing attribute.
			type = Boolean.parseBoolean(e.getAttribute(attrName).trim());
		} catch (NumberFormatException NumberFE) {
		} catch (Exception e1) {
		}
		return type;
	}
}
