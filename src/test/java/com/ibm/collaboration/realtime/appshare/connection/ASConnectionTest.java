/*
 * Drives two ASConnections joined by a stub meeting channel, one named "host" and one "server",
 * and checks what reaches the server end's listeners. A queue collects every message the shared
 * listener hears, so tests can wait for the next one or find that none came. One test sends
 * messages with characters that need escaping, then removes a listener and closes the channel.
 * Another starts hosting with a 1000 byte cap and a recording StatisticTracker, then checks the
 * header, the image queue's replacing, its commit and pacing, mouse updates and the stop message.
 * A third feeds malformed bytes straight to deliverData.
 */
package com.ibm.collaboration.realtime.appshare.connection;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.appshare.host.Update;
import com.ibm.collaboration.realtime.appshare.host.UpdateContext;
import com.ibm.collaboration.realtime.appshare.message.HostInformationMessage;
import com.ibm.collaboration.realtime.appshare.message.ImageDataMessage;
import com.ibm.collaboration.realtime.appshare.message.Message;
import com.ibm.collaboration.realtime.appshare.message.MessageCodec;
import com.ibm.collaboration.realtime.appshare.message.MessageListener;
import com.ibm.collaboration.realtime.appshare.message.MouseUpdateMessage;
import com.ibm.collaboration.realtime.appshare.message.ServerImageUpdateMessage;
import com.ibm.collaboration.realtime.appshare.message.StopHostingMessage;
import com.ibm.collaboration.realtime.appshare.spi.MessageFormatException;
import com.ibm.collaboration.realtime.appshare.stubs.MeetingChannelStub;
import com.ibm.rtc.meetings.appshare.statistics.Statistic;
import com.ibm.rtc.meetings.appshare.statistics.StatisticTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ASConnectionTest {
	private final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
	private final MessageListener listener = (message, fromAddress) -> received.add(message);

	/**
	 * Both ends are initialised before use, and only the server end gets the queueing listener, so
	 * the queue holds just what the host sends.
	 */
	private ASConnection[] connectedPair() throws Exception {
		MeetingChannelStub[] ends = MeetingChannelStub.pair("host", "server");
		ASConnection[] pair = { new ASConnection(ends[0]), new ASConnection(ends[1]) };
		pair[0].init();
		pair[1].init();
		pair[1].addMessageListener(listener);
		return pair;
	}

	/**
	 * Returns null after 10 seconds, so a message that never arrives fails an assertion instead of
	 * hanging the test.
	 */
	private Message next() throws InterruptedException {
		return received.poll(10, TimeUnit.SECONDS);
	}

	@Test
	void messagesCrossTheTransportAndItsLossReachesTheConnectionListener() throws Exception {
		ASConnection[] pair = connectedPair();
		List<String> senders = new ArrayList<String>();
		pair[1].addMessageListener((MessageListener) (message, fromAddress) -> senders.add(fromAddress));
		// The accented letter, the angle brackets and the ampersand check that text survives
		// encoding and decoding unchanged.
		ServerImageUpdateMessage sent = new ServerImageUpdateMessage("us\u00e9r", "m<1>", "s&1");
		sent.add(new ImageDataMessage("us\u00e9r", "m<1>", 1, 2, 3, 4, "3_4_9", "", 5L, 6L, new byte[] { 0, -1, 7 }));
		pair[0].sendMessage(sent);
		// A poll with no timeout returns null on an empty queue, so this expects the message to be
		// delivered before sendMessage returns.
		assertEquals(sent, received.poll());
		assertEquals(List.of("host"), senders);

		pair[1].removeMessageListener(listener);
		pair[0].sendMessage(new StopHostingMessage("u", "m", "s"));
		// Checked at once after the send, on the same reasoning, so a late delivery cannot hide
		// here.
		assertTrue(received.isEmpty());

		// A one-element array lets the lambda store the reason it is given.
		int[] reason = { 0 };
		pair[1].setConnectionListener(r -> reason[0] = r);
		pair[0].destroy();
		assertEquals(MeetingChannelStub.CHANNEL_CLOSED, reason[0]);
	}

	@Test
	void hostingSendsHeaderImagesMouseAndStopWithinTheCap() throws Exception {
		// Only the host end is kept; the queue still hears the server end.
		ASConnection host = connectedPair()[0];
		List<String> stats = new ArrayList<String>();
		StatisticTracker tracker = new StatisticTracker() {
			public void registerStatistic(Statistic statistic) {
				stats.add(statistic.getName());
			}

			public synchronized void postUpdate(String name, long value) {
				stats.add(name + "=" + value);
			}
		};
		Properties properties = new Properties();
		properties.put("statisticTracker", tracker);
		properties.put("perfMaxBandwidth", 1000);
		host.sharingStarted(properties);
		host.sharingStopped(true); // before any header: nothing to stop, so the header below comes first

		// The context has 1 row and 2 columns, so the header lists 1 × 2 = 2 image IDs, both empty
		// because no region has an image yet.
		host.sendUpdate(new Update(new UpdateContext("u", "m", "s", 200, 100, 1, 2)));
		Message header = next();
		assertInstanceOf(HostInformationMessage.class, header);
		assertEquals(List.of("", ""), header.get("imageIDs"));

		Update first = new Update(0, 0, 0, 0, new byte[600], 1);
		Thread.sleep(5);
		host.sendUpdate(first);
		// The first two images are 600 bytes each, for rows and columns 0,0 and 0,1.
		host.sendUpdate(new Update(0, 1, 100, 0, new byte[600], 2));
		byte[] newer = new byte[600];
		newer[0] = 9;
		// This one is for region 0,0 again, so it replaces the first image rather than adding a
		// third.
		host.sendUpdate(new Update(0, 0, 0, 0, newer, 3));
		Thread.sleep(200);
		assertTrue(received.isEmpty(), "images wait for the commit");
		long committed = System.currentTimeMillis();
		host.sendUpdate(Update.getEndTransactionUpdate());
		List<?> images = (List<?>) next().get("images");
		// After the replacement 2 × 600 = 1200 bytes are queued, more than the 1000 bytes a second
		// cap, so sending them is expected to take at least 900 milliseconds.
		assertTrue(System.currentTimeMillis() - committed >= 900, "1200 bytes wait a tick of the 1000 byte cap");
		assertEquals(2, images.size());
		Message replaced = (Message) images.get(1);
		assertEquals(0, replaced.get("column"), "the replacing image goes to the end of the queue");
		assertArrayEquals(newer, (byte[]) replaced.get("bytes"));
		// The replacement keeps the time stamp of the image it replaced, and its old ID is empty
		// because the header gave region 0,0 none.
		assertEquals(first.getTimeStamp(), replaced.get("timeStamp"));
		assertEquals("", replaced.get("oldImageID"));

		host.sendUpdate(new Update(0, 0, 0, 0, new byte[1], 4));
		host.sendUpdate(Update.getEndTransactionUpdate());
		Message again = (Message) ((List<?>) next().get("images")).get(0);
		// A later image for the same region names the previous new ID as its old one and gets a
		// fresh ID.
		assertEquals(replaced.get("newImageID"), again.get("oldImageID"));
		assertNotEquals(replaced.get("newImageID"), again.get("newImageID"));

		host.sendUpdate(new Update(new byte[] { 1 }, 5, 6, 7));
		Message mouse = next();
		assertInstanceOf(MouseUpdateMessage.class, mouse);
		assertEquals(5, mouse.get("x"));
		// Expected order: both names registered, then one replacement and two images from the
		// first commit, then one image from the second.
		assertEquals(List.of("updateQueueReplaceCount", "updateQueueImageCount", "updateQueueReplaceCount=1", "updateQueueImageCount=2",
				"updateQueueImageCount=1"), stats);

		host.sharingStopped(true);
		assertEquals(new StopHostingMessage("u", "m", "s"), next());
	}

	@Test
	void malformedDataIsRefused() {
		// The connection is never initialised; deliverData is called directly.
		ASConnection connection = new ASConnection(MeetingChannelStub.pair("a", "b")[0]);
		connection.addMessageListener(listener);
		// The cases are, in turn, an unclosed tag, a root that is not a message, an unknown
		// message class, and an int field whose text is not a number.
		for (String data : new String[] { "<message", "<string>s</string>", "<message class=\"Unknown\"/>",
				"<message class=\"StopHostingMessage\"><int name=\"x\">a</int></message>" }) {
			assertThrows(MessageFormatException.class, () -> connection.deliverData(data.getBytes(), "b"), data);
		}
		assertTrue(received.isEmpty());
		// Decoding also refuses a class name that exists but is not a message.
		assertThrows(MessageFormatException.class, () -> MessageCodec.getXmlCodec().decode("<message class=\"MessageCodec\"/>".getBytes()));
	}
}
