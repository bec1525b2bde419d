package com.ibm.collaboration.realtime.appshare.connection;

import com.ibm.collaboration.realtime.appshare.message.Message;
import com.ibm.collaboration.realtime.appshare.message.MultipartMimeStream;
import com.ibm.collaboration.realtime.appshare.spi.MessageFormatException;
import com.ibm.collaboration.realtime.appshare.util.TypedProperties;
import com.ibm.rtc.meetings.appshare.statistics.StatisticTracker;
import com.ibm.sametime.appshare.model.EffectiveNetworkBandwidth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * HTTP Connection is used to send or receive a message.
 * The message is sent to or read from the servlet via HTTP protocol.
 *
 */
public class HTTPConnection implements ServletConnection{
    private static final String CONTENT_TYPE_HTML = "text/html";
    /**
     * Detection requires the content type to be exactly "text/html" and the first body line to
     * equal this text exactly; a content type with a charset parameter does not match.
     */
    private static final String AUTHENTICATION_REQUIRED_TEXT = "<html><body>authenticationRequired</body></html>";
    private static final String COOKIE_LTPA_TOKEN = "LtpaToken";
    private static final String COOKIE_SESSION_ID = "JSESSIONID";
    private static final String PROPERTY_LTPA_TOKEN = "LtpaToken";
    private static final String PROPERTY_SESSION_ID = "JSessionID";
    private static final String PARAMETER_PATH = "/parameter/all";
    /**
     * Each retried call makes at most 5 attempts with a 2000 ms sleep between them, so four sleeps
     * add 8 seconds on top of connection time before the last failure is thrown.
     */
    private final static int MAX_RETRIES = 5;
    private final static int RETRY_CONNECTION_TIMEOUT = 2000;

    protected static final Logger logger = Logger.getLogger(HTTPConnection.class.getName());

    /**
     * One boundary is created per class load and shared by every post from every instance.
     */
    private static final String boundary = MultipartMimeStream.createBoundary();

    private final String servletUrlString;
    private final MultipartMimeStream mimeStream = new MultipartMimeStream();
    private final String ltpaToken;
	private final String jSessionID;
	private final EffectiveNetworkBandwidth bandwidthTracker;
	
	/**
	 * Creates a new HTTPConnection object given a servlet url and properties
	 * containing the LtpaToken and JSessionID properties.
	 */
	public HTTPConnection(String servletUrlString, Properties properties) {
		this.servletUrlString = servletUrlString;
		this.ltpaToken = properties.getProperty(PROPERTY_LTPA_TOKEN);
		this.jSessionID = properties.getProperty(PROPERTY_SESSION_ID);
		// postMessage uses this tracker on every post, so the property has to hold an
		// EffectiveNetworkBandwidth.
		this.bandwidthTracker = (EffectiveNetworkBandwidth)properties.get("bandwidthTracker");
	}

