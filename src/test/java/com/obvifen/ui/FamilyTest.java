package com.obvifen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.obvifen.Looping;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.model.AddUserModel;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.LocationModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.AddActivity;
import com.obvifen.ui.activity.AddFamilyActivity;
import com.obvifen.ui.activity.AgreeActivity;
import com.obvifen.ui.activity.FamilyReportTabActivity;
import com.obvifen.ui.activity.ReportDetailActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.fragment.FamilyFragment;
import com.obvifen.utils.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The family jobs: the Family tab, finding and asking a member, accepting, a member's reports and location. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FamilyTest {
    private final BackendStandIn backend = BackendStandIn.shared();
    private final BaseApplication app = BaseApplication.getInstance();

    /** The app's call answered: the body, or the failure message. */
    private static class Answer implements HttpCallback<AsynClient.HttpResponse> {
        String data, failure;

        @Override
        public void onSuccess(AsynClient.HttpResponse response) {
            data = response.data;
        }

        @Override
        public void onFailure(String msg, Throwable t) {
            failure = msg;
        }

        String await() throws Exception {
            Looping.until(() -> data != null || failure != null, 5000);
            assertNull(failure);
            return data;
        }
    }

    private void use(long accountId) {
        PrefStore.setToken(app, backend.issueToken(accountId));
        PrefStore.setAccountId(app, String.valueOf(accountId));
    }

    /** from asks to, as AddActivity sends it. */
    private void ask(long from, long to, String note) throws Exception {
        use(from);
        AddUserModel request = new AddUserModel();
        request.targetAccountId = String.valueOf(to);
        request.verificationInfo = note;
        Answer answer = new Answer();
        new UserService(app).addFamilly(request, answer);
        answer.await();
    }

    private void agree(long me, long requester) throws Exception {
        use(me);
        Answer answer = new Answer();
        new UserService(app).agreeAddRequest(String.valueOf(requester), answer);
        answer.await();
    }

    /** The requests sent to the signed-in account, as the backend holds them. */
    private String requestsOnBackend() throws Exception {
        Answer answer = new Answer();
        new UserService(app).getRequestRecords(answer);
        return answer.await();
    }

    /** The Family page (MainActivity's Family tab) hosted alone. */
    private static ActivityController<FragmentActivity> familyPage() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FamilyFragment()).commitNow();
        return host;
    }

    private static RecyclerView list(Activity activity, int id, int rows) throws Exception {
        RecyclerView list = activity.findViewById(id);
        Looping.until(() -> list.getChildCount() == rows, 5000);
        return list;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void toast(Activity activity, int id) throws Exception {
        String text = activity.getString(id);
        Looping.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void familyTabListsMembersAndTheRequestsSentToTheUserWithTheirState() throws Exception {
        long me = SignIn.newAccount("13700150001", "丙");
        long asker = SignIn.newAccount("13700150002", "甲");
        long member = SignIn.newAccount("13700150003", "乙");
        ask(asker, me, "我是甲");
        ask(member, me, "");
        agree(me, member);

        use(me);
        ActivityController<FragmentActivity> controller = familyPage();
        FragmentActivity page = controller.get();
        RecyclerView requests = list(page, R.id.rv_request, 2);
        RecyclerView members = list(page, R.id.rv_family, 1);
        View pending = requests.getChildAt(0);
        View added = requests.getChildAt(1);
        assertEquals("甲", text(pending, R.id.familly_user_name));
        assertEquals("我是甲", text(pending, R.id.familly_user_number));
        assertEquals("查看", text(pending, R.id.add_familly_btn));
        assertEquals("请求添加您为家人", text(added, R.id.familly_user_number));
        assertEquals("已添加", text(added, R.id.add_familly_btn));
        View row = members.getChildAt(0);
        assertEquals("乙", text(row, R.id.familly_user_name));
        assertEquals("13700150003", text(row, R.id.familly_user_number));

        added.performClick();
        assertNull(shadowOf(page).getNextStartedActivity());
        pending.performClick();
        assertEquals(String.valueOf(asker), ((AddUserModel) next(page, AgreeActivity.class).getSerializableExtra("AddUserModel")).accountId);
        row.findViewById(R.id.add_familly_btn).performClick();
        assertEquals(Long.valueOf(member), ((UserModel) next(page, FamilyReportTabActivity.class).getSerializableExtra("FamilyItem")).id);

        // every return reloads both lists, without appending the members already shown
        agree(me, asker);
        controller.pause().resume();
        Looping.until(() -> members.getAdapter().getItemCount() >= 2, 5000);
        assertEquals(2, members.getAdapter().getItemCount());
        assertEquals(View.GONE, page.findViewById(R.id.tv_family_empty).getVisibility());
    }

    @Test
    public void findsAUserByPhoneAndSendsANoteOfAtMost32Characters() throws Exception {
        long target = SignIn.newAccount("13700150011", "乙");
        long me = SignIn.newAccount("13700150012", "甲");
        FragmentActivity page = familyPage().get();
        page.findViewById(R.id.tv_add).performClick();
        Intent search = next(page, AddFamilyActivity.class);

        AddFamilyActivity find = Robolectric.buildActivity(AddFamilyActivity.class, search).setup().get();
        EditText phone = find.findViewById(R.id.et_phone);
        find.findViewById(R.id.bt_add_request).performClick();
        assertEquals(find.getString(R.string.number_empty_tip), ShadowToast.getTextOfLatestToast());
        phone.setText("13700150019");
        find.findViewById(R.id.bt_add_request).performClick();
        toast(find, R.string.add_family_empty);
        assertEquals(View.VISIBLE, find.findViewById(R.id.tv_empty).getVisibility());
        phone.setText("13700150011");
        find.findViewById(R.id.bt_add_request).performClick();
        Looping.until(find::isFinishing, 5000);

        AddActivity add = Robolectric.buildActivity(AddActivity.class, next(find, AddActivity.class)).setup().get();
        assertEquals("乙", text(add.getWindow().getDecorView(), R.id.tv_name));
        assertEquals("13700150011", text(add.getWindow().getDecorView(), R.id.tv_number));
        EditText note = add.findViewById(R.id.et_verification);
        String typed = "我是你的家人甲，请通过我的家人申请，以便查看彼此的心电报告和位置信";
        note.setText(typed);
        assertEquals(typed.substring(0, 32), note.getText().toString());
        assertEquals(add.getString(R.string.input_max_char), ShadowToast.getTextOfLatestToast());
        String token = PrefStore.getToken(app);
        PrefStore.setToken(app, "expired");
        add.findViewById(R.id.tv_right).performClick();   // refused: the screen stays for another try
        Looping.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(",添加家人失败"), 5000);
        assertFalse(add.isFinishing());
        PrefStore.setToken(app, token);
        add.findViewById(R.id.tv_right).performClick();
        toast(add, R.string.add_family_success);
        assertTrue(add.isFinishing());

        use(target);
        String sent = requestsOnBackend();
        assertTrue(sent, sent.contains("\"accountId\":\"" + me + "\"") && sent.contains(typed.substring(0, 32) + "\""));
        assertTrue(sent.contains("\"status\":\"1\""));
    }

    @Test
    public void aFailedSearchSaysSo() throws Exception {
        PrefStore.setToken(app, "expired");
        AddFamilyActivity find = Robolectric.buildActivity(AddFamilyActivity.class).setup().get();
        ((EditText) find.findViewById(R.id.et_phone)).setText("13700150021");
        find.findViewById(R.id.bt_add_request).performClick();
        toast(find, R.string.get_family_fail);
        assertFalse(find.isFinishing());
    }

    @Test
    public void acceptingARequestMarksItReadAndLinksBothAccounts() throws Exception {
        long asker = SignIn.newAccount("13700150031", "甲");
        long me = SignIn.newAccount("13700150032", "乙");
        ask(asker, me, "我是甲");
        use(me);
        ActivityController<FragmentActivity> controller = familyPage();
        FragmentActivity page = controller.get();
        list(page, R.id.rv_request, 1).getChildAt(0).performClick();
        Intent open = next(page, AgreeActivity.class);

        AgreeActivity agree = Robolectric.buildActivity(AgreeActivity.class, open).setup().get();
        assertEquals("甲", text(agree.getWindow().getDecorView(), R.id.tv_name));
        assertEquals("我是甲", text(agree.getWindow().getDecorView(), R.id.tv_verification));
        Looping.run(500);
        assertTrue(requestsOnBackend().contains("\"read\":true"));
        agree.findViewById(R.id.bt_agree).performClick();
        toast(agree, R.string.agree_add_success);
        assertTrue(agree.isFinishing());

        controller.pause().resume();
        assertEquals("甲", text(list(page, R.id.rv_family, 1).getChildAt(0), R.id.familly_user_name));
        Looping.until(() -> "已添加".equals(text(((RecyclerView) page.findViewById(R.id.rv_request)).getChildAt(0), R.id.add_familly_btn)), 5000);
        use(asker);
        assertEquals("乙", text(list(familyPage().get(), R.id.rv_family, 1).getChildAt(0), R.id.familly_user_name));

        // agreeing again: the backend has no pending request; the screen says so and stays
        use(me);
        AgreeActivity again = Robolectric.buildActivity(AgreeActivity.class, open).setup().get();
        again.findViewById(R.id.bt_agree).performClick();
        Looping.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("没有待处理的添加请求"), 5000);
        assertFalse(again.isFinishing());
    }

    @Test
    public void showsAMembersReportsAndLastLocationWithItsAddress() throws Exception {
        long me = SignIn.newAccount("13700150041", "甲");
        long member = SignIn.newAccount("13700150042", "乙");
        ask(me, member, "");
        agree(member, me);
        EcgDataModel record = new EcgDataModel();
        record.type = 1;
        Answer added = new Answer();
        new EcgDataService(app).addEcgData(record, added);
        int ecgId = new com.google.gson.Gson().fromJson(added.await(), EcgDataModel.class).id;
        backend.updateRecord(ecgId, "{\"score\":90,\"level\":\"正常\",\"timeend\":\"2024-05-01 10:00:00\"}");
        LocationModel location = new LocationModel();
        location.latitude = 31.2304;
        location.longitude = 121.4737;
        Answer saved = new Answer();
        new UserService(app).uploadLocation(location, saved);
        saved.await();

        use(me);
        FragmentActivity page = familyPage().get();
        list(page, R.id.rv_family, 1).getChildAt(0).findViewById(R.id.add_familly_btn).performClick();
        FamilyReportTabActivity tab = Robolectric.buildActivity(FamilyReportTabActivity.class,
                next(page, FamilyReportTabActivity.class)).setup().get();
        RecyclerView reports = list(tab, R.id.rv_report, 1);
        // the empty row shows until the reports arrive
        Looping.until(() -> reports.getChildAt(0).findViewById(R.id.tv_date) != null, 5000);
        reports.getChildAt(0).performClick();
        assertEquals(ecgId, next(tab, ReportDetailActivity.class).getIntExtra("ecgId", 0));

        TextView address = tab.findViewById(R.id.tv_address);
        Looping.until(() -> address.getText().length() > 0, 5000);
        assertEquals("北纬31.2304°, 东经121.4737° 附近号", address.getText().toString());
        tab.findViewById(R.id.ll_location).performClick();
        MapView map = tab.findViewById(R.id.mv);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.rl_location).getVisibility());
        assertEquals(2, map.getMap().getOverlays().size());
        assertEquals(31.2304, ((MarkerOptions) map.getMap().getOverlays().get(0)).getPosition().latitude, 1e-9);
    }

    @Test
    public void aMemberWithoutReportsOrLocationShowsBothEmptyViews() throws Exception {
        UserModel member = new UserModel();
        member.id = SignIn.newAccount("13700150051", "乙");
        SignIn.newAccount("13700150052", "甲");
        Intent open = new Intent(app, FamilyReportTabActivity.class).putExtra("FamilyItem", member);
        FamilyReportTabActivity tab = Robolectric.buildActivity(FamilyReportTabActivity.class, open).setup().get();
        Looping.until(() -> tab.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE, 5000);
        Looping.run(500);
        tab.findViewById(R.id.ll_location).performClick();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_location_empty).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.mv).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.rl_location).getVisibility());

        // closed on the location tab before the reports arrive: they are dropped
        ActivityController<FamilyReportTabActivity> left = Robolectric.buildActivity(FamilyReportTabActivity.class, open).create();
        left.get().findViewById(R.id.ll_location).performClick();
        left.destroy();
        Thread.sleep(1000);
        Looping.run(500);
    }
}
