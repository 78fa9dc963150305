/*
 * Holds the parsed envelope of a server reply: a result code, uid, did, sid, message text and the
 * HTTP status, plus free slots for an object and special text. It is filled either from a DOM
 * Document whose root element is res or from SAX attributes. HttpClient.toSAXHandler checks
 * getResult() against RESULT_OK to decide whether a cached reply is kept.
 */
package com.zalrinor.net;

import com.zalrinor.util.ElementParse;
import com.zalrinor.util.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

public class ResponseMessage {
    public final static int RESULT_OK = 0;
    public final static int RESULT_MAINTAINS = 99;
    public final static int RESULT_INVALID_PARAMS = 101;
    public final static int RESULT_BAD_REQUEST = 102;
    public final static int RESULT_UNAUTHORIZED = 103;

    private Element root;
    /**
     * Until a parse sets it, the result reads as RESULT_BAD_REQUEST.
     */
    private int result = RESULT_BAD_REQUEST;
    private long uid = 0;
    private String did = null;
    private String sid = null;
    private String message = null;
    private int statusCode = 0; // status code of the http-response.
    private Object obj = null;
    private String specialText = null;

    public ResponseMessage(int statusCode) {
        this.statusCode = statusCode;
    }

    public ResponseMessage(Document doc, int statusCode) {
        setDocument(doc, statusCode);
    }

    /**
     * A null doc updates only statusCode. A root other than res sets RESULT_BAD_REQUEST and leaves
     * the other fields as they were.
     */
    public void setDocument(Document doc, int statusCode) {
        this.statusCode = statusCode;
        if (doc != null) {
            root = doc.getDocumentElement();
            if (root.getTagName().equals("res")) {
                // This passes -1 as the fallback for a missing result attribute, unlike setAttrs,
                // which passes RESULT_BAD_REQUEST.
                result = ElementParse.intAttribute(root, "result", -1);
                uid = ElementParse.longAttribute(root, "uid", 0);
                did = ElementParse.stringAttribute(root, "did", null);
                sid = ElementParse.stringAttribute(root, "sid", null);
                // ----------- Set message part
                NodeList nodeList = root.getElementsByTagName("message");
                // Only the first message element is read, at whatever depth it sits under root.
                if (nodeList != null && nodeList.getLength() > 0) {
                    Element messageElement = (Element) nodeList.item(0);
                    message = ElementParse.stringValue(messageElement, null);
                }
            } else {
                result = RESULT_BAD_REQUEST;
            }
        }
    }

    /**
     * SAX counterpart of setDocument: root stays unset, and RESULT_BAD_REQUEST and 0 are the
     * fallbacks passed for result and uid. A null attr changes nothing.
     */
    public void setAttrs(Attributes attr) {
        if (attr != null) {
            result = StringUtil.toInt(attr.getValue("result"), ResponseMessage.RESULT_BAD_REQUEST);
            uid = StringUtil.toLong(attr.getValue("uid"), 0);
            did = attr.getValue("did");
            sid = attr.getValue("sid");
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the root
     */
    public Element getRoot() {
        return root;
    }

    /**
     * @return the result
     */
    public int getResult() {
        return result;
    }

    /**
     * @param result the result to set
     */
    public void setResult(int result) {
        this.result = result;
    }

    /**
     * @return the uid
     */
    public long getUid() {
        return uid;
    }

    /**
     * @return the did
     */
    public String getDid() {
        return did;
    }

    /**
     * @return the sid
     */
    public String getSid() {
        return sid;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param statusCode the statusCode to set
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * @return the statusCode
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return the obj
     */
    public Object getObj() {
        return obj;
    }

    /**
     * @param obj the obj to set
     */
    public void setObj(Object obj) {
        this.obj = obj;
    }

    public String getSpecialText() {
        return specialText;
    }

    public void setSpecialText(String specialText) {
        this.specialText = specialText;
    }
}
