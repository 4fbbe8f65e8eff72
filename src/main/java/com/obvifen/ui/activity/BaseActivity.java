/*
 * Gives every screen the same setup and shared helpers. onCreate adds the activity to
 * BaseApplication's list, registers it with EventBus only if it or a superclass below BaseActivity
 * declares an @Subscribe method, and then calls the subclass's permission hook; onDestroy undoes
 * the list entry and the registration. Permission requests go through requestPermission, which
 * reports a full grant to permissionSuccess either at once or later from
 * onRequestPermissionsResult. The update check runs in three steps: getAppInfo stores the server's
 * version data in PrefStore, checkAppForUpdate compares it with the installed versionCode and
 * shows the dialog, and confirming downloads the APK with OkHttp and opens the installer.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.AppVersionService;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Base of every screen: joins the application's activity list, registers screens that have
 * {@code @Subscribe} methods with EventBus, asks for permissions through the
 * {@link #requestPermissionsLien()} hook, and runs the GPS check and the app-version check.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    // Request codes of the base's own permission requests; subclasses use 1 to 3 and 100.
    private static final int REQUEST_PERMISSIONS_MAIN = 10;
    /**
     * Codes distinct from those the subclasses use, so permissionSuccess can tell which set was
     * granted.
     */
    private static final int REQUEST_PERMISSIONS_LOGIN = 11;
    private static final int REQUEST_PERMISSIONS_LOCATION = 12;
    // AboutOurActivity reads the result of the install screen under this code.
    private static final int REQUEST_INSTALL = 2;

    /**
     * 申请权限回调: called once from onCreate. Most screens leave it empty.
     */
    public abstract void requestPermissionsLien();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added after super.onCreate and removed again in onDestroy, so the application's list
        // matches the live screens.
        BaseApplication.getInstance().addActivity(this);
        // EventBus throws for a class without subscriber methods, so only those that have one
        // register.
        if (hasSubscribers()) {
            EventBus.getDefault().register(this);
        }
        // Runs inside the subclass's super.onCreate call, before the code the subclass writes
        // after it, such as setContentView; if every permission is already held, permissionSuccess
        // is called right here, before that code.
        requestPermissionsLien();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.getInstance().removeActivity(this);
        // Checked because screens without subscriber methods were never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private boolean hasSubscribers() {
        // Walks from the concrete class up to, but not including, BaseActivity; getDeclaredMethods
        // also sees private methods. AlarmSettingActivity, for example, has none, so it is not
        // registered.
        for (Class<?> c = getClass(); c != BaseActivity.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Location for the BLE scan, the map and the Wi-Fi name; storage for the ObviFen folder and
     * the logs; phone state for the device information.
     */
    public void getPermissionsMain() {
        // permissionSuccess(10) comes only when all four permissions are held.
        requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSIONS_MAIN);
    }

    /**
     * Storage and location, for the report share and the offline-data upload.
     */
    public void getPermissionsLogin() {
        requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_PERMISSIONS_LOGIN);
    }

    public void requestLocationPermission() {
        requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSIONS_LOCATION);
    }

    /**
     * Calls {@link #permissionSuccess(int)} at once when everything is granted, otherwise asks the
     * user; the answer arrives in onRequestPermissionsResult.
     */
    public void requestPermission(String[] permissions, int requestCode) {
        for (String permission : permissions) {
            // At the first missing permission the whole array is requested again, granted ones
            // included, and the result arrives later in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                return;
            }
        }
        permissionSuccess(requestCode);
    }

    /**
     * Every permission of the request with this code is granted.
     */
    public void permissionSuccess(int requestCode) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted, and nothing is reported.
        if (grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            // A single denial ends the check, so a partial grant never reaches permissionSuccess
            // and subclasses hear nothing about it.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        permissionSuccess(requestCode);
    }

    public boolean isGPSEnable() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Either the GPS or the network provider counts as on; with no location service the answer
        // is false.
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * With location off, offers the system's location settings.
     */
    public void checkGPSState() {
        if (isGPSEnable()) {
            return;
        }
        showSettingsDialog(getString(R.string.gps_not_enabled), new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * The location permission is missing: offers this app's settings page.
     */
    public void showTipsDialog() {
        // A package URI pointing to this app's own details page in the system settings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        showSettingsDialog(getString(R.string.location_permission_tips), intent);
    }

    private void showSettingsDialog(String content, final Intent settings) {
        final CommonDialog dialog = new CommonDialog(this, getString(R.string.remind), content,
                getString(R.string.go_setting), getString(R.string.cancel));
        dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                // The dialog is closed before the settings screen opens, so it is gone when the
                // user comes back.
                dialog.dismiss();
                startActivity(settings);
            }

            @Override
            public void doCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Fetches the newest app version ({@code versionCode, versionDisplay, releaseNote, appPath,
     * forceUpdate}) and stores it for {@link #checkAppForUpdate()} and the About screen.
     */
    public void getAppInfo() {
        new AppVersionService(this).getAppVersion(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                // An empty body keeps the values stored before.
                if (TextUtils.isEmpty(response.data)) {
                    return;
                }
                try {
                    // A body that is not a JSON object throws here and is caught below; fields
                    // stored before a failing one stay stored.
                    JsonObject version = new JsonParser().parse(response.data).getAsJsonObject();
                    PrefStore.setVersion(BaseActivity.this, text(version, "versionCode"));
                    PrefStore.setDisplayVersion(BaseActivity.this, text(version, "versionDisplay"));
                    PrefStore.setReleaseNote(BaseActivity.this, text(version, "releaseNote"));
                    PrefStore.setApkPath(BaseActivity.this, text(version, "appPath"));
                    // Both the JSON boolean true and the string "true" read as "true", so either
                    // forces the update; anything else, or a missing field, stores false.
                    PrefStore.setForceUpdate(BaseActivity.this, "true".equals(text(version, "forceUpdate")));
                } catch (RuntimeException e) {
                    Log.e(TAG, "App version unreadable: " + response.data);
                }
            }

            @Override
            public void onFailure(String msg, Throwable t) {
                LogUtil.saveLog(BaseActivity.class, null, "getAppVersion", "fail because of:" + msg);
            }
        });
    }

    private static String text(JsonObject json, String name) {
        JsonElement element = json.get(name);
        // A missing or JSON-null field becomes an empty string, which checkAppForUpdate treats as
        // no version.
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    /**
     * Offers the stored newer version once per run of the app (MainActivity turns the prompt back
     * on when it exits), and every time when the update is forced.
     */
    public void checkAppForUpdate() {
        String version = PrefStore.getVersion(this);
        // Goes on only when the stored code is made of digits and is above the installed one: "42"
        // against an installed 41 shows the dialog, while "1.2" or an empty value returns.
        if (TextUtils.isEmpty(version) || !TextUtils.isDigitsOnly(version)
                || Integer.parseInt(version) <= installedVersionCode()) {
            return;
        }
        boolean force = PrefStore.isForceUpdate(this);
        // A forced update skips the once-per-run flag.
        if (!force && !PrefStore.isShowPrompt(this)) {
            return;
        }
        // The flag is cleared before the dialog is shown, so an optional update appears once per
        // run and a forced one on every call.
        PrefStore.setShowPrompt(false, this);
        showAppUpdateDialog(force);
    }

    private int installedVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found the installed version counts as 0, so any stored
            // positive code counts as newer.
            return 0;
        }
    }

    private void showAppUpdateDialog(boolean force) {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_update_layout, null);
        final PaceMakerDialog dialog = new PaceMakerDialog(this, view);
        final TextView content = (TextView) view.findViewById(R.id.tv_content);
        final TextView confirm = (TextView) view.findViewById(R.id.bt_confirm);
        TextView cancel = (TextView) view.findViewById(R.id.bt_cancel);
        ((TextView) view.findViewById(R.id.tv_title)).setText(
                getString(R.string.title_update_app, PrefStore.getDisplayVersion(this)));
        content.setText(PrefStore.getReleaseNote(this));
        confirm.setText(R.string.bt_update);
        cancel.setText(R.string.cancel);
        // The finish button and the progress views stay hidden until a download starts.
        view.findViewById(R.id.bt_finish).setVisibility(View.GONE);
        view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        view.findViewById(R.id.progress_number).setVisibility(View.GONE);
        if (force) {
            cancel.setVisibility(View.GONE);
        }
        // A forced update cannot be closed by the back key, and no dialog closes on a touch
        // outside it.
        dialog.setCancelable(!force);
        dialog.setCanceledOnTouchOutside(false);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns the dialog from buttons into progress display before the download starts.
                content.setVisibility(View.GONE);
                view.findViewById(R.id.btn_layout).setVisibility(View.GONE);
                view.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                view.findViewById(R.id.progress_number).setVisibility(View.VISIBLE);
                downloadApk(dialog, view);
            }
        });
        dialog.show();
    }

    /**
     * Downloads {@code BasicService.URL + apkPath} into the ObviFen folder, then opens the
     * installer; a failure puts the buttons back with "retry".
     */
    private void downloadApk(final PaceMakerDialog dialog, final View view) {
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        final TextView progressNumber = (TextView) view.findViewById(R.id.progress_number);
        // Always the same file, so each download overwrites the one before.
        final File apk = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "ObviFen", "FitPatch.apk");
        // The stored path is appended directly to the base URL, so it must start where
        // BasicService.URL ends.
        Request request = new Request.Builder().url(BasicService.URL + PrefStore.getApkPath(this)).build();
        // OkHttp calls back on its own worker thread, so every view change below goes through
        // runOnUiThread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                downloadFailed(view, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx status is turned into an IOException so it takes the same
                        // failure path as a network error.
                        throw new IOException("HTTP " + response.code());
                    }
                    // Creates the ObviFen folder if it does not exist yet.
                    apk.getParentFile().mkdirs();
                    // Is -1 when the server sends no length; the percentage then stays 0
                    // throughout.
                    long total = response.body().contentLength();
                    InputStream in = response.body().byteStream();
                    OutputStream out = new FileOutputStream(apk);
                    try {
                        byte[] buffer = new byte[8192];
                        long sum = 0;
                        int shown = -1;
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            sum += len;
                            // E.g. 2,600,000 of 5,000,000 bytes gives 52; the multiplication
                            // happens in long, so large files do not overflow.
                            final int progress = total > 0 ? (int) (sum * 100 / total) : 0;
                            // The UI is updated only when the percentage changes, at most 101
                            // times, not once per 8 KB buffer.
                            if (progress == shown) {
                                continue;
                            }
                            shown = progress;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setProgress(progress);
                                    progressNumber.setText(progress + "%");
                                }
                            });
                        }
                    } finally {
                        // Both streams are closed even when the copy fails, and the file is closed
                        // before the installer reads it.
                        out.close();
                        in.close();
                    }
                    // The installer opens only after the whole body has been written and the file
                    // closed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            installApk(apk);
                        }
                    });
                } catch (IOException e) {
                    downloadFailed(view, e);
                } finally {
                    // The response is released on every path out of onResponse.
                    response.close();
                }
            }
        });
    }

    private void downloadFailed(final View view, IOException e) {
        LogUtil.saveLog(BaseActivity.class, null, "downloadApk", "fail because of:" + e.getMessage());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Puts the dialog back into button mode; the confirm button now reads retry and
                // keeps its listener, so tapping it runs downloadApk again into the same file.
                view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                view.findViewById(R.id.progress_number).setVisibility(View.GONE);
                TextView content = (TextView) view.findViewById(R.id.tv_content);
                content.setVisibility(View.VISIBLE);
                content.setText(R.string.msg_download_fail);
                ((TextView) view.findViewById(R.id.bt_confirm)).setText(R.string.retry);
                view.findViewById(R.id.btn_layout).setVisibility(View.VISIBLE);
            }
        });
    }

    private void installApk(File apk) {
        // The installer receives a content URI from the FileProvider together with temporary read
        // permission, not a file path.
        Uri uri = FileProvider.getUriForFile(this, BaseApplication.getInstance().FILE_PROVIDER, apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_INSTALL);
    }
}
