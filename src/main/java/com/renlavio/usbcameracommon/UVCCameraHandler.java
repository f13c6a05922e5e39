/*
 * Creates a camera handler backed by a started CameraThread and exposes camera, capture,
 * watermark, live-stream and audio operations through it. Every createHandler overload fills in
 * defaults and passes everything to the full overload. The full overload starts the thread, keeps
 * it in a static field and returns the handler the thread gives back. Instance methods forward
 * straight to the base handler, while the static methods act on whichever thread was created last.
 * Some static methods do nothing when no thread exists yet; the others dereference it directly.
 */
package com.renlavio.usbcameracommon;

import android.app.Activity;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.encoder.MediaAudioEncoder;
import com.renlavio.widget.CameraViewInterface;
import com.serenegiant.usb.Size;

import java.util.List;

public class UVCCameraHandler extends AbstractUVCCameraHandler {
    /**
     * Sets encoderType to 1, format to 1 and bandwidthFactor to 1.0F, and passes every other
     * argument through unchanged.
     */
    public static final UVCCameraHandler createHandler(final Activity parent, final CameraViewInterface cameraView,
                                                       final int width, final int height,final int capturewidth, final int captureheight,int ochcount) {

        return createHandler(parent, cameraView, 1, width, height, 1, 1.0F,capturewidth, captureheight,ochcount);
    }

    /**
     * Uses the same defaults as above but keeps the caller's bandwidthFactor.
     */
    public static final UVCCameraHandler createHandler(final Activity parent, final CameraViewInterface cameraView,
                                                       final int width, final int height, final float bandwidthFactor,final int capturewidth, final int captureheight,int ochcount) {

        return createHandler(parent, cameraView, 1, width, height, 1, bandwidthFactor,capturewidth, captureheight,ochcount);
    }

    /**
     * Keeps the caller's encoderType, while format defaults to 1 and bandwidthFactor to 1.0F.
     */
    public static final UVCCameraHandler createHandler(final Activity parent, final CameraViewInterface cameraView, final int encoderType,
                                                       final int width, final int height,final int capturewidth, final int captureheight,int ochcount) {

        return createHandler(parent, cameraView, encoderType, width, height, 1, 1.0F,capturewidth, captureheight,ochcount);
    }

    /**
     * Only bandwidthFactor is defaulted here, to 1.0F.
     */
    public static final UVCCameraHandler createHandler(final Activity parent, final CameraViewInterface cameraView, final int encoderType,
                                                       final int width, final int height, final int format,final int capturewidth, final int captureheight,int ochcount) {

        return createHandler(parent, cameraView, encoderType, width, height, format, 1.0F,capturewidth, captureheight,ochcount);
    }

    public static final UVCCameraHandler createHandler(final Activity parent, final CameraViewInterface cameraView, final int encoderType,
                                                       final int width, final int height, final int format, final float bandwidthFactor,final int capturewidth, final int captureheight,int ochcount) {

        // Overwrites the shared static thread, so after a second call the static methods below act
        // only on the newest thread.
        thread = new CameraThread(UVCCameraHandler.class, parent, cameraView, encoderType, width, height, format, bandwidthFactor,capturewidth, captureheight,ochcount);
        thread.start();
        // The thread was given UVCCameraHandler.class, and the handler it reports is cast back to
        // that type.
        return (UVCCameraHandler)thread.getHandler();
    }

    protected UVCCameraHandler(final CameraThread thread) {
        super(thread);
    }

    /**
     * These overrides only forward to the base class and add no checks of their own.
     */
    @Override
    public void startPreview(final Object surface) {
        super.startPreview(surface);
    }

    @Override
    public void startGif(int width,int height,String path){
        super.startGif(width,height,path);
    }

    @Override
    public void stopGif(){
        super.stopGif();
    }

    @Override
    public void captureStill(int saveformat){
        super.captureStill(saveformat);
    }

    @Override
    public void captureStill(int saveformat, String path){
        super.captureStill(saveformat,path);
    }

    /**
     * Reads thread without a null check, so calling this before createHandler throws
     * NullPointerException.
     */
    public static void SetCaptureParam(int previewWidth,int previewHeight,int bitrate,int capwidth,int capheight,int channel,int audiowithrec,int previewMode,int audiosource,MediaAudioEncoder.ResultCallBack cb,int l_save)
    {
        thread.SetCaptureParam(previewWidth,previewHeight,bitrate,capwidth,capheight,channel,audiowithrec,previewMode,audiosource,cb,l_save);
    }

    /**
     * This also needs createHandler to have run first, because thread is read without a guard.
     */
    public static void SetAudioPlayBack(int on)
    {
        thread.SetAudioPlayBack(on);
    }

    public void setWaterMark(String province, String city, int TextOrIMG, int alpha, int watermarkposition, int textcolor, String strTextInfo, String strIMGFullPath){
        super.setWaterMark(province,city,TextOrIMG,alpha,watermarkposition,textcolor,strTextInfo,strIMGFullPath);
    }

    public void setPenBitMap(Object bitmap,int flag)
    {
        super.setPenBitMap(bitmap,flag);
    }

    public void setCameraData(byte[] yuvall,int x,int y, int width, int height, int alpha, int enablechromakey, int chromakey)
    {
        super.setCameraData(yuvall,x,y,width,height,alpha,enablechromakey,chromakey);
    }

    public void setPipSwitch(int on)
    {
        super.setPipSwitch(on);
    }

    public void setVideoEffect(int effect)
    {
        super.setVideoEffect(effect);
    }

    public void StartLive(String LiveUrl, String playPath, RESConnectionListener connectionListener){
        super.StartLive(LiveUrl,playPath,connectionListener);
    }

    public void StopLive(){
        super.StopLive();
    }

    /**
     * getOchCount and both getSupportedSizeList overloads also read thread unguarded and need a
     * prior createHandler.
     */
    public static int getOchCount(){
        return thread.getOchCount();
    }

    /**
     * This is guarded, so with no thread yet the call is silently ignored.
     */
    public static void  initProccesor(){
        if(thread!=null) {
            thread.initProccesor();
        }
    }

    public static void  releaseProcessor(){
        if(thread!=null) {
            thread.releaseProcessor();
        }
    }

    /**
     * Both the byte and short sample overloads are dropped silently until a thread exists.
     */
    public static void processData(byte[] data){
        if(thread!=null) {
            thread.processData(data);
        }
    }

    public static void processData(short[] data){
        if(thread!=null) {
            thread.processData(data);
        }
    }

    public static List<Size>  getSupportedSizeList(){
        return thread.getSupportedSizeList();
    }

    public static List<Size>  getSupportedSizeList(int format){
        return thread.getSupportedSizeList(format);
    }

    /**
     * Returns false instead of throwing when no thread has been created.
     */
    public static boolean isCameraOpened(){
        return  thread!=null?thread.isCameraOpened():false;
    }


    /**
     * Shared by every handler instance and static method, set only by the full createHandler
     * overload and never cleared in this class.
     */
    static CameraThread thread;

}
