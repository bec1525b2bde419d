package com.ibm.collaboration.realtime.appshare.host.grabbers;

import com.ibm.collaboration.realtime.appshare.host.Region;
import com.ibm.collaboration.realtime.appshare.host.Update;

import java.io.IOException;

/**
 * This is the Default Image Grabber. It takes its updates from the region selector,
 * one region per call, and closes each pass with an end-of-transaction update when
 * the selector supports transactions.
 */
public class DefaultRegionGrabber extends AbstractGrabber{

	/**
	 * @inherit-javadoc
	 */
  	public boolean isEventInSharedArea(boolean keyDirection, int keyCode, int modifiers)
  	{
  		// Every keyboard event counts as inside the shared area, whatever the key or modifiers.
  		return true;
  	}

  	/**
	 * @inherit-javadoc
	 */
  	public void playKeyboardEvent(int keyCode, int keyDirection, int modifiers)
  	{
  		
  	}

  	/**
	 * @inherit-javadoc
	 */
  	@Override
  	public Update getImageUpdate() throws IOException
  	{
       		Update update = null;
      		Region region = null;

      		// Get an update Object for this tick depending on whether we are at the 
      		// end of the current pass.
      		if (!getRegionSelector().supportsTransactions() ||
      	    		!getRegionSelector().isEndOfPass())
      		{
      			// Must be in the middle of a pass
      			region = getRegionSelector().getNextRegion();
      			// No region from the selector means nothing to send this tick, and null is
      			// returned.
      			if (region != null)
      			{
      		    		// Set the image of the update
	      		    	update = region.getUpdate();
      			}
      	    	}
      	    	else
      	    	{
      			// Invariant: getRegionSelector().isEndOfPass() is true AND
      			//            getRegionSelector().supportsTransactions() is true
      		    	if (getRegionSelector().isUpdateFoundThisPass())
	      	    	{
      				// The end-of-transaction marker goes out only if this pass found an update; an
      				// empty pass returns null. Either way a new pass starts below, so the next
      				// call reads regions again.
      				update = Update.getEndTransactionUpdate();
      	    		}
      	    		
	      	    	// Otherwise, we're starting a new pass.
	      	    	getRegionSelector().startNewPass();
      	    	}

      		return update;
  	}
}
