/*
 * Runs HTTPConnection and ViewerPullConnection against a stub appshare servlet that accepts only
 * the LtpaToken "good-token". The servlet starts once for all tests and hands back its URL, along
 * with typed parameters that clients can fetch. Each connection gets a bandwidth tracker whose
 * listener records every range it reports. The first test posts, reads back, requests and deletes
 * a message, reads the parameters, and checks that a stale token is refused. The second wraps an
 * HTTPConnection in a recording ServletConnection, drives a ViewerPullConnection through its life,
 * and checks which messages reach the servlet and when a 401 reaches the connection listener.
 */
package com.ibm.collaboration.realtime.appshare.connection;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.appshare.host.Update;
import com.ibm.collaboration.realtime.appshare.host.UpdateContext;
import com.ibm.collaboration.realtime.appshare.message.HostInformationMessage;
import com.ibm.collaboration.realtime.appshare.message.ImageDataMessage;
import com.ibm.collaboration.realtime.appshare.message.Message;
import com.ibm.collaboration.realtime.appshare.message.ServerImageUpdateMessage;
import com.ibm.collaboration.realtime.appshare.message.StopHostingMessage;
import com.ibm.collaboration.realtime.appshare.spi.MessageFormatException;
import com.ibm.collaboration.realtime.appshare.stubs.AppshareServletStub;
import com.ibm.collaboration.realtime.appshare.stubs.MeetingChannelStub;
import com.ibm.rtc.meetings.appshare.statistics.StatisticTracker;
import com.ibm.sametime.appshare.model.EffectiveNetworkBandwidth;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HTTPConnectionTest {
	/**
	 * Shared by both tests and stopped only after all of them.
	 */
	private static AppshareServletStub servlet;
	private static String servletUrl;
	/**
	 * Ranges reported by the bandwidth trackers that connectionProperties creates for this test
	 * instance.
	 */
	private final List<Integer> ranges = new ArrayList<Integer>();

	@BeforeAll
	static void startServlet() throws IOException {
		Properties parameters = new Properties();
		parameters.put("sharingP2PAllowed", true);
		parameters.put("sharingP2PKey", "0042");
		parameters.put("perfMaxBandwidth", 0);
		servlet = new AppshareServletStub(parameters, "good-token");
		servletUrl = servlet.start();
	}

	@AfterAll
	static void stopServlet() {
		servlet.stop();
	}

	/**
	 * The token chooses whether the servlet accepts the connection; a fresh tracker per connection
	 * makes its first sample always count as a change.
	 */
	private Properties connectionProperties(String token) {
		Properties properties = new Properties();
		properties.put("LtpaToken", token);
		properties.put("JSessionID", "j1");
		EffectiveNetworkBandwidth tracker = new EffectiveNetworkBandwidth();
		tracker.addBandwidthListener((source, range) -> ranges.add(range));
		properties.put("bandwidthTracker", tracker);
		return properties;
	}

	/**
	 * Sends a plain GET with the good token as a cookie and returns the status code; the tests use
	 * it to see that a deleted message answers 404.
	 */
	private static int statusOf(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(servletUrl + "/" + path).openConnection();
		connection.setRequestProperty("Cookie", "LtpaToken=good-token");
		return connection.getResponseCode();
	}

	@Test
	void messagesParametersAndRequestsGoThroughTheServlet() throws Exception {
		HTTPConnection http = new HTTPConnection(servletUrl, connectionProperties("good-token"));
		ServerImageUpdateMessage posted = new ServerImageUpdateMessage("u", "m", "http-session");
		posted.add(new ImageDataMessage("u", "m", 0, 0, 0, 0, "0_0_1", "", 1L, 2L, new byte[5000]));
		http.postMessage(posted);
		// The tracker's range starts at -1, so the first sample always differs and is reported
		// once; 5000 bytes is more than zero, so the range is at least 1.
		assertEquals(1, ranges.size(), "the post is measured");
		assertTrue(ranges.get(0) > 0);
		assertEquals(posted, http.getMessage("/" + posted.getUrlPath()));
		assertEquals(200, http.sendRequest(new URL(servletUrl + "/" + posted.getUrlPath())));

		Properties parameters = http.getAppshareParameters();
		assertEquals(Boolean.TRUE, parameters.get("sharingP2PAllowed"));
		// The parameters keep their types across the servlet, so the key stays the String "0042"
		// and is not read as the number 42.
		assertEquals("0042", parameters.get("sharingP2PKey"));
		assertEquals(Integer.valueOf(0), parameters.get("perfMaxBandwidth"));

		// A stop message for the same user, meeting and session removes the image update posted
		// above.
		http.deleteMessage(new StopHostingMessage("u", "m", "http-session"));
		assertEquals(404, statusOf(posted.getUrlPath()));

		HTTPConnection stranger = new HTTPConnection(servletUrl, connectionProperties("stale-token"));
		assertThrows(AuthenticationRequiredException.class, () -> stranger.postMessage(posted));
		assertThrows(AuthenticationRequiredException.class, () -> stranger.getAppshareParameters());
	}

	@Test
	void viewerPullConnectionPostsUpdatesDeletesOnStopAndDisconnectsOnAuthenticationFailure() throws Exception {
		HTTPConnection http = new HTTPConnection(servletUrl, connectionProperties("good-token"));
		// Synchronized because the pull connection may post from its own thread while the test
		// reads the list.
		List<Message> posted = Collections.synchronizedList(new ArrayList<Message>());
		// Forwards each call to the real connection and records every message posted or deleted,
		// in order.
		ServletConnection recording = new ServletConnection() {
			public void postMessage(Message message) throws IOException, AuthenticationRequiredException {
				http.postMessage(message);
				posted.add(message);
			}

			public void deleteMessage(Message message) throws IOException, AuthenticationRequiredException {
				http.deleteMessage(message);
				posted.add(message);
			}

			public Message getMessage(String path) throws MessageFormatException, IOException, AuthenticationRequiredException {
				return http.getMessage(path);
			}

			public Properties getAppshareParameters() throws IOException, AuthenticationRequiredException {
				return http.getAppshareParameters();
			}

			public void setStatisticTracker(StatisticTracker tracker) {
			}
		};
		// The pull connection gets one end of a stub channel, the recording servlet connection and
		// empty properties.
		ViewerPullConnection viewers = new ViewerPullConnection(MeetingChannelStub.pair("a", "b")[0], recording, "host", new Properties());
		viewers.sendMessage(new StopHostingMessage("u", "m", "pull-session"));
		assertNull(viewers.getAppshareParameters());
		// Before init, sending posts nothing and no parameters are available.
		assertTrue(posted.isEmpty(), "nothing is sent before init");

		viewers.init();
		// The parameters fetched after init are used to start sharing, so the servlet's bandwidth
		// setting of 0 applies.
		viewers.sharingStarted(viewers.getAppshareParameters());
		viewers.sendUpdate(new Update(new UpdateContext("u", "m", "pull-session", 10, 10, 1, 1)));
		viewers.sendUpdate(new Update(0, 0, 0, 0, new byte[] { 1 }, 1));
		viewers.sendUpdate(Update.getEndTransactionUpdate());
		// Waits up to 100 × 50 milliseconds, that is 5 seconds, for the header and the committed
		// image update to be posted.
		for (int i = 0; i < 100 && posted.size() < 2; i++) {
			Thread.sleep(50);
		}
		assertInstanceOf(HostInformationMessage.class, posted.get(0));
		assertInstanceOf(ServerImageUpdateMessage.class, posted.get(1));
		assertEquals(posted.get(1), http.getMessage("/" + posted.get(1).getUrlPath()));

		viewers.sharingStopped(true);
		// Stopping with true is expected to pass the stop message to deleteMessage, which the
		// wrapper records as the third entry, and the posted image update is then gone from the
		// servlet.
		assertEquals(new StopHostingMessage("u", "m", "pull-session"), posted.get(2));
		assertEquals(404, statusOf(posted.get(1).getUrlPath()));
		viewers.destroy();
		viewers.sendMessage(posted.get(0));
		assertEquals(3, posted.size(), "nothing is sent after destroy");

		HTTPConnection stranger = new HTTPConnection(servletUrl, connectionProperties("stale-token"));
		// With a stale token, an authentication failure during sending is expected to reach the
		// connection listener as reason 401.
		ViewerPullConnection refused = new ViewerPullConnection(MeetingChannelStub.pair("a", "b")[0], stranger, "host", new Properties());
		int[] reason = { 0 };
		refused.setConnectionListener(r -> reason[0] = r);
		refused.init();
		refused.sendMessage(posted.get(0));
		assertEquals(401, reason[0]);
	}
}
