package com.yy.platform.baseservice;

/**
 * Listeners of a Yy cloud channel
 */
public interface IChannelListener {
	interface IChannelStatusNotify {
		void onStatus(int status);
	}
}
