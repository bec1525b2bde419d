/*
 * STAND-IN for the meeting server's channel behind Transport, which cannot be had here. Two ends
 * are joined in one process: the bytes sent at one end reach the listeners of the other, and the
 * destroy of one end reaches the other's listeners as disconnected(CHANNEL_CLOSED).
 */
package com.ibm.collaboration.realtime.appshare.stubs;

import com.ibm.collaboration.realtime.appshare.spi.MessageFormatException;
import com.ibm.collaboration.realtime.appshare.spi.Transport;
import com.ibm.collaboration.realtime.appshare.spi.TransportListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeetingChannelStub implements Transport {
	/** The reason the other end hears when this end is destroyed. */
	public static final int CHANNEL_CLOSED = -1;

	private final String address;
	private final List<TransportListener> listeners = new CopyOnWriteArrayList<TransportListener>();
	private MeetingChannelStub otherEnd;
	private volatile boolean open = true;

	private MeetingChannelStub(String address) {
		this.address = address;
	}

	/**
	 * @return two joined ends; each delivers with its own address as the sender's
	 */
	public static MeetingChannelStub[] pair(String addressA, String addressB) {
		MeetingChannelStub a = new MeetingChannelStub(addressA);
		MeetingChannelStub b = new MeetingChannelStub(addressB);
		a.otherEnd = b;
		b.otherEnd = a;
		return new MeetingChannelStub[] { a, b };
	}

	public void addTransportListener(TransportListener listener) {
		listeners.add(listener);
	}

	/** The ends are joined when the pair is made. */
	public void init() {
	}

	public void sendData(byte[] data) throws IOException {
		if (!open || !otherEnd.open) {
			throw new IOException("The channel is closed");
		}
		for (TransportListener listener : otherEnd.listeners) {
			try {
				listener.deliverData(data, address);
			} catch (MessageFormatException e) {
				throw new IOException("The other end could not read the data", e);
			}
		}
	}

	public void destroy() {
		if (open) {
			open = false;
			for (TransportListener listener : otherEnd.listeners) {
				listener.disconnected(CHANNEL_CLOSED);
			}
		}
	}
}
