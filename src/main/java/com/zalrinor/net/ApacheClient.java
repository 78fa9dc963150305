/*
 * Runs the base HttpClient's requests through an Apache DefaultHttpClient with connect and socket
 * timeouts. init(String) also switches to a thread-safe connection manager and turns caching off
 * when Manager has no cache home path. doMethod either serves a fresh cached file, keyed by the
 * MD5 of the URL with its save time in Manager.fileSp, or sends a GET or POST, optionally through
 * Manager's proxy. The response stream goes into the inherited is, and cacheable successful
 * replies are copied to the cache by toFile. Errors become status codes and shut the client down,
 * so init must run again before the next request.
 */
package com.zalrinor.net;

import com.zalrinor.util.MLog;
import com.zalrinor.util.Manager;
import com.zalrinor.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpClient state ：close->init->operating->close<br>
 * Client基本流程:init()->operating->close()
 */
public final class ApacheClient extends HttpClient {
	private static final String TAG = "ApacheClient:";

	private String cacheFileHomePath = "";
	/**
	 * Starts true and is cleared only by init(String) when Manager has no cache home path; init()
	 * leaves it as it is.
	 */
	private boolean hasCacheHomeFileDir = true;

	/**
	 * Replaced by each init call; close shuts down its connection manager.
	 */
	private DefaultHttpClient httpclient;

	// ============ Client Status
	/** 初始化:1.置参数,2.文件操作准备 */
	public void init(final String cacheFilePath) {

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = NetConstant.CONNECTION_TIMEOUT;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Socket read timeout of 10000 ms, that is 10 seconds.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		httpclient = new DefaultHttpClient(httpParameters);
		// The first client is built only to borrow its scheme registry; the second one, with
		// ThreadSafeClientConnManager, lets several threads share the client.
		ClientConnectionManager mgr = httpclient.getConnectionManager();
		httpclient = new DefaultHttpClient(
				new ThreadSafeClientConnManager(httpParameters, mgr
						.getSchemeRegistry()), httpParameters);

		// Caching is decided from Manager's cache home path.
		cacheFileHomePath = Manager.getCACHE_HOME_PATH();
		if (cacheFileHomePath == null || cacheFileHomePath.equals("")) {
			hasCacheHomeFileDir = false;
			MLog.w(TAG, "ERROR: cacheFileHomePath is null!");
		}

	}

	/** 初始化:置参数 */
	public void init() {

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = NetConstant.CONNECTION_TIMEOUT;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		httpclient = new DefaultHttpClient(httpParameters);

	}

	/** 关闭:释放资源 */
	@Override
	protected void close() {
		shutdownHttpClient();
	}

	/** 主动关闭所有与http的连接 */
	private void shutdownHttpClient() {
		// Both null checks let close run before init, or twice, without throwing.
		if (httpclient != null && httpclient.getConnectionManager() != null) {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/** 开启联网操作 */
	@Override
	protected int doMethod(int method) {
		String cacheFilePath = "";
		int status = 0;
		String urlString = url.toString();
		MLog.e("ApacheClient url", urlString);
		// Seconds since the epoch, the same unit stored in fileSp for each cache entry.
		long currentDate = System.currentTimeMillis() / 1000;
		try {
			// The cache key is built from the URL string only, so the POST body does not change
			// it.
			urlMd5 = StringUtil.MD5(urlString);
			if (useCache && Manager.useNetCache && hasCacheHomeFileDir) {
				cacheFilePath = Manager.getCACHE_DATA_DIR() + urlMd5;
				if (Manager.fileSp.contains(urlMd5)) {// 存储文件已在sp中进行存储
					File file = new File(cacheFilePath);
					// 缓存有效期为两小时
					if (currentDate - Manager.fileSp.getLong(urlMd5, 0) < NetConstant.NET_CACHE_SECONDS
							&& file.exists() && file.length() > 0) {
						MLog.e(TAG, "get inputStream from file");
						MLog.e(TAG, "fileName:" + urlMd5);
						is = new FileInputStream(file);
						return NET_SUCCESS;
					} else {// 否则直接删除缓存文件,并且不返回.
						// A stale or empty entry is removed from disk and from fileSp, and the
						// request then goes to the network.
						file.delete();
						Manager.fileSpEditor.remove(urlMd5);
						Manager.fileSpEditor.commit();
					}
				}
			}
			MLog.e(TAG, "get inputStream from url");
			HttpUriRequest hur;
			if (method == HTTP_METHOD_POST) {
				if (Manager.isUseProxy()) {
					int slashIndex = urlString.indexOf('/', 7);
					hur = new HttpPost(Manager.getNetProxy()
							+ urlString.substring(slashIndex));
					hur.setHeader("X-Online-Host", urlString.substring(7,
							slashIndex));
				} else {
					hur = new HttpPost(urlString);
				}
				// postData is sent form-encoded in UTF-8.
				HttpEntity entityIn = new UrlEncodedFormEntity(postData,
						"utf-8");
				((HttpPost) hur).setEntity(entityIn);
			} else {
				if (Manager.isUseProxy()) {
					int slashIndex = urlString.indexOf('/', 7);
					hur = new HttpGet(Manager.getNetProxy()
							+ urlString.substring(slashIndex));
					hur.setHeader("X-Online-Host", urlString.substring(7,
							slashIndex));
				} else {
					hur = new HttpGet(urlString);
				}
			}
			// Every default header is added after the proxy rewrite, so it is sent to the proxy as
			// well.
			if (useDefaultHeader) {
				for (BasicHeader header : defaultHeaders) {
					hur.addHeader(header.getName(), header.getValue());
				}
			}

			HttpResponse response = httpclient.execute(hur);
			status = response.getStatusLine().getStatusCode();
			HttpEntity entityOut = response.getEntity();
			if (entityOut != null) {
				Header header = entityOut.getContentEncoding();
				if (header != null) {
					// contentEncoding is reset to null when there is none, so a value from an
					// earlier request does not linger.
					contentEncoding = header.getValue();
				} else {
					contentEncoding = null;
				}
				contentLength = entityOut.getContentLength();
				is = entityOut.getContent();
				// Only replies whose HTTP status equals NET_SUCCESS are cached; a cache hit
				// returns the same constant.
				if (status == NET_SUCCESS && useCache && Manager.useNetCache
						&& hasCacheHomeFileDir) {
					MLog.e("cacheFilePath", cacheFilePath + "");
					// The save time is recorded only after toFile succeeds, so a failed write does
					// not leave a cache entry behind.
					if (toFile(cacheFilePath)) {
						Manager.fileSpEditor.putLong(urlMd5, currentDate);
						Manager.fileSpEditor.commit();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Every failure path shuts the connection manager down, so the client must be
			// initialised again before reuse.
			close();
			status = NET_ENCODING_ERROR;
		} catch (ClientProtocolException e) {
			close();
			status = NET_CLIENT_PROTOCOL_ERROR;
		} catch (IOException e) {// 无网或Http异常
			close();
			status = NET_IO_ERROR;
			e.printStackTrace();
		} catch (Exception e) {// 除无网或Http异常以外的异常
			status = NET_UNKONWN_ERROR;
			close();
			e.printStackTrace();
		}
		return status;
	}
}
