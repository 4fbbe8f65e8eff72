/*
 * Starts an offline ECG recording with a chain of BLE commands, each enqueued from the previous
 * command's success. The chain syncs the clock, retrying while the echoed time differs, then sets
 * work mode 2, sets the offline time mode, writes the pacemaker flag and powers on. Only a
 * successful power-on sets mTestRunning and reports result 0. A transport failure at any step
 * reports result 2 and deletes the record. Three clock mismatches report result 9. Every step logs
 * mCurrentRecord.id, so a current record must be set before beginTest.
 */
package com.obvifen.sdk.ecg;

import android.content.Context;
import android.util.Log;

import com.obvifen.model.UserModel;
import com.obvifen.sdk.ble.BleResponse;
import com.obvifen.sdk.ble.DeviceCallback;
import com.obvifen.sdk.ble.command.system.SetOfflineTimeLockRequest;
import com.obvifen.sdk.ble.command.system.SetOfflineTimeRequest;
import com.obvifen.sdk.ble.command.system.WorkModeCommand;
import com.obvifen.sdk.ecg.EcgTestCallback.EcgTestResult;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.LogUtil;

import java.util.Calendar;

import utils.BytesReader;

public class OfflineDevice extends EcgTestManager {
    /**
     * Set by the constructor and returned by getOfflineWorkMode; setOfflineTimeMode rewrites 1 to
     * 2.
     */
    private int mode = -1;

    @Override
    public int getOfflineWorkMode() {
        return mode;
    }

    /**
     * The runtime class, passed to LogUtil.saveLog as the log source by every step.
     */
    private Class ownClass = getClass();

    @Override
    public int getWorkMode() {
        // Fixed at 3 for this kind of test, independent of the offline mode held in mode.
        return 3;
    }

    public OfflineDevice(Context context, int mode) {
        super(context);
        this.mode = mode;
    }

    @Override
    public void beginTest(final EcgTestCallback callback) {
        syncTimeLock(callback);
    }


    /**
     * Counts mismatching echoed bytes across resends, so it reaches 3 after at most three replies.
     */
    int clockCheckFailures = 0;

    /**
     * Each call reads the clock again, so a resend carries the current time rather than the time
     * of the first attempt.
     */
    public void syncTimeLock(final EcgTestCallback callback) {
        byte[] datSend = new byte[6];
        Calendar c = Calendar.getInstance();
        //CurrentTime
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to send months 1 to 12; the year is sent as
        // two digits (year % 100).
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        datSend[0] = (byte) ((year) % 100);
        datSend[1] = (byte) (month);
        datSend[2] = (byte) (day);
        datSend[3] = (byte) (hour);
        datSend[4] = (byte) (min);
        datSend[5] = (byte) (second);

        LogUtil.saveLog(ownClass, mCurrentRecord.id + "", "ECG Record Begin", " SysSetOfflineTimeLock:" +
                datSend[0] + ":" + datSend[1] + ":" + datSend[2] + ":" + datSend[3] + ":" + datSend[4] + ":" + datSend[5]);

        mBleTransport.enqueueCommand(new SetOfflineTimeLockRequest(datSend), new DeviceCallback() {
            @Override
            public void onSuccess(Object t) {
                handleResponse((BleResponse) t);
            }

            public void handleResponse(BleResponse t) {


                Log.d(mLogTag, "SysSetOfflineTimeLock onSuccess " + clockCheckFailures);
                byte[] echo = t.getData();
                LogUtil.saveLog(ownClass, mCurrentRecord.id + "", "ECG Record Begin", " SysSetOfflineTimeLock return data:" +
                        echo[0] + ":" + echo[1] + ":" + echo[2] + ":" + echo[3] + ":" + echo[4] + ":" + echo[5]);

                // Trace: the first two mismatching replies each increment the counter and resend
                // the time. On the third mismatch the counter is 3, so the loop runs on and the
                // check below ends the start.
                for (int i = 0; i < echo.length; i++) {
                    if (echo[i] != datSend[i]) {// compare the echoed time with the time that was sent
                        Log.e(mLogTag, "同步时间校验不通过 data1[" + i + "]=" + echo[i] + ",datSend[" + i + "]=" + datSend[i]);
                        clockCheckFailures++;
                        if (clockCheckFailures < 3) {
                            syncTimeLock(callback);
                            return;
                        }
                    }
                }


                // The counter is reset to 0 after the failure report so that a later beginTest
                // again gets three attempts.
                if (clockCheckFailures >= 3) {
                    Log.e(mLogTag, clockCheckFailures + "次同步时间校验不通过,开始测量失败，重启蓝牙 ");
                    LogUtil.saveLog(ownClass, mCurrentRecord.id + "", "ECG Record Begin", clockCheckFailures + " Check TimeClock fail");
                    if (callback != null) {
                        callback.onFailure(new EcgTestResult(9));
                    }


                    deleteRecord();
                    clockCheckFailures = 0;

                    return;
                }

                Log.i(mLogTag, "同步时间校验通过，去设置工作模式");

                setOfflineWorkMode(callback);
                return;
            }

            @Override
            public void onFailure(Throwable error) {
                // A transport failure of the clock command ends the start at once with result 2,
                // without the three-attempt retry used for mismatches.
                callback.onFailure(new EcgTestResult(2));
                deleteRecord();
                LogUtil.saveLog(ownClass, mCurrentRecord.id + "", "ECG Record Begin", "startOffline and SetOfflineTimeLock fail");
                Log.e(mLogTag, "SysSetOfflineTimeLock onFailure" + error.getMessage());
            }
        });

    }

