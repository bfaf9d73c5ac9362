package com.yy.platform.baseservice.utils;

import android.content.Context;

public class LoadLibraryUtils {
	/**
	 * Load a native library
	 * 
	 * @return true when loaded, false on any failure
	 */
	public static boolean loadLibrary(Context context, String name) {
		try {
			System.loadLibrary(name);
			return true;
		} catch (Throwable ex) {
			return false;
		}
	}
}
