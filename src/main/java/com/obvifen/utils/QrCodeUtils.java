/*
 * Turns text into a black-on-white QR code bitmap with zxing. The text is encoded into a module
 * matrix of the requested size, each matrix cell becomes one ARGB pixel, and the pixel array then
 * fills a new bitmap.
 */
package com.obvifen.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR codes (zxing) for share and service-card codes.
 */
public class QrCodeUtils {

    /** A black-on-white QR code of width x height pixels; WriterException for empty text or a bad size. */
    public static Bitmap encodeQrCode(String text, int width, int height) throws WriterException {
        // Checked before zxing runs, so null or empty text, or a zero or negative size, ends in a
        // WriterException.
        if (text == null || text.isEmpty() || width <= 0 || height <= 0) {
            throw new WriterException("nothing to encode in " + width + "x" + height);
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // UTF-8 lets non-ASCII text encode, and a one-module margin keeps the quiet zone narrow.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are stored row by row: with width 200, pixel (5, 2) sits at index 405.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
