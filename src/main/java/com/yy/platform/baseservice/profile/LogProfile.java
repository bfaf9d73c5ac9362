package com.yy.platform.baseservice.profile;

/**
 * Log configuration: a custom logger, or a log path
 */
public interface LogProfile {
	interface ILog {
		void outputLog(String msg);
	}

	ILog getLog();

	String logPath();

	boolean isLogCat();
}
