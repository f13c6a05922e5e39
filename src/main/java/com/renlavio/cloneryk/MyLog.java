/*
 * The app's log: error and info lines under a tag.
 */
package com.renlavio.cloneryk;

import android.util.Log;

public class MyLog {
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
