package com.ibm.collaboration.realtime.appshare.spi;

import java.io.IOException;

/**
 * The channel that carries an ASConnection's bytes. The caller hands one in; received bytes and
 * the channel's loss go to the TransportListeners.
 */
public interface Transport {
	public void addTransportListener(TransportListener listener);

	public void init() throws IOException;

	public void sendData(byte[] data) throws IOException;

	public void destroy();
}
