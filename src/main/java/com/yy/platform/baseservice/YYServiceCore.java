/*
 * Holds the SDK's process-wide state in static fields: one live channel, a fallback channel, a
 * native-init state and an init reference count. init, initWithGSLB and nativeInit set up threads,
 * the DNS store, statistics and the DNS service, then create the channel, either through
 * initChannel or directly. Later init calls reuse the existing channel and only add a status
 * listener. deInit counts calls down and releases everything when the count reaches zero. A nested
 * receiver tracks connectivity and forwards type changes to the channel, and several instance
 * methods are callbacks for native code.
 */
package com.yy.platform.baseservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.yy.gslbsdk.DnsResultInfo;
import com.yy.gslbsdk.HttpDnsService;
import com.yy.platform.baseservice.dns.DnsStoreManager;
import com.yy.platform.baseservice.thread.ThreadHelper;
import com.yy.platform.baseservice.profile.DefaultServiceProfileFactory;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;
import com.yy.platform.baseservice.statis.StatisManager;
import com.yy.platform.baseservice.utils.LoadLibraryUtils;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Yy service SDK entry class
 */
public class YYServiceCore {
	public static String TAG = "YYSDK_S";
	private static ServiceProfileFactory profileFactory = null;
	/**
	 * Values are -1 (not initialised or released), 0 (initChannel started), 1 (native libraries
	 * attempted) and 2 (native library initialised); deInit rejects values below 1 and calls
	 * deInitLibrary only at 2.
	 */
	private static int state = -1;
	/**
	 * init and initWithGSLB replace it with a profile's logger only while it is still the default
	 * one, so the first custom logger supplied stays in place.
	 */
	private static LogProfile.ILog logger = new DefaultServiceProfileFactory.DefaultLogger();
	private static Handler handler = null;
	/**
	 * Single-entry cache: dnsResult is the lookup made for dnsResultHost, and dnsResolve both
	 * reads and refreshes the pair.
	 */
	private static DnsResultInfo dnsResult = null;
	private static String dnsResultHost = null;
	private static HttpDnsService dnsService = null;
	private static YYServiceCore instance = new YYServiceCore();
	private static Context appContext = null;
	private static Channel channel = null;
	/**
	 * Stays null until releaseChannel runs, so getInstance returns null before the first channel
	 * exists.
	 */
	private static Channel fallbackChannel = null;
	/**
	 * Incremented by every init variant, including calls that reuse an existing channel, and
	 * decremented by deInit; teardown happens only when it drops to zero.
	 */
	private static int initCount = 0;
	/**
	 * These three values are read only when a channel is first created, so their setters affect a
	 * later init only if no channel exists yet.
	 */
	private static boolean useTrans = true;
	private static int abTestGroup = 1;
	private static String reportRegion = "";

	public static class NetworkMonitor extends BroadcastReceiver {
		/**
		 * -100 means never checked and -1 means no connected network; any other value is a
		 * ConnectivityManager type constant.
		 */
		private int networkType = -100;
		private long lastChangeTime = 0;
		private int changeCount = 0;
		/**
		 * Ordinal of NetworkInfo.State while connected, otherwise -1.
		 */
		private int networkState = -100;
		private Context context = null;

		/**
		 * Maps the stored type to the code passed to native code: wifi gives 1, mobile gives 2,
		 * and every other value, including -1, -100 and ethernet, gives 0.
		 */
		private int mapNetworkType() {
			int type = 0;
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				type = 1;
			} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
				type = 2;
			}

