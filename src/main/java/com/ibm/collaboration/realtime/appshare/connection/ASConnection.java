package com.ibm.collaboration.realtime.appshare.connection;

import com.ibm.collaboration.realtime.appshare.host.Update;
import com.ibm.collaboration.realtime.appshare.host.UpdateContext;
import com.ibm.collaboration.realtime.appshare.message.HostInformationMessage;
import com.ibm.collaboration.realtime.appshare.message.Message;
import com.ibm.collaboration.realtime.appshare.message.MessageCodec;
import com.ibm.collaboration.realtime.appshare.message.StopHostingMessage;
import com.ibm.collaboration.realtime.appshare.spi.MessageFormatException;
import com.ibm.collaboration.realtime.appshare.spi.Transport;
import com.ibm.collaboration.realtime.appshare.spi.TransportListener;
import com.ibm.rtc.meetings.appshare.statistics.Statistic;
import com.ibm.rtc.meetings.appshare.statistics.StatisticTracker;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the logical App Share connection on top of a Transport.
 * <p>
 * Messages received from the transport are decoded and delivered to the registered message listeners,
 * in the order they arrive.
 *
 */
public class ASConnection implements Connection, TransportListener {
	/** Stores the list of message listening objects. */
	private Vector listenerList;
	private ConnectionListener connectionListener;
	/** The active transport mechanism. */
	private final Transport transport;

	/**
	 * updateProcessingQueue and updateContext stay null until the first type 6 update reaches
	 * handleHostUpdate, so a host layer info update has to come before any update of type 1, 2 or
	 * 4. A sharingStopped before it has no queue to stop and no hosting to end.
	 */
	private UpdateProcessingQueue updateProcessingQueue = null;
	private UpdateContext updateContext = null;
	private StatisticTracker statTracker = null;
	private boolean shouldTrackStats = false;
	/**
	 * The cap, the tracker and the stats flag are read only when a queue is created, so
	 * sharingStarted has to run before the first host update for them to apply.
	 */
	private int bandwidthCap = 0;

	protected static final Logger logger = Logger.getLogger(ASConnection.class.getName());

	/**
	 * Creates a new ASConnection object without a transport.
	 * 
	 */
	public ASConnection() {
		this.listenerList = new Vector(4);
		this.connectionListener = null;
		// No transport is set here, so init, sendMessage and destroy, which all use the transport,
		// need the other constructor.
		this.transport = null;
	}

	/**
	 * Creates a new ASConnection object.
	 * 
	 * @param transport
	 *            transport to use for this connection
	 */
	public ASConnection(Transport transport) {
		this.listenerList = new Vector(4);
		this.connectionListener = null;
		this.transport = transport;
		// Registering as the transport listener routes received data to deliverData and transport
		// loss to disconnected.
		transport.addTransportListener(this);
	}

	//**************************************************************************
	// Message Listener management methods
	//**************************************************************************

	/**
	 * Adds an Object listener to receive notification of messages received on this connection.
	 * 
	 * @param listener
	 *            New receiver of messages.
	 */
	public void addMessageListener(Object listener) {
		synchronized (this) {
			getListenerList().addElement(listener);
		}
	}

	/**
	 * Removes an Object listener.
	 * 
	 * @param listener
	 *            Object no longer interested in receiving messages.
	 */
	public void removeMessageListener(Object listener) {
		synchronized (this) {
			getListenerList().removeElement(listener);
		}
	}

	/**
	 * Gets interested ConnectionLister object.
	 * 
	 */
	public synchronized ConnectionListener getConnectionListener() {
		return connectionListener;
	}

	//**************************************************************************
	// ASConnection Management methods
	//**************************************************************************

	/**
	 * Sets interested ConnectionListener for this ASConnection object. This allows subsequent disconnection event notification.
	 * 
	 * @param _connectionListener
	 * 
	 */
	public synchronized void setConnectionListener(ConnectionListener _connectionListener) {
		connectionListener = _connectionListener;
	}

	/**
	 * Initializes this connection by initializing the underlying transport.
	 *
	 * @exception IOException
	 *                Transport level (network) connection could not be established.
	 * 
	 */
	public void init() throws IOException {
		this.transport.init();
	}

