package com.ibm.collaboration.realtime.appshare.connection;

import com.ibm.collaboration.realtime.appshare.message.Message;
import com.ibm.collaboration.realtime.appshare.spi.MessageFormatException;
import com.ibm.rtc.meetings.appshare.statistics.StatisticTracker;

import java.io.IOException;
import java.util.Properties;

/**
 * Connection class used for polling servlet connections.  This connection interface 
 * is for messages that are synchronous.  
 */
public interface ServletConnection {
	/**
	 * Posts a message to the servlet.
	 * @param message The message to be posted
	 */
	public void postMessage(Message message) throws IOException, AuthenticationRequiredException;
	/**
	 * Gets a message from the servlet.
	 * @param clientID The unique identifier of the client that wants to get the message.
	 * @return A message obtained from the server
	 */
	public Message getMessage(String clientID) throws MessageFormatException, IOException, AuthenticationRequiredException;
	/**
	 * Deletes a message at the servlet.
	 * @param message The message to be deleted
	 */
	public void deleteMessage(Message message) throws IOException, AuthenticationRequiredException;
	/**
	 * Gets the AppShare parameters.
	 * @return The AppShare parameters.
	 */
	public Properties getAppshareParameters() throws IOException, AuthenticationRequiredException;
	
	/**
	 * ViewerPullConnection calls this from sharingStarted only when the properties contain
	 * "statisticTracker". Otherwise it is never called.
	 */
	public void setStatisticTracker(StatisticTracker statTracker);	

	
}
