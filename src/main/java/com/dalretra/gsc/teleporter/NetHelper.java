/*
 * Performs authenticated HTTP transfers: saving a URL's body to a file, reading a URL's body as a
 * string, and posting a string to a URL. Each public method builds its own client, registers the
 * user and password for the target host and caches a Basic scheme so credentials go out on the
 * first request, optionally routes through a proxy read from the https.proxyHost and
 * https.proxyPort system properties, executes, and closes the client after use. The two GET
 * methods share the timeout constants; the POST sets none. Nothing is kept between calls besides
 * those constants and the logger.
 */
package com.dalretra.gsc.teleporter;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

public class NetHelper {
	
	/**
	 * Timeouts are in milliseconds: 60000 is 60 seconds to open a connection, 30000 is 30 seconds
	 * to obtain one from the connection pool, and 300000 is five minutes of silence allowed on the
	 * socket.
	 */
	private static int CONNECT_TIMEOUT = 60000;
	private static int CONNECTION_REQUEST_TIMEOUT = 30000;
	private static int SOCKET_TIMEOUT = 300000;
	private static Logger log = Logger.getLogger(NetHelper.class);

	/**
	 * Delegates with a retry count of 1, writing the body to strFileName.
	 */
	public static DownloadedEncodeStatus saveURL(String strUrl, String strFileName, String contentSiteBase, String user, String pw) throws Exception {
		log.info("URL: " + strUrl);
		return writeUrlToAStream(strUrl, contentSiteBase, user, pw, 1, strFileName);
	}

	public static DownloadedEncodeStatus writeUrlToAStream(String strUrl, String contentSiteBase, String user, String pw, int nRetry, String filePath) throws Exception {
		log.info("Settting up GET request for download with URL '" + strUrl + "'.");
		URI uri = new URI(strUrl);
		CloseableHttpClient httpClient = HttpClients.createDefault();

		// A URL without an explicit port gives getPort() as -1, which HttpHost treats as the
		// scheme's default port and AuthScope as any port, so the credentials still match the
		// target.
		HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(targetHost.getHostName(),
							targetHost.getPort()), new UsernamePasswordCredentials(user, pw));
		// Create AuthCache instance
		AuthCache authCache = new BasicAuthCache();
		// Generate BASIC scheme object and add it to the local auth cache
		BasicScheme basicScheme = new BasicScheme();
		// Caching a BasicScheme for the host makes the client send the Authorization header
		// preemptively instead of waiting for a 401 challenge.
		authCache.put(targetHost, basicScheme);
		// Add AuthCache to the execution context
		HttpClientContext context = HttpClientContext.create();
		context.setCredentialsProvider(credentialsProvider);
		context.setAuthCache(authCache);

		HttpGet httpGet = new HttpGet(uri);

		RequestConfig requestConfig;
		// A proxy is used only when https.proxyHost is set; without https.proxyPort the proxy is
		// built from the host alone and the logged port stays -1.
		if (proxyHostInUse()) {
			String proxyHost;
			int proxyPort = -1; //Default port
			HttpHost proxy;

			if (proxyPortInUse()) {
				proxyHost=System.getProperty("https.proxyHost");
				// A non-numeric https.proxyPort makes Integer.valueOf throw NumberFormatException,
				// which escapes this method.
				proxyPort=Integer.valueOf(System.getProperty("https.proxyPort"));
				proxy=new HttpHost(proxyHost, proxyPort);
			} else {
				proxyHost=System.getProperty("https.proxyHost");
				proxy=new HttpHost(proxyHost);
			}

			log.info("Using proxy -> host :: "+proxyHost+", port :: "+proxyPort);

			requestConfig = RequestConfig.custom()
						.setCookieSpec(CookieSpecs.STANDARD)
						.setProxy(proxy)
						.setSocketTimeout(SOCKET_TIMEOUT)
						.setConnectTimeout(CONNECT_TIMEOUT)
						.setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
						.build();

		} else {
			requestConfig = RequestConfig.custom()
						.setCookieSpec(CookieSpecs.STANDARD)
						.setSocketTimeout(SOCKET_TIMEOUT)
						.setConnectTimeout(CONNECT_TIMEOUT)
						.setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
						.build();
		}

		httpGet.setConfig(requestConfig);

		log.info("Successfully set up GET request for downloading URL '" + strUrl + "'.");

		// A non-success status does not throw here, so the body is saved whatever the status, and
		// the caller inspects the status line in the returned result.
		HttpResponse response = httpClient.execute(targetHost, httpGet, context);

		HttpEntity entity = response.getEntity();

		InputStream inputStream = entity.getContent();

		File targetFile = new File(filePath);

		try {
			// copyInputStreamToFile creates missing parent directories and overwrites an existing
			// file; the finally block releases the stream and client even when copying fails.
			FileUtils.copyInputStreamToFile(inputStream, targetFile);
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(httpClient);
		}

		// This is the declared Content-Length header, -1 when the server sent none, so the log
		// reads like 1024/1024 or 1024/-1.
		long nContentReferenceLength = entity.getContentLength();

		log.info("Written " + targetFile.length() + "/" + nContentReferenceLength + " Bytes to file '" + targetFile.getName() + "'.");

