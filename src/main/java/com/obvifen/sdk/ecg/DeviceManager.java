/*
 * Keeps one shared manager that tracks which ECG test is current and queries the device for its
 * status. Each init method builds a test object, makes it the current device and starts it. The
 * finish and stop methods act on the per-kind reference stored by the matching init method. The
 * query methods enqueue a BLE command on BleManager's device and report the answer through their
 * callback, but return the stored field as it stood when the call returned. deleteOfflineData
 * removes the server copy first and the device copy second.
 */
package com.obvifen.sdk.ecg;

import android.content.Context;
import android.util.Log;

import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.ble.BleResponse;
import com.obvifen.sdk.ble.DeviceCallback;
import com.obvifen.sdk.ble.command.ecg.EcgTestStateRequest;
import com.obvifen.sdk.ble.command.system.DeleteOfflineDataRequest;
import com.obvifen.sdk.ble.command.system.OfflineSizeRequest;
import com.obvifen.sdk.ble.command.system.ReadWorkModeRequest;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.LogUtil;

import utils.BytesReader;

public class DeviceManager {
    /**
     * Created on the first getInstance() call and then reused; nothing here clears it.
     */
    private static DeviceManager instance;

    private String logTag = getClass().getSimpleName();


    /**
     * Every init and create method overwrites this, so the most recent one decides the current
     * test; it stays null until one of them runs.
     */
    public EcgTestManager device;


