/*
 * Shows the device camera for picture-in-picture and hands each of its preview frames (NV21, at
 * the stored PIP size) to the USB camera's handler with the stored corner, opacity and chroma key.
 */
package com.renlavio.cloneryk;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renlavio.usbcameracommon.UVCCameraHandler;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final Camera mCamera;
    private final MainActivity mActivity;
    private final int mWidth, mHeight;

    public CameraPreview(Context context, Camera camera, Camera.CameraInfo info, MainActivity activity) {
        super(context);
        mCamera = camera;
        mActivity = activity;
        GlobalValue global = (GlobalValue) activity.getApplication();
        mWidth = global.iCameraWidth;
        mHeight = global.iCameraHeight;
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(mWidth, mHeight);
        camera.setParameters(params);
        // upright on the screen, mirrored for the front camera as the camera app does
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
        } else {
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
        }
        camera.setPreviewCallback(this);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e("CameraPreview", "setPreviewDisplay", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        UVCCameraHandler handler = mActivity.getCameraHandler();
        if (handler == null) return;
        GlobalValue global = (GlobalValue) mActivity.getApplication();
        // corner 0 top left, 1 top right, 2 bottom left, 3 bottom right
        handler.setCameraData(data, global.iCameraPosition % 2, global.iCameraPosition / 2, mWidth, mHeight,
                global.iCameraAlpha, global.iCameraEnableChromaKey, global.iCameraChromaKey);
    }
}
