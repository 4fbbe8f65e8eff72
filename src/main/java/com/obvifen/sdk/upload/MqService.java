/*
 * Drives ECG data upload along two paths. Bytes written to dataPackBatch between startRecord and
 * finishRecord return as packs in packCallback, which saves each pack locally through EcgFileUtils
 * and sends it over the shared MQ client that connect sets up. Separately, the timer from
 * startUploadTimer walks the local EcgRecord list, appends each record's unsent file data to OSS
 * at its stored position and saves the new position. When an append fails, the position is reset
 * from the OSS object's size. A closed record whose data has all been appended goes to
 * finishRecordIfEnded, which asks the server for an end time, reports the upload time and deletes
 * the local record.
 */
package com.obvifen.sdk.upload;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.google.gson.Gson;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.oss.OssManager;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefStore;
import com.obvifen.utils.TimeUtils;
import com.stream.EcgMessageClient;
import com.stream.MessageClient;
import com.stream.WebCommand;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 负责数据传输的骨干类
 * 有这样几个职责：<br>
 * 1. 一次启动一个mq连接<br>
 * 2. 接受需要传输文件的请求<br>
 */
public class MqService {
    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000), passed to EcgFileUtils.readUploadData
     * on every timer run.
     */
    public static final long SEGMENT_DURATION = 60 * 60 * 1000;
	/**
	 * Static, so one client serves every MqService. connect creates it only when it is null, using
	 * the first username and password; later calls reuse it and pass only the new url.
	 */
	public static EcgMessageClient messageClient; //MQ的Client
	private Context context;
	/**
	 * Passed to readUploadData. It is cleared after the first timer run that finds records and set
	 * again by startUploadTimer.
	 */
	boolean firstStart = true;
    public DataPackBatch dataPackBatch;
	public int retryCount = 0;
	// OSS上传类
	public OssManager ossUploader;
	private String serverUrl;
	private String username;
	private String password;
	private final String logTag = "MqService";


	public MqService(Context context) {
		this.context = context;
        // Field initializers run before the constructor body, so packCallback is already assigned
        // here. The pack size is 250 bytes unless a subclass overrides getPackSize.
        dataPackBatch = new DataPackBatch(getPackSize(),packCallback);
		ossUploader = new OssManager(context);
	}

	/**
	 * 连接MQ服务器
	 */
    public void connect(String url,String username,String password) {
		if(messageClient ==null)
			messageClient = new EcgMessageClient(username,password);
		serverUrl = url;
		this.username = username;
		this.password = password;
        messageClient.connect(url, mqCallback);
    }

	public void startUploadTimer()
	{
		// Each call creates its own Timer and task. The first run comes 1 second after scheduling
		// and later runs every 10 seconds.
		firstStart = true;
		UploadTask timerTask =  new UploadTask();
		Timer timer = new Timer();
		timer.schedule(timerTask, 1000, 10000);
    }

    public boolean isConnected(){
        return messageClient != null && messageClient.isConnected;
    }

    /**
     * Must come before data is written to dataPackBatch, since writes are dropped until start()
     * has run.
     */
    public void startRecord(String hwId, Long userid, Long recordId)
    {
        dataPackBatch.start(hwId,userid,recordId);
    }

    /**
     * Queues the buffered remainder as the last pack, then stops accepting writes until the next
     * startRecord.
     */
    public void finishRecord()
    {
        dataPackBatch.finish(context);
    }

	/**
	 *MQ的连接状态回调
	 */
	private MessageClient.MessageCallback mqCallback = new MessageClient.MessageCallback(){
		@Override
		public void onSuccess() {
			Log.e(logTag,"连接MQ服务器成功！");
		}

		@Override
		public void onFailure(Throwable e) {
			Log.e(logTag,"连接MQ服务器失败！" + "  " + e.toString());
		}

		@Override
		public void onClose(int status, String msg) {
			Log.e(logTag,"CloseMQ服务器！");
		}

		@Override
		public void onMessage(WebCommand.WebDataPack webDataPack) {

		}

		@Override
		public void onMessage(String s) {

		}
	};

	/**
	 * 定义内部的TimerTask
	 */
	class UploadTask extends TimerTask {
		@Override
		public void run() {
			// 在没有网络的时候，等待网络重连
			if( !NetworkUtils.isNetworkAvailable() ) {
				// The list is left untouched, so the next 10-second run tries again once the
				// network is back.
				return;
			}
			List<EcgRecord> list = EcgRecordOp.queryAll();
			if(list.size() > 0){
				for (final EcgRecord record : list) {
					final String ecgId = record.getEcgId();
					final long position = record.getPosition();
					Log.i(logTag,"isFirstStart=" + firstStart + ",补传" + record.toString());
					byte[] bytes = EcgFileUtils.readUploadData(record, SEGMENT_DURATION,firstStart);
					// A null read skips the record for this run only; it stays in the list.
					if (bytes == null) {
						continue;
					}
					// Only a closed record with nothing left to read goes to the completion check.
					// An empty read on an open record still goes on to an append of zero bytes.
					if (bytes.length <= 0 && record.isClose) {
						Log.d(logTag, record.ecgId + " 无数据上传，说明已经传完整个文件，删除本地记录");
						finishRecordIfEnded(Long.valueOf(record.ecgId));
						continue;
					}
					Log.d(logTag,"oss EcgId " + ecgId + " position " + position + " 上传--" + bytes.length);
					OSSCompletedCallback callback = new OSSCompletedCallback() {

						@Override
						public void onSuccess(OSSRequest request, OSSResult result) {

							onAppendSuccess((AppendObjectRequest) request, (AppendObjectResult) result);

						}

						@Override
						public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
							onAppendFailure((AppendObjectRequest) request, clientException, serviceException);
						}

						// 上传数据成功的回调
						public void onAppendSuccess(AppendObjectRequest request, AppendObjectResult result) {
							Log.e(logTag,"oss append onSuccess--isClose " + record.isClose);
							// The returned position is stored as the offset for the next append.
							// A closed record goes to the completion check instead once the append
							// reached the end of its file.
							long nextPosition = result.getNextPosition();
							// Example: if the file is 1000 bytes and the record is closed, a
							// nextPosition of 800 is stored for the next run, while 1000 goes to
							// the completion check. An open record always stores its position.
							if( !record.isClose || nextPosition < EcgFileUtils.getEcgFile(Long.valueOf(ecgId)).length() ) {
								Log.e(logTag,record.ecgId + " oss append onSuccess--position=" + nextPosition);
								// 记录分段上传时，已经上传字节数
								EcgRecord newRecord = new EcgRecord();
								newRecord.ecgId = record.getEcgId();
								newRecord.position = nextPosition;
								// read again: the test may have closed the record during the append
								EcgRecord stored = EcgRecordOp.queryEcgRecord(Long.valueOf(ecgId));
								// A record deleted in the meantime gets isClose false here.
								newRecord.isClose = stored != null && stored.isClose;
								EcgRecordOp.updateEcgRecord(newRecord);
							} else {
								// 测量已经结束，全部的数据已经上传成功后的现象，检查是否为上传完整，如果是则改为完整
								Log.e(logTag,record.ecgId + " 已结束测量，上传数据成功之后更改状态为上传数据完整");
								finishRecordIfEnded(Long.valueOf(record.ecgId));
							}
						}

						// 上传数据失败的回调
						public void onAppendFailure(AppendObjectRequest request, ClientException clientException, ServiceException serviceException) {
							String position = record.getPosition() + "";
							Log.e(logTag,"oss append onFailure--" + position);
							// The stored position is left unchanged here. It is corrected only if
							// the size download in measureOssFile succeeds.
							measureOssFile(record);
						}
					};
					// The append is asynchronous, so appends for several records can be in flight
					// at once, and a record can be read again on the next run before its callback
					// has stored the new position.
					ossUploader.appendEcgData(ecgId, bytes, position, callback);
				}
				// Reached only when the list had records, so an empty database keeps firstStart
				// true.
				firstStart = false;
			}
		}
	}

	/**
	 * 追加上传失败时，读取OSS上文件的实际大小，记录为下次上传的位置
	 */
	private void measureOssFile(final EcgRecord record) {
		// 提前读取上传文件大小数据
		ossUploader.downloadEcgData(Long.valueOf(record.getEcgId()), new OSSCompletedCallback() {

			@Override
			public void onSuccess(OSSRequest request, OSSResult result) {
				readEcgData((GetObjectRequest) request, (GetObjectResult) result);
			}

			private void readEcgData(GetObjectRequest request, GetObjectResult result) {
				String ecgId = record.getEcgId();
				// The size is found by downloading the whole object and counting the bytes. For
				// example, reads of 2048, 2048 and 500 bytes give a new position of 4596.
				InputStream ins = result.getObjectContent();
				int size = 0;
				byte[] buffer = new byte[2048];
				try {
					int read;
					// The loop ends when read returns 0 or -1.
					while ((read = ins.read(buffer)) > 0) {
						size += read;
					}
					Log.d(logTag,ecgId + " OSS 上文件大小"+size);
					// 记录分段上传时，已经上传字节数
					EcgRecord newRecord = new EcgRecord();
					newRecord.ecgId = record.getEcgId();
					newRecord.position = size;
					// Keeps the isClose value captured when this timer run began.
					newRecord.isClose = record.isClose;
					EcgRecordOp.updateEcgRecord(newRecord);
					ins.close();
				} catch (Exception e) {
					Log.e(logTag,ecgId + " 读取大小失败" + e.getMessage());
				}
			}

			// If the download fails, the record keeps its old position and the next run appends
			// there again.
			@Override
			public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {

			}

		});
	}

	/**
	 * 数据片段测量完成后，如果已经完成测量，则更新服务器中上传数据完整性
	 */
	public void finishRecordIfEnded(long ecgId) {
		// Replaces the shared ecgDataService field on every call. saveUploadTime depends on this
		// field, so it must be set here first.
		ecgDataService = new EcgDataService(context);
		ecgDataService.getAuditState(ecgId, new HttpCallback() {

			@Override
			public void onSuccess(Object response) {
				onAuditState((AsynClient.HttpResponse) response);
			}

			@Override
			public void onFailure(String msg, Throwable t) {

			}
			private void onAuditState(AsynClient.HttpResponse state) {
				String json = state.data.toString();
				Gson gson = new Gson();
				EcgDataModel model = gson.fromJson(json, EcgDataModel.class);
				// With no end time, the local record is kept and later timer runs check it again.
				// A failed request is also ignored, with the same effect.
				if (model.timeend != null) { /// 结束时间不空 说明已经结束
					LogUtil.saveLog(MqService.class, String.valueOf(ecgId), "ECG Record End", "测量已结束，并且上传完数据，更改状态为上传完整");
					// 补传数据完成，更新服务器上传时间,修改为当前传输时间，比原始传输时间晚，所以系统时间不能错
					String end = TimeUtils.formatTime(new Date().getTime());
					Log.d(logTag,ecgId + " 数据补全完成,更新上传结束时间 " + end);
					// Status 2 marks the upload as complete. The call is asynchronous and its
					// result is only logged.
					saveUploadTime((int) ecgId, 2, end);
					Log.d(logTag,"测量已结束，删除本地记录 " + ecgId);
					// Runs right after the upload-time request starts, without waiting for it, so
					// the local record is deleted even if that report fails.
					EcgRecordOp.deleteByRecordId(ecgId);
				}
			}

		});
	}

	private EcgDataService ecgDataService;

	/**
	 * 数据补全完成，上传结束时间到服务器
	 *
	 * @param status 2为完整
	 */
	public void saveUploadTime(int ecgId, int status, String time) {
		// Uses the service that finishRecordIfEnded most recently created, so calling this first
		// leaves ecgDataService null.
		ecgDataService.updateUploadTime(ecgId, status, time, new HttpCallback() {

			@Override
			public void onSuccess(Object result) {
				onUpdated((AsynClient.HttpResponse) result);
			}

			@Override
			public void onFailure(String msg, Throwable t) {
				LogUtil.saveLog(MqService.class, String.valueOf(ecgId), "ECG Record End", "UpdateUploadTime success fail " + time);
				Log.d(logTag,"补全数据结束，上传结束时间失败 ecgId=" + ecgId + ",time=" + time + ",status=" + "status=" + status);
			}

			private void onUpdated(AsynClient.HttpResponse state) {
				LogUtil.saveLog(MqService.class, String.valueOf(ecgId), "ECG Record End", "UpdateUploadTime success time " + time);
				Log.d(logTag,"补全数据结束，上传结束时间成功 ecgId=" + ecgId + ",time=" + time + ",status=" + status);
			}

		});
	}

	/**
	 * 用于打包完成的回调器
	 */
	PackCallback packCallback = new PackCallback() {
		@Override
		public void onPackComplete(String hwID, long uid, long ecgID, int index, byte[] data) {
			// Runs on the DataPackBatch executor, the final pack from finish() after the full
			// ones.
			PrefStore.setSendPackTime(System.currentTimeMillis());
			// 把分包数据保存在本地备用
			try {
				// If saving fails, the error is logged and the pack is still sent over MQ.
				EcgFileUtils.writeFileToSDCard(context, ecgID, data);
			} catch ( Exception e ) {
				Log.e(logTag,"packComplete4Send writeFileToSDCard fail");
				LogUtil.saveLog(this.getClass(), null, "APIError", "packComplete4Send  writeFileToSDCard exception");
				e.printStackTrace();
			}
			if( messageClient != null ) {
				try {
					Log.e(logTag,"SendDataPack Begin: uid = " + uid + " packIndex = " + index);
					// The index is the one DataPackBatch assigned, counted from 0 for each
					// recording. Success and failure are only logged, and a pack is not resent.
					messageClient.sendEcgDataPack(ecgID, index, data, new WebCommand.Callback() {
						@Override
						public void onSuccess( Object object ) {
							onPackSent( (WebCommand.WebDataPack) object );
						}
						public void onPackSent( WebCommand.WebDataPack webDataPack ) {
							Log.e(logTag,"SendDataPack Success: uid = " + uid + " packIndex = " + (int) webDataPack.getPackIndex());
						}

						@Override
						public void onSuccessString( String str ) {

						}

						@Override
						public void onFailure( Throwable ex ) {
							Log.e(logTag, "SendDataPack onFailure: uid = " + uid + " packIndex = " + index);
						}

						@Override
						public void onClose( int code, String cause ) {
							Log.e(logTag,"SendDataPack onClose connection");
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				LogUtil.saveLog(this.getClass(), null, "APIError", "sendEcgDataPack fail because of: messageClient is null");
				Log.d(logTag,"SendDataPack 上传MQ失败断网--" + index);
			}

		}
	};

	/**
	 * Pack size in bytes used by DataPackBatch.
	 */
	protected int getPackSize() {
		return 250;
	}
}
