package com.ibm.sametime.appshare.model;

/**
 * Told when the bandwidth range of a connection changes.
 */
public interface BandwidthListener {
	public void bandwidthChanged(EffectiveNetworkBandwidth sourceTracker, int newBand);
}
