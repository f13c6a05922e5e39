/*
 * Base of the app's own screens (settings, files, About, web pages): an AppCompatActivity with the
 * shared dialogs. showPopupMenu reports the tapped item's index, showAlert2 reports which of its
 * two buttons was pressed, showEditDialog reports OK with the edited text or cancel, and showToast
 * shows a short message.
 */
package com.renlavio.cloneryk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class BaseActivity extends AppCompatActivity {

	public interface ResultCallBack {
		void callback(boolean flag);
	}

	public interface ResultCallBack3 {
		void callback(int flag);
	}

	public interface EditCallBack {
		void callback(boolean flag, String result);
	}

	/**
	 * Lists items; a tap closes the list and passes the item's index, counted from 0.
	 */
	public void showPopupMenu(String items[], final ResultCallBack3 mRCallBack) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.selectorDialog);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mRCallBack != null)
					mRCallBack.callback(which);
			}
		});
		builder.create().show();
	}

	public void showAlert1(String msg, String yes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * The callback receives true for the yes button and false for the no button.
	 */
	public void showAlert2(String msg, String yes, String no, final ResultCallBack mRCallBack) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (mRCallBack != null) mRCallBack.callback(true);
			}
		});
		builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (mRCallBack != null) mRCallBack.callback(false);
			}
		});
		builder.create().show();
	}

	/**
	 * One-line editor prefilled with content (Utils.StartEditer, whose buttons read OK and
	 * cancel); OK passes true and the text, cancel false and "".
	 */
	public void showEditDialog(String title, String content, String ok, String cancel, final EditCallBack mRCallBack) {
		Utils.StartEditer(title, content, this, new Utils.ResultCallBack2() {
			@Override
			public void callback(boolean confirmed, String text) {
				if (mRCallBack != null) mRCallBack.callback(confirmed, text);
			}
		});
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
