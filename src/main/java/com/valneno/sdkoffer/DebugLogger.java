package com.valneno.sdkoffer;

import android.util.Log;

/**
 * 调试日志
 */
public class DebugLogger {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
