package com.yy.platform.baseservice.thread;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The SDK's worker thread
 */
public class ThreadHelper {
	private static HandlerThread thread = null;
	private static Handler handler = null;

	public static synchronized void init() {
		if (null == thread) {
			thread = new HandlerThread("yyservicesdk");
			thread.start();
			handler = new Handler(thread.getLooper());
		}
	}

	public static synchronized Handler getHandler() {
		return handler;
	}

	/**
	 * Runs the task on the worker thread, or at once on the caller's thread when there is none
	 */
	public static void post(Runnable task) {
		Handler current = getHandler();
		if (null == current) {
			task.run();
		} else {
			current.post(task);
		}
	}

	public static synchronized void release() {
		if (null != thread) {
			thread.quitSafely();
			thread = null;
			handler = null;
		}
	}
}