			return type;
		}

		/**
		 * Update the status of the current network, call after network changes
		 * 
		 * @param context
		 *            Context
		 */
		private void updateNetworkState(Context context) {
			// A missing manager, no active network, a state other than CONNECTED or any exception
			// falls through to the reset at the end.
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null) {
					NetworkInfo info = connectivityManager.getActiveNetworkInfo();
					if (info != null && info.getState() != null) {
						NetworkInfo.State state = info.getState();
						// This ordinal survives only for CONNECTED; for CONNECTING or DISCONNECTED
						// the reset below overwrites it with -1.
						networkState = state.ordinal();
						log("Network value is " + info.getType() + ",state=" + state);
						if (state == NetworkInfo.State.CONNECTED) {
							if (networkType == info.getType()) {
								log("Network type not changed:" + networkType);
							} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
								log("Network is TYPE_WIFI");
								networkType = ConnectivityManager.TYPE_WIFI;
							} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
								log("Network is TYPE_MOBILE");
								networkType = ConnectivityManager.TYPE_MOBILE;
							} else {
								networkType = info.getType();
								log("Network is :" + networkType);
							}
							// Returning here skips the reset, so a connected network keeps its
							// state ordinal and type.
							return;
						}
					}
				}
			} catch (Throwable ex) {
				log("Network ex:" + ex.getMessage());
			}

			networkState = -1;
			networkType = -1;
			log("Network is invalidate");
		}

		/**
		 * Called on network change; notifies the channel when the network type changed
		 */
		private void checkNetworkChange() {
			// The type is compared before and after the refresh; for example wifi to no network
			// (TYPE_WIFI to -1) counts as a change and sends 0 to the channel.
			int lastNetworkType = networkType;
			updateNetworkState(context);
			try {
				if (lastNetworkType != networkType) {
					++changeCount;
					// Stored in seconds, not milliseconds.
					lastChangeTime = System.currentTimeMillis() / 1000;
					log("Network type changed,previous status:" + lastNetworkType);
					if(null != channel) {
						if(networkType == ConnectivityManager.TYPE_WIFI) {
							channel.onNetworkChange(1);
						} else if(networkType >= 0) {
							channel.onNetworkChange(2);
						} else { //no network
							channel.onNetworkChange(0);
						}
					}
				}
			} catch (Throwable ex) {
				log("Network checkNotifyNetworkChange ex:" + ex.getMessage());
			}
		}

		public void setContext(Context ctx) {
			this.context = ctx;
		}
		public int getNetworkType() {
			// The first call checks the network lazily; later calls return the cached value until
			// a broadcast refreshes it. Without setContext first, the null context throws inside
			// updateNetworkState and the type becomes -1.
			if (networkType == -100) {
				log("init to check Network");
				updateNetworkState(context);
			}

			return networkType;
		}

		/**
		 * Reads the type of the active network without storing it; only the network state is refreshed.
		 * 
		 * @see getNetworkType()
		 */
		public int refreshNetworkType() {
			// Unlike updateNetworkState this never writes networkType; on failure it returns the
			// stored type while networkState becomes -1.
			int currentType = networkType;
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null) {
					NetworkInfo info = connectivityManager.getActiveNetworkInfo();
					if (info != null && info.getState() != null) {
						networkState = info.getState().ordinal();
						currentType = info.getType();
						if (currentType != networkType) {
							log("Network state type changed,previous status:" + networkType
									+ ",now status:" + currentType);
						}
						return currentType;
					}
				}
			} catch (Throwable ex) {
				log("Network state ex:" + ex.getMessage());
			}

			networkState = -1;
			log("Network state is invalidate,last type:" + currentType);

			return currentType;
		}

		public int getNetworkState() {
			return networkState;
		}

		public long getLastChangeTime() {
			return lastChangeTime;
		}

		public int getChangeCount() {
			return changeCount;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			log("receive Network broadcast");
			checkNetworkChange();
		}

		protected void register() {
			// Needs setContext to have run, since registerReceiver is called on the stored
			// context.
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			context.registerReceiver(this, filter);
		}

		protected void unregister() {
			try {
				context.unregisterReceiver(this);
			} catch (Throwable ex) {
				// Not registered, as when the native library failed to load.
			}
		}
	}

	/**
	 * Instance fields of the singleton, so one monitor and one notifier serve the whole process.
	 */
	private NetworkMonitor networkMonitor = new NetworkMonitor();
	private static class StatusNotifier implements IChannelListener.IChannelStatusNotify {
		/**
		 * A set ignores a listener added twice, and iterating a copy-on-write snapshot lets
		 * listeners be added while a status is being delivered.
		 */
		private Set<IChannelListener.IChannelStatusNotify> listeners = new CopyOnWriteArraySet<IChannelListener.IChannelStatusNotify>();
		public StatusNotifier() {}

		public void addListener(IChannelListener.IChannelStatusNotify listener) {
			if(null != listener) {
				listeners.add(listener);
				// A listener joining after the channel exists immediately receives the current
				// status, so it does not wait for the next change.
				if (channel != null) {
					listener.onStatus(channel.getChannelStatus());
				}
			}
		}

		@Override
		public void onStatus(int status) {
			// Each listener gets the status, even when one before it throws.
			Iterator<IChannelListener.IChannelStatusNotify> it = listeners.iterator();
			IChannelListener.IChannelStatusNotify listener = null;
			while (it.hasNext()) {
				listener = it.next();
				try {
					listener.onStatus(status);
				} catch (Throwable ex) {
					Log.e(TAG, "init from native to notify status ex:" + ex.getMessage());
					log("init from native to notify status ex:" + ex.getMessage());
				}
			}
		}
	}
	private StatusNotifier statusNotifier = new StatusNotifier();

	private YYServiceCore() {}

	public static synchronized void setUseTrans(boolean switchTrans) {
		useTrans = switchTrans;
	}

	public static synchronized void setABTest(int group) {
		abTestGroup = group;
	}
	public static synchronized void setReportRegion(String region) {
		reportRegion = region;
		// Null is normalised to an empty string before StatisManager reads it.
		if(null == reportRegion) {
			reportRegion = "";
		}
	}

	/**
	 * Native libraries are loaded here only when the profile supplies a custom logger, so JNI
	 * logging can go to it from the start; otherwise loading is left to initChannel, and the
	 * loaded flag stops it from loading twice.
	 */
	public static synchronized IChannel init(Context context, long appId, String appKey,
			ServiceProfileFactory profile, IChannelListener.IChannelStatusNotify notify) {
		boolean  loaded = false;
		++initCount;
		Log.i(TAG, "init yyservicesdk times:" + initCount);
		if (null != profile && null != profile.logProfile() && null != profile.logProfile().getLog()) {
			if (null != logger && logger instanceof DefaultServiceProfileFactory.DefaultLogger) {
				logger = profile.logProfile().getLog();
			}
			loaded = loadNativeLibs(context);
			if (loaded) {
				enableJNILog();
			}
		}

		return initChannel(loaded, context, appId, appKey, profile, notify);
	}

	public static synchronized IChannel initWithGSLB(Context context, long appId,
			String appKey, ServiceProfileFactory profile, IChannelListener.IChannelStatusNotify notify) {
		boolean loaded = false;
		++initCount;
		Log.i(TAG, "init WithGSLB yyservicesdk times:" + initCount);
		if (null != profile && null != profile.logProfile() && null != profile.logProfile().getLog()) {
			if (null != logger && logger instanceof DefaultServiceProfileFactory.DefaultLogger) {
				logger = profile.logProfile().getLog();
			}

			loaded = loadNativeLibs(context);
			if (loaded) {
				enableJNILog();
			}
		}

		// With a channel already present only the listener is added; otherwise a DNS service is
		// created first if none exists, then initChannel runs.
		if (null == channel) {
			//create httpDns instant
			if(HttpDnsService.getService() == null)
				HttpDnsService.getService(context, "servicesdk", null, "", "");
			return initChannel(loaded, context, appId, appKey, profile, notify);
		} else {
			instance.statusNotifier.addListener(notify);
		}
		return channel;
	}

	/**
	 * The body runs only while no channel exists; a later call just registers the listener and
	 * returns the same channel.
	 */
	private static synchronized IChannel initChannel(boolean loaded, Context context, long appId, String appKey,
			ServiceProfileFactory profile, IChannelListener.IChannelStatusNotify notify) {
		if (null == channel) {
			state = 0;
			appContext = context;
			instance.networkMonitor.setContext(appContext);
			ThreadHelper.init();
			// The handler must be set before createChannel, which passes it to every new Channel.
			handler = ThreadHelper.getHandler();
			DnsStoreManager.INSTANCE.init(appContext, appId);
			StatisManager.getInstance().init(abTestGroup, reportRegion, instance.networkMonitor);

			initDnsService();
			if (null == profile) {
				profileFactory = new DefaultServiceProfileFactory(appContext);
			} else {
				profileFactory = profile;
			}

			/************** Initialize log configuration begin **********************/
			String logPath = "";
			// A custom logger wins over a path, an empty path counts as absent, and with neither
			// the log goes under the app's files directory plus
			// DefaultServiceProfileFactory.logDirName.
			int logType = 3; // 1:logger,2:path,3:default
			LogProfile.ILog customLogger = null;
			boolean isLogCat = false;
			if (null != profileFactory.logProfile()) {
				if (null != profileFactory.logProfile().getLog()) {
					logType = 1;
					customLogger = profileFactory.logProfile().getLog();
				} else if (null != profileFactory.logProfile().logPath()
						&& !profileFactory.logProfile().logPath().isEmpty()) {
					logType = 2;
					logPath = profileFactory.logProfile().logPath();
				}
				isLogCat = profileFactory.logProfile().isLogCat();
			}

			if (logType == 3) {
				logPath = appContext.getFilesDir().getAbsolutePath() + DefaultServiceProfileFactory.logDirName;
			}
			/************** Initialize log configration to complete **********************/

			/********* Initialize the channel information configration begin*****************/
			String addressIPS = "";
			if (null != profileFactory.channelProfile()
					&& null != profileFactory.channelProfile().ipAddress()) {
				addressIPS = profileFactory.channelProfile().ipAddress();
			}

			int port = 0;
			if (null != profileFactory.channelProfile()) {
				port = profileFactory.channelProfile().ipPort();
			}

			/********* Initialize the channel information configration complete *****************/
			if (null != customLogger) {
				// Unlike init, this replaces the logger whatever it currently is.
				logger = customLogger;
			}

			// Converted with the platform default charset because the native functions take byte
			// arrays.
			byte[] appName = getAppLabel(appContext).getBytes();
			byte[] appVer = getAppVersion(appContext).getBytes();
			byte[] sdkVer = version().getBytes();
			// The app key is passed as the preferred region; null becomes an empty array.
			byte[] srvRegion = appKey == null ? "".getBytes() : appKey.getBytes();

			// Setting 1 before the load attempt lets deInit release the channel even when the
			// native library never loads.
			state = 1;
			if (!loaded) {
				loaded = loadNativeLibs(context);
			}

			if (!loaded) {
				channel = createChannel(appId, 0, customLogger, false);
			} else {
				try {
					// getNetworkType fills networkType on first use, and mapNetworkType then reads
					// that field.
					instance.networkMonitor.getNetworkType();
					int networkType = instance.networkMonitor.mapNetworkType();
					if (null != customLogger) {
						initLibraryLogger(instance, appName, appVer, sdkVer, appId, srvRegion,
								networkType, isLogCat, useTrans, abTestGroup);
					} else {
						initLibrary(instance, appName, appVer, sdkVer, appId, srvRegion,
								networkType, logPath.getBytes(), isLogCat, useTrans, abTestGroup);
					}
					// Raised to 2 only after native init returns; if it throws, a channel without
					// a server connection is created instead and loaded is cleared.
					state = 2;
					channel = createChannel(appId, networkType, logger, true);
				} catch (Throwable ex) {
					Log.e(TAG, "init yyservicesdk failed");
					log("init yyservicesdk failed");
					loaded = false;
					channel = createChannel(appId, 0, logger, false);
				}
			}
			channel.initReport(appId, new String(appName), new String(appVer), new String(sdkVer));
			// Without a loaded library the listener is never registered, no connection starts and
			// no network receiver is installed.
			if (loaded) {
				instance.statusNotifier.addListener(notify);
				channel.startConnect(addressIPS, port, instance.statusNotifier);
				instance.networkMonitor.register();
			}
		} else {
			instance.statusNotifier.addListener(notify);
		}
		return channel;
	}

	/**
	 * Compares the main looper's thread with the caller; deInit uses it only for its log line.
	 */
	public static synchronized boolean isCurrentMain() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Releases the SDK once every init has been matched by a deInit.
	 * 
	 * @return  0,released
	 * @return  a positive count,init calls still outstanding
	 * @return  -2,init was not called
	 * @return  -3,release failed with an exception
	 */
	public static synchronized int deInit() {
		try {
			Log.i(TAG, "deInit yyservicesdk current state:" + state + ",isMain="
					+ (isCurrentMain() ? "true" : "false"));
			// Returns before decrementing, so deInit without a successful init leaves the count
			// untouched.
			if (state < 1) {
				return -2;
			}

			--initCount;
			Log.i(TAG, "deInit after yyservicesdk times:" + initCount);
			// For example, two inits then one deInit returns 1 and keeps everything running.
			if (initCount > 0) {
				return initCount;
			}

			if (state == 2) {
				deInitLibrary(instance);
			}

			releaseChannel();
			instance.networkMonitor.unregister();
			StatisManager.getInstance().release();
			ThreadHelper.release();
			Log.i(TAG, "deInit yyservicesdk success");
			// On an exception the method returns -3 with state unchanged although the count was
			// already decremented.
			state = -1;
			return 0;
		} catch (Throwable ex) {
			Log.i(TAG, "deInit ex:" + ex.getMessage());
			return -3;
		}
	}

	private static native int enableJNILog();

	private static native int initLibrary(Object instance, byte[] appName, byte[] appVer, byte[] sdkVer,
			long appId, byte[] preferRegion, int networkType, byte[] logPath,
			boolean isLogCat, boolean useTrans, int abGroup);

	private static native int initLibraryLogger(Object instance, byte[] appName, byte[] appVer, byte[] sdkVer,
			long appId, byte[] preferRegion, int networkType, boolean isLogCat, boolean useTrans, int abGroup);

	private static native int deInitLibrary(Object instance);
	protected static native long increaseId();

	private static native int newChannel(Channel channel, int networkType);

	/**
	 * Relies on appContext stored earlier by loadLib, loadSharedLib or an earlier init. It starts
	 * at state 1 with a default logger and always starts connecting and registers the network
	 * receiver, even when native init throws. It returns false when a channel already existed, yet
	 * still increments the count.
	 */
	public static synchronized boolean nativeInit(long appId, String preferRegion, String preferAddress, int port, boolean switchTrans) {
		setUseTrans(switchTrans);
		++initCount;
		Log.i(TAG, "init nativeInit yyservicesdk times:" + initCount);
		if (null == channel) {
			state = 1;
			instance.networkMonitor.setContext(appContext);
			ThreadHelper.init();
			handler = ThreadHelper.getHandler();
			DnsStoreManager.INSTANCE.init(appContext, appId);
			StatisManager.getInstance().init(abTestGroup, reportRegion, instance.networkMonitor);

			initDnsService();
			logger = new DefaultServiceProfileFactory.DefaultLogger(false);

			byte[] appName = getAppLabel(appContext).getBytes();
			String appVersion = getAppVersion(appContext);
			byte[] appVer = appVersion.getBytes();
			byte[] sdkVer = version().getBytes();
			byte[] region = preferRegion == null ? "".getBytes() : preferRegion.getBytes();

			try {
				instance.networkMonitor.getNetworkType();
				int networkType = instance.networkMonitor.mapNetworkType();
				initLibraryFromNative(instance, appName, appVer, sdkVer, appId, region, networkType, useTrans, abTestGroup);
				state = 2;
				channel = createChannel(appId, networkType, logger, true);
			} catch (Throwable ex) {
				Log.e(TAG, "initSDK FromNative failed:" + ex.getMessage());
				log("initSDK FromNative failed:" + ex.getMessage());
				channel = createChannel(appId, 0, logger, false);
			}
			Log.i(TAG, "initSDK FromNative success:appVer=" + appVersion + ",region=" + new String(region) + ",testip=" + preferAddress);
			log("initSDK FromNative success:appVer=" + appVersion + ",region=" + new String(region) + ",testip=" + preferAddress);
			channel.initReport(appId, new String(appName), new String(appVer), new String(sdkVer));
			channel.startConnect(preferAddress, port, instance.statusNotifier);
			instance.networkMonitor.register();
			return true;
		}
		return false;
	}

	public static synchronized void loadLib(Context context) {
		appContext = context;
		loadNativeLibs(context);
	}

	public static synchronized void loadSharedLib(Context context) {
		appContext = context;
		// The result of this first load is ignored; only the second library decides whether
		// loadNativeLibs runs.
		LoadLibraryUtils.loadLibrary(context, "gnustl_shared");
		if (!LoadLibraryUtils.loadLibrary(context, "YYAccessTransSDK")) {
			Log.e(TAG, "load YYAccessTransSDK failed");
			log("load YYAccessTransSDK failed");
		} else {
			loadNativeLibs(context);
		}
	}

	private static boolean loadNativeLibs(Context context) {
		// Failures of the crypto and ssl loads are only logged; the result depends solely on
		// loading yyservicesdk.
		boolean result = true;
		if (!LoadLibraryUtils.loadLibrary(context, "crypto.1.1")) {
			Log.e(TAG, "load crypto failed");
			log("load crypto failed");
		}

		if (!LoadLibraryUtils.loadLibrary(context, "ssl.1.1")) {
			Log.e(TAG, "load ssl failed");
			log("load sll failed");
		}

		if (!LoadLibraryUtils.loadLibrary(context, "yyservicesdk")) {
			Log.e(TAG, "load yyservicesdk failed");
			log("load yyservicesdk failed");
			result = false;
		}
		return result;
	}

	/**
	 * Service version
	 * 
	 * @return version
	 */
	public static String version() {
		return "3.4.3";
	}

	private static native int initLibraryFromNative(Object instance, byte[] appName, byte[] appVer, byte[] sdkVer,
			long appId, byte[] preferRegion, int networkType, boolean switchTrans, int abTestGroup);
	
	/* called by native code */
	public byte[] hdid() {
		try {
			// Any failure, such as no stored hdid, yields an empty byte array.
			return DnsStoreManager.INSTANCE.getHdid().getBytes();
		} catch (Throwable e) {
			log("ex:" + e.getMessage());
		}
		return "".getBytes();
	}

	/* called by native code */
	public String[] dnsResolve(byte[] host) {
		// Stays empty when neither the cached nor the fresh result has IPs.
		String[] ips = {};
		try {
			// dnsResult holds one result, for dnsResultHost, the host queried last, and it is
			// returned ahead of a fresh lookup of that host only. On any exception, including a
			// null dnsService, an empty array is returned.
			if (null != dnsResult && new String(host).equals(dnsResultHost) && dnsResult.mIps != null && dnsResult.mIps.length != 0) {
				ips = dnsResult.mIps;
			} else {
				DnsResultInfo result = dnsService.getIpsByHostAsync(new String(host));
				if (null != result && result.mIps != null) {
					ips = result.mIps;
				}
			}

			// After answering, the host is looked up again and stored with its name, so the next
			// call for the same host can be served from this result.
			dnsResult = dnsService.getIpsByHostAsync(new String(host));
			dnsResultHost = new String(host);
		} catch (Throwable ex) {
			log("ex:" + ex.getLocalizedMessage());
		}
		return ips;
	}

	/* called by native code */
	public String[] dnsStoreLoad() {
		return DnsStoreManager.INSTANCE.loadDns();
	}

	/* called by native code */
	public int dnsStoreFlush(String[] ips) {
		return DnsStoreManager.INSTANCE.saveDns(ips);
	}

	/* called by native code */
	public void nativeLog(byte[] msg) {
		log(new String(msg));
	}

	/**
	 * Yy cloud channel creator
	 */
	private static Channel createChannel(long appId, int networkType, LogProfile.ILog logger, boolean connectServer) {
		// Without connectServer the channel exists only on the Java side; with it, newChannel
		// binds it in native code using the mapped network type.
		Channel tempChannel = new Channel(handler, logger, connectServer);

		if (connectServer) {
			newChannel(tempChannel, networkType);
		}
		return tempChannel;
	}

	/**
	 * YY cloud channel destroyer
	 * 
	 * @return 0,channel cutter succeeded
	 * @return -1,channel has not been established
	 */
	private static int releaseChannel() {
		if (null == channel) {
			return -1;
		}

		channel.release();
		channel = null;

		// After release, getInstance returns this fresh fallback channel built with the current
		// handler and logger instead of null.
		fallbackChannel = new Channel(handler, logger);
		return 0;
	}

	public static synchronized IChannel getInstance() {
		if (null == channel) {
			return fallbackChannel;
		}

		return channel;
	}

	/**
	 * Obtain the label of the application
	 * 
	 * @return Success returns the label of the application, and fails to return an empty string
	 */
	private static String getAppLabel(Context context) {
		try {
			ApplicationInfo applicationInfo = context.getApplicationInfo();
			// A missing label resource throws, and the exception is caught and gives an empty
			// string.
			String appName = context.getResources().getString(applicationInfo.labelRes);

			if (appName == null) {
				appName = "";
			}
			return appName;
		} catch (Throwable ex) {
			return "";
		}
	}

	/**
	 * Get the version name of the application
	 * 
	 * @return Success returns the version name of the application, and fails to return an empty string
	 */
	private static String getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// A null versionName gives an empty string, so getBytes in the callers never sees
			// null.
			if (packageInfo.versionName != null) {
				return packageInfo.versionName;
			}

			return "";
		} catch (Throwable ex) {
			return "";
		}
	}

	private static void initDnsService() {
		try {
			// An existing service is reused. If this throws, dnsService may stay null and
			// dnsResolve then returns an empty array.
			if(HttpDnsService.getService() == null) {
				dnsService = HttpDnsService.getService(appContext, "servicesdk", null, "", "");
			} else {
				dnsService = HttpDnsService.getService();
			}
			// A result for this fixed host is fetched up front, so dnsResolve's first query for it
			// can be answered from dnsResult.
			dnsResult = dnsService.getIpsByHostAsync("aplbs.service.example");
			dnsResultHost = "aplbs.service.example";
		} catch (Throwable ex) {
			log("ex:" + ex.getLocalizedMessage());
		}
	}
	
	public static void log(final String info) {
		// Messages are written on the ThreadHelper thread, not the caller's. The logger field is
		// read when the task runs, so a logger set later applies to messages still queued, and its
		// exceptions go to Logcat.
		ThreadHelper.post(new Runnable() {
			public void run() {
				try {
					logger.outputLog(info);
				} catch (Throwable ex) {
					Log.w(TAG, "ex:" + ex.getLocalizedMessage());
				}
			}
		});
		
	}

}
