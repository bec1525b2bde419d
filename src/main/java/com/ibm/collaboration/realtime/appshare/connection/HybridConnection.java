package com.ibm.collaboration.realtime.appshare.connection;

import com.ibm.collaboration.realtime.appshare.host.Update;
import com.ibm.collaboration.realtime.appshare.host.UpdateContext;
import com.ibm.collaboration.realtime.appshare.message.Message;
import com.ibm.collaboration.realtime.appshare.p2p.network.IncomingConnManager;
import com.ibm.collaboration.realtime.appshare.p2p.network.IncomingSocketListener;
import com.ibm.collaboration.realtime.appshare.p2p.network.NetworkConnectionListener;
import com.ibm.collaboration.realtime.appshare.p2p.network.NetworkSocketWrapperImpl;
import com.ibm.collaboration.realtime.appshare.p2p.network.RegionHostConnection;
import com.ibm.collaboration.realtime.appshare.p2p.network.SocketWrapper;
import com.ibm.collaboration.realtime.appshare.p2p.protocol.ViewerEvent;
import com.ibm.rtc.meetings.appshare.statistics.StatisticTracker;
import com.ibm.sametime.appshare.model.BandwidthListener;
import com.ibm.sametime.appshare.model.EffectiveNetworkBandwidth;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connection used between a server/host and a client.  The connection consists of a connection to the AppShare
 * server connection and P2P connections to each client.
 */
public class HybridConnection implements Connection,IncomingSocketListener, NetworkConnectionListener,BandwidthListener{
	/**
	 * Every Connection call not tied to P2P is passed straight to this server connection. Screen
	 * updates go to it first, then to each live P2P connection.
	 */
	private Connection serverConn;
	IncomingConnManager incManager=null;
	private List<RegionHostConnection> P2PConnectionList = null;

	private Update headerUpdate = null;
	private UpdateContext updateContext = null;
	private Update[] updateCache = null;
	private List<NetworkConnectionListener> networkListeners = null;
	private boolean p2pEnabled = true;
	private int maxBandwidth = 0;
	private int bandwidthInterval = 0;

	private StatisticTracker statTracker = null;
	private boolean shouldTrackStats = false;

	private final List pendingSockets = new ArrayList();
	private final Object socketMutex = new Object();
	private final Map p2pBandwidthMap;
	
	private static Logger logger = Logger.getLogger(RegionHostConnection.class.getName());
	/**
	 * Create a new connection using serverConn as the connection to the App Sharing server.
	 * @param serverConn The connection to the App Sharing server
	 */
	public HybridConnection(Connection serverConn) {
		this.serverConn = serverConn;
		// The list is synchronized, but iterating it still needs the list's own lock, which
		// sendUpdate and sharingStopped take.
		P2PConnectionList = Collections.synchronizedList(new ArrayList());
		networkListeners = new ArrayList();
		p2pBandwidthMap = Collections.synchronizedMap(new HashMap());
	}

	public void addNetworkListener(NetworkConnectionListener listener) {
		networkListeners.add(listener);
	}

	public void removeNetworkListener(NetworkConnectionListener listener) {
		networkListeners.remove(listener);
	}
	/**
	 * Add a server message listener, addMessageListener is pass thru to serverConn.
	 * @param listener The listener to add
	 */
	public void addMessageListener(Object listener) {
		serverConn.addMessageListener(listener);
	}
	/**
	 * Remove a server message listener, removeMessageListener is pass thru to serverConn.
	 * @param listener The listener to remove
	 */
	public void removeMessageListener(Object listener) {
		serverConn.removeMessageListener(listener);		
	}
	/**
	 * Set the server connection listener, setConnectionListener is pass thru to serverConn.
	 * @param listener The listener to set
	 */
	public void setConnectionListener(ConnectionListener listener) {
		serverConn.setConnectionListener(listener);
	}

	public ConnectionListener getConnectionListener() {
		return serverConn.getConnectionListener();
	}
	/**
	 * Creates an instance of the IncomingConnManager to listen for P2P connections
	 * @throws IOException
	 */
	public void init() throws IOException {
		incManager = new IncomingConnManager(this);
		
	}
	/**
	 * Sends a message to the server
	 * @param message A message to send to the server.
	 */
	public void sendMessage(Message message) throws IOException {
		serverConn.sendMessage(message);
	}

	public Properties getAppshareParameters() throws IOException {
		return serverConn.getAppshareParameters();
	}

