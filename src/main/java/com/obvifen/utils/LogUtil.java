/*
 * Appends event lines to a per-day text file, sends single or batched log models through
 * LogService, and runs a timer that uploads every log file and deletes older ones once their
 * upload succeeds. saveLog and the timer task build the same directory path, so the task finds the
 * files that saveLog writes. The timer and task are per-instance state: startUploadTask creates
 * them, and stopUploadTask cancels and clears them.
 */
package com.obvifen.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.obvifen.model.LogModels;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.LogService;
import com.obvifen.ui.component.BaseApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Writes one text file per day under ObviFen/log on external storage and uploads those files every
 * hour.
 */
public class LogUtil {
	public static final String TAG = "LogUtil";
	Timer timer;
	TimerTask timerTask;
	
	/**
	 * These are the event names meant for the event argument of saveLog.
	 */
	public class LogEvent {
		public static final String PRESS_KEY_HOME = "PressKeyHome";
		public static final String PRESS_KEY_BACK = "PressKeyBack";
		public static final String SCREEN_LOCK = "ScreenLock";
		public static final String SHUT_DOWN = "ShutDown";
		public static final String BLE_ERROR = "BleError";
		public static final String BLE_LOST = "BleLost";
		public static final String BLE_DISABLED = "BleDisabled";
		public static final String API_ERROR = "APIError";
		public static final String LOW_MEMORY = "LowMemory";
		public static final String ECG_RECORD_BEGIN = "ECG Record Begin";
		public static final String ECG_RECORD_END = "ECG Record End";
	}
	
