/*
 * Robolectric tests for the profile form and the screens that each edit one of its fields. The
 * helpers start a screen with extras, open a sub-screen by tapping its row, and save it by
 * pressing tv_right. They then hand the result back to the form by hand, because Robolectric does
 * not pass a result from one built activity to another. SignIn.newAccount prepares an account and
 * SignIn.readProfile reads what was stored, so each test checks both the screen and the saved
 * profile. A userFlag of 2 opens the first-time form, which saves in one step and then opens Main.
 * A userFlag of 1 is edit mode, where each change is saved as it is made.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer.RoundedDrawable;
import com.obvifen.Looping;
import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.ui.SignIn;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileTest {
    private final BaseApplication app = BaseApplication.getInstance();

    /**
     * Extras come as alternating key and value pairs. An odd count runs past the end of the array,
     * and a value that is not Serializable fails the cast; the UserModel the tests pass goes
     * through this same cast.
     */
    static <T extends Activity> T start(Class<T> type, Object... extras) {
        Intent intent = new Intent(BaseApplication.getInstance(), type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra((String) extras[i], (java.io.Serializable) extras[i + 1]);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the row and builds the screen it starts. */
    static <T extends Activity> T open(Activity from, int row, Class<T> type) {
        // getNextStartedActivity consumes the intent the row started, so two opens in a row each
        // get their own screen. The class check fails at once when a row leads somewhere else.
        from.findViewById(row).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Presses the sub-screen's Save, waits until it finishes and hands its result back. */
    static void save(Activity from, Activity sub) throws Exception {
        sub.findViewById(R.id.tv_right).performClick();
        Looping.until(sub::isFinishing, 5000);
        // The sub-screen was built from the very intent the form started. That lets Robolectric
        // find the request code it was started for and deliver the sub-screen's result code and
        // data to the form.
        shadowOf(from).receiveResult(sub.getIntent(), shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Unlike the login helper, this one does not wait and may return null before any toast, which
     * is why it is polled through String.valueOf.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Writes a real 200 by 200 PNG and creates its folders first, so code that decodes the image
     * finds a valid file.
     */
    private static void writePng(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Chooses the avatar source, answers its request with data, crops, and waits until it is uploaded and shown. */
    private void changeAvatar(UserMessageActivity profile, int source, String action, Intent data) throws Exception {
        // The path is taken first so that a second avatar change waits for a path different from
        // the first one.
        String before = app.getUserModel().imagepath;
        profile.findViewById(R.id.user_head_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        Intent request = shadowOf(profile).getNextStartedActivity();
        assertEquals(action, request.getAction());
        shadowOf(profile).receiveResult(request, Activity.RESULT_OK, data);
        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop tool never runs here, so the test writes the cropped picture itself at the
        // output Uri the crop request named, and only then answers that request.
        writePng(new File(((Uri) crop.getParcelableExtra("output")).getPath()));
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent());
        Looping.until(() -> app.getUserModel().imagepath != null && !app.getUserModel().imagepath.equals(before)
                && ((ImageView) profile.findViewById(R.id.user_head_img)).getDrawable() instanceof RoundedDrawable, 5000);
    }

    @Test
    public void firstTimeFormNeedsTheNameThenSavesTheDefaultsAndOpensMain() throws Exception {
        // The account has no name, so the form must refuse to save until one is given.
        SignIn.newAccount("13800140011", null);
        UserMessageActivity form = start(UserMessageActivity.class, "userModel", app.getUserModel(), "userFlag", "2");

        form.findViewById(R.id.save).performClick();
        assertEquals(form.getString(R.string.enter_name), toast());
        UserNameActivity name = open(form, R.id.user_name_layout, UserNameActivity.class);
        type(name, R.id.name, "李四");
        save(form, name);
        form.findViewById(R.id.save).performClick();

        Looping.until(form::isFinishing, 5000);
        assertEquals(MainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PrefStore.isUserState(form));
        UserModel saved = SignIn.readProfile();
        assertEquals("李四", saved.fullName);
        // Untouched fields are saved with the form's defaults: gender 2, height 160, weight 50,
        // the allergy entry for none, and no pacemaker.
        assertEquals("2 160 50 无 false", saved.gender + " " + saved.height + " " + saved.weight + " " + saved.allergy + " " + saved.isPaceMaker);
    }

    @Test
    public void editModeSavesAvatarBirthdayAddressAndPacemakerAtOnce() throws Exception {
        SignIn.newAccount("13800140012", "王五");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        UserMessageActivity profile = start(UserMessageActivity.class, "userModel", app.getUserModel(), "userFlag", "1");

        // The camera answer carries no data, while the gallery answer carries the picked file's
        // Uri.
        changeAvatar(profile, R.id.camera_txt, MediaStore.ACTION_IMAGE_CAPTURE, null);
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.png");
        writePng(picked);
        changeAvatar(profile, R.id.from_gallery_txt, Intent.ACTION_PICK, new Intent().setData(Uri.fromFile(picked)));

        profile.findViewById(R.id.user_birthday_layout).performClick();
        // DatePicker months count from zero, so the 4 passed below is May and the saved date is
        // 1990-05-20.
        PopupWindow birthday = shadowOf(app).getLatestPopupWindow();
        ((DatePicker) birthday.getContentView().findViewById(R.id.dp_birthday)).updateDate(1990, 4, 20);
        birthday.getContentView().findViewById(R.id.txt_sure).performClick();
        // No selection is changed, so the address dialog's preselected province, city and district
        // are what get saved.
        profile.findViewById(R.id.user_address_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        profile.findViewById(R.id.user_pace_maker_layout).performClick();
        Dialog pace = ShadowDialog.getLatestDialog();
        pace.findViewById(R.id.tv_has_pace).performClick();
        pace.findViewById(R.id.bt_confirm).performClick();
        // The avatar, birthday, address and pacemaker edits save asynchronously, so the wait
        // covers the last of them before the profile is read back.
        Looping.until(() -> PrefStore.isPace(app) && app.getUserModel().dateOfBirth != null && app.getUserModel().city != null, 5000);

        UserModel saved = SignIn.readProfile();
        assertTrue(saved.imagepath.startsWith("/api/images?filename=avatar"));
        assertEquals("1990-05-20 北京市 北京市 朝阳区 true", saved.dateOfBirth + " " + saved.province + " " + saved.city
                + " " + saved.address + " " + saved.isPaceMaker);
        // Reopening the form from the saved model shows the same values, with the address shown as
        // city and district.
        UserMessageActivity reopened = start(UserMessageActivity.class, "userModel", saved, "userFlag", "1");
        assertEquals("1990-05-20|北京市 朝阳区|" + app.getString(R.string.already_worn), text(reopened, R.id.user_birthday_msg)
                + "|" + text(reopened, R.id.user_address_msg) + "|" + text(reopened, R.id.user_pace_maker_msg));
    }

    @Test
    public void eachFieldScreenSavesOnTheBackendAndReturnsItsValue() throws Exception {
        SignIn.newAccount("13800140013", "赵六");
        UserMessageActivity profile = start(UserMessageActivity.class, "userModel", app.getUserModel(), "userFlag", "1");

        UserNameActivity name = open(profile, R.id.user_name_layout, UserNameActivity.class);
        type(name, R.id.name, "赵小六");
        save(profile, name);
        UserSexActivity sex = open(profile, R.id.user_sex_layout, UserSexActivity.class);
        sex.findViewById(R.id.boy_layout).performClick();
        save(profile, sex);
        UserHeightActivity height = open(profile, R.id.user_height_layout, UserHeightActivity.class);
        // The field is emptied and then filled one key at a time because it checks its value on
        // each change.
        type(height, R.id.name, "");
        ((EditText) height.findViewById(R.id.name)).append("1");
        ((EditText) height.findViewById(R.id.name)).append("8");
        ((EditText) height.findViewById(R.id.name)).append("2");
        save(profile, height);
        UserWeightActivity weight = open(profile, R.id.user_weight_layout, UserWeightActivity.class);
        type(weight, R.id.name, "");
        ((EditText) weight.findViewById(R.id.name)).append("7");
        ((EditText) weight.findViewById(R.id.name)).append("2");
        save(profile, weight);
        UserLifeStyleActivity life = open(profile, R.id.user_life_style_layout, UserLifeStyleActivity.class);
        life.findViewById(R.id.smoke_true_layout).performClick();
        life.findViewById(R.id.sport1_layout).performClick();
        save(profile, life);
        AllergyActivity allergy = open(profile, R.id.user_allergy_layout, AllergyActivity.class);
        ListView list = (ListView) allergy.findViewById(R.id.allergy_list);
        // The allergy entries load asynchronously, and all five must be present before any
        // position can be tapped.
        Looping.until(() -> list.getAdapter().getCount() == 5, 5000);
        // Selecting positions 1 and 2 gives one comma-joined text, both on the form and in the
        // saved profile.
        list.performItemClick(null, 1, 0);
        list.performItemClick(null, 2, 0);
        save(profile, allergy);
        EmergencyContactActivity contact = open(profile, R.id.fl_emergency_number, EmergencyContactActivity.class);
        type(contact, R.id.et_emergency_name, "赵母");
        type(contact, R.id.et_emergency_number, "13900001111");
        save(profile, contact);

        assertEquals("赵小六 男 182 72 高血压,糖尿病 赵母", text(profile, R.id.user_name_msg) + " " + text(profile, R.id.user_sex_msg)
                + " " + text(profile, R.id.user_height_msg) + " " + text(profile, R.id.user_weight_msg) + " "
                + text(profile, R.id.user_allergy_msg) + " " + text(profile, R.id.tv_emergency_number));
        UserModel saved = SignIn.readProfile();
        // The boy choice is saved as gender 1, the smoking choice as true, and the first sport
        // choice as its label text.
        assertEquals("赵小六 1 182 72 true 经常运动 高血压,糖尿病 13900001111", saved.fullName + " " + saved.gender + " " + saved.height
                + " " + saved.weight + " " + saved.smoke + " " + saved.sport + " " + saved.allergy + " " + saved.emergencyContactsPhone);
    }
    @Test
    public void fieldScreensRefuseEmptyTooLongOutOfRangeAndBadInput() throws Exception {
        UserNameActivity name = start(UserNameActivity.class, "name", "", "userFlag", "2");
        name.findViewById(R.id.tv_right).performClick();
        assertEquals(name.getString(R.string.user_name_toast), toast());
        ((EditText) name.findViewById(R.id.name)).append("#");
        // The # is refused with a toast and removed, which leaves the field empty.
        assertEquals(name.getString(R.string.input_invalid) + "|", toast() + "|" + text(name, R.id.name));
        type(name, R.id.name, "一二三四五六七");
        // Seven characters are cut to the first six.
        assertEquals("一二三四五六", text(name, R.id.name));
        UserNameActivity refused = start(UserNameActivity.class, "name", "某人", "userFlag", "1");
        refused.findViewById(R.id.tv_right).performClick();   // signed out: the backend refuses the save
        Looping.until(() -> String.valueOf(toast()).endsWith(",修改姓名失败"), 5000);
        // A refused save keeps the screen open.
        assertFalse(refused.isFinishing());
        UserSexActivity sex = start(UserSexActivity.class, "userFlag", "2");
        sex.findViewById(R.id.tv_right).performClick();
        assertEquals(sex.getString(R.string.select_gender_toast), toast());

        UserHeightActivity height = start(UserHeightActivity.class, "height", "", "userFlag", "2");
        height.findViewById(R.id.tv_right).performClick();
        assertEquals(height.getString(R.string.user_height_enter_toast), toast());
        EditText field = (EditText) height.findViewById(R.id.name);
        field.append("26");
        // At 26 the field warns but keeps the digits.
        assertEquals(height.getString(R.string.user_height_input_type_toast), toast());
        field.append("2");
        field.append("6");
        field.append("0");
        // Each append is checked against the whole new value, so 262, 266 and 260 are each refused
        // with the maximum message and the field stays at 26.
        assertEquals(height.getString(R.string.user_height_max_toast) + " 26", toast() + " " + field.getText());
        field.getText().insert(0, "1");   // a digit put before the others is checked where it goes
        assertEquals("126", field.getText().toString());
        UserWeightActivity weight = start(UserWeightActivity.class, "weight", "20", "userFlag", "2");
        ((EditText) weight.findViewById(R.id.name)).append("1");
        // Appending 1 to 20 would make 201, which is over the maximum, so the field keeps 20.
        // Putting 1 in front instead gives 120, which is accepted.
        assertEquals(weight.getString(R.string.user_weight_max_toast) + " 20", toast() + " " + text(weight, R.id.name));
        ((EditText) weight.findViewById(R.id.name)).getText().insert(0, "1");
        assertEquals("120", text(weight, R.id.name));

        EmergencyContactActivity contact = start(EmergencyContactActivity.class, "userFlag", "2");
        contact.findViewById(R.id.tv_right).performClick();
        assertEquals(contact.getString(R.string.emergency_name_empty_toast), toast());
        type(contact, R.id.et_emergency_name, "母亲");
        contact.findViewById(R.id.tv_right).performClick();
        assertEquals(contact.getString(R.string.emergency_number_empty_toast), toast());
        type(contact, R.id.et_emergency_number, "23900001111");
        contact.findViewById(R.id.tv_right).performClick();
        // The eleven-digit number beginning with 2 is refused as a wrong phone number, and the
        // screen stays open.
        assertEquals(contact.getString(R.string.input_right_phonenumber), toast());
        assertFalse(contact.isFinishing());
        EmergencyContactActivity named = start(EmergencyContactActivity.class, "Name", "母亲", "userFlag", "2");   // no number yet
        assertEquals("母亲|", text(named, R.id.et_emergency_name) + "|" + text(named, R.id.et_emergency_number));

        AllergyActivity allergy = start(AllergyActivity.class, "allergy", "无", "userFlag", "2");
        ListView list = (ListView) allergy.findViewById(R.id.allergy_list);
        Looping.until(() -> list.getAdapter().getCount() == 5, 5000);
        allergy.findViewById(R.id.tv_right).performClick();   // the preselected entry, unchanged
        // Saving the preselected entry untouched returns its text together with its key.
        assertEquals("无 allergy-none", shadowOf(allergy).getResultIntent().getStringExtra("result") + " "
                + shadowOf(allergy).getResultIntent().getStringExtra("result_key"));
        list.performItemClick(null, 0, 0);   // "none" off: nothing selected
        allergy.findViewById(R.id.tv_right).performClick();
        assertEquals(allergy.getString(R.string.enter_past_medical_history), toast());
        list.performItemClick(null, 3, 0);
        list.performItemClick(null, 0, 0);   // "none" clears the others
        allergy.findViewById(R.id.tv_right).performClick();
        assertEquals("无 allergy-none", shadowOf(allergy).getResultIntent().getStringExtra("result") + " "
                + shadowOf(allergy).getResultIntent().getStringExtra("result_key"));
    }
}
