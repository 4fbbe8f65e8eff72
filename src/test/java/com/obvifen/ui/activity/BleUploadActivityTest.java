/*
 * Robolectric tests of BleUploadActivity, checked through the lines it appends to its status view
 * and the text of its progress view. The first test binds and connects a patch, has it record
 * against a holter record created through the app's EcgDataService, stops it, then runs the tool's
 * check and confirm. It then expects the file in object storage at two bytes per point, the
 * backend record closed, and the patch and AppGlobals.holterTotal zeroed. The second test needs no
 * patch: it posts DeviceStateEvent codes and sets the static AppGlobals holter counters, restoring
 * them to zero at the end because they outlive the test.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.obvifen.Looping;
import com.obvifen.PatchSession;
import com.obvifen.R;
import com.obvifen.common.AppGlobals;
import com.obvifen.event.DeviceStateEvent;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.hosts.ObjectStorageStandIn;
import com.obvifen.hosts.PatchStandIn;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.ble.command.EcgCommands;
import com.obvifen.sdk.ble.command.system.WorkModeCommand;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.SignIn;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.TimeUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth upload tool (Mine, 蓝牙上传): status lines, and the holter pull and upload it runs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BleUploadActivityTest {
    private final BackendStandIn backend = BackendStandIn.shared();

    /**
     * Runs before and after every test, so patch and connection state never carry over.
     */
    @Before
    @After
    public void reset() throws Exception {
        PatchSession.reset();
    }

    private static String status(BleUploadActivity tool) {
        // Lines are appended to this one view, so the tests match on its end, on a part, or on the
        // whole text.
        return ((TextView) tool.findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void checkingAPatchWithARecordingPullsItUploadsItClosesTheRecordAndClearsThePatch() throws Exception {
        ObjectStorageStandIn storage = ObjectStorageStandIn.shared();
        PatchStandIn patch = PatchSession.attach("C0:FF:EE:20:04:01", "FP2000000401");
        PatchSession.bind(patch);
        MainActivity main = PatchSession.launchMain(backend, "13820000401", false);
        main.findViewById(R.id.ll_device).performClick();
        PatchSession.awaitInfo(patch);

        // an earlier holter recording, stopped and closed on the backend, left on the patch
        EcgDataModel record = new EcgDataModel();
        record.type = 3;
        record.timebegin = TimeUtils.formatTime(System.currentTimeMillis() - 60_000);
        // The record is created through the app's own service; its id comes from the JSON body of
        // the answer.
        int id = new com.google.gson.Gson().fromJson(SignIn.answer(cb -> new EcgDataService(BaseApplication.getInstance())
                .addEcgData(record, cb)), EcgDataModel.class).id;
        backend.updateRecord(id, "{\"timeend\":\"" + TimeUtils.formatTime(System.currentTimeMillis()) + "\"}");
        BleDevice device = BleManager.getInstance().device;
        // The power command carries the record id, so the recording the patch keeps belongs to
        // that record.
        device.enqueueCommand(new WorkModeCommand(new byte[]{2}), null);
        device.enqueueCommand(new EcgCommands.PowerCommand(new byte[]{1}, id), null);
        // At least 250 points must be recorded before the power command with 0 is sent.
        Looping.until(() -> patch.getRecordedPoints() >= 250, 5_000);
        device.enqueueCommand(new EcgCommands.PowerCommand(new byte[]{0}, 0), null);
        Looping.run(500);
        // Read after the 500 ms settle so the count is final; at two bytes per point, 300 points
        // would give a 600-byte file.
        long points = patch.getRecordedPoints();

        main.findViewById(R.id.navigation_mine).performClick();
        // Earlier launches are cleared, so the next started activity can only come from the upload
        // entry.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.ll_ble_upload).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BleUploadActivity.class.getName(), open.getComponent().getClassName());
        BleUploadActivity tool = Robolectric.buildActivity(BleUploadActivity.class, open).setup().get();
        tool.findViewById(R.id.tv_checked).performClick();
        // The check ends with the measuring line, so waiting for it means all four lines are in.
        Looping.until(() -> status(tool).endsWith("当前心贴未在测量中"), 5_000);
        assertEquals("蓝牙离线数据信息：\n 当前心贴版本是新版\n 当前心贴有离线数据\n 当前心贴未在测量中", status(tool));

        // Confirming the dialog starts the pull, the upload and the clearing of the patch.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_bottom_confirm).performClick();
        Looping.until(() -> "数据清除成功".equals(ShadowToast.getTextOfLatestToast()), 15_000);
        // Main's offline page runs the same transfer; whichever step zeroes the id first, the tool closes its own record
        Looping.until(() -> status(tool).contains("\n 数据上传服务器更改记录成功"), 5_000);
        // The status text is the failure message, so a failed run shows every line that was
        // reached.
        assertTrue(status(tool), status(tool).contains("\n 获取心贴数据信息结束") && status(tool).contains("\n 当前心贴没有事件更新"));
        // The file is stored under "ecg/" plus the record id in OSS_BUCKET.
        assertEquals(points * 2, storage.getObject(BasicService.OSS_BUCKET, "ecg/" + id).length);
        assertTrue(backend.getRecord(id), backend.getRecord(id).contains("\"closeType\":1")
                && backend.getRecord(id).contains("\"status\":2"));
        assertEquals(0, patch.getRecordedPoints());
        assertEquals(0L, (long) AppGlobals.holterTotal);
    }

    @Test
    public void eachPatchStateHasItsStatusLineAndProgressIsCappedAt100() throws Exception {
        // Built without an intent and with no patch connected.
        BleUploadActivity tool = Robolectric.buildActivity(BleUploadActivity.class).setup().get();
        tool.findViewById(R.id.tv_checked).performClick();
        assertEquals("蓝牙离线数据信息：\n 未连接心贴设备信息", status(tool));
        tool.findViewById(R.id.tv_checked_event).performClick();
        assertEquals("未连接心贴设备信息", ShadowToast.getTextOfLatestToast());

        // Each posted code appends one line to the status, in the order posted, and the last one
        // also shows its text as a toast.
        for (int code : new int[]{10, 11, 20, 21, 30, 99}) {
            EventBus.getDefault().post(new DeviceStateEvent(code));
        }
        // Looping.run lets the queued main-thread work for the events finish before the text is
        // read.
        Looping.run(200);
        assertEquals("事件数据信息：\n 未连接心贴设备信息\n 当前心贴版本是新版\n 当前心贴是旧版\n 当前心贴有离线数据"
                + "\n 当前心贴没有离线数据\n 当前心贴正在测量中\n 其他未知情况", status(tool));
        assertEquals("其他未知情况", ShadowToast.getTextOfLatestToast());

        TextView progress = tool.findViewById(R.id.tv_progress);
        AppGlobals.holterEcgId = 42L;
        AppGlobals.holterTotal = 3000L;
        AppGlobals.holterUploadIndex = 750L;
        EventBus.getDefault().post(new DeviceStateEvent(41));
        Looping.run(200);
        // The percentage is index over total: 750 of 3000 gives 25%.
        assertTrue(progress.getText().toString(), progress.getText().toString().startsWith("25%  当前点数：750 /  总点数: 3000"));
        // 3100 of 3000 would be about 103%, and the view shows 100%.
        AppGlobals.holterUploadIndex = 3100L;
        EventBus.getDefault().post(new DeviceStateEvent(41));
        Looping.run(200);
        assertTrue(progress.getText().toString().startsWith("100%"));
        // more points than announced while the watchdog runs: a finished transfer, uploaded (here: no file) and not checked again
        EventBus.getDefault().post(new DeviceStateEvent(40));
        Looping.run(200);
        EventBus.getDefault().post(new DeviceStateEvent(80));
        // No file exists for record 42, so the upload ends with the failure toast.
        Looping.until(() -> ShadowToast.showedToast("Ecg数据上传服务器失败------"), 5_000);
        Thread.sleep(2500);   // past the watchdog's 2 s check
        Looping.run(200);
        assertFalse(ShadowToast.showedToast("心贴给的总数据与接收到的总数据不符"));
        // These statics outlive the test, so they are set back to zero for later tests in the
        // sandbox.
        AppGlobals.holterTotal = 0L;
        AppGlobals.holterUploadIndex = 0L;
        AppGlobals.holterEcgId = 0L;
    }
}
