/*
 * The view that shows the camera's picture: it keeps the picture's aspect ratio, follows the
 * activity's resume and pause, and gives the SurfaceTexture the camera handler draws into.
 */
package com.renlavio.widget;

import android.graphics.SurfaceTexture;

public interface CameraViewInterface {
    void setAspectRatio(double aspectRatio);
    void onResume();
    void onPause();
    SurfaceTexture getSurfaceTexture();
}
