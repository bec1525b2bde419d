package com.ibm.collaboration.realtime.appshare.connection;

import com.ibm.collaboration.realtime.appshare.host.Update;
import com.ibm.collaboration.realtime.appshare.host.UpdateContext;
import com.ibm.collaboration.realtime.appshare.message.ImageDataMessage;
import com.ibm.collaboration.realtime.appshare.message.MouseUpdateMessage;
import com.ibm.collaboration.realtime.appshare.message.ServerImageUpdateMessage;
import com.ibm.rtc.meetings.appshare.statistics.StatisticTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides a queueing mechanism for screen updates on the server side.  Updates are queued until
 * the server is ready to send them.  It will handle translating the Update information into Message objects. 
 */
public class UpdateProcessingQueue implements Runnable {
	protected static final Logger logger = Logger.getLogger(UpdateProcessingQueue.class.getName());

	/**
	 * This is only the initial capacity of each list, not a limit on how many updates can be
	 * queued.
	 */
	private static final int QUEUE_SIZE = 32; 
	private static final String THREAD_NAME = "ASUpdateProcessingQueue";
	
	protected Vector<String> currentImageIDs = null;
	protected List<Update> updateQueue = new ArrayList<Update>(QUEUE_SIZE);
	protected List<Update> pendingQueue = new ArrayList<Update>(QUEUE_SIZE);
	private Update currentMouseEvent = null;
	private boolean active = false;
	private final UpdateContext updateContext;
	/**
	 * The seed is static, so ID numbers keep counting across every queue in the process.
	 */
	private static int imageIDSeed = 0;
	private ASConnection connection = null;
	private Thread thread = null;
	private boolean shouldTrackStats = false;
	private StatisticTracker statTracker = null;
	private int bandwidthCap = 0;
	private int totalOutstanding = 0;
	private Timer bandwidthTimer = null;

	/**
	 * Create a new instance of the UpdateProcessingQueue.
	 * @param updateContext The screen context for this session, will have the row and column count of the screen regions
	 */
	public UpdateProcessingQueue(UpdateContext updateContext) {
		this.updateContext = updateContext;
		int cacheSize = updateContext.getRowCount()*updateContext.getColumnCount();
         // There is one entry per region at index row * columns + column. "" means the region has
         // no previous image yet.
         currentImageIDs = new Vector<String>(cacheSize);
		for(int i=0; i<cacheSize; i++){
			currentImageIDs.add(i,"");
		}
	}

