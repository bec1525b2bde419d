package com.ibm.collaboration.realtime.appshare.connection;

import com.ibm.collaboration.realtime.appshare.message.Message;
import com.ibm.collaboration.realtime.appshare.spi.Transport;
import com.ibm.rtc.meetings.appshare.statistics.StatisticTracker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connection class used for polling connections to a client.
 */
public class ViewerPullConnection extends ASConnection{

	private final ServletConnection httpConnection;
	private boolean isStarted = false;
	private static final Logger logger = Logger.getLogger(ViewerPullConnection.class.getName());
	
	
	/**
	 * Create a ViewerPullConnection that uses httpConnection as it's transport mechanism.
	 * @param transport
	 * @param httpConnection
	 * @param participantId
	 * @param p
	 */
	public ViewerPullConnection(Transport transport, ServletConnection httpConnection, String participantId, Properties p) {
		super(transport);
		this.httpConnection = httpConnection;
	}
	
	/**
	 * Initialize this connection.
	 */
	public void init() throws IOException{
		super.init();
		// The started flag gates sendMessage and getAppshareParameters. Before init or after
		// destroy, they do nothing or return null.
		setStarted(true);
	}
	
	/**
	 * Destroy this connection.
	 */
	public void destroy(){
		super.destroy();
		setStarted(false);
	}

	/**
	 * This method is called when the application sharing has started.
	 * @param properties any attributes that are specific to this connections,
	 *  should also include application sharing properties.
	 */
	public void sharingStarted(Properties properties) {
		super.sharingStarted(properties);
		
		
		if(properties.containsKey("statisticTracker")) {
			StatisticTracker statTracker = (StatisticTracker)properties.get("statisticTracker");
			httpConnection.setStatisticTracker(statTracker);
		}
	}

	/**
	 * Send a message using this connection.
	 * @param message A message that is compatible with the transport used.
	 */
	public void sendMessage(Message message) throws IOException {
		if (isStarted()) {

			try {
				// A "stopHosting" message is sent as a delete. Every other message is posted.
				if (message.getMessageType().equals("stopHosting")) {
					httpConnection.deleteMessage(message);
				} else {
					httpConnection.postMessage(message);
				}				
			} catch (AuthenticationRequiredException e) {
				if(logger.isLoggable(Level.FINE)){
					logger.fine("AuthenticationRequiredException - sendMessage" +
							"--Authentication Failed -- probably got an LTPA token timeout" );
				}								
				// Authentication failure disconnects with 401 instead of throwing, so the caller
				// sees a normal return.
				disconnect(HttpURLConnection.HTTP_UNAUTHORIZED);
				
			} catch (IOException e) {
				if(logger.isLoggable(Level.FINE)){
					logger.fine("IOException - sendMessage" +
							"--IO Exception sending message;Disconnecting after retries." );
				}
				// An I/O failure disconnects with -1 and is not rethrown.
				disconnect(-1);				
			} 		
		}
	}

	/**
	 * Fetches the application sharing parameters.
	 */
	public Properties getAppshareParameters() throws IOException {
		// This returns null when the connection is not started or authentication fails.
		// IOException still reaches the caller.
		Properties props = null;
		if (isStarted()) {
			try {
				props =  httpConnection.getAppshareParameters();
			} catch (AuthenticationRequiredException e) {
				if(logger.isLoggable(Level.FINE)){
					logger.fine("AuthenticationRequiredException - getAppshareParameters " +
								"--Authentication Failed -- probably got an LTPA token timeout" );
				}								
				disconnect(HttpURLConnection.HTTP_UNAUTHORIZED);
			} 
		}
		return props;
	}

	/**
	 * Check if this connection is already started.
	 * @return boolean (true) if the connection is already started.
	 */
	private synchronized boolean isStarted() {
		return isStarted;
	}
	/**
	 * Set the state of this connection to true or false
	 * @param isStarted set to true to enable connection false to disable.
	 */
	private synchronized void setStarted(boolean isStarted) {
		this.isStarted = isStarted;
	}
}
