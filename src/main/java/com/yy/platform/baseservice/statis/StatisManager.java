/*
 * One shared instance holds the A/B group, region and network monitor set by init. report formats
 * them, together with the app details, into one line for YYServiceCore.log.
 */
package com.yy.platform.baseservice.statis;

import com.yy.platform.baseservice.YYServiceCore;

/**
 * Writes the init report; with no statistics server, it goes to the SDK log
 */
public class StatisManager {
	private static final StatisManager instance = new StatisManager();
	private int abTestGroup = 0;
	private String region = null;
	private YYServiceCore.NetworkMonitor monitor = null;

	private StatisManager() {}

	public static StatisManager getInstance() {
		return instance;
	}

	public synchronized void init(int abTestGroup, String region, YYServiceCore.NetworkMonitor monitor) {
		this.abTestGroup = abTestGroup;
		this.region = region;
		this.monitor = monitor;
	}

	/**
	 * abTestGroup is kept; only region and monitor are cleared.
	 */
	public synchronized void release() {
		region = null;
		monitor = null;
	}

	/**
	 * The network fields are read from the monitor at call time, so init must set a monitor before
	 * any report.
	 */
	public synchronized void report(long appId, String appName, String appVer, String sdkVer) {
		YYServiceCore.log("init report appId=" + appId + ",appName=" + appName + ",appVer=" + appVer
				+ ",sdkVer=" + sdkVer + ",ab=" + abTestGroup + ",region=" + region
				+ ",networkType=" + monitor.refreshNetworkType() + ",networkState=" + monitor.getNetworkState()
				+ ",changeCount=" + monitor.getChangeCount() + ",lastChangeTime=" + monitor.getLastChangeTime());
	}
}
