/*
 * Splits a stream of bytes into fixed-size packs and hands each pack to a PackCallback on a
 * background thread. start() sets the recording identity and turns writing on. write() buffers
 * bytes and queues a callback task each time the buffer reaches packSize. finish() queues whatever
 * is left as a final, smaller pack and turns writing off. The executor is static, so callbacks
 * from every instance run one at a time in the order they were queued.
 */
package com.obvifen.sdk.upload;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 数据打包批量器<br>
 * 按照每个数据包的包大小，将待传数据分成适当的包，分别上传
 */

public class DataPackBatch {
// ============================================================================================================
	public DataPackBatch( int packSize, PackCallback callback ) {
		this.packSize = packSize;
		this.callback = callback;
	}
// ------------------------------------------------------------------------------------------------------------
	// 成员变量
    //单个文件传输串行，本对象的引用作为锁
    private String deviceCode;
    private long userId;

	public String getDeviceCode() {
		return deviceCode;
	}

	public long getUserId() {
		return userId;
	}

	public long getRecordId() {
		return recordId;
	}

	private long recordId;

	/**
	 * Number given to the next pack. start() and finish() reset it to 0 and each full pack raises
	 * it by one, so a recording's packs are numbered 0, 1, 2, and the remainder sent by finish()
	 * takes the next number.
	 */
	private int packIndex = 0;

    /**
     * While false, write() drops its input and returns false. start() sets this flag and finish()
     * clears it.
     */
    private boolean started = false;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();   // 存储数据流，达到指定数量时提交数据包传输
    private int packSize;												  // 每个数据包大小
    private PackCallback callback;									  // 每个数据包打包成功时的回调

// ============================================================================================================
	// 公开方法

    public synchronized boolean write( byte[] data ) {
	    // Bytes that arrive before start() or after finish() are lost, and the caller sees only
	    // the false return value.
	    if (!started) {
		    return false;
	    }
	    for ( int i = 0; i < data.length; i++ ) {
            buffer.write(data[ i ]);
		    // Checked after every byte, so a pack is exactly packSize bytes long. With packSize
		    // 250 and a 600-byte write, packs 0 and 1 are queued at the 250th and 500th bytes; the
		    // last 100 bytes wait in the buffer for the next write or for finish().
		    if ( buffer.size() >= packSize ) {
			    Log.e("DataPackBatch","MQBgService recordId--" + this.recordId + "streamIndex--" + this.packIndex);
			    final byte[] bytes = buffer.toByteArray();
			    // The index and the recording are captured now because packIndex moves on, and
			    // finish() and start() may begin another recording, before the task runs.
			    final int currentIndex = packIndex;
			    final String code = deviceCode;
			    final long uid = userId, rid = recordId;
			    if (callback != null) {
				    executor.execute(new Runnable() {
					    @Override
					    public void run() {
						    callback.onPackComplete(code, uid, rid, currentIndex, bytes);
					    }
				    });
			    }
                // Clearing the buffer right after toByteArray() keeps bytes from ever landing in
                // two packs, because toByteArray() returns a separate copy that the queued task
                // keeps.
                buffer.reset();
			    packIndex ++;
            }
        }
        return true;
    }

    /**
     * Not synchronized, unlike write() and finish(). It does not clear the buffer, so if it is
     * called twice without finish(), bytes left over from the earlier recording go into pack 0 of
     * the new one.
     */
    public void start( String ECGCode, Long userid, Long recordId ) {
	    started = true;
	    this.deviceCode = ECGCode;
	    this.userId = userid;
	    this.recordId = recordId;
	    packIndex = 0;
	    Log.i(this.getClass().getSimpleName(),"start uid=" + userId + ",recordId=" + recordId);
    }

    public synchronized void finish( Context context ) {
	    if (callback != null) {
		    // The remainder goes on the executor after the full packs still queued. Nothing is
		    // sent when the buffer is empty.
		    final byte[] bytes = buffer.toByteArray();
		    if (bytes.length > 0) {
			    final String code = deviceCode;
			    final long uid = userId, rid = recordId;
			    final int currentIndex = packIndex;
			    executor.execute(new Runnable() {
				    @Override
				    public void run() {
					    callback.onPackComplete(code, uid, rid, currentIndex, bytes);
				    }
			    });
		    }
	    }
	    // Reset only after the remainder is queued, so the next recording starts at index 0 with
	    // an empty buffer. Its task already holds its own copy of the bytes and the index.
	    packIndex = 0;
        buffer.reset();
	    buffer = new ByteArrayOutputStream();
        started = false;
    }

// ============================================================================================================
	// 单线程串行执行数据包回调
	private static ExecutorService executor = Executors.newSingleThreadExecutor();

}
