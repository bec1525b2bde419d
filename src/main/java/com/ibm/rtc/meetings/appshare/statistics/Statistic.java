/*
 * Holds the fixed name and description of one statistic, which a StatisticTracker registers before
 * samples are posted under that name.
 */
package com.ibm.rtc.meetings.appshare.statistics;

/**
 * A named statistic that a StatisticTracker records.
 */
public class Statistic {
	private final String name;
	private final String description;

	public Statistic(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
