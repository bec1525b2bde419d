package com.ibm.sametime.appshare.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the bandwidth of one connection from samples of bytes sent and the time they took.
 * The rate of each sample falls into a range: 0 when no bytes got through, then 1 to 5 from slow
 * to fast. The listeners hear of each change of range.
 */
public class EffectiveNetworkBandwidth {
	/** The upper bounds, in bytes a second, of ranges 1 to 4; faster is range 5. */
	private static final long[] RANGE_LIMITS = { 16 * 1024, 64 * 1024, 256 * 1024, 1024 * 1024 };

	private final List<BandwidthListener> listeners = new CopyOnWriteArrayList<BandwidthListener>();
	/** -1 until the first sample. */
	private int range = -1;

	public void addBandwidthListener(BandwidthListener listener) {
		listeners.add(listener);
	}

	/**
	 * Takes one sample.
	 * @param bytes the bytes that got through
	 * @param millis the time they took
	 */
	public void addNetworkData(long bytes, long millis) {
		long rate = bytes * 1000 / Math.max(millis, 1);
		int newRange = 0;
		if (bytes > 0) {
			newRange = 1;
			while (newRange <= RANGE_LIMITS.length && rate >= RANGE_LIMITS[newRange - 1]) {
				newRange++;
			}
		}
		synchronized (this) {
			if (newRange == range) {
				return;
			}
			range = newRange;
		}
		for (BandwidthListener listener : listeners) {
			listener.bandwidthChanged(this, newRange);
		}
	}
}
