/*
 * Stand-in for com.serenegiant.usb.USBMonitor of the UVCCamera library (libuvccamera), which no
 * registry serves. Works on Android's UsbManager: listens for the attach and detach broadcasts,
 * asks the user's permission for a device through a PendingIntent broadcast, opens the device once
 * permission is granted and reports attach, connect, disconnect, detach and cancel to its listener
 * on the main thread.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps one UsbControlBlock per device name, so connecting the same device again reuses its open
 * connection and reports createNew as false. requestPermission hands on the PendingIntent that
 * register builds. destroy unregisters the receiver only when register ran, then closes every
 * control block. On a detach, the device's block is removed, reported through onDisconnect and
 * closed, and onDettach follows in every case. A refused permission gives onCancel, and broadcasts
 * that carry no device are dropped.
 */
public final class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);
        void onDettach(UsbDevice device);
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
        void onCancel(UsbDevice device);
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final HashMap<String, UsbControlBlock> mCtrlBlocks = new HashMap<String, UsbControlBlock>();
    private PendingIntent mPermissionIntent;

    public USBMonitor(final Context context, final OnDeviceConnectListener listener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    public synchronized void register() {
        final Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        // the system adds the device and the user's answer to this intent, so it must stay mutable
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mUsbReceiver, filter);
        }
    }

    public synchronized void destroy() {
        if (mPermissionIntent != null) {
            mContext.unregisterReceiver(mUsbReceiver);
            mPermissionIntent = null;
        }
        for (final UsbControlBlock ctrlBlock : mCtrlBlocks.values()) {
            ctrlBlock.close();
        }
        mCtrlBlocks.clear();
    }

    public List<UsbDevice> getDeviceList() {
        return new ArrayList<UsbDevice>(mUsbManager.getDeviceList().values());
    }

    /**
     * Connects at once when permission is already held; otherwise asks the user, whose answer
     * comes back as the permission broadcast.
     */
    public synchronized void requestPermission(final UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            processConnect(device);
        } else {
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
    }

    private void processConnect(final UsbDevice device) {
        UsbControlBlock ctrlBlock = mCtrlBlocks.get(device.getDeviceName());
        final boolean createNew = ctrlBlock == null;
        if (createNew) {
            ctrlBlock = new UsbControlBlock(mUsbManager.openDevice(device));
            mCtrlBlocks.put(device.getDeviceName(), ctrlBlock);
        }
        mListener.onConnect(device, ctrlBlock, createNew);
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    processConnect(device);
                } else {
                    mListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                final UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device.getDeviceName());
                if (ctrlBlock != null) {
                    mListener.onDisconnect(device, ctrlBlock);
                    ctrlBlock.close();
                }
                mListener.onDettach(device);
            }
        }
    };

    /**
     * The open connection to one device.
     */
    public static final class UsbControlBlock {
        private UsbDeviceConnection mConnection;

        UsbControlBlock(final UsbDeviceConnection connection) {
            mConnection = connection;
        }

        public synchronized UsbDeviceConnection getConnection() {
            return mConnection;
        }

        public synchronized void close() {
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }
    }
}
