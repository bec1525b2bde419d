package com.ibm.collaboration.realtime.appshare.p2p.network;

import com.ibm.collaboration.realtime.appshare.p2p.protocol.ViewerEvent;

/**
 * Receives the input events of peer-to-peer viewers.
 */
public interface NetworkConnectionListener {
	public void remoteEventReceived(ViewerEvent event);
}