	public void destroy() {
		serverConn.destroy();
	}
	/**
	 * Called when App Sharing sharing is started.
	 * @param properties The properties for App Sharing
	 */
	public void sharingStarted(Properties properties) {
		serverConn.sharingStarted(properties);
		
		// Auto-unboxing throws NullPointerException if "sharingP2PAllowed" is missing. init() must
		// run first when this is true, because incManager stays null until then.
		p2pEnabled = (Boolean) properties.get("sharingP2PAllowed");

		if(p2pEnabled) {
		    int p2pPort = ((Integer) properties.get("sharingP2PPort")).intValue();
			String p2pKey = (String)properties.get("sharingP2PKey");
		    int maxConnections =  ((Integer) properties.get("sharingMaxP2PConn")).intValue();
			incManager.start(p2pPort, p2pKey,maxConnections);
		}
		
		// Both values must be Integers present in the properties. They are copied into every P2P
		// connection created later.
		maxBandwidth = ((Integer)properties.get("perfMaxBandwidth")).intValue();
		bandwidthInterval = ((Integer)properties.get("perfBandwidthInterval")).intValue();
		
		if(properties.containsKey("statisticTracker")) {
			statTracker = (StatisticTracker)properties.get("statisticTracker");
			shouldTrackStats = true;
		}
	}
	/**
	 * Called when App Sharing sharing is stopped.
	 */
	public void sharingStopped(boolean stopHosting) {
		serverConn.sharingStopped(stopHosting);
		// Recorder connections are listed even when P2P is disabled, so every listed connection is
		// stopped.
		synchronized(P2PConnectionList) {
			Iterator it = P2PConnectionList.iterator();
			while(it.hasNext()) {
				RegionHostConnection conn = (RegionHostConnection)it.next();
				conn.stop();
				it.remove();
			}
		}
		// Sockets still waiting for a header will get none from this share.
		synchronized (socketMutex) {
			for (Object s : pendingSockets) {
				try { ((Socket)s).close(); } catch (IOException e) { }
			}
			pendingSockets.clear();
		}
		// This uses the flag read in sharingStarted, so the manager is stopped only if it was
		// started.
		if(p2pEnabled) {
			incManager.stop();
		}
	}
	/**
	 * Send a screen update through the connection.  The update will be sent to the server.
	 * If P2P is enabled, then the update will also be sent the the P2P connections (viewers)
	 * @param update An update object that contains a region update.
	 */
	public void sendUpdate(Update update) throws IOException {
		// Connections that report not connected are dropped from the list here, on the next update
		// after they disconnect.
		serverConn.sendUpdate(update);			
		// The list, the header and the cache change under socketMutex, so a connection created
		// meanwhile either is listed in time for this update or finds it in the catch-up data.
		synchronized (socketMutex) {
			synchronized(P2PConnectionList) {
				Iterator it = P2PConnectionList.iterator();
				while(it.hasNext()) {
					RegionHostConnection p2pConn = (RegionHostConnection)it.next();
					if (p2pConn.isConnected()) {
						p2pConn.addUpdate(update);
					}
					else {
						it.remove();
					}
				}
			}
		
			// A type 6 update starts a new screen layout, which replaces the context and empties the
			// cache. It is done under socketMutex so newConnectionMade sees either no context and
			// queues the socket, or a complete header and a fresh cache.
			if(update.getType() == Update.TYPE_HEADER) {
				//store the header info and a referense to the image data so additional p2p connections can be established
				headerUpdate=update;
				updateContext = headerUpdate.getContext();
				// There is one slot per region, for example 4 rows by 5 columns gives 20 slots.
				updateCache = new Update[updateContext.getRowCount() * updateContext.getColumnCount()];

				// Sockets queued before the first header can be served now that the header and
				// context exist.
				processPendingSocketConnections();
			} else if (update.getType() == Update.TYPE_IMAGE) {
				// cache the image update so new connections can obtain the screen content
				int index = ((update.getRow() * updateContext.getColumnCount()) + update.getColumn());
				updateCache[index] = update;
			}
		}
			 
			
	}
	/**
	 * This method is the callback method for IncomingConnManager used when a new P2P connection attempt is received. 
	 */

