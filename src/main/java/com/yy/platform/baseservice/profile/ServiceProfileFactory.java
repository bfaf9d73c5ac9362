package com.yy.platform.baseservice.profile;

/**
 * Supplies the log and channel configuration of the service
 */
public interface ServiceProfileFactory {
	LogProfile logProfile();

	ChannelProfile channelProfile();
}
