/*
 * Tests the patch firmware update: a newer version on the backend is offered in a dialog when a
 * test starts, then downloaded, checked and written to the patch, and the new version is stored
 * locally and on the backend. The main test walks one dialog through a download that is not an
 * image, a missing file, a stalled write and a good write, then reconnects to read the version
 * back from the patch. reset clears the session and the backend firmware before and after each
 * test, and image builds OAD images whose header the app reads. The second test calls BleManager
 * directly with no image file at two MTU sizes.
 */
package com.obvifen.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.obvifen.Looping;
import com.obvifen.PatchSession;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.hosts.PatchStandIn;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.fragment.HomeFragment;
import com.obvifen.ui.fragment.RealTimeTestFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** A newer patch firmware on the backend, offered when a test starts and written to the patch over OAD. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FirmwareUpdateTest {
    private final BackendStandIn backend = BackendStandIn.shared();

    @Before
    @After
    public void reset() throws Exception {
        PatchSession.reset();
        // No version and an empty byte array, so no firmware is offered to the next test.
        backend.setFirmware(null, new byte[0]);
    }

    /** A TI OAD image of that many bytes: the 16-byte header (version 101 at 4, length in 4-byte words at 6) and random content. */
    private static byte[] image(int bytes) {
        byte[] image = new byte[bytes];
        // Seeded with the size, so the same size always gives the same bytes.
        new Random(bytes).nextBytes(image);
        image[4] = 101;
        image[5] = 0;
        // The length is written low byte first: 2000 bytes give 500 words = 0x01F4, so byte 6 is
        // 0xF4 and byte 7 is 0x01.
        image[6] = (byte) (bytes / 4);
        image[7] = (byte) (bytes / 4 >> 8);
        return image;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aNewerFirmwareIsOfferedAtStartAndWrittenToThePatchBlockByBlock() throws Exception {
        PatchStandIn patch = PatchSession.attach("00:11:22:33:18:05", "FP0000001805");
        PatchSession.bind(patch);
        // the patch as an earlier session stored it: the version check on Home compares with this row
        DBFitPatch known = new DBFitPatch();
        known.setDeviceAdress(patch.address);
        known.setFirmwareVersion("1.0.0");
        FitpatchDaoOpe.insertData(BaseApplication.getInstance(), known);
        // 1.0.0 stored against 1.0.1 on the backend makes isNeedUpdateFirmWave true, which is
        // awaited below before connecting.
        backend.setFirmware("1.0.1", new byte[]{1, 2, 3});
        MainActivity main = PatchSession.launchMain(backend, "13800180005", false);
        Looping.until(() -> BaseApplication.getInstance().isNeedUpdateFirmWave(), 5_000);
        main.findViewById(R.id.ll_device).performClick();
        PatchSession.awaitInfo(patch);
        HomeFragment home = PatchSession.fragment(main.getSupportFragmentManager(), HomeFragment.class);
        PatchSession.fragment(home.getChildFragmentManager(), RealTimeTestFragment.class).getView()
                .findViewById(R.id.ll_start).performClick();
        // The start click shows the offer instead of starting, and this same dialog is reused for
        // every attempt below.
        final Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_update_hex_content, "1.0.1"), text(offer, R.id.tv_content));

        // a file that is no image: the patch is left alone, the user may try again
        offer.findViewById(R.id.bt_confirm).performClick();
        // The three bytes set above are not an image: a toast reports no file and the confirm
        // button turns into retry.
        Looping.until(() -> main.getString(R.string.firmware_no_file).equals(ShadowToast.getTextOfLatestToast()), 10_000);
        assertEquals(main.getString(R.string.retry), text(offer, R.id.bt_confirm));

        // the backend has no file for that version: its error page is not sent to the patch
        backend.setFirmware("1.0.1", null);
        offer.findViewById(R.id.bt_confirm).performClick();
        // With null bytes the download fails, the dialog shows the failure, and the patch has
        // received nothing.
        Looping.until(() -> main.getString(R.string.msg_download_fail).equals(text(offer, R.id.tv_content)), 10_000);
        assertNull(patch.getReceivedFirmware());

        // an image served without its length, and a patch that stops answering at block 100: the update
        // starts, and ten seconds without progress give it up once
        byte[] large = image(30000);
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", exchange -> {
            // A length of 0 makes HttpServer send a chunked body with no content length, carrying
            // all 30000 bytes.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(large);
            exchange.close();
        });
        files.start();
        String url = BasicService.URL;
        // Set before the click, so the stall is in place when writing starts.
        PatchSession.misread(0, 100, new byte[]{0});
        try {
            BasicService.URL = "http://127.0.0.1:" + files.getAddress().getPort();
            offer.findViewById(R.id.bt_confirm).performClick();
            // The URL is restored once writing has begun, since the image has been downloaded by
            // then.
            Looping.until(() -> text(offer, R.id.tv_content).startsWith(main.getString(R.string.firmware_updating)), 10_000);
        } finally {
            BasicService.URL = url;
            files.stop(0);
        }
        // Up to 30 s covers the ten-second stall; the buttons return with the retry message, and
        // the timer field is null, so no timer is left running.
        Looping.until(() -> offer.findViewById(R.id.btn_layout).getVisibility() == View.VISIBLE, 30_000);
        assertEquals(main.getString(R.string.msg_retry), text(offer, R.id.tv_content));
        assertNull(FirmwareUpdateUtil.getInstance().timer);

        byte[] firmware = image(2000);
        backend.setFirmware("1.0.1", firmware);
        offer.findViewById(R.id.bt_confirm).performClick();
        // The wait needs both a clickable finish button and the backend patch record showing
        // 1.0.1.
        Looping.until(() -> offer.findViewById(R.id.bt_finish).isClickable()
                && backend.getFitpatch(patch.address).contains("\"firmwareVersion\":\"1.0.1\""), 20_000);
        // The patch got exactly the image sent, the local row holds 1.0.1, the update flag is off,
        // and the dialog reads 100%.
        assertArrayEquals(firmware, patch.getReceivedFirmware());
        assertEquals("1.0.1", FitpatchDaoOpe.queryByMac(patch.address).getFirmwareVersion());
        assertFalse(BaseApplication.getInstance().isNeedUpdateFirmWave());
        assertEquals(main.getString(R.string.firmware_updating) + "100%", text(offer, R.id.tv_content));
        offer.findViewById(R.id.bt_finish).performClick();
        assertFalse(offer.isShowing());

        // reconnected, the patch answers the version it now runs
        FitpatchDaoOpe.deleteAllData(main);
        patch.disconnect();
        Looping.until(() -> !BleManager.getInstance().isConnected(), 5_000);
        main.findViewById(R.id.ll_device).performClick();
        assertEquals("1.0.1", PatchSession.awaitInfo(patch).getFirmwareVersion());
    }

    @Test
    public void anUpdateWithoutItsImageFileReportsTheMissingFileAtEitherBlockSize() {
        // The image file is deleted first, so both calls find none.
        new File(Environment.getExternalStorageDirectory() + "/ObviFen", "FitPatchUpdata.hex").delete();
        final List<Integer> errors = new ArrayList<>();
        BleManager.OadCallback callback = new BleManager.OadCallback() {
            @Override
            public void onFinished() {
            }

            @Override
            public void onProgress(int percentage) {
            }

            @Override
            public void onError(int errorCode) {
                errors.add(errorCode);
            }
        };
        // MTU 253 and then 23 give the two block sizes, and each call must report error 0; both
        // errors are already in the list when it is checked, with no looper run in between.
        BleManager.getInstance().setMtu(253);
        BleManager.getInstance().updateFirmware(callback);
        BleManager.getInstance().setMtu(23);
        BleManager.getInstance().updateFirmware(callback);
        assertEquals(Arrays.asList(0, 0), errors);
    }
}
