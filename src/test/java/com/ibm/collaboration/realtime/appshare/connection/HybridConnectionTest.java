/*
 * Tests HybridConnection serving peer-to-peer viewers and recorders over plain loopback sockets.
 * Before each test it picks a free port, wraps an ASConnection to a stub channel, allows peer
 * connections with a key, and sends a 20 × 10 header of 1 row and 2 columns, two one-byte images
 * and a commit. A viewer connects, sends the key and then reads updates in the stream form that
 * read decodes. It expects the header, the images in region order and the end of transaction as
 * catch-up, followed by live updates. Events a viewer writes arrive on the network listener queue.
 * Sharing stops after each test.
 */
package com.ibm.collaboration.realtime.appshare.connection;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.appshare.host.Update;
import com.ibm.collaboration.realtime.appshare.host.UpdateContext;
import com.ibm.collaboration.realtime.appshare.p2p.network.NetworkSocketWrapperImpl;
import com.ibm.collaboration.realtime.appshare.p2p.protocol.ViewerEvent;
import com.ibm.collaboration.realtime.appshare.stubs.MeetingChannelStub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HybridConnectionTest {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private final BlockingQueue<ViewerEvent> events = new LinkedBlockingQueue<ViewerEvent>();
	private HybridConnection hybrid;
	private int port;

	@BeforeEach
	void startSharing() throws Exception {
		// Binds port 0 to learn a free port, then closes the socket so the hybrid can listen
		// there.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		MeetingChannelStub[] ends = MeetingChannelStub.pair("host", "server");
		new ASConnection(ends[1]);
		hybrid = new HybridConnection(new ASConnection(ends[0]));
		hybrid.addNetworkListener(events::add);
		hybrid.init();
		Properties properties = new Properties();
		properties.put("sharingP2PAllowed", true);
		properties.put("sharingP2PPort", port);
		properties.put("sharingP2PKey", "key-1");
		// Two peer connections allowed, enough for the two viewers of the last test; a bandwidth
		// cap of 0 and a 200 millisecond bandwidth interval.
		properties.put("sharingMaxP2PConn", 2);
		properties.put("perfMaxBandwidth", 0);
		properties.put("perfBandwidthInterval", 200);
		hybrid.sharingStarted(properties);
		hybrid.sendUpdate(new Update(new UpdateContext("u", "m", "s", 20, 10, 1, 2)));
		// The image for column 1 is sent before the one for column 0; the catch-up below still
		// comes in region order.
		hybrid.sendUpdate(new Update(0, 1, 10, 0, new byte[] { 1 }, 1));
		hybrid.sendUpdate(new Update(0, 0, 0, 0, new byte[] { 2 }, 2));
		hybrid.sendUpdate(Update.getEndTransactionUpdate());
	}

	@AfterEach
	void stopSharing() {
		hybrid.sharingStopped(false);
	}

	private Socket viewer(String key) throws IOException {
		Socket socket = new Socket();
		// The small receive buffer makes a viewer that stops reading fill up and stall the host's
		// writes sooner.
		socket.setReceiveBufferSize(4096);
		socket.connect(new InetSocketAddress(LOOPBACK, port));
		socket.setSoTimeout(10000);
		// writeUTF sends a two-byte length followed by the key's characters.
		new DataOutputStream(socket.getOutputStream()).writeUTF(key);
		return socket;
	}

	/** Reads one update in RegionHostConnection's form and tells what it is. */
	private static String read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		// Every update starts with its type; the fields that follow depend on it, and other types,
		// such as the end of transaction, carry none.
		int type = in.readInt();
		String update = String.valueOf(type);
		if (type == Update.TYPE_IMAGE) {
			update += " " + in.readInt() + "," + in.readInt() + " at " + in.readInt() + "," + in.readInt();
			// The two longs after an image's position are read and dropped.
			in.readLong();
			in.readLong();
		} else if (type == Update.TYPE_MOUSE) {
			update += " " + in.readInt() + "," + in.readInt() + " id " + in.readInt();
		} else if (type == Update.TYPE_HEADER) {
			update += " " + in.readUTF() + " " + in.readUTF() + " " + in.readUTF() + " " + in.readInt() + "x" + in.readInt() + " " + in.readInt()
					+ "x" + in.readInt();
		}
		if (type == Update.TYPE_IMAGE || type == Update.TYPE_MOUSE) {
			int length = in.readInt();
			// A negative length means no bytes follow, so the buffer size is clamped to 0; a mouse
			// update with null bytes shows up as -1 bytes.
			in.readFully(new byte[Math.max(length, 0)]);
			update += " " + length + " bytes";
		}
		return update;
	}

	private void assertCatchUpThenLive(InputStream in) throws IOException {
		// Matching the header branch of read, type 6 is the header: user, meeting and session,
		// 20x10 pixels, 1 row by 2 columns.
		assertEquals("6 u m s 20x10 1x2", read(in));
		assertEquals("1 0,0 at 0,0 1 bytes", read(in));
		assertEquals("1 0,1 at 10,0 1 bytes", read(in));
		assertEquals("4", read(in));
		// A mouse update sent after the catch-up must arrive live, after the end of transaction
		// (type 4).
		hybrid.sendUpdate(new Update(null, 3, 4, 5));
		assertEquals("2 3,4 id 5 -1 bytes", read(in));
	}

	/**
	 * Reads and throws away data until the end of the stream, which means the host closed the
	 * socket, or until the read timeout, which means it is still open.
	 */
	private static boolean closedByHost(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		byte[] buffer = new byte[65536];
		while (true) {
			try {
				if (in.read(buffer) < 0) {
					return true;
				}
			} catch (java.net.SocketTimeoutException e) {
				return false;
			}
		}
	}

	@Test
	void viewerWithTheKeyCatchesUpGetsLiveUpdatesAndSendsEvents() throws Exception {
		Socket viewer = viewer("key-1");
		assertCatchUpThenLive(viewer.getInputStream());
		DataOutputStream out = new DataOutputStream(viewer.getOutputStream());
		// Three 4-byte ints make one ViewerEvent: key code 65, direction 1 and modifiers 2.
		out.writeInt(65);
		out.writeInt(1);
		out.writeInt(2);
		ViewerEvent event = events.poll(10, TimeUnit.SECONDS);
		assertEquals(65, event.getKeyCode());
		assertEquals(1, event.getKeyDirection());
		assertEquals(2, event.getModifiers());

		// A viewer with the wrong key is expected to be closed without updates.
		assertTrue(closedByHost(viewer("wrong-key")));
		hybrid.sharingStopped(false);
		assertTrue(closedByHost(viewer));
	}

	@Test
	void recorderGetsTheSameCatchUpAndLiveUpdates() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK); Socket recorder = new Socket(LOOPBACK, server.getLocalPort())) {
			// The accepted server side of the socket is handed to the hybrid as the recorder, and
			// the test reads from the client side.
			hybrid.recorderAdded(new NetworkSocketWrapperImpl(server.accept()));
			recorder.setSoTimeout(10000);
			assertCatchUpThenLive(recorder.getInputStream());
		}
	}

	@Test
	void viewerThatStopsReadingIsStoppedUnlessItSentEvents() throws Exception {
		Socket silent = viewer("key-1");
		Socket typing = viewer("key-1");
		// Twelve zero bytes are one whole event of three ints, which marks this viewer as one that
		// sent events.
		new DataOutputStream(typing.getOutputStream()).write(new byte[12]);
		assertNotNull(events.poll(10, TimeUnit.SECONDS));
		for (int i = 0; i < 4; i++) {
			// Four 3,000,000-byte images, alternating between columns 0 and 1, are far more than a
			// 4096-byte receive buffer can hold.
			hybrid.sendUpdate(new Update(0, i % 2, 0, 0, new byte[3000000], 3 + i));
		}
		Thread.sleep(2000);
		// The silent viewer reads nothing, so no bytes get through in a 200 millisecond interval,
		// its bandwidth range drops to 0 and it is expected to be closed.
		assertTrue(closedByHost(silent), "the silent viewer fell to range 0 and was stopped");
		// With a 2 second timeout, still being open afterwards counts as kept.
		typing.setSoTimeout(2000);
		assertFalse(closedByHost(typing), "the viewer that sent an event is kept");
	}
}
