/*
 * Covers several service screens: tutorials, service cards, activation codes, hospital choice and
 * the shop. Each is started with ProfileTest's helpers and driven by clicks and touch events. Most
 * tests talk to the shared BackendStandIn. Two point BasicService.URL at a local HttpServer for an
 * answer that backend does not give, then restore the URL and stop the server in a finally block.
 * The next helper follows the activity a screen started and brings it up, so a test can walk from
 * screen to screen.
 */
package com.obvifen.ui.activity;

import static com.obvifen.ui.activity.ProfileTest.open;
import static com.obvifen.ui.activity.ProfileTest.start;
import static com.obvifen.ui.activity.ProfileTest.text;
import static com.obvifen.ui.activity.ProfileTest.toast;
import static com.obvifen.ui.activity.ProfileTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvifen.Looping;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.SignIn;
import com.obvifen.utils.PrefStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ServicesTest {
    private final BackendStandIn backend = BackendStandIn.shared();

    /**
     * Fails the test if the last started activity is not of the expected class, then builds that
     * activity from the same intent so its extras reach it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String textIn(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * A tap is a down and an up at the same point 50 ms apart, with no move between them.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tutorialsListFromTheBackendOpensTheVideoAndTheLongImageOpensTheList() throws Exception {
        SignIn.newAccount("13800140031", null);
        TutorialsActivity tutorials = start(TutorialsActivity.class);
        ListView list = (ListView) tutorials.findViewById(R.id.tutorials_listview);
        // The adapter exists only after the list has loaded; three tutorials are expected, and row
        // 1 is read by asking the adapter for a fresh view.
        Looping.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 5000);
        assertEquals("如何开始测量", textIn(list.getAdapter().getView(1, null, list), R.id.tutorials_title));
        list.performItemClick(null, 1, 0);
        TutorialsVideoActivity video = next(tutorials, TutorialsVideoActivity.class);
        // The video page loads the second tutorial's file from the backend's files endpoint.
        assertEquals(backend.getUrl() + "/api/files?filename=tutorial2.html",
                shadowOf((WebView) video.findViewById(R.id.wv)).getLastLoadedUrl());

        TutorialsImagesActivity image = start(TutorialsImagesActivity.class, "type", 0);
        View longImage = image.findViewById(R.id.tbiv);
        // the strips are decoded from the whole image, not from what its size left of the stream
        BitmapRegionDecoder strips = ReflectionHelpers.getField(longImage, "mDecode");
        assertEquals((int) ReflectionHelpers.getField(longImage, "mImageHeight"), strips.getHeight());
        tap(longImage, 100, 370);   // beside the "tutorials" link drawn in the image
        assertNull(shadowOf(image).getNextStartedActivity());
        // At x = 400 on the same height the tap lands on the link: the list opens and this page
        // finishes.
        tap(longImage, 400, 370);
        assertEquals(TutorialsActivity.class.getName(), shadowOf(image).getNextStartedActivity().getComponent().getClassName());
        assertTrue(image.isFinishing());

        // a fling after the last frame asks for the frames that carry the image on
        long t = SystemClock.uptimeMillis();
        // The finger rises 100 px in each of two moves 10 ms apart, a fast upward swipe.
        longImage.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 600, 0));
        longImage.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 500, 0));
        longImage.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 400, 0));
        // Draws once between the moves and the up, so the fling begins after a frame has been
        // drawn.
        longImage.draw(new Canvas());
        longImage.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 300, 350, 0));
        // A dirty view has invalidated itself after the fling, which is how it asks for further
        // frames.
        assertTrue(longImage.isDirty());
    }

    @Test
    public void serviceCardsShowTheirQrCodesAndACardsActivatedUsers() throws Exception {
        long id = SignIn.newAccount("13800140032", null);
        // type "2" is shown as the time card type and limitUserNum 5 as the use limit; the times
        // are epoch milliseconds. The array lists the card's activated users, one here.
        backend.addServiceCard(id, "{\"authCode\":\"CARD32\",\"type\":\"2\",\"limitUserNum\":5,\"activateTime\":1700000000000,"
                + "\"expireTime\":1800000000000}", "[{\"fullName\":\"吴一\",\"phone\":\"13900000032\",\"activeTime\":\"2024-01-02\"}]");
        ShareServiceActivity share = start(ShareServiceActivity.class);
        RecyclerView cards = (RecyclerView) share.findViewById(R.id.rv_card);
        // Card views exist only once the list has loaded and been laid out.
        Looping.until(() -> cards.getChildCount() == 1, 5000);
        View card = cards.getChildAt(0);
        assertEquals("CARD32 " + share.getString(R.string.share_type, share.getString(R.string.type_time_card)) + " "
                + share.getString(R.string.share_use_limit, 5), textIn(card, R.id.tv_code) + " " + textIn(card, R.id.tv_type)
                + " " + textIn(card, R.id.tv_use_limit));
        // A drawable on the image view shows a QR code was set for the card.
        assertTrue(((ImageView) card.findViewById(R.id.iv_qrcode)).getDrawable() != null);

        card.performClick();
        CarDetailActivity detail = next(share, CarDetailActivity.class);
        RecyclerView users = (RecyclerView) detail.findViewById(R.id.rv_list);
        Looping.until(() -> users.getChildCount() == 1, 5000);
        // The count line uses activate_count with 1, matching the single user seeded above.
        assertEquals("CARD32 " + detail.getString(R.string.activate_count, 1) + " 吴一 13900000032", text(detail, R.id.tv_code)
                + " " + text(detail, R.id.tv_count) + " " + textIn(users.getChildAt(0), R.id.tv_name)
                + " " + textIn(users.getChildAt(0), R.id.tv_number));
        assertTrue(((ImageView) detail.findViewById(R.id.iv_qrcode)).getDrawable() != null);
    }

    @Test
    public void activationRefusesAnEmptyCodeAndShowsTheBackendsRefusal() throws Exception {
        SignIn.newAccount("13800140033", null);
        StepStoneActivity step = start(StepStoneActivity.class);
        // bt_activate on the step page opens the code input and finishes the step page.
        InputActivateCodeActivity input = open(step, R.id.bt_activate, InputActivateCodeActivity.class);
        assertTrue(step.isFinishing());
        input.findViewById(R.id.bt_ok).performClick();
        // An empty code is refused on the page, before any request.
        assertEquals(input.getString(R.string.activate_service_input_empty_toast), toast());
        type(input, R.id.et_code, "CODE33");
        input.findViewById(R.id.bt_ok).performClick();
        // The backend's refusal text is shown as a toast, and the page neither moves on nor
        // closes.
        Looping.until(() -> "服务需购买后开通，此授权码不能激活".equals(toast()), 5000);
        assertNull(shadowOf(input).getNextStartedActivity());
        assertFalse(input.isFinishing());
    }

    @Test
    public void aSuccessfulActivationStoresTheTokenAndShowsTheValidity() throws Exception {
        // The stand-in refuses every code (activation is a purchase): this success comes from a local handler.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers only the activation path. Passing the body length to sendResponseHeaders gives a
        // fixed-length response.
        server.createContext("/api/activation/authorizationCode/activate", exchange -> {
            byte[] body = "{\"success\":true,\"expirationTime\":\"2099-01-01 00:00:00\",\"token\":\"tok33\",\"message\":\"\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Kept so the finally block can put back the shared base URL for later tests.
        String url = BasicService.URL;
        // Started before the swap, so only the activation click below goes to the local server.
        InputActivateCodeActivity input = start(InputActivateCodeActivity.class);
        try {
            BasicService.URL = "http://127.0.0.1:" + server.getAddress().getPort();
            type(input, R.id.et_code, "PAID33");
            input.findViewById(R.id.bt_ok).performClick();
            Looping.until(input::isFinishing, 5000);
        } finally {
            BasicService.URL = url;
            server.stop(0);
        }
        // The token from the response is saved to PrefStore once the page finishes.
        assertEquals("tok33", PrefStore.getToken(input));
        ActivateResultActivity result = next(input, ActivateResultActivity.class);
        // Only the date part of expirationTime follows the validity label.
        assertEquals(result.getString(R.string.validity_period) + "2099-01-01", text(result, R.id.tv_validity_period));
        result.findViewById(R.id.bt_to_measure).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hospitalChoiceIsSavedOnTheBackendAndTheShopLoadsTheStoreUrl() throws Exception {
        // Opened signed out with a hospital id of 1 already set, so the save goes straight to the
        // backend.
        ChoiceDoctorActivity refused = start(ChoiceDoctorActivity.class, "hospitalId", "1", "expirationTime", "2099-01-01 00:00:00");
        refused.findViewById(R.id.tv_right).performClick();   // signed out: the backend refuses the save
        // String.valueOf turns a null from toast() into "null" instead of throwing, so the polling
        // can begin before any message exists.
        Looping.until(() -> String.valueOf(toast()).endsWith("," + refused.getString(R.string.modify_fail)), 5000);
        assertFalse(refused.isFinishing());
        SignIn.newAccount("13800140034", null);
        ChoiceDoctorActivity choice = start(ChoiceDoctorActivity.class, "expirationTime", "2099-01-01 00:00:00");
        choice.findViewById(R.id.tv_right).performClick();
        // Without a hospital the save is refused on the page.
        assertEquals(choice.getString(R.string.select_hospital), toast());
        choice.findViewById(R.id.hospital_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView hospitals = dialog.findViewById(R.id.hospital_list);
        // The hospital list loads inside the dialog. Two hospitals are expected, and row 1 is the
        // one whose name then shows on the page.
        Looping.until(() -> hospitals.getAdapter().getCount() == 2, 5000);
        hospitals.performItemClick(null, 1, 0);
        dialog.findViewById(R.id.hospital_confirm_btn).performClick();
        assertEquals("中心医院", text(choice, R.id.hospital_name_msg));
        choice.findViewById(R.id.tv_right).performClick();
        Looping.until(choice::isFinishing, 5000);
        // A saved first choice moves on to ActivateResultActivity, and the profile read back
        // carries the hospital.
        assertEquals(ActivateResultActivity.class.getName(), shadowOf(choice).getNextStartedActivity().getComponent().getClassName());
        assertEquals("中心医院", SignIn.readProfile().organization.name);
        // Opened as a change, with hospital 2 and doctor 21 already chosen.
        ChoiceDoctorActivity change = start(ChoiceDoctorActivity.class, "hospitalId", "2", "hospitalName", "中心医院",
                "doctorId", "21", "doctorName", "张伟");
        change.findViewById(R.id.hospital_layout).performClick();
        ListView other = ShadowDialog.getLatestDialog().findViewById(R.id.hospital_list);
        Looping.until(() -> other.getAdapter().getCount() == 2, 5000);
        // Row 0 is the other hospital. Saving it stores that hospital and clears the doctor chosen
        // under the previous one.
        other.performItemClick(null, 0, 0);
        change.findViewById(R.id.tv_right).performClick();
        Looping.until(change::isFinishing, 5000);
        assertEquals("第一人民医院", SignIn.readProfile().organization.name);
        assertNull("no doctor of the other hospital", SignIn.readProfile().organizationUser);

        ShopActivity shop = start(ShopActivity.class);
        WebView page = (WebView) shop.findViewById(R.id.wv);
        // The shop loads the storeUrl the backend returns, here the first tutorial file.
        Looping.until(() -> (backend.getUrl() + "/api/files?filename=tutorial1.html").equals(shadowOf(page).getLastLoadedUrl()), 5000);
        // a link tapped in the shop is loaded by the shop, and the WebView is told not to load it again
        String link = backend.getUrl() + "/api/files?filename=tutorial2.html";
        // A proxy whose every method returns the link's Uri, which is enough for a client that
        // asks the request only for its URL.
        WebResourceRequest tapped = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(link));
        // true tells the WebView not to load the request itself, and the shop has already loaded
        // it, as the last loaded URL shows.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tapped));
        assertEquals(link, shadowOf(page).getLastLoadedUrl());

        // an empty store address: the shop's own default is loaded
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers the app info request with an empty storeUrl.
        server.createContext("/api/app/info", exchange -> {
            byte[] body = "{\"storeUrl\":\"\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = BasicService.URL;
        try {
            BasicService.URL = "http://127.0.0.1:" + server.getAddress().getPort();
            WebView fallback = (WebView) start(ShopActivity.class).findViewById(R.id.wv);
            Looping.until(() -> shadowOf(fallback).getLastLoadedUrl() != null, 5000);
            // With an empty storeUrl the shop falls back to its own built-in https address.
            assertTrue(shadowOf(fallback).getLastLoadedUrl().startsWith("https://h5.youzan.com/"));
        } finally {
            BasicService.URL = url;
            server.stop(0);
        }
    }
}
