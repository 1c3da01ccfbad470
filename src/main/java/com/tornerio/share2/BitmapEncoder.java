/*
 * Encodes a Bitmap as lossless PNG bytes (quality 100), and can recycle the bitmap once it has
 * been encoded.
 */
package com.tornerio.share2;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapEncoder {

    // Bitmap转换成byte数据
    public static byte[] toPngBytes(Bitmap bitmap, boolean shouldRecycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);//把位图压缩为PNG
        // Recycling happens after compress, so the pixels are already encoded; a caller that
        // passes true must not use the bitmap afterwards.
        if (shouldRecycle) {
            bitmap.recycle();
        }
        byte[] data = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }
}
