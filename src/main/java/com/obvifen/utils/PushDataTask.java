/*
 * Appends one chunk of ECG data to remote storage through OssManager at a given position and
 * reports the outcome to an UploadCallback, while a Timer created for each call watches for a
 * timeout. uploadData starts the timer before the append. A result that arrives under TIMEOUT_MS
 * cancels the timer and is reported as success or failure, while the timer task reports a timeout
 * once TIMEOUT_MS has passed. Both paths read the shared callback field, so setCallback must have
 * run before a result arrives, or that result is only logged.
 */
package com.obvifen.utils;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.obvifen.oss.OssManager;

import java.util.Timer;
import java.util.TimerTask;

public class PushDataTask {
    /**
     * Deadline in milliseconds shared by the result checks in uploadData and by TimeoutTask.
     */
    public static final int TIMEOUT_MS = 5000;
    private Context context;
    private UploadCallback callback;

    public PushDataTask(Context context) {
        this.context = context;
    }

    /**
     * Returns this, so calls chain as setCallback(...).uploadData(...).
     */
    public PushDataTask setCallback(UploadCallback callback) {
        this.callback = callback;
        return this;
    }

    public PushDataTask uploadData(final long id, byte[] data, long position) {
        final long startTime = System.currentTimeMillis();
        final Timer timer = new Timer();
        // The first check runs after 100 ms and then every 1000 ms, so with a 5000 ms limit the
        // timeout is found at the tick near 5100 ms, not at exactly 5000.
        timer.schedule(new TimeoutTask(id, position), 100, 1000);
        // data must not be null, because its length is read here.
        Log.e("PushDataTask", id + " upload data. length=" + data.length + "--position==" + position);

        // Results arriving after TIMEOUT_MS are ignored; the timeout task has reported them already
        new OssManager(context).appendEcgData(String.valueOf(id), data, position, new OSSCompletedCallback<AppendObjectRequest, AppendObjectResult>() {
            @Override
            public void onFailure(AppendObjectRequest request, ClientException clientException, ServiceException serviceException) {
                long duration;
                duration = System.currentTimeMillis()- startTime;
                Log.d("PushDataTask",id +"onFailure duration="+duration);
                LogUtil.saveLog(PushDataTask.class, String.valueOf(id), "ECG Record End", "Upload data  fail,startOffset="+  + position+",duration="+duration);
                // A failure at, say, 3000 ms cancels the timer and passes back the original
                // position, the offset the chunk was meant to start at.
                if (duration < TIMEOUT_MS) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (callback != null) {
                        callback.onFail(position);
                    }
                }
            }

            @Override
            public void onSuccess(AppendObjectRequest request, AppendObjectResult result) {
                // The append position just past the stored bytes; for example, position 1000 with
                // 512 bytes gives 1512.
                long nextPosition = result.getNextPosition();

                long duration = System.currentTimeMillis() - startTime;
                Log.d("PushDataTask", id + "Upload data success ,startOffset=" + position+",duration="+duration);
                LogUtil.saveLog(PushDataTask.class, String.valueOf(id), "ECG Record End", "Upload data success ,startOffset=" + position+",duration="+duration);
                if (duration<TIMEOUT_MS) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (callback != null) {
                        callback.onSuccess(nextPosition);
                    }
                }

            }
        });
        return this;
    }

    /**
     * Reports a timeout once the upload has been running for TIMEOUT_MS.
     */
    class TimeoutTask extends TimerTask {

        /**
         * Taken when the task is built, a few milliseconds after uploadData's own startTime, so
         * the two measured durations differ slightly.
         */
        private long startTime;
        private long startOffset;
        private long recordId;

        public TimeoutTask(long id, long startOffset) {
            this.startOffset = startOffset;
            this.recordId = id;
            startTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            long duration = System.currentTimeMillis() - startTime;
            Log.d("PushDataTask", recordId + "timeout duration=" + duration);
            if (duration >= TIMEOUT_MS) {
                Log.d("PushDataTask", recordId + "onTimeOut");
                LogUtil.saveLog(PushDataTask.class,String.valueOf(recordId), "ECG Record End", "Upload data  timeout,startOffset="+startOffset);
                if (callback != null) {
                    callback.onTimeOut(startOffset);
                }
                // Cancels only this task once it has reported, so no further onTimeOut calls
                // follow for this upload.
                this.cancel();
            }
        }
    }

    /**
     * onSuccess receives the next append position, while onFail and onTimeOut receive the chunk's
     * starting position.
     */
    public interface UploadCallback {
        void onSuccess(long startOffset);

        void onFail(long startOffset);

        void onTimeOut(long startOffset);
    }

}