	/**
	 * Builds one line like time,userId,event,Android:ecg_id-E:Class-C:msg-M, putting null in place
	 * of an empty event, ecg_id or msg. It appends that line to today's file in UTF-8 with a
	 * trailing newline.
	 */
	public static void saveLog(Class clazz,String ecg_id,String event, String msg){
		String fileName = "log"+TimeUtils.formatDate(System.currentTimeMillis())+".txt";
		File path = new File(Environment.getExternalStorageDirectory() + File.separator + "ObviFen" + File.separator + "log");
		if (!path.exists()) {
			path.mkdirs();
		}

		File file = new File(path,fileName);
		// The file is created before the account check, so a day's file can exist empty when no
		// account id is stored.
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		String time = TimeUtils.formatTime(System.currentTimeMillis());
		String userId = PrefStore.getAccountId(BaseApplication.getInstance());
		if(TextUtils.isEmpty(userId)){
			Log.e(TAG, "user id is empty,not save log");
			return;
		}
		
		String log = time + "," + (TextUtils.isEmpty(userId)?"null":userId);
		log += "," + (TextUtils.isEmpty(event)?"null":event);
		
		if(!TextUtils.isEmpty(ecg_id))
			log += ","+"Android"+":"+"ecg_id-"+ecg_id;
		else
			log += ","+"Android"+":"+"ecg_id-"+"null";
		
		if(!TextUtils.isEmpty(clazz.getSimpleName()))
			log += ":"+"Class-"+clazz.getSimpleName();
		else
			log += ":"+"Class-"+"null";
		
		log += ":"+"msg-"+(TextUtils.isEmpty(msg)?"null":msg);
		
		Log.i(TAG, "Save log:"+log);
		BufferedWriter out = null;
		try {
			// Opening in append mode keeps the earlier lines of the same day. The writer is closed
			// on each call, so every line is flushed before returning.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file,true), "UTF-8"));  
			out.write(log+"\n");
			out.close();
			Log.i(TAG, "Save log success");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends one model through a new LogService. Success or failure is only written to the log.
	 */
	public static void uploadLog(LogModels.LogModel logModel){
		LogService logService = new LogService();
		logService.uploadSingleLog(logModel, new HttpCallback() {
			@Override
			public void onSuccess(Object data) {
				AsynClient.HttpResponse response = (AsynClient.HttpResponse) data;
				Log.i(TAG, "Upload success;"+response.message);
			}

			@Override
			public void onFailure(String errorMessage, Throwable t) {
				Log.i(TAG, "Upload fail:"+errorMessage);
				t.printStackTrace();
			}
		});
	}
	
	/**
	 * Works like uploadLog but passes the whole array in one uploadBatchLog call.
	 */
	public static void uploadLogBatch(LogModels.LogModel[] logModels){
		LogService logService = new LogService();
		logService .uploadBatchLog(logModels, new HttpCallback() {
			@Override
			public void onSuccess(Object data) {
				AsynClient.HttpResponse response = (AsynClient.HttpResponse) data;
				Log.i(TAG, "Upload log batch success:"+response.message);
			}

			@Override
			public void onFailure(String errorMessage, Throwable t) {
				Log.i(TAG, "Upload log batch fail:"+errorMessage);
				t.printStackTrace();
			}
		});
	}
	
	/**
	 * Each run lists the log directory, reads every file fully into memory and uploads each file's
	 * bytes separately. Runs stop after stopUploadTask.
	 */
	public void startUploadTask(){
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				File path = new File(Environment.getExternalStorageDirectory() + File.separator + "ObviFen" + File.separator + "log");
				File[] files = path.listFiles();
				if(files==null || files.length==0){
					Log.i(TAG, "Log files is empty");
					return;
				}
				
				LogService service = new LogService();
				// Today's date digits are taken as a number once per run and compared below with
				// the digits in each file name.
				final long nowTime = Long.valueOf(TimeUtils.formatDate(System.currentTimeMillis())); 
				for (int i = 0; i < files.length; i++) {
					final File file = files[i];
					String saveTimeStr = file.getName();
					String filter = "[^0-9]";
					Pattern p = Pattern.compile(filter);
					// Stripping every non-digit leaves only the date digits, because saveLog names
					// files log plus the formatted date plus .txt.
					saveTimeStr = p.matcher(saveTimeStr).replaceAll("").toString();
					Log.i(TAG, "saveTimeStr="+saveTimeStr);
					final long fileTime = Long.valueOf(saveTimeStr);
					Log.i(TAG, "Save time ="+fileTime);
					Log.i(TAG, "Upload file:"+files[i].getName()+".size="+file.length());
					byte[] bs = new byte[(int) file.length()];
		            FileInputStream fis = null;  
		            try {  
		                fis = new FileInputStream(file);  
		                fis.read(bs);  
		                Log.i(TAG, "File size="+bs.length);
		                fis.close();  
		            } catch (FileNotFoundException e) {  
		                e.printStackTrace();  
		            } catch (IOException e) {  
		                e.printStackTrace();  
		            }  
					
					// file and fileTime are final so the asynchronous callback can use them after
					// the loop moves on. A failed upload leaves the file for the next hourly run.
					service.uploadLogFile(bs, new HttpCallback() {
						@Override
						public void onSuccess(Object data) {
							Log.i(TAG, "Upload success file:"+file.getName());
							// only files of earlier days are deleted, today's file keeps growing
							if(fileTime<nowTime){
								file.delete();
								Log.i(TAG, "Upload success and Delete file:"+file.getName());
							}
						}

						@Override
						public void onFailure(String errorMessage, Throwable t) {
							Log.e(TAG, "Upload log file "+file.getName()+" fail:"+errorMessage);
						}
					});
				}
			}
		};
		// first run after 5 seconds, then every hour
		timer.schedule(timerTask, 5000L, 3600000L);
	}
	
	/**
	 * Both fields are null-checked and cleared, so calling this before startUploadTask, or twice,
	 * does nothing beyond logging.
	 */
	public void stopUploadTask(){
		if(timerTask!=null){
			timerTask.cancel();
			timerTask = null;
		}
		if(timer!=null){
			timer.cancel();
			timer = null;
		}
		Log.i(TAG,"Stop upload task");
	}
}
