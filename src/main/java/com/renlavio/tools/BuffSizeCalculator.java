/*
 * Computes how many bytes one camera frame needs from its width, height and pixel format code.
 */
package com.renlavio.tools;

public class BuffSizeCalculator {

    // Byte size of one frame for the supported 4:2:0 layouts, -1 for any other format
    public static int calculator(int width,int height,int format) {
        switch (format){
            case 17:
            case 19:
            case 21:
            case 842094169:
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