    /**
     * Each per-kind reference is set only by its own init or create method, so
     * finishOnlineMeasure, stopWiredMeasure and stopOfflineMeasure need the matching method to
     * have run first.
     */
    RealTimeEcgTest onlineDevice;
    QuickEcgTest wiredDevice;
    OfflineDevice offlineDevice;


    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }


    /**
     * Reports mTestRunning, which OfflineDevice sets true only after power-on succeeds. Returns
     * false when no device exists.
     */
    public boolean isRunning() {
        return device != null ? device.mTestRunning : false;
    }

    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The value is also copied into the current device's mTestCostTime, so an init or create
     * method must have set device before this is called.
     */
    public void setTimestamp(long value) {
        timestamp = value;
        device.mTestCostTime = value;
    }


    public RealTimeEcgTest initOnlineDevice(Context context, EcgTestCallback callback) {

        onlineDevice = new RealTimeEcgTest(context);
        device = onlineDevice;

        onlineDevice.startTest(callback);

        return (RealTimeEcgTest) device;

    }

    /**
     * Unlike initOnlineDevice, this assigns the given model as the current record and then calls
     * beginTest rather than startTest.
     */
    public RealTimeEcgTest initOnlineDeviceWithModel(Context context, EcgTestCallback callback, EcgDataModel model) {

        onlineDevice = new RealTimeEcgTest(context, model);
        device = onlineDevice;
        device.mCurrentRecord = model;
        onlineDevice.beginTest(callback);

        return (RealTimeEcgTest) device;

    }

    public QuickEcgTest initWiredDevice(Context context, EcgTestCallback callback) {
        wiredDevice = new QuickEcgTest(context);
        device = wiredDevice;

        wiredDevice.startTest(callback);

        return wiredDevice;
    }

    public OfflineDevice initOfflineDevice(Context context, byte mode, EcgTestCallback callback) {
        offlineDevice = new OfflineDevice(context, mode);
        device = offlineDevice;
        offlineDevice.startTest(callback);

        return offlineDevice;
    }
    /**
     * Builds and registers the offline test without starting it; the caller starts it later.
     */
    public OfflineDevice createOfflineDevice(Context context, int mode) {
        offlineDevice = new OfflineDevice(context, mode);
        device = offlineDevice;

        return offlineDevice;
    }
    public void finishOnlineMeasure(EcgTestCallback callback) {
        onlineDevice.finishTest(callback);
    }

    public void stopWiredMeasure(EcgTestCallback callback) {
        wiredDevice.stopTest(callback);
    }


    public void stopOfflineMeasure(EcgTestCallback callback) {

        offlineDevice.stopTest(callback);
    }


    public interface TestStateCallback {
        public void onResult(int state);
    }

    /**
     * Stays at -1 until a reply arrives; afterwards it is 1 when the device reports ECG power 1,
     * otherwise 0.
     */
    public int testState = -1;

    /**
     * The return value is testState at the moment enqueueCommand returns. When the reply comes
     * later, that value is the result of an earlier query, or -1 before any query.
     */
    public int queryTestState(TestStateCallback callback) {
        BleManager.getInstance().device.enqueueCommand(new EcgTestStateRequest(), new DeviceCallback() {
            @Override
            public void onSuccess(Object message) {
                handleResponse((BleResponse) message);
            }

            public void handleResponse(BleResponse message) {
                // The first reply byte is masked with 0xFF, so it is read as 0 to 255 and cannot
                // be negative.
                int ecgPower = new BytesReader(message.getData()).readByte() & 0xFF;
                Log.e(logTag, "检查当前是否有正在测量，ecgPower = " + ecgPower);
                if (ecgPower == 1) {
                    testState = 1;
                } else {
                    testState = 0;
                }
                if (callback != null) {
                    callback.onResult(testState);
                }

            }

            @Override
            public void onFailure(Throwable error) {
                LogUtil.saveLog(getClass(), null, "Get Test State fail", null);
                Log.e(logTag, "GetEcgPower onFailure ");
                // On failure the callback receives the last stored state, which is -1 if no query
                // has succeeded yet, rather than a separate error code.
                if (callback != null) {
                    callback.onResult(testState);
                }
            }
        });
        return testState;
    }


    public interface WorkModeCallback {
        public void onResult(int mode);
    }

    /**
     * Returned by queryWorkMode and passed to the callback on failure; the success path sends the
     * mode it read straight to the callback without storing it here.
     */
    int workMode = -1;

    public int queryWorkMode(WorkModeCallback callback) {
        BleManager.getInstance().device.enqueueCommand(new ReadWorkModeRequest(), new DeviceCallback() {
            @Override
            public void onSuccess(Object message) {
                handleResponse((BleResponse) message);
            }

            public void handleResponse(BleResponse message) {
                byte[] data = message.getData();


                int mode = new BytesReader(data).readByte() & 0xFF;
                Log.i(logTag, "WorkMode=" + mode);

                if (callback != null) {
                    callback.onResult(mode);
                }

            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onResult(workMode);
                }
            }
        });
        return workMode;
    }

    public interface OfflineSizeCallback {
        public void onResult(int len);
    }

    int offlineSize = -1;

    public int queryOfflineSize(OfflineSizeCallback callback) {

        BleManager.getInstance().device.enqueueCommand(new OfflineSizeRequest(), new DeviceCallback() {
            @Override
            public void onSuccess(Object message) {
                handleResponse((BleResponse) message);
            }

            public void handleResponse(BleResponse message) {
                byte[] data = message.getData();
                // Combines the first four reply bytes big-endian, so the reply must hold at least
                // four bytes. Example: 00 00 01 F4 gives 256 + 244 = 500.
                int len = (((data[0] & 0XFF) << 24) | ((data[1] & 0XFF) << 16) | ((data[2] & 0XFF) << 8)) | (data[3] & 0XFF);
                Log.e(logTag, "离线测量数据大小    " + len);
                // Stored so that a later failed query, and the return value of the next call,
                // report this size.
                offlineSize = len;

                if (callback != null) {
                    callback.onResult(offlineSize);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(logTag, "读取离线数据大小失败");
                if (callback != null) {
                    callback.onResult(offlineSize);
                }
            }
        });
        return offlineSize;
    }

    public interface DeleteCallback {
        public void onResult(boolean success);
    }

    /**
     * The device command is enqueued only after the server deletion succeeds, so a server failure
     * leaves the device data in place and reports false. The callback receives true only when both
     * steps succeed.
     */
    public void deleteOfflineData(final DeleteCallback callback) {
        new EcgDataService(BaseApplication.getInstance()).deleteOfflineEcg(new HttpCallback() {
            @Override
            public void onSuccess(Object response) {
                handleResponse((AsynClient.HttpResponse) response);
            }

            public void handleResponse(AsynClient.HttpResponse response) {
                LogUtil.saveLog(getClass(), null, "showDelDataDialog and Del server Offline Data", "success");
                Log.e(logTag, "清除未上传的离线数据成功");
                BleManager.getInstance().device.enqueueCommand(new DeleteOfflineDataRequest(), new DeviceCallback() {
                    @Override
                    public void onSuccess(Object t) {
                        handleResponse((BleResponse) t);
                    }

                    public void handleResponse(BleResponse t) {

                        if (callback != null) {
                            callback.onResult(true);
                        }

                        Log.e(logTag, "SysDelOfflineData     " + t.getData());
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        if (callback != null) {
                            callback.onResult(false);
                        }

                        LogUtil.saveLog(getClass(), null, "showDelDataDialog and DelOfflineData", "fail");
                        Log.e(logTag, "SysDelOfflineData     " + error.toString());

                    }
                });
            }

            @Override
            public void onFailure(String error, Throwable e) {
                LogUtil.saveLog(getClass(), null, "showDelDataDialog and Del server Offline Data", "fail");
                Log.e(logTag, "清除未上传的离线数据失败");
                if (callback != null) {
                    callback.onResult(false);
                }

            }
        });
    }



}
