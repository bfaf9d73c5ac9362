package com.yy.platform.baseservice.dns;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Keeps the device id and each app's address list in the app's SharedPreferences
 */
public enum DnsStoreManager {
	INSTANCE;

	private static final String STORE_NAME = "yyservicesdk_dns";
	private static final String KEY_HDID = "hdid";
	private static final String KEY_DNS = "dns_";
	private SharedPreferences store = null;
	private long appId = 0;

	public synchronized void init(Context context, long appId) {
		this.store = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		this.appId = appId;
	}

	/**
	 * @return a random id, made at the first call and kept
	 */
	public synchronized String getHdid() {
		String hdid = store.getString(KEY_HDID, null);
		if (null == hdid) {
			hdid = UUID.randomUUID().toString();
			store.edit().putString(KEY_HDID, hdid).commit();
		}
		return hdid;
	}

	public synchronized int saveDns(String[] ips) {
		store.edit().putString(KEY_DNS + appId, TextUtils.join(",", ips)).commit();
		return 0;
	}

	/**
	 * @return the last saved list of this app, or an empty array
	 */
	public synchronized String[] loadDns() {
		return TextUtils.split(store.getString(KEY_DNS + appId, ""), ",");
	}
}
