/*
 * Small helpers for external storage and bitmaps: a mount check, creation of the head image
 * folder, loading a bitmap from a path, and encoding a bitmap as PNG bytes.
 */
package com.obvifen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageFileUtil {
    /**
     * Fun: 判断 sdcard 是否准备好了
     */
    public static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 头像 文件夹
     */
    public static void createHeadDir() {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // Runs only when storage is mounted; mkdirs creates any missing parents, and its
            // result is not checked.
            String path = Environment.getExternalStorageDirectory().getPath() + "/ObviFen/head";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

    /**
     * Returns null when the file is missing, when decoding fails or when an exception is thrown.
     */
    public static Bitmap loadBitmap(String path) {
        Bitmap bmp = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                bmp = BitmapFactory.decodeFile(path);
            }
        } catch (Exception e) {
        }
        return bmp;
    }

    public static byte[] toPngBytes(Bitmap bmp, boolean recycleBmp) {
        byte[] result;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; recycling after compress leaves
        // the bitmap unusable to the caller.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        if (recycleBmp) {
            bmp.recycle();
        }
        result = os.toByteArray();
        try {
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