	/**
	 * Start the queue processing thread.  Use stop to halt the thread.
	 * @param bandwidth The amount of message data allowed per second, 0 for no cap.
	 */
	public void start(int bandwidth) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Starting UpdateProcessingQueue with Bandwidth Cap=" + bandwidth);
		}

		bandwidthCap = bandwidth;
		thread = new Thread(this,THREAD_NAME);
		thread.setPriority(Thread.MIN_PRIORITY);
		// active is set before the thread starts so the run loop does not exit at once.
		setActive(true);
		thread.start();
	}
	
	public void stop() {
		setActive(false);
	}
	
	public void setStatisticTracker(StatisticTracker statTracker) {
		shouldTrackStats = true;
		this.statTracker = statTracker;	
	}
	
	public synchronized boolean isActive() {
		return active;
	}
	
	public boolean isQueueThreadAlive() {
		boolean alive = false;
		if (thread != null) {
			alive = thread.isAlive();
		}
		return alive;
	}
	
	private synchronized void setActive(boolean active) {
		this.active = active;
		if(!active) {
			// Clearing the queue lets a waiting run loop skip work and leave.
			updateQueue.clear();	//help thread shut down if it's stuck
		}
		notifyAll();				//active changed
	}
	
	/**
	 * Staged updates stay invisible to the processing thread until transactionCommitOccured. This
	 * method does not wake the thread.
	 */
	public synchronized void queueUpdate(Update update) {
         pendingQueue.add(update);
    }

	/**
	 * Queue an update, replacing any queued update for the same region and keeping its time stamp.
	 * @param update
	 */
	public synchronized void addUpdate(Update update) {
		// A time stamp of 0 means no queued update for this region was found. Because each add
		// removes the earlier entry, at most one update per region is queued, and it keeps the
		// time stamp of the earliest pending change.
		long timeStamp = 0;
		int row = update.getRow();
		int column = update.getColumn();
		
		Iterator iter = updateQueue.iterator();
		while(iter.hasNext()){
			Update queueUpdate = (Update)iter.next();
            if((queueUpdate.getRow() == row) && (queueUpdate.getColumn() == column)) {
				timeStamp = queueUpdate.getTimeStamp();
				 iter.remove();   //remove from queue
				 break;
			}
		}
		if(timeStamp != 0L){
			if(shouldTrackStats)
				statTracker.postUpdate("updateQueueReplaceCount", 1);
			update.setTimeStamp(timeStamp); //replace old time stamp
		}
		updateQueue.add(update);	//add to queue
	}

	/**
	 * Passing a mouse event will queue the mouse update.
	 * @param mouseEvent Mouse event data, will have all the details about the event
	 */
	public synchronized void queueMouseUpdate(Update mouseEvent) {
		// Only the latest mouse event is kept. A pending cursor image is carried over when the
		// newer event has none, so the image is not lost when a move overwrites it.
		if ((currentMouseEvent != null) &&
			(currentMouseEvent.getKeyframeBytes() != null) &&
			(mouseEvent.getKeyframeBytes() == null)) {
			// keep the pending cursor image, take the new position
			currentMouseEvent = new Update(currentMouseEvent.getKeyframeBytes(),
										   mouseEvent.getX(),
										   mouseEvent.getY(),
										   mouseEvent.getId());
		} else {
			currentMouseEvent = mouseEvent;
		}
		notifyAll(); //wake the processing thread
	}

	/**
	 * The message is built under the lock but sent outside it, so queueing is not blocked during
	 * I/O.
	 */
	private void processMouseUpdate() throws IOException{
		MouseUpdateMessage mouse = null;
		synchronized (this)
		{
			if (currentMouseEvent != null){		
				mouse = new MouseUpdateMessage(
							this.updateContext.getUserID(),
						    this.updateContext.getMeetingID(),
						    this.updateContext.getSessionID(),
						    currentMouseEvent.getX(),
						    currentMouseEvent.getY(),
						    currentMouseEvent.getId(),
						    currentMouseEvent.getKeyframeBytes());
				currentMouseEvent = null;
			}
		}
		if(mouse != null)
			connection.sendMessage(mouse);
	}
	
	/**
	 * Every staged update is moved through addUpdate, so each region's replacement rule applies
	 * before the thread is woken.
	 */
	public synchronized void transactionCommitOccured() {
		Iterator updates = pendingQueue.iterator();
		while (updates.hasNext()) {
			Update update = (Update) updates.next();
			this.addUpdate(update);
		}
		pendingQueue.clear();
		notifyAll(); 
	}

	/**
	 * The current image ID for a row/column.
	 * @param row
	 * @param column
	 * @return
	 */
	private synchronized String getCurrentImageID(int row, int column){
		int id = (row * this.updateContext.getColumnCount()) + column;
		return currentImageIDs.get(id);
	}

	/**
	 * Set the image ID for a specific row/column.
	 * @param row
	 * @param column
	 * @param id
	 */
	private synchronized void setImageID(int row, int column, String id){
	    int index = ((row * this.updateContext.getColumnCount()) + column);
		currentImageIDs.setElementAt(id, index);		//replace old ID
    }

	/**
	 * Process all the updates that have been queued.
	 * @param updates
	 * @throws IOException
	 */
	private void processUpdates(List<Update> updates) throws IOException{
		// The argument is null when only a mouse event woke the run loop.
		if(updates == null || updates.isEmpty()){
			return;			//nothing to do
		}

		ServerImageUpdateMessage svrMessage = new ServerImageUpdateMessage(
								updateContext.getUserID(),
								updateContext.getMeetingID(),
								updateContext.getSessionID());		
		Iterator iter = updates.iterator();
		int updateCnt = 0;
		
		while(iter.hasNext()){
			Update update = (Update)iter.next();

			// server keeps track of old and new imageIDs
			String oldImageID = getCurrentImageID(update.getRow(), update.getColumn());
			// IDs look like "row_column_seed", for example "2_3_17". The old ID tells the server
			// which image the new one replaces.
			String newImageID = getNewImageID(update.getRow(), update.getColumn());
					
			svrMessage.add(new ImageDataMessage(
					updateContext.getUserID(),
					updateContext.getMeetingID(),
					update.getX(),
					update.getY(),
					update.getRow(),
					update.getColumn(),
					newImageID,
					oldImageID,
					update.getTimeStamp(),				
                    update.getSequenceNumber(),
					update.getKeyframeBytes())
				);
			// The new ID is recorded even if the message is not sent because the queue stopped.
			setImageID(update.getRow(), update.getColumn(), newImageID); 
			updateCnt++;						
		
		}
		
		// send only if we are still active
		if (isActive()) {
			if (shouldTrackStats == true)
				statTracker.postUpdate("updateQueueImageCount", updateCnt);
			if (bandwidthCap > 0)
				checkForPauseNeeded(svrMessage);
			connection.sendMessage(svrMessage);
		}
	}
	
	/**
	 * wait() releases this lock so the timer task can reduce totalOutstanding. For example, with a
	 * cap of 10000 and a 25000-byte message, ticks leave 15000 and then 5000, so the send waits
	 * about 2 seconds. Exceptions are swallowed, so an interrupt does not end the wait.
	 */
	private synchronized void checkForPauseNeeded(ServerImageUpdateMessage message) {
		int messageSize = message.getMessageSize();
		totalOutstanding += messageSize;	//add to ouststanding
		//wait until under bandwidth cap
		while (totalOutstanding > bandwidthCap) {
			try {
				wait(500);
			} catch (Throwable t) {
				//no action
			}
		}
	}

	public void run() {
		if(bandwidthCap > 0) {
			bandwidthTimer = new Timer("Server Bandwidth Timer",true);
			BandwidthTimerTask task = new BandwidthTimerTask();
			// The timer is a daemon that runs every second and is created only when a cap is set.
			bandwidthTimer.scheduleAtFixedRate(task, 1000L, 1000L);
		}
		
		try {
			while(isActive()){
				// wait for updates:  
				List<Update> screenUpdates = null;
				synchronized (this) {
					while(updateQueue.isEmpty() && currentMouseEvent == null && isActive() ){
						// The one-second timeout rechecks active even without a notify.
						wait(1000L);
					}
					if(!updateQueue.isEmpty()) {
						// The list is swapped rather than copied, so addUpdate can fill a new list
						// while this batch is processed.
						screenUpdates = updateQueue;
						updateQueue = new ArrayList<Update>(QUEUE_SIZE);
					}
				}
				//process all queued updates
				processUpdates(screenUpdates);
				// process a pennding mouse event if present 
				processMouseUpdate();
			}
		} catch (InterruptedException e) {
			stop();
		} catch (IOException e) {
			// active stays true after an I/O failure. Only isQueueThreadAlive shows that the
			// thread has ended.
			logger.log(Level.INFO,"run(): Error processing screen updates -- thread stopped", e);
		}
		finally{
			// The timer is cancelled on every exit path.
			if (bandwidthTimer != null) {
				bandwidthTimer.cancel();
			}
		}		
	}

	private String getNewImageID(int row, int column) {
		StringBuffer buffer = new StringBuffer(32);
		synchronized (UpdateProcessingQueue.class) {
			buffer.append(row);
			buffer.append("_");
			buffer.append(column);
			buffer.append("_");
			buffer.append(imageIDSeed++);	
		}
		return buffer.toString();
	}

	/**
	 * This returns the live vector, which changes as updates are processed.
	 */
	public synchronized Vector<String> getCurrentImageIDs() {
		return currentImageIDs;
	}
	
	public void setConnection(ASConnection conn) {
		connection = conn;
	}

	private class BandwidthTimerTask extends TimerTask{
		
		public void run() {
			synchronized(UpdateProcessingQueue.this) {
				if (totalOutstanding > 0) {
					// Each tick frees one second's allowance. The result never goes below 0.
					totalOutstanding -= bandwidthCap;
				}
				if (totalOutstanding < 0) {
					totalOutstanding = 0;
				}
			}
		}
		
	}
}
