/*
 * Runs as a foreground service that keeps one ongoing notification posted under id 123, runs a
 * memory-log task once a minute and starts an upload timer. onCreate sets up a notification
 * channel on Android O and later, a builder and a first notification. onStartCommand puts the
 * service in the foreground with that notification, then starts both timers. Bound clients get the
 * service through LocalBinder and call updateNotification to change the ticker text for connection
 * and measurement states. Because the builder and id are reused, each update replaces the
 * foreground notification. onTaskRemoved and onDestroy both stop the memory timer.
 */
package com.obvifen.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.obvifen.R;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.upload.MqService;
import com.obvifen.ui.activity.AppStartActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.MemoryUtil;

import java.util.Timer;
import java.util.TimerTask;

public class FitPatchService extends Service
{
    /**
     * State codes accepted by updateNotification. STATE_AUTO resolves to CONNECTED or IDLE from
     * the BLE connection. STATE_IDLE has no case of its own, so it re-posts the last built
     * notification unchanged.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_MEASURING_REAL_TIME = 2;
    public static final int STATE_MEASURING_FAST = 3;
    public static final int STATE_MEASURING_OFFLINE = 4;
    public static final int STATE_AUTO = -1;

    private static final String LOG_TAG = "FitPatchService";


    /**
     * Created in onCreate and reused by updateNotification, so updates keep the icon, content
     * intent and title and change only the ticker and timestamp; calling updateNotification before
     * onCreate would hit a null builder.
     */
    private Notification.Builder builder;
    private Notification notification;
    /**
     * Static, so every instance shares it; it is assigned in onCreate.
     */
    private static NotificationManager notificationManager;
    TimerTask timerTask;
    Timer timer;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onCreate()
    {
        notificationManager = (NotificationManager) getBaseContext()
            .getSystemService(this.getBaseContext().NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; below that the builder is created without
        // a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // 通知渠道的id
            String id = "com.obvifen";
            // 用户可以看到的通知渠道的名字.
            CharSequence name = "life_Channel";
            // 创建mChannel
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            // 设置通知出现时的闪灯（如果 android 设备支持的话）
            mChannel.enableLights(true);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            //最后在notificationmanager中创建该通知渠道
            notificationManager.createNotificationChannel(mChannel);
            // The builder's channel id must match the channel created just above, or the
            // notification is not shown on API 26 and later.
            builder = new Notification.Builder(getApplicationContext(), id);
        } else
        {
            builder = new Notification.Builder(getApplicationContext());
        }
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.ic_setting_heart);

        Intent intent;
        intent = new Intent(this, AppStartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification opens AppStartActivity; SINGLE_TOP reuses that activity when it
        // is already on top instead of stacking a new copy.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        builder.setContentIntent(pi).setContentTitle(getString(R.string.click_into)).setWhen(System.currentTimeMillis());
        builder.setOngoing(true);

        notification = builder.build();
        notification.defaults = Notification.FLAG_NO_CLEAR;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.e(LOG_TAG, "onStartCommand()---------");
        // 创建通知
        startForeground(123, notification);
        startTimer();
        MqService mqService = new MqService(BaseApplication.getInstance());
        mqService.startUploadTimer();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rebuilds the notification for the given state and posts it. Each connected or measuring case
     * keeps the same title and sets a state-specific ticker and the current time; for example
     * STATE_MEASURING_FAST sets the measuring_fast ticker.
     */
    public void updateNotification(int state)
    {
        switch (state)
        {
            case STATE_CONNECTED:   // 已连接
                builder.setContentTitle(getString(R.string.click_into)).setTicker(getString(R.string.ble_connected)).setWhen(System.currentTimeMillis());
                builder.setOngoing(true);
                notification = builder.build();
                notification.defaults = Notification.FLAG_NO_CLEAR;
                break;
            // Asks BleManager for the connection state and calls this method once more with
            // CONNECTED or IDLE; the nested call posts the notification, and the notify below
            // posts it again.
            case STATE_AUTO:
                if (BleManager.getInstance().isConnected())
                    updateNotification(STATE_CONNECTED);
                else
                    updateNotification(STATE_IDLE);
                break;
            case STATE_MEASURING_REAL_TIME: //实时测量中
                builder.setContentTitle(getString(R.string.click_into)).setTicker(getString(R.string.measuring_real_time)).setWhen(System.currentTimeMillis());
                builder.setOngoing(true);
                notification = builder.build();
                notification.defaults = Notification.FLAG_NO_CLEAR;
                break;
            case STATE_MEASURING_FAST: //快速测量中
                builder.setContentTitle(getString(R.string.click_into)).setTicker(getString(R.string.measuring_fast)).setWhen(System.currentTimeMillis());
                builder.setOngoing(true);
                notification = builder.build();
                notification.defaults = Notification.FLAG_NO_CLEAR;
                break;
            case STATE_MEASURING_OFFLINE: //离线测量中
                builder.setContentTitle(getString(R.string.click_into)).setTicker(getString(R.string.measuring_offline)).setWhen(System.currentTimeMillis());
                builder.setOngoing(true);
                notification = builder.build();
                notification.defaults = Notification.FLAG_NO_CLEAR;
                break;
            default:
                break;
        }
        // Reached for every state, including unknown values, which re-post the current
        // notification as it is.
        notificationManager.notify(123, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.i(LOG_TAG, "---onBind---");
        return new LocalBinder();
    }

    /**
     * Gives clients in the same process the service object directly. onBind returns a new binder
     * on each call, but every getService returns this one instance.
     */
    public class LocalBinder extends Binder
    {
        public FitPatchService getService()
        {
            return FitPatchService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.i(LOG_TAG, "---onUnbind---");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy()
    {
        // Passing true also removes the notification when the service leaves the foreground.
        stopForeground(true);
        stopTimer();
        super.onDestroy();
    }


    /**
     * The task runs on the Timer's own background thread, not on the main thread.
     */
    private void startTimer()
    {
        //1秒后开始，每分钟执行一次
        timer = new Timer();
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                MemoryUtil.skipMemoryLog();
            }
        };
        if (timer != null && timerTask != null)
            timer.schedule(timerTask, 1000, 60 * 1000);
    }

    /**
     * Cancels the task, then the timer, and nulls both, so a second call finds nulls and does
     * nothing; for example, onDestroy running after onTaskRemoved.
     */
    private void stopTimer()
    {
        if (timerTask != null)
        {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Called when the user removes the app's task. It logs the event and stops the memory timer,
     * but it does not call stopSelf or stopForeground.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Log.e(LOG_TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        LogUtil.saveLog(FitPatchService.class, null, "Service TaskRemoved", null);
        stopTimer();
    }
}
