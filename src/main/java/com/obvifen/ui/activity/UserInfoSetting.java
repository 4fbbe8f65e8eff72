package com.obvifen.ui.activity;

import android.graphics.Bitmap;

import com.obvifen.utils.ImageFileUtil;

/**
 * Helper of UserMessageActivity (not a screen): turns the cropped avatar into the PNG bytes that
 * UserService.uploadImage sends.
 */
public class UserInfoSetting {

    public byte[] bitmapToBytes(Bitmap bitmap) {
        return ImageFileUtil.toPngBytes(bitmap, false);
    }
}
