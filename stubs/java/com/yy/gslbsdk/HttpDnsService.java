/*
 * Stand-in for the HTTP DNS SDK: one service instance that answers with the system resolver.
 */
package com.yy.gslbsdk;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HttpDnsService {
	private static HttpDnsService service = null;

	public static synchronized HttpDnsService getService() {
		return service;
	}

	public static synchronized HttpDnsService getService(Context context, String owner, Object options,
			String account, String region) {
		if (null == service) {
			service = new HttpDnsService();
		}
		return service;
	}

	/**
	 * @return the host's addresses, none when it does not resolve
	 */
	public DnsResultInfo getIpsByHostAsync(String host) {
		DnsResultInfo result = new DnsResultInfo();
		try {
			InetAddress[] addresses = InetAddress.getAllByName(host);
			result.mIps = new String[addresses.length];
			for (int i = 0; i < addresses.length; i++) {
				result.mIps[i] = addresses[i].getHostAddress();
			}
		} catch (UnknownHostException ex) {
			// no addresses
		}
		return result;
	}
}
