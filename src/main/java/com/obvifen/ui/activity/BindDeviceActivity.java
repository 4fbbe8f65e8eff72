/*
 * Lists the BLE devices found by BleManager's scan and binds the one the user taps. A tap saves
 * its name and address in PrefStore, connects when needed, and closes the screen. Scanning starts
 * from onCreate when permitted is already true, from permissionSuccess once the views exist, or
 * from the scan button. Each scan result replaces the whole devices list on the UI thread.
 * tv_empty carries the status text (Bluetooth off, scanning, none found) and, while Bluetooth is
 * on, shows only when the list is empty. The handler's delayed hint is cleared in onDestroy so it
 * never touches a finished screen.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.ble.ScanListener;
import com.obvifen.utils.PrefStore;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 绑定贴片
 * <p/>
 * Lists the patches BleManager finds (the bound one always first); a tap stores the patch as the
 * bound one and connects to it.
 */
public class BindDeviceActivity extends BaseActivity implements View.OnClickListener {

    /** BleManager stops scanning after 3 s; the empty hint is updated a little later. */
    private static final long SCAN_HINT_DELAY_MS = 3500;

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    private ListView lv_device;
    private TextView tv_empty;
    /**
     * Backs both the adapter and the item clicks. It is changed only inside the runOnUiThread
     * runnable of onScanResult, so the positions the list view reports always index the rows last
     * drawn.
     */
    private final List<BleDevice> devices = new ArrayList<>();
    private DeviceAdapter adapter;
    /**
     * Built with the no-argument constructor while the activity is being created on the main
     * thread, so its runnables run there and may write to views.
     */
    private final Handler handler = new Handler();
    /** The permissions asked for in requestPermissionsLien are granted. */
    private boolean permitted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);

        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.bind_device_title);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.bind_device_scan);
        iv_left.setOnClickListener(this);
        tv_right.setOnClickListener(this);

        lv_device = (ListView) findViewById(R.id.lv_device);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        adapter = new DeviceAdapter();
        lv_device.setAdapter(adapter);
        lv_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the list view, which reads devices through the adapter,
                // so it indexes the same list that was drawn.
                bind(devices.get(position));
            }
        });

        if (permitted) {
            scan();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending "none found" hint so it cannot fire after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:
                scan();
                break;
        }
    }

    /**
     * With Bluetooth off, only the hint is shown: no scan starts and no delayed hint is posted.
     * Otherwise results replace the list, failures only toast, and a fresh 3.5 s hint timer
     * starts.
     */
    private void scan() {
        if (!BleManager.getInstance().isBluetoothEnabled()) {
            tv_empty.setVisibility(View.VISIBLE);
            tv_empty.setText(R.string.bind_device_open_ble);
            return;
        }
        tv_empty.setText(R.string.bind_device_scanning);
        // On a rescan the earlier results stay visible, and the scanning text appears only if
        // nothing is listed yet.
        tv_empty.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        BleManager.getInstance().startScan(new ScanListener() {
            @Override
            public void onScanResult(final List<BleDevice> list) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing and then adding replaces the set rather than merging it, so a
                        // device missing from the latest result drops out of the list.
                        devices.clear();
                        devices.addAll(list);
                        adapter.notifyDataSetChanged();
                        // The same visibility rule as in scan, now applied to the new result.
                        tv_empty.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a toast is shown; tv_empty keeps whatever text it had.
                        ToastUtils.show(BindDeviceActivity.this, getString(R.string.bind_device_scan_fail));
                    }
                });
            }
        });
        // Cancels the previous scan's hint so it cannot fire early. For example, with taps at 0 s
        // and 2 s, the old hint would change the text at 3.5 s, only 1.5 s into the second scan.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the text changes; visibility is still decided by the scan results.
                tv_empty.setText(R.string.bind_device_none);
            }
        }, SCAN_HINT_DELAY_MS);
    }

    /**
     * The preferences are written on every tap, even when this patch is already connected. connect
     * runs only when nothing is connected or the connected address differs. The connecting toast
     * and finish follow in both cases.
     */
    private void bind(BleDevice device) {
        PrefStore.setBleName(this, device.name);
        PrefStore.setBleAddress(this, device.address);
        BleManager bleManager = BleManager.getInstance();
        // connect() closes the link to any other patch first.
        if (!bleManager.isConnected() || !device.address.equals(bleManager.device.address)) {
            bleManager.connect(device.address);
        }
        ToastUtils.show(this, getString(R.string.bind_device_connecting));
        finish();
    }

    @Override
    public void requestPermissionsLien() {
        // BLE scanning needs the location permission.
        getPermissionsMain();
    }

    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);
        permitted = true;
        // With everything granted before, this runs inside super.onCreate, before the views
        // exist, and onCreate starts the scan; otherwise it runs when the user has granted.
        if (adapter != null) {
            scan();
        }
    }

    /**
     * Name and address per row; the manufacturer info under the address when the advert had one.
     */
    private class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, because devices holds no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row inflates the same two-line layout, so a recycled view always has text1 and
            // text2.
            if (convertView == null) {
                convertView = LayoutInflater.from(BindDeviceActivity.this).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            BleDevice device = devices.get(position);
            // A null info becomes "", and trimming makes whitespace-only info count as none. Info
            // " v2 " shows as the address, two spaces, then "v2"; no info shows the address alone.
            String info = device.manufacturerInfo == null ? "" : device.manufacturerInfo.trim();
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(device.name);
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(info.isEmpty() ? device.address : device.address + "  " + info);
            return convertView;
        }
    }
}
