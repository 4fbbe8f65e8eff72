package com.obvifen.utils;

import android.content.Context;
import android.os.Environment;

import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The local copy of each record's raw ECG data, &lt;external storage&gt;/ObviFen/test/ecgData_&lt;id&gt;:
 * the patch stream as it arrives, 250 bytes a second (125 Hz, 2 bytes a sample).
 */
public class EcgFileUtils {
    /** Bytes of patch data per second of recording. */
    private static final int BYTES_PER_SECOND = 250;

    private static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "ObviFen" + File.separator + "test");
    }

    public static File getEcgFile(long ecgId) {
        return new File(dir(), "ecgData_" + ecgId);
    }

    public static boolean exists(long ecgId) {
        return getEcgFile(ecgId).isFile();
    }

    /** The whole file; null if there is none or it cannot be read. */
    public static byte[] readAll(long ecgId) {
        File file = getEcgFile(ecgId);
        if (!file.isFile()) {
            return null;
        }
        return readRange(ecgId, 0, (int) file.length());
    }

    /** Bytes [offset, offset + len), fewer at the end of the file; null if there is no file. */
    public static byte[] readRange(long ecgId, long offset, int len) {
        File file = getEcgFile(ecgId);
        if (!file.isFile()) {
            return null;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long available = Math.max(0, raf.length() - offset);
            byte[] data = new byte[(int) Math.max(0, Math.min(len, available))];
            raf.seek(offset);
            raf.readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    /** Appends one pack of the stream to the record's file; throws IllegalStateException if it cannot. */
    public static void writeFileToSDCard(Context context, long ecgId, byte[] data) {
        try {
            write(ecgId, data, true);
        } catch (IOException e) {
            throw new IllegalStateException("cannot append to " + getEcgFile(ecgId), e);
        }
    }

    /** Replaces the record's file with a downloaded copy; failures leave no partial cache behind. */
    public static void saveEcgData(long ecgId, byte[] data) {
        try {
            write(ecgId, data, false);
        } catch (IOException e) {
            getEcgFile(ecgId).delete();
        }
    }

    private static void write(long ecgId, byte[] data, boolean append) throws IOException {
        File file = getEcgFile(ecgId);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(data);
        }
    }

    /**
     * The next piece of a record to append to object storage: from record.position, at most one
     * segment (segmentMs of recording). Null when the file is missing (skip the record this
     * round); empty when everything has been sent. firstStart changes nothing here: the stored
     * position already says where the last run stopped.
     */
    public static byte[] readUploadData(EcgRecord record, long segmentMs, boolean firstStart) {
        long ecgId;
        try {
            ecgId = Long.parseLong(record.getEcgId());
        } catch (NumberFormatException e) {
            return null;
        }
        int max = (int) Math.min(Integer.MAX_VALUE, segmentMs * BYTES_PER_SECOND / 1000);
        return readRange(ecgId, record.getPosition(), max);
    }

    public static void deleteEcgFile(long ecgId) {
        getEcgFile(ecgId).delete();
    }

    /**
     * Deletes the cached files under ObviFen/test, except those of records that still have an
     * EcgRecord row: those are waiting to be uploaded.
     */
    public static void clearCache() {
        Set<String> pending = new HashSet<>();
        List<EcgRecord> records = EcgRecordOp.queryAll();
        if (records != null) {
            for (EcgRecord record : records) {
                pending.add("ecgData_" + record.getEcgId());
            }
        }
        File[] files = dir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && !pending.contains(file.getName())) {
                file.delete();
            }
        }
    }
}
