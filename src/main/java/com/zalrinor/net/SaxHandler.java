/*
 * On each res element it replaces responseMessage with a success message that carries that
 * element's attributes, so after a parse the field holds the last res seen. It does nothing for
 * other elements.
 */
package com.zalrinor.net;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds the responseMessage of a &lt;res ...&gt; reply; subclasses read the rest.
 */
public class SaxHandler extends DefaultHandler {
    public ResponseMessage responseMessage;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // Both names are checked because which of the two the parser fills depends on its
        // namespace setting.
        if ("res".equals(qName) || "res".equals(localName)) {
            responseMessage = new ResponseMessage(HttpClient.NET_SUCCESS);
            responseMessage.setAttrs(attributes);
        }
    }
}
