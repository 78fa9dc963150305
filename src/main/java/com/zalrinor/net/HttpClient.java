/*
 * Builds GET and POST requests from name-value pairs, hands them to a subclass through doMethod,
 * and then reads the response body held in the shared field is as text, bytes, a DOM Document,
 * JSON, a SAX parse or a file. The request methods set url and useCache before calling doMethod.
 * The readers then use is, contentLength, contentEncoding and urlMd5, so a request call must come
 * before the read. Each reader closes is and calls close() when done, so one request feeds one
 * reader. When useCache and Manager.useNetCache are both on, toText and toSAXHandler read the file
 * named urlMd5 in Manager.getCACHE_DATA_DIR() instead of the network stream.
 */
package com.zalrinor.net;

import com.zalrinor.util.MLog;
import com.zalrinor.util.Manager;
import com.zalrinor.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.CharArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class HttpClient {

    /**
     * Results of toSAXHandler: it returns SAX_OK on success and otherwise one of the NET_ codes
     * below, so callers must compare against both sets.
     */
    public final static int SAX_OK = 100;
    public final static int SAX_ERROR = 101;

    /**
     * Equals the HTTP 200 status, and NetUtil compares response status codes against it; the other
     * NET_ values are local error codes returned by the request and reader methods.
     */
    public final static int NET_SUCCESS = 200;
    public final static int NET_IO_ERROR = 1;
    public final static int NET_URL_ERROR = 2;
    public final static int NET_ENCODING_ERROR = 3;
    public final static int NET_CLIENT_PROTOCOL_ERROR = 4;
    public final static int NET_SAXCONFIG_ERROR = 5;
    public final static int NET_SAXPARSER_ERROR = 6;
    public final static int NET_UNKONWN_ERROR = 99;

    /**
     * HTTP头
     */
    protected BasicHeader[] defaultHeaders = null;

    /**
     * Every request method sets this before doMethod runs.
     */
    protected URL url;

    /**
     * HTTP—Entity
     */
    protected InputStream is;

    /**
     * POST数据s
     */
    protected ArrayList<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();

    /**
     * 是否使用默认的头
     */
    protected boolean useDefaultHeader = false;
    /**
     * Entity编码
     */
    protected String contentEncoding = "utf-8"; // default UTF-8

    /**
     * 内容长度, 缺省为0.
     */
    protected long contentLength = 0;

    /**
     * 是否启用缓存.
     */
    protected boolean useCache = false;

    /**
     * URL地址的MD5值
     */
    protected String urlMd5;

    /**
     * http://host.example/example.do?str=test&test=test,不带参数的GET操作
     * 
     * @param urlMain
     *            String: 不带参数的URL
     * @param useCache
     *            boolean: 是否启用缓存
     * @param queryData
     *            BasicNameValuePair… queryData：参数现键值对
     * @return int: 操作结果状态号
     */
    public int methodGet(String urlMain, boolean useCache, BasicNameValuePair... queryData) {
        // A varargs call with no pairs passes an empty array, not null, so it still takes this
        // branch and the URL ends in a bare '?' or '&'.
        if (queryData != null) {
            StringBuffer sb = new StringBuffer(urlMain);
            // Chooses '&' when the URL already carries a query, so the new pairs extend that
            // query.
            if (urlMain.indexOf('?') != -1) {
                sb.append('&');
            } else {
                sb.append('?');
            }
            for (BasicNameValuePair nv : queryData) {
                if (nv != null) {
                    sb.append(nv.getName()).append('=').append(URLEncoder.encode(nv.getValue())).append('&');
                }
            }
            return methodGet(sb.toString(), useCache);
        } else {
            return methodGet(urlMain, useCache);
        }
    }


    /**
     * Works like the plain variant, but it drops pairs whose trimmed value is empty and appends a
     * sign parameter computed from the remaining pairs and appSerret.
     */
    public int methodGet(String urlMain, boolean useCache, String appSerret,
            BasicNameValuePair... queryData) {
        if (queryData != null) {
            StringBuffer sb = new StringBuffer(urlMain);
            StringBuffer sbParams = new StringBuffer();
            if (urlMain.indexOf('?') != -1) {
                sb.append('&');
            } else {
                sb.append('?');
            }
            ArrayList<String> alName = new ArrayList<String>();
            HashMap<String, String> maps = new HashMap<String, String>();
            for (BasicNameValuePair nv : queryData) {
                // Blank values are left out of both the URL and the signing string.
                if (nv == null || nv.getValue().trim().equals("")) {
                    continue;
                } else {
                    alName.add(nv.getName());
                    // A repeated name keeps only its last value in maps while alName lists it each
                    // time, so the signing string repeats that last value.
                    maps.put(nv.getName(), nv.getValue());
                    sb.append(nv.getName()).append('=').append(URLEncoder.encode(nv.getValue()))
                            .append('&');
                }
            }
            // Sorting by name makes the signing string independent of the order of the arguments.
            Collections.sort(alName);
            for (String name : alName) {
                // The signing string uses the raw values, while the URL carries encoded ones; for
                // example, pairs b=2 and a=1 give a=1&b=2&.
                sbParams.append(name).append('=').append(maps.get(name)).append('&');
            }
            if (sbParams.length() > 1) {
                // Removes the final '&'.
                sbParams.deleteCharAt(sbParams.length() - 1);
            }
            // Example: with pairs b=2 and a=1 and appSerret S, the hash input is a=1&b=2S. Its
            // StringUtil.MD5 result is upper-cased, encoded and appended as sign=..., giving
            // ...?b=2&a=1&sign=....
            String needMd5Str = sbParams.toString() + appSerret;
            sb.append("sign=").append(URLEncoder.encode(StringUtil.MD5(needMd5Str).toUpperCase()));
            return methodGet(sb.toString(), useCache);
        } else {
            return methodGet(urlMain, useCache);
        }
    }

    /**
     * GET method
     * 
     * @param urlString
     * @return
     */
    public int methodGet(String urlString, boolean useCache) {
        try {
            // Both branches only log the URL through MLog.e and do not affect the request.
            if (urlString.indexOf('?') == -1) {
                MLog.e("urlString", "" + urlString);
            }
            MLog.e("urlString111", "" + urlString);
            // A malformed URL throws before url or useCache change, so NET_URL_ERROR is returned
            // with no call to doMethod.
            url = new URL(urlString);
            this.useCache = useCache;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return NET_URL_ERROR;
        }
        // The result code comes straight from the subclass's doMethod.
        return doMethod(HTTP_METHOD_GET);
    }

    /**
     * HTTP POST operation
     * 
     * @param urlString
     * @param postParams
     * @return
     */
    public int methodPost(String urlString, boolean useCache, BasicNameValuePair... postParams) {
        // Returned unchanged only when the URL is malformed.
        int result = NET_URL_ERROR;
        try {
            url = new URL(urlString);
            this.useCache = useCache;
            ArrayList<String> alName = new ArrayList<String>();
            HashMap<String, String> maps = new HashMap<String, String>();
            // Pairs with a blank value are skipped; the rest are added to the shared postData list
            // with URL-encoded values.
            for (BasicNameValuePair nv : postParams) {
                if (nv != null && !nv.getValue().trim().equals("")) {
                    alName.add(nv.getName());
                    maps.put(nv.getName(), nv.getValue());
                    postData.add(new BasicNameValuePair(nv.getName(), java.net.URLEncoder
                            .encode(nv.getValue())));
                } else {
                    continue;
                }
            }
            Collections.sort(alName);
            StringBuffer sbParams = new StringBuffer();
            for (String name : alName) {
                sbParams.append(name).append('=').append(maps.get(name)).append('&');
            }
            if (sbParams.length() > 0) {
                sbParams.deleteCharAt(sbParams.length() - 1);
            }
        } catch (MalformedURLException e) {
            return result;
        }
        // POST goes through the same doMethod entry point, selected by HTTP_METHOD_POST.
        result = doMethod(HTTP_METHOD_POST);
        return result;
    }

    /**
     * Calling with no headers gives an empty array, which still turns useDefaultHeader on; only an
     * explicit null turns it off.
     */
    public void setDefaultHeaders(BasicHeader... defaultHeaders) {
        this.defaultHeaders = defaultHeaders;
        if (defaultHeaders != null) {
            useDefaultHeader = true;
        } else {
            useDefaultHeader = false;
        }
    }

    /**
     * Turns the stored headers on or off without replacing the array.
     */
    public void setUseDefaultHeader(boolean useDefaultHeader) {
        this.useDefaultHeader = useDefaultHeader;
    }


    /**
     * get the resource as String. If the cache is enabled, the cache file is read instead.
     * 
     * @return String: The resource as String object.
     * @throws IOException If an stream error occurs.
     */
    public String toText() throws IOException {
        int defaultSize = 8192; // default size of bytes, to which the entity is read
        String s;
        // With caching on, is is replaced by a stream over the file CACHE_DATA_DIR + urlMd5. If
        // that file is missing, the FileInputStream constructor throws FileNotFoundException out
        // of this method.
        if (useCache && Manager.useNetCache) {
            String cacheFilePath = Manager.getCACHE_DATA_DIR() + urlMd5;
            is = new FileInputStream(new File(cacheFilePath));
        }
        // With no body, the result is an empty string, not null; toJsonObject turns that into
        // null.
        if (is == null) {
            s = "";
        } else {
            // Falls back to UTF-8 when contentEncoding has been set to null.
            if (this.contentEncoding == null) {
                this.contentEncoding = "utf-8";
            }
            // The buffer starts at contentLength, or at 8192 when the length is negative. It grows
            // as needed, so a starting size of 0 still works.
            CharArrayBuffer buffer = new CharArrayBuffer(
                    (this.contentLength >= 0) ? (int) this.contentLength : defaultSize);

            Reader reader = new InputStreamReader(is, contentEncoding);
            try {
                char[] tmp = new char[8192];
                int len;
                while ((len = reader.read(tmp)) != -1) {
                    buffer.append(tmp, 0, len);
                }
            } finally {
                // Closing in finally releases the reader, the raw stream and the subclass's
                // resources even when reading throws.
                reader.close();
                is.close();
                close();
            }
            s = buffer.toString();
        }
        return s;
    }

    /**
     * get the resource as byte[].
     * 
     * @return Byte[]: The resource as byte[] object.
     * @throws IOException If an stream error occurs.
     */
    public byte[] toByteArray() throws IOException {
        int defaultSize = 8192;
        byte[] bytes;
        // Unlike toText, this never reads the cache file; it only drains is.
        if (is == null) {
            bytes = new byte[0];
        } else {
            ByteArrayBuffer buffer = new ByteArrayBuffer(
                    (this.contentLength >= 0) ? (int) this.contentLength : defaultSize);
            try {
                byte[] tmp = new byte[8192];
                int len;
                while ((len = is.read(tmp)) != -1) {
                    buffer.append(tmp, 0, len);
                }
            } finally {
                is.close();
                close();
            }
            bytes = buffer.toByteArray();
        }
        return bytes;
    }

    /**
     * get the resource as Document.
     * 
     * @return Document: The resource as Document object.
     * @throws IOException If an stream error occurs.
     * @throws SAXException If a Document error occurs.
     */
    public Document toDocument() throws SAXException, IOException {
        Document doc;
        // Without a stream, the result is null.
        if (is == null) {
            doc = null;
        } else {
            try {
                doc = null;
                try {
                    // Parser-configuration failures are printed and leave doc null. SAXException
                    // and IOException from parse reach the caller after the finally block closes
                    // the stream.
                    doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (FactoryConfigurationError e1) {
                    e1.printStackTrace();
                }

            } finally {
                is.close();
                close();
            }
        }
        return doc;
    }

    /**
     * get the resource as JsonObject. The resource is read as text first.
     * 
     * @return JSONObject: The resource as JsonObject object, or null if it is empty.
     * @throws JSONException
     * @throws IOException If an stream error occurs.
     */
    public JSONObject toJsonObject() throws JSONException, IOException {
        // toText returns "" rather than null when there is no body, so an empty body gives null
        // here. Text that is not JSON raises JSONException.
        String content = this.toText();
        if (content != null && !content.equals("")) {
            return new JSONObject(content);
        } else {
            return null;
        }
    }

    /**
     * Parse the resource with the given SaxHandler. If the cache is enabled, the cache file is
     * parsed and deleted when the result is not OK.
     * 
     * @param saxHandler: SaxHandler: Process XML and resources.
     * @return: Operation result status.
     */
    public int toSAXHandler(SaxHandler saxHandler) {
        int result = SAX_OK;
        SAXParserFactory factory = SAXParserFactory.newInstance();
        File cacheFile = null;
        try {
            SAXParser saxParser = factory.newSAXParser();
            // In cache mode the network stream is ignored, and a missing cache file gives
            // NET_IO_ERROR.
            if (useCache && Manager.useNetCache) {
                cacheFile = new File(Manager.getCACHE_DATA_DIR() + urlMd5);
                if (cacheFile.exists()) {
                    saxParser.parse(cacheFile, saxHandler);
                } else {
                    result = NET_IO_ERROR;
                }
            } else {
                if (is != null) {
                    saxParser.parse(is, saxHandler);
                } else {
                    // This return still runs the finally block, whose else branch returns
                    // NET_IO_ERROR again before close() is reached.
                    return NET_IO_ERROR;
                }
            }
        } catch (ParserConfigurationException e) {
            // Each checked failure maps to one NET_ code. Anything else, such as a runtime
            // exception thrown from the handler, becomes NET_UNKONWN_ERROR.
            e.printStackTrace();
            result = NET_SAXCONFIG_ERROR;
        } catch (SAXException e) {
            e.printStackTrace();
            result = NET_SAXPARSER_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            result = NET_IO_ERROR;
        } catch (Exception e) {
            e.printStackTrace();
            result = NET_UNKONWN_ERROR;
        } finally {
            // In cache mode the file is kept only when the parse returned SAX_OK and the handler's
            // responseMessage reports RESULT_OK. Otherwise the file and its urlMd5 entry in
            // Manager.fileSpEditor are removed, so later cache reads find no file.
            if (useCache && Manager.useNetCache) {
                if (cacheFile != null && cacheFile.exists()) {
                    // Drop the cache file when it did not yield a successful response.
                    if (result != SAX_OK || saxHandler.responseMessage == null
                            || saxHandler.responseMessage.getResult() != ResponseMessage.RESULT_OK) {
                        cacheFile.delete();
                        Manager.fileSpEditor.remove(urlMd5);
                        Manager.fileSpEditor.commit();
                    }
                }
            } else {
                // Outside cache mode the network stream is closed here; close() is skipped only in
                // the null-stream case.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return NET_IO_ERROR;
                }
            }
            close();
        }
        return result;
    }

    /**
     * Write the resource to a file.
     * 
     * @param fileName: The cache file name.
     * @throws IOException If an toFile error occurs.
     */
    public synchronized boolean toFile(String fileName) throws IOException {
        // Copies the whole body to fileName and overwrites any existing file. It returns false
        // when there is no stream or when a write fails; a write failure is logged, but an
        // IOException from the closes in finally still propagates.
        File cacheFile = new File(fileName);
        boolean result = false;
        if (is != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(cacheFile);
                byte[] temp = new byte[8192];
                int count;
                // read returns -1 at end of stream, so the > 0 test ends the copy there.
                while ((count = is.read(temp)) > 0) {
                    fos.write(temp, 0, count);
                }
                // Closing before result is set makes a failed flush count as a failure; the second
                // close in finally then has no effect.
                fos.close();
                result = true;
                MLog.e("HttpClient:", fileName + " to file ok");
            } catch (IOException e) {
                MLog.e("HttpClient:", fileName + " to file false");
                e.printStackTrace();
                result = false;
            } finally {
                if (fos != null) {
                    fos.close();
                }
                is.close();
                close();
            }
        }
        return result;
    }


    /**
     * Write the given stream to a new file.
     * 
     * @param fileName: The cache file name.
     * @param inputStream: InputStream
     * @return True or False
     * @throws IOException If an toFile error occurs.
     */
    public synchronized boolean toFile(String fileName, InputStream inputStream)
            throws IOException {
        boolean result = false;
        File cacheFile = new File(fileName);
        FileOutputStream fos = null;
        try {
            // Writes only when createNewFile actually creates the file, so an existing file is
            // left as it is and false is returned; inputStream is still closed.
            if (cacheFile.createNewFile()) {
                fos = new FileOutputStream(cacheFile);
                byte[] temp = new byte[8192];
                int count;
                while ((count = inputStream.read(temp)) > 0) {
                    fos.write(temp, 0, count);
                }
                fos.close();
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (fos != null) {
                fos.close();
            }
            inputStream.close();
            // close() runs here as in every reader, even though the copied stream is not is.
            close();
        }
        return result;
    }


    /**
     * get the resource as Stream.
     * 
     * @param url: The resource URL.
     * @param useCache: Whether the cache is enabled.
     */
    public InputStream toInputStream(String url, boolean useCache) {
        // The status code from methodGet is dropped, so callers see only the stream that is holds
        // after the request.
        methodGet(url, useCache);
        return is;
    }

    /**
     * urlMd5 is also the cache file's name under Manager.getCACHE_DATA_DIR(), which is the form
     * NetUtil.deleteCacheFile takes.
     */
    public String getCacheFileName() {
        return this.urlMd5;
    }

    /**
     * Selectors passed to doMethod.
     */
    public final static int HTTP_METHOD_GET = 0;
    public final static int HTTP_METHOD_POST = 1;

    /**
     * Subclasses implement this to perform the request for url; its return value is what methodGet
     * and methodPost return.
     */
    abstract protected int doMethod(int httpMethod);

    abstract protected void init();

    abstract protected void init(String cacheFilePath);

    /**
     * Every reader calls this after it finishes with the stream.
     */
    abstract protected void close();
}