	public void newConnectionMade(Socket s)
	{
		// A socket that arrives before the first header is held in pendingSockets, because a new
		// connection cannot be loaded without the region layout.
		synchronized (socketMutex) {
			if (updateContext != null) {
				createNewConnection(s);				
			} else { 
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("newConnectionMade: not ready for connection from " + s.getInetAddress().getHostAddress() + ", so queuing it.");
				}
				pendingSockets.add(s);
			}
		}
	}
	
	/**
	 * The caller must hold socketMutex. Every queued socket gets a connection before the list is
	 * cleared.
	 */
	private void processPendingSocketConnections() {
		Iterator it = pendingSockets.iterator();
		while (it.hasNext()) {
			Socket s = (Socket)it.next();
			createNewConnection(s);
		}
		pendingSockets.clear();
	}
	
	/**
	 * The caller must hold socketMutex so the header and cache cannot change while the catch-up
	 * data is loaded.
	 */
	private void createNewConnection(Socket s) {
		Properties props = new Properties();
		SocketWrapper sock = new NetworkSocketWrapperImpl(s);
		EffectiveNetworkBandwidth tracker = new EffectiveNetworkBandwidth();
		tracker.addBandwidthListener(this);
		props.put("ConnectionListener",this);
		props.put("ConnectionSocket",sock);
		props.put("ConnectionNumRegions",updateContext.getRowCount()*updateContext.getColumnCount());
		props.put("ConnectionBandCap",maxBandwidth);
		props.put("BandwidthInterval",bandwidthInterval);
		props.put("BandwidthTracker",tracker);
		
		RegionHostConnection regionConn = new RegionHostConnection(props);
		// This is keyed by tracker so bandwidthChanged can find the connection whose bandwidth
		// changed.
		p2pBandwidthMap.put(tracker, regionConn);
		if(shouldTrackStats)
			regionConn.setStatisticTracker(statTracker);
		//load up the new connection wtih the current update information so the viewer at the other end can catch up.
		regionConn.addUpdate(headerUpdate);
		// Cached regions are queued in index order after the header and before the end-transaction
		// marker. Empty slots are regions not yet updated.
		for(int i=0;i<updateCache.length;i++) {
			if (updateCache[i] != null) {
				regionConn.addUpdate(updateCache[i]);
			}
		}
		regionConn.addUpdate(Update.getEndTransactionUpdate());

		// The connection is listed before start, so later sendUpdate calls append after the
		// catch-up data.
		P2PConnectionList.add(regionConn);
		regionConn.start();
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("createNewConnection: connection started with " + s.getInetAddress().getHostAddress());
		}		
	}
	/**
	 * This methods handles a connection from a recorder
	 */
	public void recorderAdded(SocketWrapper s) 
	{
		//create connection to recorded just like P2P connection
		Properties props = new Properties();
		// A recorder gets no bandwidth cap and no tracker. It is never entered in p2pBandwidthMap,
		// so bandwidthChanged never stops it. A header must already have arrived, or updateContext
		// is null.
		props.put("ConnectionListener",this);
		props.put("ConnectionSocket",s);
		props.put("ConnectionNumRegions",updateContext.getRowCount()*updateContext.getColumnCount());
		props.put("ConnectionBandCap",0);
		props.put("BandwidthInterval",0);
		
		RegionHostConnection regionConn = new RegionHostConnection(props);

		//load up the new connection wtih the current update information so the viewer at the other end can catch up.
		regionConn.addUpdate(headerUpdate);
		for(int i=0;i<updateCache.length;i++) {
			if (updateCache[i] != null) {
				regionConn.addUpdate(updateCache[i]);
			}
		}
		regionConn.addUpdate(Update.getEndTransactionUpdate());
		
		P2PConnectionList.add(regionConn);
		regionConn.start();
	}
	
	public void remoteEventReceived(ViewerEvent event) {
		if (logger.isLoggable(Level.FINER)) {
				logger.entering(HybridConnection.class.getName(), "remoteEventReceived");
		}
		// networkListeners is a plain ArrayList iterated without a lock.
		for (NetworkConnectionListener listener : networkListeners) {
			listener.remoteEventReceived(event);
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(HybridConnection.class.getName(), "remoteEventReceived");
		}
	}
	/**
	 * Called when the bandwidth monitor detects a change in bandwidth for a particular
	 * P2P connection.  A connection whose bandwidth drops to zero and that has not
	 * received remote events is stopped.
	 */
	public void bandwidthChanged(EffectiveNetworkBandwidth sourceTracker,
			int newBand) {
		
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("HybridConnection.bandwidthChanged: new bandwidth range is " + newBand);
		}
		// Only a drop to zero acts. The mapping is removed first, so each tracker can stop its
		// connection at most once. A connection that has sent viewer events keeps running and is
		// not checked again.
		if (newBand == 0) {
			RegionHostConnection rhc = (RegionHostConnection)p2pBandwidthMap.remove(sourceTracker);
			if (rhc != null) {
				if (!rhc.hasReceivedRemoteEvents()) {
					rhc.stop();
				}
			}
		}
	}
}
