/*
 * Opens an HTTP GET with Apache HttpClient and returns the response body stream, routing through
 * Manager.netProxy when Manager.useProxy is set; it also deletes cached files from
 * Manager.getCACHE_DATA_DIR(). The stream is returned only for a 200 response with a body, and the
 * caller then owns it. On every other path the connection manager is shut down and null is
 * returned.
 */
package com.zalrinor.net;

import com.zalrinor.util.MLog;
import com.zalrinor.util.Manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpClinet 工具类.
 * 
 */
public class NetUtil {

    /**
     * Use the URL get InputStream object.
     * 
     * @param imageUrl URL
     * @return InputStream
     */
    public static InputStream urlToInputStream(String imageUrl, BasicHeader... defaultHeaders) {
        HttpParams httpParameters = new BasicHttpParams();
        // The connect and socket timeouts both use CONNECTION_TIMEOUT, 10000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParameters, NetConstant.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, NetConstant.CONNECTION_TIMEOUT);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpUriRequest httpRequest;
        if (Manager.useProxy) {
            int startIndex = imageUrl.indexOf('/', 7); // 7:http://
            httpRequest = new HttpGet(Manager.netProxy + imageUrl.substring(startIndex));
            httpRequest.setHeader("X-Online-Host", imageUrl.substring(7, startIndex)); // 7:http://
        } else {
            httpRequest = new HttpGet(imageUrl);
        }
        if (defaultHeaders != null) {
            for (BasicHeader h : defaultHeaders) {
                httpRequest.addHeader(h.getName(), h.getValue());
            }
        }
        try {
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            int result = httpResponse.getStatusLine().getStatusCode();
            HttpEntity entityOut = httpResponse.getEntity();
            // Any status other than NET_SUCCESS, or a missing entity, falls through to shutdown
            // and null.
            if (entityOut != null && result == HttpClient.NET_SUCCESS) {
                return entityOut.getContent();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        httpclient.getConnectionManager().shutdown();
        return null;
    }

    /**
     * DELETE CACHE FILE BY FILENAME.
     * 
     * @param fileName String
     */
    public static void deleteCacheFile(String fileName) {
        // The path is CACHE_DATA_DIR + fileName, which matches the name
        // HttpClient.getCacheFileName returns.
        File f = new File(Manager.getCACHE_DATA_DIR() + fileName);
        MLog.e("deleteCacheFile fileName", "" + fileName);
        if (f.exists()) {
            f.delete();
        }
    }

}
