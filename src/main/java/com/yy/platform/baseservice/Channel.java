/*
 * Keeps one TCP socket to the configured address and reports its state to a single status
 * listener. startConnect stores the address, port and listener; the connect and network-change
 * work then runs as tasks on the given Handler. The lock on the instance guards socket, released
 * and status. setStatus drops a value equal to the current one and calls the listener outside the
 * lock.
 */
package com.yy.platform.baseservice;

import android.os.Handler;

import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.statis.StatisManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Yy cloud channel: a TCP connection to the service, made on the SDK's thread
 */
public class Channel implements IChannel {
	/**
	 * Connect timeout in milliseconds, passed to Socket.connect; a host that does not answer
	 * within it takes the failure path.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	private Handler handler;
	private LogProfile.ILog logger;
	/**
	 * When false, startConnect only stores its arguments and onNetworkChange returns at once, so
	 * the status stays disconnected and the listener is never called.
	 */
	private boolean connectServer;
	private volatile int status = STATUS_DISCONNECTED;
	private String address = null;
	private int port = 0;
	private IChannelListener.IChannelStatusNotify notify = null;
	private Socket socket = null;
	/**
	 * Set by release. Once true, connect keeps no new socket and setStatus ignores every change.
	 */
	private boolean released = false;

	/**
	 * A channel that never connects
	 */
	public Channel(Handler handler, LogProfile.ILog logger) {
		this(handler, logger, false);
	}

	public Channel(Handler handler, LogProfile.ILog logger, boolean connectServer) {
		this.handler = handler;
		this.logger = logger;
		this.connectServer = connectServer;
	}

	@Override
	public int getChannelStatus() {
		return status;
	}

	public void startConnect(String address, int port, IChannelListener.IChannelStatusNotify notify) {
		this.address = address;
		this.port = port;
		this.notify = notify;
		if (connectServer) {
			handler.post(new Runnable() {
				public void run() {
					connect();
				}
			});
		}
	}

	/**
	 * @param type
	 *            0 no network, 1 wifi, 2 other
	 */
	public void onNetworkChange(final int type) {
		if (!connectServer || null == notify) {
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				// close emits no status, so a reconnect moves from 2 to 1 to 2 with no
				// disconnected step in between.
				close();
				if (type == 0) {
					setStatus(STATUS_DISCONNECTED);
				} else {
					connect();
				}
			}
		});
	}

	public void initReport(long appId, String appName, String appVer, String sdkVer) {
		StatisManager.getInstance().report(appId, appName, appVer, sdkVer);
	}

	public void release() {
		synchronized (this) {
			released = true;
			// Set directly rather than through setStatus, so listeners get no final disconnected.
			status = STATUS_DISCONNECTED;
		}
		close();
	}

	private void connect() {
		setStatus(STATUS_CONNECTING);
		Socket current = new Socket();
		synchronized (this) {
			if (released) {
				return;
			}
			socket = current;
		}
		try {
			if (null == address || address.isEmpty() || port == 0) {
				throw new IOException("no service address");
			}
			current.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
			setStatus(STATUS_CONNECTED);
		} catch (Throwable ex) {
			logger.outputLog("channel connect " + address + ":" + port + " failed:" + ex.getMessage());
			close();
			setStatus(STATUS_DISCONNECTED);
		}
	}

	private void close() {
		Socket current;
		synchronized (this) {
			current = socket;
			socket = null;
		}
		if (null != current) {
			try {
				current.close();
			} catch (IOException ex) {
				logger.outputLog("channel close ex:" + ex.getMessage());
			}
		}
	}

	private void setStatus(int newStatus) {
		synchronized (this) {
			if (released || status == newStatus) {
				return;
			}
			status = newStatus;
		}
		logger.outputLog("channel status:" + newStatus);
		notify.onStatus(newStatus);
	}
}
