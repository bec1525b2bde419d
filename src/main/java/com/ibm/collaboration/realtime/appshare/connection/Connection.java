/*
 * Lets host code hand messages and screen updates to a connection without knowing how it carries
 * them; HostExample calls init first, then reads the parameters, passes them to sharingStarted,
 * sends updates, and ends with sharingStopped and destroy.
 */
package com.ibm.collaboration.realtime.appshare.connection;

import com.ibm.collaboration.realtime.appshare.host.Update;
import com.ibm.collaboration.realtime.appshare.message.Message;

import java.io.IOException;
import java.util.Properties;

/**
 * A host's App Share connection: it carries messages and screen updates to the viewers.
 */
public interface Connection {
	public void addMessageListener(Object listener);

	public void removeMessageListener(Object listener);

	public void setConnectionListener(ConnectionListener listener);

	public ConnectionListener getConnectionListener();

	public void init() throws IOException;

	public void sendMessage(Message message) throws IOException;

	public Properties getAppshareParameters() throws IOException;

	public void destroy();

	public void sharingStarted(Properties properties);

	public void sharingStopped(boolean stopHosting);

	public void sendUpdate(Update update) throws IOException;
}