	/**
	 * Sends a message to a servlet via HTTP post protocol. Here, ensure that
	 * the message is passed to the servlet in the payload of the HTTP post. This
	 * is done by encoding the message as a MIME message.
	 */	
	public void postMessage(Message message) throws IOException, AuthenticationRequiredException {
		int retries = MAX_RETRIES;
		
		while(retries!=0)
		{
			HttpURLConnection urlConnection = null;
			InputStream in = null;
			try {
				//compose the url to post to
				String urlString = getMessageUrlString(message);
				// The operation travels as a query parameter; setDoOutput(true) makes
				// HttpURLConnection send the request as a POST.
				URL url = new URL(urlString + "?method=PUT");
                
				//open a connection
				urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setAllowUserInteraction(true);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setUseCaches(false);
				urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				setCookie(urlConnection, COOKIE_LTPA_TOKEN, ltpaToken);
				setCookie(urlConnection, COOKIE_SESSION_ID, jSessionID);
                
				//write out the message in MIME format
				long timeBefore = System.currentTimeMillis();
				OutputStream out = urlConnection.getOutputStream();
				long bytesWritten = mimeStream.write(message, out, boundary);
				out.close();
                
				//check for errors, and posted content
				in = urlConnection.getInputStream();
				// The timed span covers writing the body and waiting for the response, so server
				// latency is included; for example, 40000 bytes over 200 ms is recorded as those
				// two values.
				long timeAfter = System.currentTimeMillis();
				bandwidthTracker.addNetworkData(bytesWritten, (timeAfter - timeBefore));
 
				if (isAuthenticationRequiredResponse(urlConnection, in)) {
					logger.fine("postMessage -- Received Authentication Required Response");
					throw new AuthenticationRequiredException();
				}
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logger.fine("postMessage"+ urlConnection.getResponseMessage());
					throw new IOException("HTTP Response:" +
							urlConnection.getResponseCode() + " " +
							urlConnection.getResponseMessage());
				}
				break;
			}
			catch (IOException e) {
				retries--;
				logger.fine("postMessage -- Failed doing a post.Trying again..");
				// After the last attempt, the thrown exception carries the response code and
				// message instead of the original cause, unless no connection was opened.
				if (retries == 0) {
					if (urlConnection == null) {
						throw e;
					}
					StringBuffer exceptionBuffer = new StringBuffer(64);
					exceptionBuffer.append("HTTP Response:");
					exceptionBuffer.append(urlConnection.getResponseCode());
					exceptionBuffer.append(" ");
					exceptionBuffer.append(urlConnection.getResponseMessage());
					throw new IOException(exceptionBuffer.toString());
				}
				threadSleep();
			}
			finally {
				// The stream is closed after every attempt, including failed ones, before the next
				// try.
				if(in != null) {
					in.close();
				}
			}
		}
	}

	/**
	 * Composes a url to post to given the servlet URL and message ID.
	 */
	private String getMessageUrlString(Message message) {
		StringBuffer urlBuffer = new StringBuffer(servletUrlString);
		urlBuffer.append("/");
        // For example, base "base/as" and path "msg/7" give "base/as/msg/7".
        urlBuffer.append(message.getUrlPath());
		
		return urlBuffer.toString();
	}

	/**
	 * Method to put the host to sleep. used for retrying connections.
	 */
	public void threadSleep()
	{
		try
		{
			Thread.sleep(RETRY_CONNECTION_TIMEOUT);
		}
		catch(InterruptedException sleepException)
		{
			// The interrupt flag is set again, so the remaining retries do not wait and the
			// thread's owner sees the interrupt.
			Thread.currentThread().interrupt();
			logger.fine("threadSleep -- Retry connection thread sleep call interrupted.");
		}
	}

	/**
	 * Gets the message from servlet specified via the url path.
	 */
	public Message getMessage(String uriString)
		throws MessageFormatException, IOException, AuthenticationRequiredException {

		Message message = null;
		URLConnection urlConnection = null;

		StringBuffer urlBuffer = new StringBuffer(servletUrlString);
		// No separator is added here, unlike getMessageUrlString, so uriString must begin with
		// "/".
		urlBuffer.append(uriString);
		
		URL url = new URL(urlBuffer.toString());
		int retries = MAX_RETRIES;
		while(retries != 0) {
			InputStream in = null;
			try {
				//open a connection and send headers and data
				urlConnection = url.openConnection();
				urlConnection.setAllowUserInteraction(true);
				urlConnection.setDoInput(true);
				urlConnection.setUseCaches(false);
				setCookie(urlConnection, COOKIE_LTPA_TOKEN, ltpaToken);
				setCookie(urlConnection, COOKIE_SESSION_ID, jSessionID);
				//read the response and convert it to a message
				in = urlConnection.getInputStream();
				if (isAuthenticationRequiredResponse(urlConnection, in)) {
					logger.fine("getMessage -- Received Authentication Required Response");
					throw new AuthenticationRequiredException();
				}
				//find the boundary for the message
				String contentType = urlConnection.getContentType();
				// 9 is the length of "boundary=", so everything after it, including any later
				// parameters, becomes the boundary. This local value comes from the response and
				// shadows the static boundary used for posts.
				String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
                
				message = mimeStream.read(in, boundary);
			}
			catch (IOException e) {
				retries --;
				logger.fine("getMessage -- Failed connecting to server.Trying again..");
				if (retries == 0) {
					throw e;
				}
				threadSleep();
				// A failed attempt loops again; the break below is reached only after a successful
				// read.
				continue;
			}
			finally {
				if(in != null) {
					in.close();
				}
			}
			break;
		}
		
		return message;
	}

	/**
	 * Removes or 'deletes' the given message from the servlet.
	 */
	public void deleteMessage(Message message) throws IOException, AuthenticationRequiredException {
		int retries = MAX_RETRIES;
		while(retries != 0) {
			//send the message
			HttpURLConnection urlConnection = null;
			InputStream in = null;

			try {
				//compose the url of the message
				String urlString = getMessageUrlString(message);
                
				URL url = new URL(urlString + "?method=DELETE");
                
				//open a connection and send headers and data
				urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setAllowUserInteraction(true);
				urlConnection.setDoInput(true);
				urlConnection.setUseCaches(false);
				setCookie(urlConnection, COOKIE_LTPA_TOKEN, ltpaToken);
				setCookie(urlConnection, COOKIE_SESSION_ID, jSessionID);
                
				//read the response
				in = urlConnection.getInputStream();
                
				if (isAuthenticationRequiredResponse(urlConnection, in)) {
					logger.fine("deleteMessage -- Received Authentication Required Response");
					throw new AuthenticationRequiredException();
				}
                
				//check for errors and content
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logger.fine("deleteMessage" + urlConnection.getResponseMessage());
                throw new IOException("HTTP Response:" + 
                    		urlConnection.getResponseCode() + " " +
                    		urlConnection.getResponseMessage());
                }
                break;
			}
			catch (IOException e) {
				retries --;
				logger.fine("deleteMessage -- Failed doing a delete. Trying again..");
				if (retries == 0) {
					if (urlConnection == null) {
						throw e;
					}
					StringBuffer exceptionBuffer = new StringBuffer(64);
					exceptionBuffer.append("HTTP Response:");
					exceptionBuffer.append(urlConnection.getResponseCode());
					exceptionBuffer.append(" ");
					exceptionBuffer.append(urlConnection.getResponseMessage());
					throw new IOException(exceptionBuffer.toString());
				}
				threadSleep();
			}
			finally {
				if(in != null) {
					in.close();
				}
			}
		}
	}
	
	
	/**
	 * Unlike the other requests, this one makes a single attempt.
	 */
	public Properties getAppshareParameters() throws IOException,AuthenticationRequiredException {
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		
		try {
			//compose the parameter url

			String urlString = servletUrlString + PARAMETER_PATH;
			URL url = new URL(urlString);

			//open a connection and send headers and data
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setAllowUserInteraction(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			setCookie(urlConnection, COOKIE_LTPA_TOKEN, ltpaToken);
			setCookie(urlConnection, COOKIE_SESSION_ID, jSessionID);
			
			//read the response
			in = urlConnection.getInputStream();

			//check for errors and posted content
			if (isAuthenticationRequiredResponse(urlConnection, in)) {
				logger.fine("getAppshareParameters -- Received Authentication Required Response");
				throw new AuthenticationRequiredException();
			}
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				logger.fine("getAppshareParameters: " +
						"HTTP Response: " +
						urlConnection.getResponseCode() + " " +
						urlConnection.getResponseMessage());
				throw new IOException("HTTP Response: " +
						urlConnection.getResponseCode() + " " +
						urlConnection.getResponseMessage());
			}
			TypedProperties properties = new TypedProperties();
			properties.load(in);
			return properties;
		}
		finally {
			if(in != null) {
				in.close();
			}
		}
	}

	/**
	 * Sets a cookie in the header of a URLConnection.
	 */
	private static void setCookie(URLConnection urlConnection, String name, String value) {
		
		// A null token skips its cookie, so a missing property sends no cookie at all.
		if ((name != null) && (value != null)) {
			StringBuffer cookieBuffer = new StringBuffer(64);
			String oldCookie = urlConnection.getRequestProperty("Cookie");
 
			if (oldCookie != null) {
				cookieBuffer.append(oldCookie);
			}

			cookieBuffer.append(name);
			cookieBuffer.append("=");
			cookieBuffer.append(value);
			// Cookies accumulate with a trailing "; ", so setting both gives "LtpaToken=a;
			// JSESSIONID=b; ".
			cookieBuffer.append("; ");
			urlConnection.setRequestProperty("Cookie", cookieBuffer.toString());
		}
	}

	/**
	 * Checks the servlet response to determine if the response is a
	 * authentication required response.
	 */
	private boolean isAuthenticationRequiredResponse(URLConnection urlConnection, InputStream in) throws IOException {
		boolean isAuthRequired = false;

		// Only text/html responses are read here, so other bodies are left unread for the caller.
		// BufferedReader may consume more than the first line.
		if (CONTENT_TYPE_HTML.equals(urlConnection.getContentType())) {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
 
			String responseString = bufferedReader.readLine();
			logger.fine("isAuthenticationRequiredResponse -- HttpConnection.isAuthenticationRequiredResponse: string is " + responseString);

			if (AUTHENTICATION_REQUIRED_TEXT.equals(responseString)) {
				isAuthRequired = true;
			}
		}

		return isAuthRequired;
	}
	
	/**
	 * Sends a request of type GET to a URL and returns the response code.
	 */
	public int sendRequest(URL url) throws IOException, AuthenticationRequiredException {
		int responseCode = 0;
		
		//check the retries to get a connection.
		int retries = MAX_RETRIES;
		
		HttpURLConnection urlConnection;
		while(retries!=0)
		{
			try
			{
	
				//open a connection and send headers and data
				urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setAllowUserInteraction(true);
				urlConnection.setDoInput(true);
				urlConnection.setUseCaches(false);
				setCookie(urlConnection, COOKIE_LTPA_TOKEN, ltpaToken);
				setCookie(urlConnection, COOKIE_SESSION_ID, jSessionID);
				//read the response
				InputStream in = urlConnection.getInputStream();
				//check for errors and posted content
				if (isAuthenticationRequiredResponse(urlConnection, in)) {
					logger.info("sendRequest--Received Authentication Required Response");
					in.close();
					throw new AuthenticationRequiredException();
				}
				in.close();
				// The code is returned to the caller without being checked here.
				responseCode = urlConnection.getResponseCode();
				break;
			}
			catch (IOException eio)
			{
				retries--;
				logger.info("getMessage--Failed connecting to server.Trying again..");
				if(retries == 0)
				{
					throw eio;
				}
				//thread sleep
				threadSleep();
			}
			
		}
		return responseCode;
	}

	/**
	 * This connection ignores the tracker and records no statistics.
	 */
	public void setStatisticTracker(StatisticTracker _statisticTracker) {}
}
