/*
 * Channel states returned by getChannelStatus and passed to status listeners.
 */
package com.yy.platform.baseservice;

/**
 * Yy cloud channel
 */
public interface IChannel {
	int STATUS_DISCONNECTED = 0;
	int STATUS_CONNECTING = 1;
	int STATUS_CONNECTED = 2;

	int getChannelStatus();
}
