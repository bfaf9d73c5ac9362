package com.yy.platform.baseservice.profile;

/**
 * Channel configuration: the address and port of the service
 */
public interface ChannelProfile {
	String ipAddress();

	int ipPort();
}