    private void setOfflineWorkMode(final EcgTestCallback callback) {
        byte[] data = new byte[]{0x02};
        mBleTransport.enqueueCommand(new WorkModeCommand(data), new DeviceCallback() {
            @Override
            public void onSuccess(Object t) {
                handleResponse((BleResponse) t);
            }

            public void handleResponse(BleResponse t) {
                int mode = new BytesReader(t.getData()).readByte() & 0xFF;
                Log.d(mLogTag, "SysSetWorkMode onSuccess  " + mode);
                // The chain continues to the time-mode step only when the reply's first byte
                // echoes mode 2.
                if (mode == 2) {
                    setOfflineTimeMode(callback);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(new EcgTestResult(2));
                deleteRecord();
                LogUtil.saveLog(ownClass, mCurrentRecord.id + "", "ECG Record Begin", "startOffline and SetWorkMode fail");
                Log.e(mLogTag, "SysSetWorkMode onFailure" + error.getMessage());
            }
        });
    }

    private void setOfflineTimeMode(final EcgTestCallback callback) {
        byte[] data = new byte[1];
        // Mode 1 is sent to the device as 2, and any other value is sent unchanged. The field is
        // overwritten, so getOfflineWorkMode reports 2 afterwards.
        if (mode == 1) {
            mode = 2;
        }

        data[0] = (byte) mode;
        LogUtil.saveLog(ownClass, mCurrentRecord.id + "", "ECG Record Begin", " SysSetOfflineTime time mode=" + data[0]);
        mBleTransport.enqueueCommand(new SetOfflineTimeRequest(data), new DeviceCallback() {
            @Override
            public void onSuccess(Object t) {
                handleResponse((BleResponse) t);
            }

            public void handleResponse(BleResponse t) {
                LogUtil.saveLog(ownClass, mCurrentRecord.id + "", "ECG Record Begin", " SysSetOfflineTime return time mode:" + t.getData()[0]);
                int mode = new BytesReader(t.getData()).readByte() & 0xFF;
                Log.d(mLogTag, "SysSetOfflineTime   onSuccess  " + mode);
                // The reply's mode is only logged, and the chain moves on to the pacemaker flag
                // whatever value came back.
                setPaceMakerFlag(callback);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(new EcgTestResult(2));
                deleteRecord();
                LogUtil.saveLog(ownClass, mCurrentRecord.id + "", "ECG Record Begin", "startOffline and SetOfflineTime fail");
                Log.e(mLogTag, "SysSetOfflineTime onFailure" + error.getMessage());
            }
        });
    }

    private void setPaceMakerFlag(final EcgTestCallback callback) {


        byte[] write = new byte[1];
        //是否起搏器
        UserModel user = BaseApplication.getInstance().getUserModel();
        // The user's pacemaker flag replaces mPaceMaker only when it is known; otherwise the current
        // value is sent as 1 or 0.
        if (user != null && user.isPaceMaker != null) {
            mPaceMaker = user.isPaceMaker;
        }
        if (mPaceMaker) {
            write[0] = 1;
        } else {
            write[0] = 0;
        }
        // Success leads straight to powerOn; failure reports result 2 and deletes the record like
        // the earlier steps.
        writePace(write, new DeviceCallback() {
            @Override
            public void onSuccess(Object t) {
                handleResponse((BleResponse) t);
            }

            public void handleResponse(BleResponse t) {
                Log.d(mLogTag, "writePACE   onSuccess  ");
                powerOn(callback);
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(mLogTag, "writePACE   fail  " + error.getMessage());
                LogUtil.saveLog(ownClass, mCurrentRecord.id + "", "ECG Record Begin", "startOffline and SetPace fail");
                callback.onFailure(new EcgTestResult(2));
                deleteRecord();
            }
        });
    }

    /**
     * Writes work mode 2 through writeWorkMode and, on success, powers on like the pacemaker step
     * does.
     */
    private void setWorkModel(final EcgTestCallback callback) {


        byte[] write = new byte[1];
        write[0] = 2;
        writeWorkMode(write, new DeviceCallback() {
            @Override
            public void onSuccess(Object t) {
                handleResponse((BleResponse) t);
            }

            public void handleResponse(BleResponse t) {
                Log.d(mLogTag, "writeWorkModel   onSuccess  ");
                powerOn(callback);
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(mLogTag, "writeWorkModel   fail  " + error.getMessage());
                LogUtil.saveLog(ownClass, mCurrentRecord.id + "", "ECG Record Begin", "startOffline and Set work model fail");
                callback.onFailure(new EcgTestResult(2));
                deleteRecord();
            }
        });
    }

    private void powerOn(final EcgTestCallback callback) {
        byte[] write = {0x01};
        writePower(write, new DeviceCallback() {
            @Override
            public void onSuccess(Object t) {
                handleResponse((BleResponse) t);
            }

            public void handleResponse(BleResponse t) {
                Log.d(mLogTag, "PowerOn   onSuccess  ");
                LogUtil.saveLog(ownClass, mCurrentRecord.id + "", "ECG Record Begin", "SendCmdToBeginTest success");
                // Set before the success callback runs, so code in the callback already sees
                // isRunning() as true.
                mTestRunning = true;
                callback.onSuccess(new EcgTestResult(0));
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(mLogTag, "PowerOn   fail  " + error.getMessage());
                LogUtil.saveLog(ownClass, mCurrentRecord.id + "", "ECG Record Begin", "startOffline and Set power fail");
                callback.onFailure(new EcgTestResult(2));
                deleteRecord();
            }
        });
    }

}
