/*
 * Checks the server for newer patch firmware, then shows a dialog that downloads the image over
 * HTTP to external storage and asks BleManager to update the connected device, with a timeout that
 * fails the update when progress stops. The class is a lazily created singleton, so the version
 * fetched by a check method, the dialog views, the caller's activity and listener, the timer and
 * the progress clock are shared across calls. A check must succeed before showUpdateDialog,
 * because the dialog text and the download URL both read the stored version. Confirm starts the
 * download, and a finished download calls startUpdate. The BLE callbacks or the timeout task end
 * the run by cancelling the timer and switching the dialog to a finish or retry state.
 */
package com.obvifen.utils;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.FirmwareVersion;
import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.AppVersionService;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.FitPatchSettingService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.ui.fragment.HomeFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FirmwareUpdateUtil {

    /**
     * Callback to the caller of showUpdateDialog. onFail can come from a failed download, a BLE
     * error or the timeout, and it is called from the HTTP or timer thread, not the main thread.
     * onSuccess comes only after the device reports the update finished.
     */
    public interface FirmwareUpdateListener {
        public void onSuccess();

        public void onFail();
    }

    private String logTag = FirmwareUpdateUtil.class.getSimpleName();
    private static FirmwareUpdateUtil instance;
    /**
     * Last version fetched by a check method; the dialog text, the download URL and startUpdate
     * read it later, so it must be non-null before any of them runs.
     */
    FirmwareVersion firmwareVersion;
    DBFitPatch fitpatch;
    private Activity activity;
    TextView cancelButton;
    TextView confirmButton;
    TextView finishButton;
    LinearLayout buttonLayout;
    ProgressBar progressBar;
    TextView progressNumberView;
    TextView titleView;
    TextView contentView;
    /**
     * Non-null while a dialog exists; cancel and finish set it back to null so the next
     * showUpdateDialog builds a new one.
     */
    PaceMakerDialog updateDialog;
    /**
     * The timer and task are set to null after cancel because a cancelled java.util.Timer, or a
     * TimerTask that was already scheduled, cannot be scheduled again; startUpdate recreates each
     * one only when it is null.
     */
    Timer timer;
    TimerTask timerTask;
    /**
     * Last BLE progress percentage, written by the update callback and read by the UI runnables
     * that build the updating text.
     */
    int progress;
    /**
     * Time of the last progress event, set by startUpdate and by each onProgress, and read on the
     * timer thread to detect a stall.
     */
    long lastUpdateTime;
    /**
     * Stall limit and also the timer period: 10 * 1000 = 10000 ms.
     */
    long timeoutMillis = 10 * 1000;
    private FirmwareUpdateListener listener;

    private FirmwareUpdateUtil() {
    }

    /**
     * Lazily creates the one shared instance on the first call and returns the same object
     * afterwards, so all the state below is shared between callers.
     */
    public static FirmwareUpdateUtil getInstance() {
        if (instance == null) {
            instance = new FirmwareUpdateUtil();
        }
        return instance;
    }

    /**
     * Asks the server for the latest firmware version and sets the application's need-update flag.
     * The flag is true only when a patch record exists for the saved BLE address and the
     * comparator returns exactly 1 for the server version against the stored one; otherwise it is
     * false. A network failure only logs and leaves the flag unchanged.
     */
    public void checkFirmwareUpdate() {
        new AppVersionService(BaseApplication.getInstance()).getFirmwareVersion(new HttpCallback() {
            @Override
            public void onSuccess(Object response) {
                AsynClient.HttpResponse hResponse = (AsynClient.HttpResponse) response;
                if (hResponse != null && !TextUtils.isEmpty(hResponse.data.toString())) {
                    firmwareVersion = hResponse.parse(FirmwareVersion.class);
                    PrefStore.setFirmwareVersion(firmwareVersion.versionDisplay);
                    String bleAddress = PrefStore.getBleAddress(BaseApplication.getInstance());
                    fitpatch = FitpatchDaoOpe.queryByMac(bleAddress);
                    // Any comparator result other than 1, or a missing record, clears the flag.
                    if (fitpatch != null && VersionComparator.compare(firmwareVersion.versionDisplay, fitpatch.getFirmwareVersion()) == 1) {
                        BaseApplication.getInstance().setNeedUpdateFirmWave(true);
                        Log.i(logTag, "固件有更新");
                    } else {
                        BaseApplication.getInstance().setNeedUpdateFirmWave(false);
                        Log.i(logTag, "固件没有更新");
                    }
                } else {
                    BaseApplication.getInstance().setNeedUpdateFirmWave(false);
                    Log.i(logTag, "固件没有更新");
                }
            }

            @Override
            public void onFailure(String result, Throwable throwable) {
                LogUtil.saveLog(HomeFragment.class, null, "getFirmwareVersion", "fail");
            }
        });
    }

    /**
     * Same check as checkFirmwareUpdate, with two differences. It returns before parsing when no
     * patch record matches the saved address, leaving the flag and the stored version untouched.
     * It also catches any exception from the lookup or parsing and only logs it.
     */
    public void checkFirmwareUpdateSilently() {
        new AppVersionService(BaseApplication.getInstance()).getFirmwareVersion(new HttpCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    String bleAddress = PrefStore.getBleAddress(BaseApplication.getInstance());
                    fitpatch = FitpatchDaoOpe.queryByMac(bleAddress);
                    if (fitpatch == null) {
                        return;
                    }
                    AsynClient.HttpResponse hResponse = (AsynClient.HttpResponse) response;
                    if (hResponse != null && !TextUtils.isEmpty(hResponse.data.toString())) {
                        firmwareVersion = hResponse.parse(FirmwareVersion.class);
                        PrefStore.setFirmwareVersion(firmwareVersion.versionDisplay);
                        if (VersionComparator.compare(firmwareVersion.versionDisplay, fitpatch.getFirmwareVersion()) == 1) {
                            BaseApplication.getInstance().setNeedUpdateFirmWave(true);
                            Log.i(logTag, "固件有更新");
                        } else {
                            BaseApplication.getInstance().setNeedUpdateFirmWave(false);
                            Log.i(logTag, "固件没有更新");
                        }
                    } else {
                        BaseApplication.getInstance().setNeedUpdateFirmWave(false);
                        Log.i(logTag, "固件没有更新");
                    }
                } catch (Exception e) {
                    Log.e(logTag, "Check update exception " + e.getMessage());
                }
            }

            @Override
            public void onFailure(String result, Throwable throwable) {
                LogUtil.saveLog(HomeFragment.class, null, "getFirmwareVersion", "fail");
            }
        });
    }

    /**
     * Stores the activity and listener for later callbacks, then builds and shows the dialog only
     * if none is open; a second call while one exists just replaces the activity and listener.
     * Needs firmwareVersion from an earlier successful check for the content text.
     */
    public void showUpdateDialog(final Activity activity, FirmwareUpdateListener listener) {
        this.activity = activity;
        this.listener = listener;
        if (updateDialog == null) {
            View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_update_layout, null);
            updateDialog = new PaceMakerDialog(activity, contentView);
            titleView = (TextView) contentView.findViewById(R.id.tv_title);
            this.contentView = (TextView) contentView.findViewById(R.id.tv_content);
            buttonLayout = (LinearLayout) contentView.findViewById(R.id.btn_layout);
            cancelButton = (TextView) contentView.findViewById(R.id.bt_cancel);
            confirmButton = (TextView) contentView.findViewById(R.id.bt_confirm);
            finishButton = (TextView) contentView.findViewById(R.id.bt_finish);
            progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
            progressNumberView = (TextView) contentView.findViewById(R.id.progress_number);
            titleView.setText(BaseApplication.getInstance().getText(R.string.title_update_firmware));
            String content = String.format(BaseApplication.getInstance().getString(R.string.dialog_update_hex_content), firmwareVersion.versionDisplay);
            this.contentView.setText(content);
            confirmButton.setText(R.string.bt_update);
            cancelButton.setText(R.string.cancel);
            // Back and outside touches cannot close the dialog, so it closes only through its
            // cancel or finish buttons, which also clear updateDialog.
            updateDialog.setCancelable(false);
            updateDialog.setCanceledOnTouchOutside(false);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    updateDialog = null;
                }
            });
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The download starts only with a live BLE link, because a finished download
                    // goes straight into startUpdate; without a link a toast is shown and the
                    // dialog stays as it is. After any failure the failure paths relabel this
                    // button as retry, so pressing it downloads again.
                    if (BleManager.getInstance().isConnected()) {
                        FirmwareUpdateUtil.this.contentView.setVisibility(View.GONE);
                        progressNumberView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        buttonLayout.setVisibility(View.GONE);
                        finishButton.setVisibility(View.VISIBLE);
                        finishButton.setTextColor(BaseApplication.getInstance().getResources().getColor(R.color.update_hex_bt_bg_normal));
                        // Finish stays unclickable until onFinished makes it clickable and changes
                        // its color.
                        finishButton.setClickable(false);
                        downloadFirmware();
                    } else {
                        Toast.makeText(activity, R.string.please_connect_ble, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    updateDialog = null;
                }
            });
            updateDialog.show();
        }
    }

    /**
     * Downloads the file named by the fetched version's appPath, appended to BasicService.URL, and
     * writes it to ObviFen/FitPatchUpdata.hex on external storage, overwriting any earlier copy.
     * OkHttp calls back on a worker thread, so every view change is posted with runOnUiThread.
     */
    private void downloadFirmware() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        final Request request = new Request.Builder().url(BasicService.URL + firmwareVersion.appPath).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the listener hears onFail first; the dialog then returns to
                // the two-button layout, with confirm as retry.
                if (listener != null) {
                    listener.onFail();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buttonLayout.setVisibility(View.VISIBLE);
                        confirmButton.setText(R.string.retry);
                        cancelButton.setText(R.string.cancel);
                        finishButton.setVisibility(View.GONE);
                        contentView.setVisibility(View.VISIBLE);
                        contentView.setText(R.string.msg_download_fail);
                    }
                });
                LogUtil.saveLog(FirmwareUpdateUtil.class, null, "downloadFirmware fail", "");
                Log.d(logTag, "downloadFirmware Failure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // 储存下载文件的目录
                String savePath = Environment.getExternalStorageDirectory()
                        + "/ObviFen";
                try {
                    // A non-2xx status becomes an exception so it takes the same failure path as a
                    // read error.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    // The ObviFen directory is not created here; if it does not exist, opening the
                    // stream throws and the catch shows the download failure.
                    File file = new File(savePath, "FitPatchUpdata.hex");
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    // This local, not the progress field, holds the download percentage; the field
                    // is kept for the BLE update.
                    int progress = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Percentage of bytes received, truncated: 512 of 2048 bytes gives
                        // (int)(0.25 * 100) = 25, and the last chunk of a body with a known length
                        // gives 100.
                        progress = (int) (sum * 1.0f / total * 100);
                        Log.i(logTag, "progress=" + progress);
                        final int value = progress;
                        // Posts one UI update per read of up to 2048 bytes, so the bar follows the
                        // stream.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(value);
                            }
                        });
                    }
                    // a body without a Content-Length (-1), or an empty one, is whole at its end too
                    if (progress == 100 || total <= 0) {
                        // Hands over to the BLE update from this worker thread; startUpdate posts
                        // its own view changes.
                        startUpdate();
                    }
                    fos.flush();
                    // 下载完成
                    Log.d(logTag, "文件下载成功");
                } catch (Exception e) {
                    // Any exception, including the HTTP status one above, reports onFail and
                    // restores the retry layout.
                    LogUtil.saveLog(FirmwareUpdateUtil.class, null, "Save Firmware exception", e.getMessage());
                    Log.d(logTag, "文件下载失败" + e.getMessage());
                    if (listener != null) {
                        listener.onFail();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buttonLayout.setVisibility(View.VISIBLE);
                            confirmButton.setText(R.string.retry);
                            cancelButton.setText(R.string.cancel);
                            finishButton.setVisibility(View.GONE);
                            contentView.setVisibility(View.VISIBLE);
                            contentView.setText(R.string.msg_download_fail);
                        }
                    });
                } finally {
                    // Both streams are closed whatever happened, and close errors are ignored so
                    // one failed close cannot stop the other.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * Resets the progress clock, switches the dialog to the updating text, starts the stall timer,
     * then asks BleManager to update the device; its callbacks report progress, success or an
     * error code. It is public, but it needs showUpdateDialog to have set the activity and views
     * and a check to have set firmwareVersion.
     */
    public void startUpdate() {
        progress = 0;
        lastUpdateTime = System.currentTimeMillis();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                progressNumberView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(BaseApplication.getInstance().getString(R.string.firmware_updating) + progress + "%");
                buttonLayout.setVisibility(View.GONE);
                finishButton.setVisibility(View.VISIBLE);
                finishButton.setTextColor(BaseApplication.getInstance().getResources().getColor(R.color.update_hex_bt_bg_normal));
                finishButton.setClickable(false);
            }
        });
        // Captured now so that the record written on success matches the version that was
        // downloaded, even if a later check replaces firmwareVersion.
        final String version = firmwareVersion.versionDisplay;
        if (timerTask == null) {
            timerTask = new FirmwareTimeoutTask();
        }
        if (timer == null) {
            timer = new Timer();
            // The first check runs timeoutMillis after the start and then every timeoutMillis.
            // With 10000 ms and no progress, the check at about 10000 ms sees 10000, which is not
            // more than the limit, so the stall is reported at about 20000 ms.
            timer.schedule(timerTask, timeoutMillis, timeoutMillis);
        }
        BleManager.getInstance().updateFirmware(new BleManager.OadCallback() {
            @Override
            public void onProgress(int updateProgress) {
                // Each progress event also refreshes lastUpdateTime below, so the timeout fires
                // only after more than timeoutMillis with no events.
                progress = updateProgress;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contentView.setText(BaseApplication.getInstance().getString(R.string.firmware_updating) + progress + "%");
                    }
                });
                lastUpdateTime = System.currentTimeMillis();
                Log.d(logTag, "Updating updateProgress=" + progress + ",updateTime=" + lastUpdateTime);
            }

            @Override
            public void onFinished() {
                Log.d(logTag, "Update success");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishButton.setClickable(true);
                        finishButton.setTextColor(BaseApplication.getInstance().getResources().getColor(R.color.update_hex_bt_bg_running));
                    }
                });
                // The timer is stopped before the database and server work, so no later timeout
                // check runs after success.
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                // Re-reads the local record by the saved address instead of reusing fitpatch; if
                // no record is found, the stored version, server info, flag and listener are all
                // left untouched.
                String bleAddress = PrefStore.getBleAddress(BaseApplication.getInstance());
                DBFitPatch patch = FitpatchDaoOpe.queryByMac(bleAddress);
                if (patch == null) {
                    return;
                }
                patch.setFirmwareVersion(version);
                FitpatchDaoOpe.updateData(patch);
                FitpatchModel model = new FitpatchModel();
                model.name = patch.deviceName;
                model.mac = patch.deviceAdress;
                model.firmwareVersion = version;
                model.highPassFilterValue = patch.ecgFilterStrength;
                model.model = patch.model;
                // The server copy is built from the local record, but this filter value is fixed
                // at 50 instead of being taken from the record.
                model.powerFrequencyFilter = (byte) 50;
                model.serialNumber = patch.serialNumber;
                // Only the result of the server update is logged; the flag and onSuccess below do
                // not wait for it.
                new FitPatchSettingService(BaseApplication.getInstance()).setFitpatchInfo(model, new HttpCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Log.e(logTag, "Update server fitpatch info success version=" + version);
                    }

                    @Override
                    public void onFailure(String result, Throwable throwable) {
                        LogUtil.saveLog(HomeFragment.class, null, "setFitpatchInfo", "fail");
                        Log.e(logTag, "Update server fitpatch info fail version=" + version);
                    }
                });
                BaseApplication.getInstance().setNeedUpdateFirmWave(false);
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            // On a BLE error the listener hears onFail, the timer is stopped and the dialog goes
            // back to the retry layout.
            @Override
            public void onError(final int errorCode) {
                LogUtil.saveLog(HomeFragment.class, null, "update firmware", "fail errorcode=" + errorCode);
                Log.e(logTag, "Update fail,retry it");
                if (listener != null) {
                    listener.onFail();
                }
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buttonLayout.setVisibility(View.VISIBLE);
                        confirmButton.setText(R.string.retry);
                        cancelButton.setText(R.string.cancel);
                        finishButton.setVisibility(View.GONE);
                        contentView.setVisibility(View.VISIBLE);
                        // Code 0 gets its own message and a toast about the missing file; 1, 2 and
                        // any other code share the generic retry text.
                        switch (errorCode) {
                            case 0:
                                contentView.setText("升级文件不存在");
                                Toast.makeText(activity, R.string.firmware_no_file, Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                contentView.setText(R.string.msg_retry);
                                break;
                            case 2:
                                contentView.setText(R.string.msg_retry);
                                break;
                            default:
                                contentView.setText(R.string.msg_retry);
                                break;
                        }
                    }
                });
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        });
    }

    /**
     * Runs on the Timer's own thread every timeoutMillis while an update runs, and fails the
     * update once no progress has arrived for more than timeoutMillis.
     */
    class FirmwareTimeoutTask extends TimerTask {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // Example: last progress at 5000 ms and a check at 16000 ms gives 11000 > 10000, so
            // the update is treated as timed out.
            boolean timedOut = (currentTime - lastUpdateTime) > timeoutMillis ? true : false;
            Log.d(logTag, "updateTime=" + lastUpdateTime + ",curTime=" + currentTime + ",flag = " + timedOut);
            if (timedOut) {
                if (listener != null) {
                    listener.onFail();
                }
                // Cancels itself and the timer and clears both fields, so the next startUpdate
                // after a retry creates new ones.
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contentView.setText(R.string.msg_retry);
                        buttonLayout.setVisibility(View.VISIBLE);
                        confirmButton.setText(R.string.retry);
                        cancelButton.setText(R.string.cancel);
                        finishButton.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
