package com.ibm.collaboration.realtime.appshare.p2p.network;

import com.ibm.collaboration.realtime.appshare.host.Update;
import com.ibm.collaboration.realtime.appshare.host.UpdateContext;
import com.ibm.collaboration.realtime.appshare.p2p.protocol.ViewerEvent;
import com.ibm.rtc.meetings.appshare.statistics.StatisticTracker;
import com.ibm.sametime.appshare.model.EffectiveNetworkBandwidth;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The host's end of one peer-to-peer viewer or recorder. Queued updates are written to the
 * socket in order, each as its type (a 4-byte int) and then that type's fields, in the form of
 * DataOutputStream:
 * <ul>
 * <li>1, image: row, column, x, y (ints), time stamp, sequence number (longs), image bytes</li>
 * <li>2, mouse: x, y, id (ints), cursor bytes</li>
 * <li>4, end of transaction: nothing</li>
 * <li>6, header: user, meeting and session IDs (UTF), share width and height, rows and columns
 * (ints)</li>
 * </ul>
 * Bytes are written as their length, -1 for none, and then the bytes. The viewer's input events
 * are read from the same socket as ViewerEvents and handed to the listener.
 */
public class RegionHostConnection {
	private static final Logger logger = Logger.getLogger(RegionHostConnection.class.getName());

	private final NetworkConnectionListener listener;
	private final SocketWrapper socket;
	/** The bytes a second that may be written, 0 for no cap. */
	private final int bandwidthCap;
	private final int bandwidthInterval;
	private final EffectiveNetworkBandwidth bandwidthTracker;
	private final List<Update> queue;
	private StatisticTracker statTracker = null;
	private boolean connected = true;
	private boolean writing = false;
	private long bytesThisInterval = 0;
	private volatile boolean receivedRemoteEvents = false;
	private Timer bandwidthTimer = null;

	public RegionHostConnection(Properties properties) {
		listener = (NetworkConnectionListener) properties.get("ConnectionListener");
		socket = (SocketWrapper) properties.get("ConnectionSocket");
		// room for the catch-up: the header, every region and the end of transaction
		queue = new ArrayList<Update>(((Integer) properties.get("ConnectionNumRegions")).intValue() + 2);
		bandwidthCap = ((Integer) properties.get("ConnectionBandCap")).intValue();
		bandwidthInterval = ((Integer) properties.get("BandwidthInterval")).intValue();
		bandwidthTracker = (EffectiveNetworkBandwidth) properties.get("BandwidthTracker");
	}

	public void setStatisticTracker(StatisticTracker statTracker) {
		this.statTracker = statTracker;
	}

	/**
	 * Queues an update. An image for a region that has one queued since the last header takes the
	 * queued one's place.
	 */
	public synchronized void addUpdate(Update update) {
		if (update.getType() == Update.TYPE_IMAGE) {
			for (int i = queue.size() - 1; i >= 0 && queue.get(i).getType() != Update.TYPE_HEADER; i--) {
				Update queued = queue.get(i);
				if (queued.getType() == Update.TYPE_IMAGE && queued.getRow() == update.getRow() && queued.getColumn() == update.getColumn()) {
					queue.set(i, update);
					if (statTracker != null) {
						statTracker.postUpdate("updateQueueReplaceCount", 1);
					}
					return;
				}
			}
		}
		queue.add(update);
		notifyAll();
	}

	/**
	 * Starts writing the queued updates and reading the viewer's events.
	 */
	public void start() {
		startThread(this::writeUpdates, "RegionHostConnection writer");
		startThread(this::readEvents, "RegionHostConnection reader");
		if (bandwidthTracker != null && bandwidthInterval > 0) {
			synchronized (this) {
				bandwidthTimer = new Timer("P2P Bandwidth Timer", true);
				bandwidthTimer.scheduleAtFixedRate(new TimerTask() {
					public void run() {
						reportBandwidth();
					}
				}, bandwidthInterval, bandwidthInterval);
			}
		}
	}

