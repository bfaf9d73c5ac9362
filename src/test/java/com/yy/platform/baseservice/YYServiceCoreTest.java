/*
 * Robolectric tests of the YYServiceCore lifecycle as seen from outside. A local listener queues
 * each channel status, and a recording logger collects log lines for polling. Network changes are
 * driven through the shadow ConnectivityManager and a connectivity broadcast. Each test gets a
 * loopback server on a free port to connect to. After each test, deInit is repeated until no init
 * is left and the global settings are reset, so no state carries into the next test.
 */
package com.yy.platform.baseservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.yy.gslbsdk.HttpDnsService;
import com.yy.platform.baseservice.profile.ChannelProfile;
import com.yy.platform.baseservice.profile.DefaultServiceProfileFactory;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;
import com.yy.platform.baseservice.thread.ThreadHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class YYServiceCoreTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final RecordingLog log = new RecordingLog();
	private ServerSocket server;

	@Before
	public void openServer() throws Exception {
		// Port 0 lets the system pick a free port; the channel profiles read it back with
		// getLocalPort.
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		// accept fails after 10 seconds instead of blocking a test forever when no connection
		// arrives.
		server.setSoTimeout(10000);
	}

	@After
	public void release() throws Exception {
		// deInit returns the number of inits still outstanding (1 after two inits, 0 at the last,
		// -2 with none). Looping until it is not positive undoes any extra inits a test left
		// behind.
		while (YYServiceCore.deInit() > 0) {
		}
		// Resets the process-wide settings that tests change, so later tests start from the same
		// values.
		YYServiceCore.setUseTrans(true);
		YYServiceCore.setABTest(1);
		YYServiceCore.setReportRegion("");
		server.close();
	}

	@Test
	public void initWithOwnLoggerConnectsAndReports() throws Exception {
		// trans=0 and ab=3 show up in the native init line, while region "eu" shows up only in the
		// init report; the "key" argument is the native region.
		YYServiceCore.setUseTrans(false);
		YYServiceCore.setABTest(3);
		YYServiceCore.setReportRegion("eu");
		Listener first = new Listener();
		IChannel channel = YYServiceCore.init(app, 42, "key", profile(log, null, server.getLocalPort()), first);
		// 0, 1, 2 are disconnected, connecting, connected, in the order they must arrive.
		first.expect(0, 1, 2);
		assertTrue(log.await("native init").matches("native init appId=42 region=key network=\\d trans=0 ab=3"));
		assertTrue(log.await("init report").matches("init report appId=42,.*,ab=3,region=eu,.*"));

		Listener second = new Listener();
		// A second init returns the same channel even with a null profile, and the new listener is
		// told the current status, 2, right away.
		assertSame(channel, YYServiceCore.init(app, 42, "key", null, second));
		second.expect(2);
		// Two inits and one deInit leave one outstanding.
		assertEquals(1, YYServiceCore.deInit());
	}

	@Test
	public void initWithoutLoggerWritesNativeLogFile() throws Exception {
		File dir = new File(app.getFilesDir(), "logs");
		// With no logger but a log path, the native side writes yyservicesdk.log in that
		// directory.
		YYServiceCore.init(app, 5, "r", profile(null, dir.getPath(), 0), null);
		File file = new File(dir, "yyservicesdk.log");
		assertTrue(read(file).contains("native init appId=5 region=r "));
		assertEquals(0, YYServiceCore.deInit());
		assertTrue(read(file).endsWith("native deinit\n"));

		Listener listener = new Listener();
		// A null profile leads to the default log directory under the files dir, and a null region
		// is written as empty.
		YYServiceCore.init(app, 6, null, null, listener);
		// With no address configured, the connect fails, giving 0, 1, 0.
		listener.expect(0, 1, 0);
		File defaultDir = new File(app.getFilesDir() + DefaultServiceProfileFactory.logDirName);
		assertTrue(read(new File(defaultDir, "yyservicesdk.log")).contains("native init appId=6 region= "));
	}

	@Test
	public void initWithGSLBConnects() throws Exception {
		Listener listener = new Listener();
		YYServiceCore.initWithGSLB(app, 9, "key", profile(log, null, server.getLocalPort()), listener);
		listener.expect(0, 1, 2);
		assertNotNull(HttpDnsService.getService());
	}

	@Test
	public void nativeInitConnectsToItsOwnAddress() throws Exception {
		YYServiceCore.loadLib(app);
		// nativeInit connects to the address it is given, as the following accept shows; a second
		// call while the first is live returns false.
		assertTrue(YYServiceCore.nativeInit(11, "r", "127.0.0.1", server.getLocalPort(), true));
		server.accept().close();
		assertFalse(YYServiceCore.nativeInit(11, "r", "127.0.0.1", server.getLocalPort(), true));
		assertEquals(1, YYServiceCore.deInit());
	}

	@Test
	public void loadSharedLibLoadsTheCore() {
		ShadowLog.clear();
		YYServiceCore.loadSharedLib(app);
		List<String> errors = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(YYServiceCore.TAG)) {
			errors.add(item.msg);
		}
		// Exactly these two messages are logged under the tag; loading the core itself logs
		// nothing.
		assertEquals(Arrays.asList("load crypto failed", "load ssl failed"), errors);
	}

	@Test
	public void deInitReleasesOnceEveryInitIsMatched() throws Exception {
		assertEquals(-2, YYServiceCore.deInit());
		Listener listener = new Listener();
		IChannel channel = YYServiceCore.init(app, 1, "k", profile(log, null, server.getLocalPort()), listener);
		// Accepting first makes sure the server side holds the connection that the final deInit
		// must close.
		Socket accepted = server.accept();
		listener.expect(0, 1, 2);
		YYServiceCore.init(app, 1, "k", null, null);
		assertEquals(1, YYServiceCore.deInit());
		// A deInit that leaves one init outstanding keeps the channel connected.
		assertEquals(2, channel.getChannelStatus());
		assertEquals(0, YYServiceCore.deInit());

		// The last deInit sets the status to 0 but calls no listener; the empty poll below checks
		// that.
		assertEquals(0, channel.getChannelStatus());
		accepted.setSoTimeout(5000);
		// A read of -1 means the SDK side closed the socket.
		assertEquals(-1, accepted.getInputStream().read());
		assertNull(listener.statuses.poll(300, TimeUnit.MILLISECONDS));
		// After full release, getInstance hands out a fresh channel that is disconnected.
		IChannel fallback = YYServiceCore.getInstance();
		assertNotSame(channel, fallback);
		assertEquals(0, fallback.getChannelStatus());
	}

	@Test
	public void refusedConnectEndsDisconnected() throws Exception {
		int port = server.getLocalPort();
		// Closing the server makes the port refuse connections, so the attempt ends at 0.
		server.close();
		Listener listener = new Listener();
		YYServiceCore.init(app, 2, "k", profile(log, null, port), listener);
		listener.expect(0, 1, 0);
	}

	@Test
	public void logRunsOnTheSdkThread() throws Exception {
		final BlockingQueue<Boolean> onMain = new LinkedBlockingQueue<Boolean>();
		LogProfile.ILog mainLog = new LogProfile.ILog() {
			public void outputLog(String msg) {
				if (msg.equals("hello")) {
					onMain.add(YYServiceCore.isCurrentMain());
				}
			}
		};
		IChannel channel = YYServiceCore.init(app, 2, "k", profile(mainLog, null, 0), null);
		assertSame(channel, YYServiceCore.getInstance());
		// The test thread counts as main here, and the logger must still record false, so log
		// delivers off that thread.
		assertTrue(YYServiceCore.isCurrentMain());
		YYServiceCore.log("hello");
		assertEquals(Boolean.FALSE, onMain.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void networkChangeDisconnectsAndReconnects() throws Exception {
		Listener listener = new Listener();
		YYServiceCore.init(app, 3, "k", profile(log, null, server.getLocalPort()), listener);
		listener.expect(0, 1, 2);
		// Starting from wifi gives a known network before the clear drops the reconnect statuses
		// it caused.
		broadcastNetwork(ConnectivityManager.TYPE_WIFI);
		listener.statuses.clear();

		broadcastNetwork(null);
		// No active network means only a disconnect, 0, with no new attempt.
		listener.expect(0);
		broadcastNetwork(ConnectivityManager.TYPE_MOBILE);
		// A mobile network triggers a fresh connect, 1 then 2.
		listener.expect(1, 2);
		assertEquals(0, YYServiceCore.deInit());

		// Clearing first makes await find this init's report rather than an earlier one.
		log.lines.clear();
		YYServiceCore.init(app, 3, "k", profile(log, null, 0), null);
		assertTrue(log.await("init report").contains(",networkType=0,networkState=1,changeCount="));
	}

	@Test
	public void nativeInitGetsMappedNetworkType() throws Exception {
		// Each pair is an Android connection type and the network code expected in the native init
		// line: wifi 1, mobile 2, ethernet 0.
		int[][] cases = { { ConnectivityManager.TYPE_WIFI, 1 }, { ConnectivityManager.TYPE_MOBILE, 2 },
				{ ConnectivityManager.TYPE_ETHERNET, 0 } };
		YYServiceCore.init(app, 4, "k", profile(log, null, 0), null);
		for (int[] item : cases) {
			broadcastNetwork(item[0]);
			// Re-initialising after the broadcast makes the next native init line carry the new
			// network.
			assertEquals(0, YYServiceCore.deInit());
			log.lines.clear();
			YYServiceCore.init(app, 4, "k", profile(log, null, 0), null);
			assertTrue(log.await("native init").contains(" network=" + item[1] + " "));
		}
	}

	@Test
	public void throwingListenerLeavesStatusToTheOthers() throws Exception {
		Listener throwing = new Listener() {
			private boolean connected = false;

			@Override
			public void onStatus(int status) {
				super.onStatus(status);
				// Once a connected status is seen, the flag stays set, so this listener throws on
				// connected and on every later status.
				connected |= status == 2;
				if (connected) {
					throw new IllegalStateException("listener fault");
				}
			}
		};
		Listener second = new Listener();
		YYServiceCore.init(app, 4, "k", profile(log, null, server.getLocalPort()), throwing);
		throwing.expect(0, 1, 2);
		// The second listener is added after the first has started throwing.
		YYServiceCore.init(app, 4, "k", null, second);
		broadcastNetwork(ConnectivityManager.TYPE_WIFI);
		second.statuses.clear();

		broadcastNetwork(null);
		// The disconnect still reaches the second listener even though the first one throws.
		second.expect(0);
		assertEquals(1, YYServiceCore.deInit());
	}

	@Test
	public void nativeCallbacksUseTheStores() throws Exception {
		YYServiceCore.init(app, 8, "k", profile(log, null, 0), null);
		// Reads the private static instance by reflection to call its native callbacks directly.
		YYServiceCore core = core();
		String hdid = new String(core.hdid());
		assertFalse(hdid.isEmpty());
		// The id is made once; a second call returns the same value.
		assertEquals(hdid, new String(core.hdid()));
		String[] ips = { "127.0.0.3", "127.0.0.2" };
		// Saving the list returns 0.
		assertEquals(0, core.dnsStoreFlush(ips));
		core.nativeLog("from native".getBytes());
		// Text passed to nativeLog must reach the configured logger.
		log.await("from native");
		assertEquals(0, YYServiceCore.deInit());

		YYServiceCore.init(app, 8, "k", null, null);
		// After deInit and a new init with the same app id, the id and the saved list, in its
		// saved order, come back unchanged.
		assertEquals(hdid, new String(core.hdid()));
		assertArrayEquals(ips, core.dnsStoreLoad());
	}

	@Test
	public void dnsResolveAnswersEachHostForItself() throws Exception {
		YYServiceCore.init(app, 8, "k", profile(log, null, 0), null);
		YYServiceCore core = core();
		// A host name yields its resolved addresses; a literal address resolves only to itself.
		assertTrue(Arrays.asList(core.dnsResolve("localhost".getBytes())).contains("127.0.0.1"));
		assertArrayEquals(new String[] { "127.0.0.2" }, core.dnsResolve("127.0.0.2".getBytes()));
	}

	private static YYServiceCore core() throws Exception {
		Field field = YYServiceCore.class.getDeclaredField("instance");
		field.setAccessible(true);
		return (YYServiceCore) field.get(null);
	}

	private static String read(File file) throws Exception {
		// Decodes with the platform default charset, which is enough for the ASCII log lines
		// checked here.
		return new String(Files.readAllBytes(file.toPath()));
	}

	/**
	 * Makes the given network type active (null for none), broadcasts the change and waits until
	 * the SDK thread has handled it.
	 */
	private void broadcastNetwork(Integer type) throws Exception {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null type clears the active network, so the SDK sees no network.
		shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Running the main looper lets the broadcast receiver handle the intent before the test
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
		final CountDownLatch handled = new CountDownLatch(1);
		// The SDK handler runs tasks in order, so once this one has run, any work the receiver
		// posted before it has run too.
		ThreadHelper.post(new Runnable() {
			public void run() {
				handled.countDown();
			}
		});
		assertTrue(handled.await(10, TimeUnit.SECONDS));
	}

	/**
	 * A port of 0 gives a null address, so the channel's connect fails with no service address;
	 * logcat output is off.
	 */
	private ServiceProfileFactory profile(final LogProfile.ILog logger, final String logPath, final int port) {
		return new ServiceProfileFactory() {
			public LogProfile logProfile() {
				return new LogProfile() {
					public ILog getLog() {
						return logger;
					}

					public String logPath() {
						return logPath;
					}

					public boolean isLogCat() {
						return false;
					}
				};
			}

			public ChannelProfile channelProfile() {
				return new ChannelProfile() {
					public String ipAddress() {
						return port == 0 ? null : "127.0.0.1";
					}

					public int ipPort() {
						return port;
					}
				};
			}
		};
	}

	private static class Listener implements IChannelListener.IChannelStatusNotify {
		final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();

		@Override
		public void onStatus(int status) {
			statuses.add(status);
		}

		/**
		 * A missing status polls null, which does not equal the expected Integer, so a timeout
		 * fails the test the same way as a wrong value.
		 */
		void expect(int... expected) throws InterruptedException {
			for (int status : expected) {
				assertEquals(Integer.valueOf(status), statuses.poll(10, TimeUnit.SECONDS));
			}
		}
	}

	private static class RecordingLog implements LogProfile.ILog {
		/**
		 * A copy-on-write list lets await iterate while the SDK thread appends.
		 */
		final List<String> lines = new CopyOnWriteArrayList<String>();

		@Override
		public void outputLog(String msg) {
			lines.add(msg);
		}

		String await(String start) throws InterruptedException {
			// Checks every 50 ms for up to 200 rounds, about 10 seconds, and returns the first
			// matching line, including lines logged before the call.
			for (int i = 0; i < 200; i++) {
				for (String line : lines) {
					if (line.startsWith(start)) {
						return line;
					}
				}
				Thread.sleep(50);
			}
			fail("no log line starting with " + start + " in " + lines);
			return null;
		}
	}
}