	/**
	 * Encodes the message as XML and sends it over the transport.
	 * 
	 * @param message
	 *            Message to send.
	 * 
	 */
	public void sendMessage(Message message) throws IOException {
		// String.getBytes() with no argument encodes using the platform default charset.
		byte[] bytes = MessageCodec.getXmlCodec().encode(message).getBytes();
		transport.sendData(bytes);
	}

	//**************************************************************************
	// Methods for the implemented interfaces
	//**************************************************************************

	public void sharingStarted(Properties _props) {
		if (_props.containsKey("statisticTracker")) {
			// The value has to be a StatisticTracker, or the cast throws ClassCastException; both
			// queue statistics are registered before any queue can report them.
			this.statTracker = (StatisticTracker) _props.get("statisticTracker");
			this.shouldTrackStats = true;
			Statistic queueReplaceCount = new Statistic("updateQueueReplaceCount", "Update Queue Entry Replacement Count");
			Statistic queueImageCount = new Statistic("updateQueueImageCount", "Update Queue Image Per Update Count");

			this.statTracker.registerStatistic(queueReplaceCount);
			this.statTracker.registerStatistic(queueImageCount);
		}

		if (_props.containsKey("perfMaxBandwidth")) {
			// The value has to be an Integer; a numeric String, for example, fails the cast.
			this.bandwidthCap = ((Integer) _props.get("perfMaxBandwidth")).intValue();
		}
	}

