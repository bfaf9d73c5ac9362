/*
 * Stand-in for the HTTP DNS SDK's result type: the addresses of one host.
 */
package com.yy.gslbsdk;

public class DnsResultInfo {
	public String[] mIps = {};
}
