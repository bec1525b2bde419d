package com.ibm.rtc.meetings.appshare.statistics;

/**
 * Records statistics; the host program hands one in under "statisticTracker".
 */
public interface StatisticTracker {
	public void registerStatistic(Statistic statistic);

	/**
	 * @param name the name of a registered statistic
	 * @param value the new sample
	 */
	public void postUpdate(String name, long value);
}