	public void sharingStopped(boolean _stopHosting) {
		if (logger.isLoggable(Level.FINER))
			logger.entering(ASConnection.class.getName(), "sharingStopped", Boolean.valueOf(_stopHosting));

		if (this.updateProcessingQueue != null)
			this.updateProcessingQueue.stop();

		if (_stopHosting && this.updateContext != null) {
			StopHostingMessage message = new StopHostingMessage(this.updateContext.getUserID(), this.updateContext.getMeetingID(), this.updateContext
					.getSessionID());
			try {
				this.sendMessage(message);
			}
			catch (IOException e) {
				// A send failure is printed and not rethrown, so sharingStopped never reports an
				// IOException to its caller.
				e.printStackTrace();
			}
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(ASConnection.class.getName(), "sharingStopped");
	}

	/**
	 * Delivers the message to each registered message listener. The <code>deliver</code> method for the message is called passing the listener as an
	 * argument.
	 * 
	 */
	protected void fireMessage(Message message, String fromAddress) {
		if (message == null)
			return;
		Vector currentListeners = null;
		Object listener = null;
		// Synchronize the listener list prior to cloning.
		synchronized (this) {
			// The loop runs over a copy, so a listener may add or remove listeners during
			// delivery, and no lock is held while listener code runs.
			currentListeners = (Vector) getListenerList().clone();
		}

		// Now deliver the message to each listener
		Enumeration listeners = currentListeners.elements();
		while (listeners.hasMoreElements()) {
			listener = listeners.nextElement();
			try {
				// An exception from one listener is logged at FINE and the remaining listeners
				// still receive the message.
				message.deliver(listener, fromAddress);
			}
			catch (Exception x) {
				logger.fine("fireMessage-- caught exception <" + x.getMessage() + "> while delivering message.  Continuing.");
			}
		}
	}

	/**
	 * Informs connection listener of disconnection.
	 * <p>
	 * 
	 * @param reason
	 *            Indicates why connection was terminated.
	 */
	protected void fireDisconnectEvent(int reason) {
		if (logger.isLoggable(Level.FINER))
			logger.entering(ASConnection.class.getName(), "fireDisconnectEvent", Integer.valueOf(reason));

		// With no connection listener set, the disconnect is only logged.
		if (getConnectionListener() != null) {
			if (logger.isLoggable(Level.FINE))
				logger.fine("Calling disconnect on Connection Listener with Reason: " + reason);
			getConnectionListener().disconnect(reason);
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(ASConnection.class.getName(), "fireDisconnectEvent");
	}

	//**************************************************************************
	// Methods for the implemented TransportListener interface
	//**************************************************************************

	/**
	 * Decodes data received from the underlying transport and delivers the resulting message to the listeners.
	 * 
	 */
	public void deliverData(byte[] data, String sourceAPISessionID) throws MessageFormatException {
		// A decode failure propagates to the transport and reaches no listener; a null message is
		// dropped by fireMessage.
		Message message = MessageCodec.getXmlCodec().decode(data);
		fireMessage(message, sourceAPISessionID);
	}

	public void disconnected(int reason) {
		if (logger.isLoggable(Level.FINE))
			logger.fine("ASConnection::disconnected (" + reason + ")");
		fireDisconnectEvent(reason);
	}

	//**************************************************************************
	// Other methods
	//**************************************************************************

	public Vector getListenerList() {
		return listenerList;
	}

	public void destroy() {
		this.transport.destroy();
		synchronized (this) {
			if (getListenerList() != null)
				getListenerList().removeAllElements();
		}
	}

	public void disconnect(int reason) {
		// This only notifies the connection listener; the transport is left open.
		this.fireDisconnectEvent(reason);
	}

	/** @return always null */
	public Properties getAppshareParameters() throws IOException {
		return null;
	}

	private void handleHostUpdate(Update update) {
		// if we don't already have an update queue then create using
		// the context in the update
		if (this.updateContext == null) {
			// The first context is accepted without the width and height check applied to later
			// contexts.
			this.updateContext = update.getContext();

			// spin up our update queue
			this.updateProcessingQueue = new UpdateProcessingQueue(this.updateContext);
			this.updateProcessingQueue.setConnection(this);

			if (this.shouldTrackStats) {
				this.updateProcessingQueue.setStatisticTracker(this.statTracker);
			}

			this.updateProcessingQueue.start(this.bandwidthCap);
		}
		// if we already have an update queue but this update has a new context
		// then stop the current processing queue and start a new one with the
		// new context
		else {
			// stop the current update processing queue
			this.updateProcessingQueue.stop();

			// get the new context and spin up a new update queue
			this.updateContext = update.getContext();

			// With a zero or negative width or height, the stopped queue stays assigned and no new
			// one starts; sendUpdate then sends host information with that stopped queue's image
			// IDs. Host information is always sent after this method, so it reflects the newly
			// stored context.
			if (this.updateContext.getShareHeight() > 0 && this.updateContext.getShareWidth() > 0) {
				this.updateProcessingQueue = new UpdateProcessingQueue(this.updateContext);
				this.updateProcessingQueue.setConnection(this);

				if (this.shouldTrackStats) {
					this.updateProcessingQueue.setStatisticTracker(this.statTracker);
				}

				this.updateProcessingQueue.start(this.bandwidthCap);
			}
		}
	}

	/**
	 * Handles an Update by its type: keyframe and mouse updates are queued, commits are passed to the queue, and host layer
	 * info restarts the queue and sends the host information.
	 * 
	 * @param update
	 *            Update to handle.
	 * 
	 */
	public void sendUpdate(Update update) throws IOException {
		// type 1: keyframe update
		if (update.getType() == Update.TYPE_IMAGE && update.getKeyframeBytes() != null) {
			// Ensure the context is stored with the update
			update.setContext(this.updateContext);

			// Queue up the update for processing
			this.updateProcessingQueue.queueUpdate(update);
		}
		// type 2: mouse update
		else if (update.getType() == Update.TYPE_MOUSE) {
			this.updateProcessingQueue.queueMouseUpdate(update);
		}
		// type 4: transaction commit
		else if (update.getType() == Update.TYPE_END_TRANSACTION) {
			// Any other type, and a type 1 update whose keyframe bytes are null, is ignored
			// without error.
			this.updateProcessingQueue.transactionCommitOccured();
		}
		// type 6: host layer info
		else if (update.getType() == Update.TYPE_HEADER) {
			// Handle the update
			this.handleHostUpdate(update);

			// send host information
			this.sendMessage(new HostInformationMessage(this.updateContext.getUserID(), this.updateContext.getMeetingID(), this.updateContext.getSessionID(), this.updateContext
					.getShareWidth(), this.updateContext.getShareHeight(), this.updateContext.getRowCount(), this.updateContext.getColumnCount(),
					this.updateProcessingQueue.getCurrentImageIDs()));
		}
	}

}
