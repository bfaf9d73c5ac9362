/*
 * Both profile methods return null. DefaultLogger is a ready LogProfile.ILog that writes to
 * Logcat.
 */
package com.yy.platform.baseservice.profile;

import android.content.Context;
import android.util.Log;

import com.yy.platform.baseservice.YYServiceCore;

/**
 * Profile used when the app gives none: no profiles, so YYServiceCore applies its defaults
 */
public class DefaultServiceProfileFactory implements ServiceProfileFactory {
	/**
	 * Starts with a slash, so it can be appended directly to a base directory path.
	 */
	public static String logDirName = "/yyservicesdk";

	public static class DefaultLogger implements LogProfile.ILog {
		private boolean logCat;

		public DefaultLogger() {
			this(true);
		}

		public DefaultLogger(boolean logCat) {
			this.logCat = logCat;
		}

		@Override
		public void outputLog(String msg) {
			// Messages are dropped when logCat is false; the no-argument constructor enables it.
			if (logCat) {
				Log.i(YYServiceCore.TAG, msg);
			}
		}
	}

	public DefaultServiceProfileFactory(Context context) {}

	@Override
	public LogProfile logProfile() {
		return null;
	}

	@Override
	public ChannelProfile channelProfile() {
		return null;
	}
}
