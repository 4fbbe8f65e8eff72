package com.obvifen.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File paths of picked content.
 */
public class PathUtils {

    /**
     * Path of a picked image: the media store's _data column for a content: URI, the path of a
     * file: URI, else the URI's own path. Never null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    String path = column < 0 ? null : cursor.getString(column);
                    if (path != null) {
                        return path;
                    }
                }
            } catch (RuntimeException e) {
                // fall through to the URI's path
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        String path = uri.getPath();
        return path == null ? "" : path;
    }
}
