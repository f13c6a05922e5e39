/*
 * Computes how many bytes one camera frame needs from its width, height and pixel format code.
 */
package com.renlavio.tools;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;

public class BuffSizeCalculator {

    // Byte size of one frame for the supported 4:2:0 layouts, -1 for any other format
    public static int calculator(int width,int height,int format) {
        switch (format){
            case ImageFormat.NV21:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case ImageFormat.YV12:
                // For 640 by 480 this gives 640*480*3/2 = 460800 bytes.
                return (width
                        * height
                        * 3) / 2;
            default:
                break;
        }
        return -1;
    }
}