		return new DownloadedEncodeStatus(response.getStatusLine(), nContentReferenceLength);

	}


	/**
	 * Returns the whole response body of an authenticated GET as a string, using the same proxy
	 * and timeout setup as the download.
	 */
	public static String readUrl(String strUrl, String contentSiteBase, String user, String pw)  throws IOException, URISyntaxException, HttpHostConnectException {
		URI uri = new URI(strUrl);
		CloseableHttpClient httpClient = HttpClients.createDefault();

		HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(targetHost.getHostName(),
					targetHost.getPort()), new UsernamePasswordCredentials(user, pw));

		// Create AuthCache instance
		AuthCache authCache = new BasicAuthCache();
		// Generate BASIC scheme object and add it to the local auth cache
		BasicScheme basicScheme = new BasicScheme();
		authCache.put(targetHost, basicScheme);
		// Add AuthCache to the execution context
		HttpClientContext context = HttpClientContext.create();
		context.setCredentialsProvider(credentialsProvider);
		context.setAuthCache(authCache);

		HttpGet httpGet = new HttpGet(uri);

		RequestConfig requestConfig;
		if (proxyHostInUse()) {
			String proxyHost;
			int proxyPort = -1; //Default port
			HttpHost proxy;

			if (proxyPortInUse()) {
				proxyHost=System.getProperty("https.proxyHost");
				proxyPort=Integer.valueOf(System.getProperty("https.proxyPort"));
				proxy=new HttpHost(proxyHost, proxyPort);
			} else {
				proxyHost=System.getProperty("https.proxyHost");
				proxy=new HttpHost(proxyHost);
			}

			log.debug("Using proxy -> host :: "+proxyHost+", port :: "+proxyPort);

			requestConfig = RequestConfig.custom()
						.setCookieSpec(CookieSpecs.STANDARD)
						.setProxy(proxy)
						.setSocketTimeout(SOCKET_TIMEOUT)
						.setConnectTimeout(CONNECT_TIMEOUT)
						.setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
						.build();

		} else {
			requestConfig = RequestConfig.custom()
						.setCookieSpec(CookieSpecs.STANDARD)
						.setSocketTimeout(SOCKET_TIMEOUT)
						.setConnectTimeout(CONNECT_TIMEOUT)
						.setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
						.build();
		}

		httpGet.setConfig(requestConfig);

		HttpResponse response = httpClient.execute(targetHost, httpGet, context);

		HttpEntity entity = response.getEntity();

		InputStream inputStream = entity.getContent();

		// A missing content stream becomes an IOException that points at the content_site_base
		// setting.
		if (inputStream == null) {
			throw new IOException(String.format("There is connection problem with %s. Please check 'content_site_base' setting in the config file.", strUrl));
		}

		String inputStreamAsString = null;
		try {
			// The body is decoded with the platform default charset, not any charset the response
			// declares.
			inputStreamAsString = IOUtils.toString(inputStream, Charset.defaultCharset());
			inputStream.close();
		} catch (EOFException ex) {
			IOUtils.closeQuietly(inputStream);
			throw ex;
		} finally {
			IOUtils.closeQuietly(httpClient);
		}
		return inputStreamAsString;
	}

	/**
	 * Posts output as the request body with the same credential and proxy handling, and only logs
	 * an error when the reply is not 200.
	 */
	public static void writeStringToUrl(String sUrl, String contentSiteBase, String user,
										String pw, String output)
            throws IOException, URISyntaxException, HttpHostConnectException {
		URI uri = new URI(sUrl);
		CloseableHttpClient httpClient = HttpClients.createDefault();

		HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(targetHost.getHostName(),
																targetHost.getPort()),
																		new UsernamePasswordCredentials(user, pw));

		// Create AuthCache instance
		AuthCache authCache = new BasicAuthCache();
		// Generate BASIC scheme object and add it to the local auth cache
		BasicScheme basicScheme = new BasicScheme();
		authCache.put(targetHost, basicScheme);
		// Add AuthCache to the execution context
		HttpClientContext context = HttpClientContext.create();
		context.setCredentialsProvider(credentialsProvider);
		context.setAuthCache(authCache);

		HttpPost httpPost = new HttpPost(uri);
		// StringEntity built from a bare string is sent as text/plain in ISO-8859-1.
		HttpEntity httpEntity = new StringEntity(output);

		httpPost.setEntity(httpEntity);

		RequestConfig requestConfig;
		if (proxyHostInUse()) {
			String proxyHost;
			int proxyPort = -1; //Default port
			HttpHost proxy;

			if (proxyPortInUse()) {
				proxyHost=System.getProperty("https.proxyHost");
				proxyPort=Integer.valueOf(System.getProperty("https.proxyPort"));
				proxy=new HttpHost(proxyHost, proxyPort);
			} else {
				proxyHost=System.getProperty("https.proxyHost");
				proxy=new HttpHost(proxyHost);
			}

			log.debug("Using proxy -> host :: "+proxyHost+", port :: "+proxyPort);

			// No timeouts are set for the POST, so the client's own defaults apply.
			requestConfig = RequestConfig.custom()
						.setCookieSpec(CookieSpecs.STANDARD)
						.setProxy(proxy)
						.build();

		} else {
			requestConfig = RequestConfig.custom()
						.setCookieSpec(CookieSpecs.STANDARD)
						.build();
		}

		httpPost.setConfig(requestConfig);

		HttpResponse response = httpClient.execute(targetHost, httpPost, context);

		// The check looks for the text 200 inside the status line, so HTTP/1.1 200 OK passes; any
		// other status only logs an error and the method returns normally.
		if (!response.getStatusLine().toString().contains(String.valueOf(HttpStatus.SC_OK))) {
			log.error("ERROR while sending client properties to UCS server!");
		}
		httpClient.close();
	}

	/**
	 * Proxy settings come only from the https.* system properties, whatever the scheme of the
	 * target URL.
	 */
	private static boolean proxyHostInUse() {
		return System.getProperty("https.proxyHost")!=null;
	}

	private static boolean proxyPortInUse() {
		return System.getProperty("https.proxyPort")!=null;
	}

}