	private static void startThread(Runnable task, String name) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Ends both threads and closes the socket.
	 */
	public void stop() {
		synchronized (this) {
			connected = false;
			if (bandwidthTimer != null) {
				bandwidthTimer.cancel();
			}
			notifyAll();
		}
		socket.close();
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	public boolean hasReceivedRemoteEvents() {
		return receivedRemoteEvents;
	}

	/**
	 * Reports the interval's bytes when updates were waiting, so that a viewer that stops reading
	 * falls to range 0; an idle interval is not reported.
	 */
	private void reportBandwidth() {
		long bytes;
		boolean waiting;
		synchronized (this) {
			waiting = writing || !queue.isEmpty();
			bytes = bytesThisInterval;
			bytesThisInterval = 0;
		}
		if (waiting) {
			bandwidthTracker.addNetworkData(bytes, bandwidthInterval);
		}
	}

	/** @return the next update to write, or null once stopped */
	private synchronized Update nextUpdate() throws InterruptedException {
		writing = false;
		while (connected && queue.isEmpty()) {
			wait();
		}
		writing = connected;
		return connected ? queue.remove(0) : null;
	}

	private void writeUpdates() {
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new MeteredOutputStream(socket.getOutputStream())));
			for (Update update = nextUpdate(); update != null; update = nextUpdate()) {
				out.writeInt(update.getType());
				if (update.getType() == Update.TYPE_IMAGE) {
					out.writeInt(update.getRow());
					out.writeInt(update.getColumn());
					out.writeInt(update.getX());
					out.writeInt(update.getY());
					out.writeLong(update.getTimeStamp());
					out.writeLong(update.getSequenceNumber());
					writeBytes(out, update.getKeyframeBytes());
				} else if (update.getType() == Update.TYPE_MOUSE) {
					out.writeInt(update.getX());
					out.writeInt(update.getY());
					out.writeInt(update.getId());
					writeBytes(out, update.getKeyframeBytes());
				} else if (update.getType() == Update.TYPE_HEADER) {
					UpdateContext context = update.getContext();
					out.writeUTF(context.getUserID());
					out.writeUTF(context.getMeetingID());
					out.writeUTF(context.getSessionID());
					out.writeInt(context.getShareWidth());
					out.writeInt(context.getShareHeight());
					out.writeInt(context.getRowCount());
					out.writeInt(context.getColumnCount());
				}
				out.flush();
			}
		} catch (IOException | InterruptedException e) {
			if (isConnected()) {
				logger.log(Level.FINE, "writeUpdates: writing to the viewer failed", e);
			}
		}
		stop();
	}

	private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeInt(bytes == null ? -1 : bytes.length);
		if (bytes != null) {
			out.write(bytes);
		}
	}

	private void readEvents() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (isConnected()) {
				ViewerEvent event = new ViewerEvent(in.readInt(), in.readInt(), in.readInt());
				receivedRemoteEvents = true;
				listener.remoteEventReceived(event);
			}
		} catch (IOException e) {
			if (isConnected()) {
				logger.log(Level.FINE, "readEvents: reading from the viewer failed", e);
			}
		}
		stop();
	}

	/**
	 * Counts the bytes that reach the socket as they go, in chunks, and holds them back to the cap.
	 */
	private class MeteredOutputStream extends FilterOutputStream {
		private static final int CHUNK_SIZE = 8192;
		private long secondStart = System.currentTimeMillis();
		private long secondBytes = 0;

		MeteredOutputStream(OutputStream out) {
			super(out);
		}

		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			for (int done = 0; done < len; done += CHUNK_SIZE) {
				int chunk = Math.min(CHUNK_SIZE, len - done);
				if (bandwidthCap > 0) {
					waitForCap(chunk);
				}
				out.write(b, off + done, chunk);
				synchronized (RegionHostConnection.this) {
					bytesThisInterval += chunk;
				}
			}
		}

		/** Waits for the next second when this chunk would pass the cap of this one. */
		private void waitForCap(int chunk) throws IOException {
			long elapsed = System.currentTimeMillis() - secondStart;
			if (elapsed < 1000 && secondBytes > 0 && secondBytes + chunk > bandwidthCap) {
				try {
					Thread.sleep(1000 - elapsed);
				} catch (InterruptedException e) {
					throw new IOException("Interrupted while capped", e);
				}
				elapsed = 1000;
			}
			if (elapsed >= 1000) {
				secondStart = System.currentTimeMillis();
				secondBytes = 0;
			}
			secondBytes += chunk;
		}
	}
}
