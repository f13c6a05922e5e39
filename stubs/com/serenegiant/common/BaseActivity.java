/*
 * Stand-in for com.serenegiant.common.BaseActivity of the serenegiant common library (libcommon),
 * which no registry serves: an AppCompatActivity that runs queued work on its own worker thread
 * and checks (and asks for) the storage and audio permissions.
 */
package com.serenegiant.common;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    private static final int REQUEST_PERMISSION = 0x12345;

    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWorkerThread = new HandlerThread("BaseActivity");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }
        super.onDestroy();
    }

    /**
     * Runs task on the worker thread after delayMillis.
     */
    protected final synchronized void queueEvent(final Runnable task, final long delayMillis) {
        if (mWorkerThread == null) return;
        if (delayMillis > 0) {
            mWorkerHandler.postDelayed(task, delayMillis);
        } else {
            mWorkerHandler.post(task);
        }
    }

    protected boolean checkPermissionWriteExternalStorage() {
        return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected boolean checkPermissionAudio() {
        return checkPermission(Manifest.permission.RECORD_AUDIO);
    }

    // asks for a missing permission; the caller tries again once the user has answered
    private boolean checkPermission(final String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return true;
        ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION);
        return false;
    }
}
