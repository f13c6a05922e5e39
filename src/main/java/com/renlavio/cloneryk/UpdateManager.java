/*
 * Asks the vendor server for the newest version off the UI thread and, when its versionCode is
 * above the app's, offers it in a dialog whose download button opens the version's address.
 * checkUpdateInfo(true) is the quiet check at start; with false (the About screen) it also says
 * when the app is up to date or the server could not be reached.
 */
package com.renlavio.cloneryk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.json.JSONObject;

public class UpdateManager {

	private final Activity mActivity;

	public UpdateManager(Activity activity) {
		mActivity = activity;
	}

	public void checkUpdateInfo(final boolean isAuto) {
		new Thread(new Runnable() {
			public void run() {
				final String result = HttpRequest.QueryNewestVersion();
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (!mActivity.isFinishing())
							showResult(result, isAuto);
					}
				});
			}
		}).start();
	}

	private void showResult(String result, boolean isAuto) {
		try {
			JSONObject json = new JSONObject(result);
			PackageInfo app = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			if (json.getInt("versionCode") > app.versionCode) {
				showNoticeDialog(json.getString("versionName"), json.getString("url"));
			} else if (!isAuto) {
				showMessage(mActivity.getString(R.string.update_latest, app.versionName));
			}
		} catch (Exception e) {
			if (!isAuto)
				showMessage(mActivity.getString(R.string.update_failed));
		}
	}

	private void showNoticeDialog(String versionName, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.checkupgrade);
		builder.setMessage(mActivity.getString(R.string.update_found, versionName));
		builder.setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		builder.setNegativeButton(R.string.not_now, null);
		builder.create().show();
	}

	private void showMessage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.checkupgrade);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.OK, null);
		builder.create().show();
	}
}
