/*
 * One toast at a time: showMessage replaces the message of the toast on screen (or shows a new
 * one) for about ms milliseconds; CancelMessage takes it away.
 */
package com.renlavio.cloneryk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
	private static Toast toast;
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static final Runnable cancel = new Runnable() {
		public void run() {
			CancelMessage();
		}
	};

	public static void showMessage(Context context, String msg, int ms) {
		handler.removeCallbacks(cancel);
		if (toast == null)
			toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
		else
			toast.setText(msg);
		toast.show();
		handler.postDelayed(cancel, ms);
	}

	public static void CancelMessage() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}
}
