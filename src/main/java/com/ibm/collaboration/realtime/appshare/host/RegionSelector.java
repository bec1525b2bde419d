package com.ibm.collaboration.realtime.appshare.host;

/**
 * Picks the regions of the share that changed. A pass visits every region once.
 */
public interface RegionSelector {
	/**
	 * @return the next region of this pass if it changed, else null
	 */
	public Region getNextRegion();

	public boolean supportsTransactions();

	public boolean isEndOfPass();

	public boolean isUpdateFoundThisPass();

	public void startNewPass();
}
