/*
 * Edits the user's profile. init fills the rows from a UserModel passed in the Intent, and each
 * row opens a sub-screen, popup, picker or dialog whose result lands in the update* fields, the
 * on-screen labels and the application-wide UserModel. The userFlag extra picks the mode: with "1"
 * the save button is hidden and birthday and address picks are posted at once, while otherwise
 * save posts everything in one updateUserInfo call. A pacemaker confirm is posted in either mode.
 * A head photo goes from camera or gallery to a crop into headCropPath, then to an upload followed
 * by an imagepath update.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.BirthDayPoPuWindow;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.ImageFileUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PathUtils;
import com.obvifen.utils.PrefStore;
import com.obvifen.utils.ToastUtils;
import com.lljjcoder.citypickerview.widget.b_2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * Registered in onCreate as the click listener of the rows, the cancel button and save; onClick
 * dispatches on the view id, and an id without a case does nothing.
 */
public class UserMessageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "UserMessageActivity";
    private ImageView cancelBtn;
    private ImageView userHeadImg;
    private FrameLayout useHeadLayout, userNameLayout,userSexLayout,userBirthdayLayout,userAddressLayout,
            userHeightLayout,userWeightLayout,userLifeStyleLayout,userAllergyLayout,
            userSleepQualityLayout,userPaceMakerLayout;
    private TextView userNameMsg,userSexMsg,userBirthdayMsg,userAddressMsg,
            userHeightMsg,userWeightMsg,userAllergyMsg,userSleepQualityMsg,userPaceMakerMsg,save;
    /**
     * Required-field markers: init shows only the name marker when userFlag is not "1" and hides
     * them all otherwise.
     */
    private TextView nameAsteriskImg,sexAsteriskImg,birthdayAsteriskImg,addressAsteriskImg,
            heightAsteriskImg,weightAsteriskImg,lifeAsteriskImg,allergyAsteriskImg,
            paceAsteriskImg,star_emergency;
    /**
     * Created anew by each createBirthDialog call; itemsBirthOnClick and the success callback of
     * updateBirth both read it, so they rely on that popup having been created first.
     */
    private BirthDayPoPuWindow menuBirthWindow;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each value
     * must differ from the rest. RESULT is the code of the crop step.
     */
    public static final int GALLERY = 161;
    public static final int CAMERA = 162;
    public static final int RESULT = 160;
    public static final int RESULT_NAME =163;
    public static final int RESULT_SEX =164;
    public static final int RESULT_HEIGHT =165;
    public static final int RESULT_WEIGHT =166;
    public static final int RESULT_LIFE_STYLE =167;
    public static final int RESULT_ALLERGY =168;
    public static final int RESULT_PACE =169;
    public static final int RESULT_EMERGENCY_CONTACT =170;

    /**
     * Sent as the outputX and outputY extras of the crop intent; they are static and not final, so
     * a change here applies to every later crop.
     */
    public static int output_X = 200;
    public static int output_Y = 200;
    /**
     * The crop intent writes here through imageCropUri, and the RESULT branch of onActivityResult
     * loads the bitmap from this same path, so the two must name one file.
     */
    String headCropPath = Environment.getExternalStorageDirectory() + "/ObviFen/head/head_crop.jpg";//剪切后图像
    /**
     * The camera writes the photo here through EXTRA_OUTPUT, and the CAMERA branch rebuilds a
     * content uri from this path to crop it.
     */
    String  cameraPath = Environment.getExternalStorageDirectory() + "/ObviFen/head/head_camera.jpg";//相机
    private Uri imageUri;
    /**
     * Null until a head-photo option is picked while external storage is mounted; cropRawPhoto
     * passes it as the crop output.
     */
    private Uri imageCropUri = null;
    /**
     * Pending profile values: init seeds them from the incoming model, the row callbacks overwrite
     * them, and updateAccount copies them into the model it sends, first re-reading name, sex,
     * birthday, height, weight and pacemaker from the labels.
     */
    private int updateSex;
    private int  updateWeight;
    private boolean updateSmoke;
    private boolean updateDrink;
    private int updateHeight;
    private String updateName;
    private String updateBirthDay;
    private String updateCity;
    private String updateProvice;
    private String updateAddress;
    private String updateAllergy;
    /**
     * Holds the "sport" extra of the life-style screen and is written to the application model,
     * whereas updateSportKey holds "sport_key" and is the value updateAccount sends; the key stays
     * null until that screen returns RESULT_OK.
     */
    private String updateSport;
    private  String updateSportKey;
    private boolean updatePaceMaker;
    /**
     * Server-side path returned by the upload; setHeadImg prefixes it with BasicService.URL.
     */
    String imagePath;
    /**
     * Recreated on each setHeadPortrait call; HeadPortraitClickListener dismisses whichever dialog
     * is currently held here.
     */
    AlertDialog headPortraitDialog = null;
    /**
     * Starts as the model from the Intent. Opening the life-style row replaces it with the
     * application model, and the RESULT_SEX branch checks it to decide whether to show
     * sex-specific defaults.
     */
    private UserModel userModel;
    /**
     * Used only by updatePhoto; the other senders each build their own UserService.
     */
    UserService userService = new UserService(this);
    UserInfoSetting userInfoSetting;
    /**
     * Mode string from the Intent. "1" hides save and posts birthday and address edits at once,
     * and "2" decides where updateAccount navigates after posting.
     */
    String userFlag;
    PaceMakerDialog paceMakerDialog;
    /**
     * Emergency contact handed to EmergencyContactActivity, read back from it and sent by
     * updateAccount.
     */
    private String emergencyName;
    private String emergencyNumber;
    private FrameLayout fl_emergency_number;
    private TextView tv_emergency_number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_message_layout);
        cancelBtn = (ImageView) findViewById(R.id.user_msg_cancel_btn);
        useHeadLayout = (FrameLayout) findViewById(R.id.user_head_layout);
        userNameLayout = (FrameLayout) findViewById(R.id.user_name_layout);
        userSexLayout = (FrameLayout) findViewById(R.id.user_sex_layout);
        userBirthdayLayout = (FrameLayout) findViewById(R.id.user_birthday_layout);
        userAddressLayout = (FrameLayout) findViewById(R.id.user_address_layout);
        userHeightLayout = (FrameLayout) findViewById(R.id.user_height_layout);
        userWeightLayout = (FrameLayout) findViewById(R.id.user_weight_layout);
        userLifeStyleLayout = (FrameLayout) findViewById(R.id.user_life_style_layout);
        userAllergyLayout = (FrameLayout) findViewById(R.id.user_allergy_layout);
        userSleepQualityLayout = (FrameLayout) findViewById(R.id.user_sleep_quality_layout);
        userPaceMakerLayout = (FrameLayout) findViewById(R.id.user_pace_maker_layout);

        userHeadImg = (ImageView) findViewById(R.id.user_head_img);
        userNameMsg = (TextView) findViewById(R.id.user_name_msg);
        userSexMsg = (TextView) findViewById(R.id.user_sex_msg);
        userBirthdayMsg = (TextView) findViewById(R.id.user_birthday_msg);
        userAddressMsg = (TextView) findViewById(R.id.user_address_msg);
        userHeightMsg = (TextView) findViewById(R.id.user_height_msg);
        userWeightMsg = (TextView) findViewById(R.id.user_weight_msg);
        userAllergyMsg = (TextView) findViewById(R.id.user_allergy_msg);
        userSleepQualityMsg = (TextView) findViewById(R.id.user_sleep_quality_msg);
        userPaceMakerMsg = (TextView) findViewById(R.id.user_pace_maker_msg);

        nameAsteriskImg = (TextView) findViewById(R.id.name_asterisk_img);
        sexAsteriskImg = (TextView) findViewById(R.id.sex_asterisk_img);
        birthdayAsteriskImg = (TextView) findViewById(R.id.birthday_asterisk_img);
        addressAsteriskImg = (TextView) findViewById(R.id.address_asterisk_img);
        heightAsteriskImg = (TextView) findViewById(R.id.height_asterisk_img);
        weightAsteriskImg = (TextView) findViewById(R.id.weight_asterisk_img);
        lifeAsteriskImg = (TextView) findViewById(R.id.life_asterisk_img);
        allergyAsteriskImg = (TextView) findViewById(R.id.allergy_asterisk_img);
        paceAsteriskImg = (TextView) findViewById(R.id.pace_asterisk_img);
        fl_emergency_number=(FrameLayout) findViewById(R.id.fl_emergency_number);
        tv_emergency_number = (TextView) findViewById(R.id.tv_emergency_number);
        star_emergency = (TextView) findViewById(R.id.star_emergency);

        save = (TextView) findViewById(R.id.save);
        cancelBtn.setOnClickListener(this);
        useHeadLayout.setOnClickListener(this);
        userNameLayout.setOnClickListener(this);
        userSexLayout.setOnClickListener(this);
        userBirthdayLayout.setOnClickListener(this);
        userAddressLayout.setOnClickListener(this);
        userHeightLayout.setOnClickListener(this);
        userWeightLayout.setOnClickListener(this);
        userLifeStyleLayout.setOnClickListener(this);
        userAllergyLayout.setOnClickListener(this);
        userSleepQualityLayout.setOnClickListener(this);
        userPaceMakerLayout.setOnClickListener(this);
        save.setOnClickListener(this);
        fl_emergency_number.setOnClickListener(this);
        // init runs last because it sets text and visibility on the views bound above.
        init();

    }


    /**
     * Splits on userFlag for marker visibility, then copies the Intent's UserModel into the labels
     * and update* fields. With no model it logs and returns, leaving the preset defaults and the
     * layout's head image in place.
     */
    private void init() {
        userInfoSetting = new UserInfoSetting();
        Intent intent = getIntent();
        userFlag = intent.getStringExtra("userFlag");
        if("1".equals(userFlag)){
            nameAsteriskImg.setVisibility(View.GONE);
            sexAsteriskImg.setVisibility(View.GONE);
            birthdayAsteriskImg.setVisibility(View.GONE);
            addressAsteriskImg.setVisibility(View.GONE);
            heightAsteriskImg.setVisibility(View.GONE);
            weightAsteriskImg.setVisibility(View.GONE);
            lifeAsteriskImg.setVisibility(View.GONE);
            allergyAsteriskImg.setVisibility(View.GONE);
            paceAsteriskImg.setVisibility(View.GONE);
            save.setVisibility(View.GONE);
            star_emergency.setVisibility(View.GONE);
        }else{
            nameAsteriskImg.setVisibility(View.VISIBLE);
            sexAsteriskImg.setVisibility(View.GONE);
            birthdayAsteriskImg.setVisibility(View.GONE);
            addressAsteriskImg.setVisibility(View.GONE);
            heightAsteriskImg.setVisibility(View.GONE);
            weightAsteriskImg.setVisibility(View.GONE);
            lifeAsteriskImg.setVisibility(View.GONE);
            allergyAsteriskImg.setVisibility(View.GONE);
            paceAsteriskImg.setVisibility(View.GONE);
            star_emergency.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.GONE);
            // These presets matter because updateAccount parses sex, height and weight from the
            // labels, so a user who taps save without touching those rows submits the female
            // defaults. updateAllergy is preset alongside the allergy label because the key, not
            // the label, is what gets sent.
            userSexMsg.setText(getString(R.string.female));
            userHeightMsg.setText(getString(R.string.female_height));
            userWeightMsg.setText(getString(R.string.female_weight));
            updateAllergy = "allergy-none";
            userAllergyMsg.setText(getString(R.string.allergy_none));
        }
        userModel  = (UserModel) intent.getSerializableExtra("userModel");
        if(userModel==null){
            Log.e(TAG,"UserModel  is null");
            return;
        }
        // setHeadImg shows the default image when imagepath is null.
        setHeadImg( userModel.imagepath);
        if(!TextUtils.isEmpty(userModel.fullName)){
            userNameMsg.setText(userModel.fullName);
            updateName = userModel.fullName;
        }
        // Gender 1 shows male and 2 female. Any other non-null value leaves the preset label but
        // is still stored in updateSex, which updateAccount later recomputes from the label
        // anyway.
        if(userModel.gender!=null){
            if(userModel.gender==1){
                userSexMsg.setText(getString(R.string.male));
            }else if(userModel.gender==2){
                userSexMsg.setText(getString(R.string.female));
            }
            updateSex = userModel.gender;
        }
        if(!TextUtils.isEmpty(userModel.dateOfBirth)){
            userBirthdayMsg.setText(userModel.dateOfBirth);
            updateBirthDay = userModel.dateOfBirth;
        }
        // The phone is copied only when the contact name is non-empty, and it may itself be null
        // or empty.
        if(!TextUtils.isEmpty(userModel.emergencyContacts)){
            tv_emergency_number.setText(userModel.emergencyContacts);
            emergencyName=userModel.emergencyContacts;
            emergencyNumber=userModel.emergencyContactsPhone;
        }
        // Builds the address label only when both province and city are set. With province "P",
        // city "P" and address "D" it reads "P D"; with "P", "C", "D" it reads "P C D". With
        // province "P" and city "P C", the province is skipped because the city contains it and
        // the address is skipped because the city contains a space, giving " P C".
        if(!TextUtils.isEmpty(userModel.province)&&!TextUtils.isEmpty(userModel.city)){
            updateProvice = userModel.province;
            updateCity = userModel.city;
            updateAddress = userModel.address;
            StringBuilder  s = new StringBuilder();
            if(updateProvice.equals(updateCity)){
                if(!TextUtils.isEmpty(updateCity)){
                    s.append(updateCity);
                }
                if(!TextUtils.isEmpty(updateAddress)){
                    s.append(" ");
                    s.append(updateAddress);
                }
            }else{
                if(!TextUtils.isEmpty(updateProvice)&&!updateCity.contains(updateProvice)){
                    s.append(updateProvice);
                }
                if(!TextUtils.isEmpty(updateCity)){
                    s.append(" ");
                    s.append(updateCity);
                }
                if(!TextUtils.isEmpty(updateAddress)&&!updateCity.contains(" ")){
                    s.append(" ");
                    s.append(updateAddress);
                }
            }
            userAddressMsg.setText(s.toString());
        }
        // Loaded height and weight replace the presets, which also keeps the RESULT_SEX branch
        // from swapping in sex-specific defaults later.
        if(userModel.height!=null){
            userHeightMsg.setText(String.valueOf(userModel.height));
            updateHeight = userModel.height;
        }
        if(userModel.weight!=null){
            userWeightMsg.setText(String.valueOf(userModel.weight)) ;
            updateWeight = userModel.weight;
        }
        if(!TextUtils.isEmpty(userModel.allergy)){
            userAllergyMsg.setText(userModel.allergy);
            updateAllergy = userModel.allergy;
        }
        // The model's Boolean fields may be null; null is read as false here and for smoke and
        // drink.
        updatePaceMaker = userModel.isPaceMaker != null ? userModel.isPaceMaker : false;
        if(updatePaceMaker){
            userPaceMakerMsg.setText(getString(R.string.already_worn));
        }else{
            userPaceMakerMsg.setText(getString(R.string.not_worn));
        }
        updateSmoke = userModel.smoke != null ? userModel.smoke : false;
        updateDrink = userModel.drink != null ? userModel.drink : false;
        // updateSport may stay null, and updateSportKey is not seeded from the model.
        updateSport  = userModel.sport;
    }

    /**
     * Redraws the pacemaker label from updatePaceMaker each time the screen comes back, and starts
     * the page and session timing that onPause ends.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"onResume-------");
        if(updatePaceMaker){
            userPaceMakerMsg.setText(getString(R.string.already_worn));
        }else{
            userPaceMakerMsg.setText(getString(R.string.not_worn));
        }
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void requestPermissionsLien() {

    }

    /**
     * Code 3 is the one the head row passes to requestPermission in onClick, so a granted camera
     * permission leads straight to the photo source dialog.
     */
    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);
        if(requestCode == 3){
            setHeadPortrait();
        }
    }

    /**
     * show() comes before setContentView because AlertDialog installs its own layout when first
     * shown. The window is then pinned to the bottom and stretched to the display width, and each
     * of the three options gets its own HeadPortraitClickListener.
     */
    public void setHeadPortrait() {
        headPortraitDialog = new AlertDialog.Builder(this, R.style.SetHeadPortraitDialog).create();
        headPortraitDialog.show();
        headPortraitDialog.getWindow().setContentView(R.layout.dialog_set_head_portrait_layout);
        headPortraitDialog.getWindow().setGravity(Gravity.BOTTOM);
        Display display = headPortraitDialog.getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = headPortraitDialog.getWindow().getAttributes();
        lp.width = display.getWidth();
        headPortraitDialog.getWindow().setAttributes(lp);
        headPortraitDialog.setCanceledOnTouchOutside(true);
        headPortraitDialog.getWindow().findViewById(R.id.camera_txt).setOnClickListener(new HeadPortraitClickListener());
        headPortraitDialog.getWindow().findViewById(R.id.from_gallery_txt).setOnClickListener(new HeadPortraitClickListener());
        headPortraitDialog.getWindow().findViewById(R.id.cancel_txt).setOnClickListener(new HeadPortraitClickListener());
    }
    /**
     * Handles the three options of the photo dialog; every option dismisses it.
     */
    class HeadPortraitClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.camera_txt:
                    // With storage mounted, the head directory is created and the crop output uri
                    // set. When storage is unmounted, the camera choice starts nothing because
                    // choseHeadImageFromCameraCapture repeats the check.
                    if (ImageFileUtil.isExternalStorageMounted()) {
                        ImageFileUtil.createHeadDir();
                        File imageFile = new File(cameraPath);
                        imageUri = Uri.fromFile(imageFile);//原始图像

                        File imageCropFile = new File(headCropPath);
                        imageCropUri = Uri.fromFile(imageCropFile);//剪切后图像
                    }
                    choseHeadImageFromCameraCapture();
                    headPortraitDialog.dismiss();
                    break;
                case R.id.from_gallery_txt:
                    // Unlike the camera option, the gallery picker opens even with storage
                    // unmounted, leaving imageCropUri as it was.
                    if (ImageFileUtil.isExternalStorageMounted()) {
                        ImageFileUtil.createHeadDir();
                        File imageCropFile = new File(headCropPath);
                        imageCropUri = Uri.fromFile(imageCropFile);
                    }
                    choseHeadImageFromGallery();
                    headPortraitDialog.dismiss();
                    break;
                case R.id.cancel_txt:
                    headPortraitDialog.dismiss();
                    break;
            }
        }
    }
    /**
     * 从图库中选取图片
     */
    private void choseHeadImageFromGallery() {
        // ACTION_PICK with an image type returns the chosen image's uri in the result data, which
        // the GALLERY branch reads.
        Intent intentFromGallery = new Intent();
        intentFromGallery.setType("image/*");
        intentFromGallery.setAction(Intent.ACTION_PICK);
        startActivityForResult(intentFromGallery, GALLERY);
    }

    /**
     * 启动手机相机拍摄照片作为头像
     */
    private void choseHeadImageFromCameraCapture() {
        // With EXTRA_OUTPUT the camera writes the full photo to cameraPath instead of returning it
        // in the result, which is why the CAMERA branch reads from that path.
        if (ImageFileUtil.isExternalStorageMounted()) {
            ImageFileUtil.createHeadDir();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(this, new File(cameraPath)));
            startActivityForResult(intent, CAMERA);
        }
    }

    //7.0以上调用相机需重新指定共享空间
    private static Uri getUriForFile(Context context, File file) {
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context.getApplicationContext(),BaseApplication.getInstance().FILE_PROVIDER, file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }
    /**
     *  根据uri的值来裁剪图片
     */
    public void cropRawPhoto (Uri uri) {

        // The grant flags let the crop app read a FileProvider content uri and write its output.
        // Aspect 1:1 asks for a square, and with return-data false the result arrives only as the
        // file at imageCropUri, which the RESULT branch reads back from headCropPath.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", output_X);
        intent.putExtra("outputY", output_Y);
        // 输出路径
        intent.putExtra("output", imageCropUri);
        intent.putExtra("return-data", false);

        Log.d(TAG,"RESULT==========");
        startActivityForResult(intent, RESULT);

    }

    private void updatePhoto(final Bitmap bitmap) {
        // Without a network the upload is not tried and only a toast is shown.
        if(!NetworkUtils.isNetworkAvailable()){
            Toast.makeText(this, getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        // The loading dialog is hidden in both callbacks; on success this happens right after the
        // follow-up updateUserInfo is started, without waiting for it.
        LoadingDialog.createLoadingDialog(this, getString(R.string.updating_head_photo));
        byte[] pngBytes = userInfoSetting.bitmapToBytes(bitmap);
        userService.uploadImage(pngBytes, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG,"头像上传成功");
                // The returned path goes to the application model and the view first. A second
                // request then sends a fresh UserModel with only imagepath assigned, and that
                // request's failure is only logged.
                imagePath = response.data;
                Log.d(TAG,"imagePath*==========" + imagePath);
                BaseApplication.getInstance().mUserModel.imagepath = imagePath;
                setHeadImg(imagePath);
                UserModel model = new UserModel();
                model.imagepath = imagePath;
                userService.updateUserInfo(model, new HttpCallback<AsynClient.HttpResponse>() {
                    @Override
                    public void onSuccess(AsynClient.HttpResponse response) {
                        Log.d(TAG,"修改用户信息成功--" + imagePath);
                    }

                    @Override
                    public void onFailure(String errorMessage, Throwable throwable) {
                        LogUtil.saveLog(UserMessageActivity.class, null, "updateUserInfo", "fail because of:" + errorMessage);
                    }
                });
                LoadingDialog.hideLoadingDialog();

            }

            @Override
            public void onFailure(String errorMessage, Throwable throwable) {
                // An upload failure hides the loading dialog and reports the server message with a
                // fixed suffix; the head image stays as it was.
                LogUtil.saveLog(UserMessageActivity.class, null, "updatePhoto", "fail because of:" + errorMessage);
                LoadingDialog.hideLoadingDialog();
                ToastUtils.show(UserMessageActivity.this,errorMessage + ",头像上传失败");
                Log.d(TAG,"头像上传失败");

            }
        });

    }

    /**
     * A null path shows the bundled default. Otherwise the path is appended to BasicService.URL,
     * so "/h/1.jpg" loads BasicService.URL + "/h/1.jpg". The default shows while loading, for an
     * empty uri or on failure, and the image is cached in memory and on disk and drawn with corner
     * radius 120.
     */
    private void setHeadImg(String imagePath){
        if(imagePath!=null){
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.default_head_img)            //设置图片在下载期间显示的图片
                    .showImageForEmptyUri(R.mipmap.default_head_img)    //设置图片Uri为空或是错误的时候显示的图片
                    .showImageOnFail(R.mipmap.default_head_img)           //设置图片加载/解码过程中错误时候显示的图片
                    .cacheInMemory(true)    //设置下载的图片是否缓存在内存中
                    .cacheOnDisk(true)    //设置下载的图片是否缓存在SD卡中
                    .displayer(new RoundedBitmapDisplayer(120))  //设置成圆角图片     //设置圆角半径
                    .build();
            ImageLoader.getInstance().displayImage(BasicService.URL + imagePath,
                    userHeadImg, options);
        }else{
            userHeadImg.setImageResource(R.mipmap.default_head_img);
        }

    }

    private void createBirthDialog() {
        // The popup receives itemsBirthOnClick for its buttons and the current updateBirthDay.
        menuBirthWindow = new BirthDayPoPuWindow(this, itemsBirthOnClick,updateBirthDay);
        //显示窗口
        menuBirthWindow.showAtLocation((View) this.findViewById(R.id.user_msg_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
        // Dims the activity to alpha 0.7 while the popup is open. The dismiss listener below
        // restores 1, so every way of closing the popup has to go through dismiss.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);
        //弹窗关闭时恢复窗口透明度
        menuBirthWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }
    //为弹出窗口实现监听类
    private View.OnClickListener  itemsBirthOnClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Dismissing before the switch closes the popup whichever button was hit; the back
            // case adds nothing more.
            menuBirthWindow.dismiss();
            switch (v.getId()) {
                case R.id.txt_back:
                    menuBirthWindow.dismiss();
                    break;
                case R.id.txt_sure:
                    // The chosen date is shown at once but is posted only with userFlag "1";
                    // otherwise updateAccount picks it up from the label when saving.
                    updateBirthDay = menuBirthWindow.getBirthDay();
                    Log.e("///////","生日 "+updateBirthDay);
                    userBirthdayMsg.setText(updateBirthDay);
                    if("1".equals(userFlag)){
                        updateBirth(updateBirthDay);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * 选择地址
     */
    private void chooseAddress(){
        // Builds the picker from fixed settings and attaches a listener; onCancel leaves every
        // field unchanged.
        final b_2 cityPicker = new b_2.a_2(UserMessageActivity.this)
                .c(15)
                .b("#000000")
                .a(1879048192)
                .d("北京市")
                .e("北京市")
                .f("朝阳区")
                .b(Color.parseColor("#000000"))
                .b(true)
                .c(false)
                .d(false)
                .d(5)
                .e(18)
                .g("#333333")
                .h("#333333")
                .a();
        cityPicker.a();
        //监听方法，获取选择结果
        cityPicker.a(new b_2.b_3() {
            @Override
            public void onSelected(String... citySelected) {
                //省份
                updateProvice = citySelected[0];
                //城市
                updateCity = citySelected[1];
                //区县
                updateAddress = citySelected[2];

                // The selection array carries province, city and district at indexes 0 to 2. When
                // province equals city only city and district show, so "A", "A", "D" reads "A D"
                // and "P", "C", "D" reads "P C D". The values are posted only with userFlag "1".
                if(updateProvice.equals(updateCity)){
                    userAddressMsg.setText(updateCity + " " + updateAddress);
                }else{
                    userAddressMsg.setText(updateProvice + " " + updateCity + " " + updateAddress);
                }

                if("1".equals(userFlag)){
                    updateAddress(updateProvice,updateCity,updateAddress);
                }
            }

            @Override
            public void onCancel() {
            }
        });

    }

    private void createPaceDialog() {
        // Builds a two-option dialog in which the selected option carries select_true_img as its
        // left drawable; the initial marks follow updatePaceMaker.
        View view = LayoutInflater.from(this).inflate(R.layout.pace_maker_layout, null);
        TextView tv_no_pace, tv_has_pace, bt_cancel, bt_confirm;
        tv_no_pace = (TextView) view.findViewById(R.id.tv_no_pace);
        tv_has_pace = (TextView) view.findViewById(R.id.tv_has_pace);
        bt_cancel = (TextView) view.findViewById(R.id.bt_cancel);
        bt_confirm = (TextView) view.findViewById(R.id.bt_confirm);
        paceMakerDialog = new PaceMakerDialog(UserMessageActivity.this, view);
        if(updatePaceMaker){
            tv_no_pace.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.mipmap.select_false_img), null, null, null);
            tv_has_pace.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.mipmap.select_true_img), null, null, null);
        }else{
            tv_no_pace.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.mipmap.select_true_img), null, null, null);
            tv_has_pace.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.mipmap.select_false_img), null, null, null);
        }
        // Each tap changes updatePaceMaker and the row label at once, so cancel closes the dialog
        // without undoing the choice, and updateAccount later reads that label.
        tv_no_pace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_no_pace.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(R.mipmap.select_true_img), null, null, null);
                tv_has_pace.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(R.mipmap.select_false_img), null, null, null);
                updatePaceMaker = false;
                userPaceMakerMsg.setText(getString(R.string.not_worn));
            }
        });
        tv_has_pace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_no_pace.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(R.mipmap.select_false_img), null, null, null);
                tv_has_pace.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(R.mipmap.select_true_img), null, null, null);
                updatePaceMaker = true;
                userPaceMakerMsg.setText(getString(R.string.already_worn));
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paceMakerDialog.dismiss();
            }
        });
        // Confirm posts the current value in either mode and dismisses; updatePace's success
        // callback dismisses the same dialog again.
        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePace(updatePaceMaker);
                paceMakerDialog.dismiss();
            }
        });
        paceMakerDialog.show();

    }

    /**
     * On success the application model and PrefStore both take the new value. On failure the local
     * field and label keep it and a toast reports the error.
     */
    private void updatePace(final boolean isPace) {
        UserService userService = new UserService(this);
        userService.updatePace(isPace, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                //UPDATE_STATE_SUCCESS
                Log.d(TAG,"Update pace state success ,state=" + isPace);
                BaseApplication.getInstance().getUserModel().isPaceMaker = isPace;
                PrefStore.setPace(UserMessageActivity.this,isPace);
                paceMakerDialog.dismiss();
            }

            @Override
            public void onFailure(String errorMessage, Throwable throwable) {
                //Update Fail
                Log.d(TAG,"Update pace state fail ,state=" + isPace);
                LogUtil.saveLog(UserMessageActivity.class, null, "updatePace", "fail because of:" + errorMessage);
                ToastUtils.show(UserMessageActivity.this,errorMessage + "," + getString(R.string.modify_fail));
            }
        });

    }

    private void updateAddress(final String province, final String city, String address){
        UserService userService = new UserService(this);
        // On success only province and city are written to the application model; the district
        // passed as address is sent but not stored locally.
        userService.updateAddress(province, city, address,new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
               //UPDATE_STATE_SUCCESS
                BaseApplication.getInstance().getUserModel().province = province;
                BaseApplication.getInstance().getUserModel().city = city;

            }

            @Override
            public void onFailure(String errorMessage, Throwable throwable) {
                //Update Fail
                LogUtil.saveLog(UserMessageActivity.class, null, "updateAddress", "fail because of:" + errorMessage);
                ToastUtils.show(UserMessageActivity.this,errorMessage + "," + getString(R.string.modify_fail));

            }
        });
    }
    private void updateBirth(final String birthday){
        UserService userService = new UserService(this);
        // On success the application model takes updateBirthDay, which holds the same date passed
        // as birthday because the sure button sets it just before this call.
        userService.updateBirth(birthday, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                //UPDATE_STATE_SUCCESS
                menuBirthWindow.dismiss();
                BaseApplication.getInstance().getUserModel().dateOfBirth = updateBirthDay;

            }

            @Override
            public void onFailure(String errorMessage, Throwable throwable) {
                //Update Fail
                LogUtil.saveLog(UserMessageActivity.class, null, "updateBirth", "fail because of:" + errorMessage);
                ToastUtils.show(UserMessageActivity.this,errorMessage + "," + getString(R.string.modify_fail));

            }
        });

    }

    @Override
    public void onClick(View v) {
        // Each row either opens a sub-screen, passing the current label text and userFlag for
        // onActivityResult to handle, or opens a local picker or dialog.
        switch (v.getId()) {
            case R.id.user_msg_cancel_btn:
                UserMessageActivity.this.finish();
                break;
            case R.id.user_head_layout:
                // Permission code 3 is matched in permissionSuccess, which opens the photo source
                // dialog.
                requestPermission(new String[]{Manifest.permission.CAMERA}, 3);
                break;
            case R.id.user_name_layout:
                Intent name = new Intent(UserMessageActivity.this, UserNameActivity.class);
                name.putExtra("name", userNameMsg.getText().toString());
                name.putExtra("userFlag", userFlag);
                startActivityForResult(name, RESULT_NAME);
                break;
            case R.id.user_sex_layout:
                Intent sex = new Intent(UserMessageActivity.this, UserSexActivity.class);
                sex.putExtra("user_sex",userSexMsg.getText().toString());
                sex.putExtra("userFlag", userFlag);
                startActivityForResult(sex, RESULT_SEX);
                break;
            case R.id.user_birthday_layout:

                createBirthDialog();
                break;
            case R.id.user_address_layout:
                chooseAddress();
                break;
            case R.id.user_height_layout:
                Intent height = new Intent(UserMessageActivity.this, UserHeightActivity.class);
                height.putExtra("height",userHeightMsg.getText().toString());
                height.putExtra("userFlag", userFlag);
                startActivityForResult(height, RESULT_HEIGHT);
                break;
            case R.id.user_weight_layout:
                Intent weight = new Intent(UserMessageActivity.this, UserWeightActivity.class);
                weight.putExtra("weight",userWeightMsg.getText().toString());
                weight.putExtra("userFlag", userFlag);
                startActivityForResult(weight, RESULT_WEIGHT);
                break;
            case R.id.user_life_style_layout:
                Intent lifeStyle = new Intent(UserMessageActivity.this, UserLifeStyleActivity.class);
                // Unlike the other rows, the life-style screen is fed from the application model,
                // which also replaces the userModel field read later by the RESULT_SEX branch.
                // With no application model only userFlag is passed.
                userModel = BaseApplication.getInstance().getUserModel();
                if(userModel != null){
                    lifeStyle.putExtra("smoke", userModel.smoke);
                    lifeStyle.putExtra("drink",userModel.drink);
                    lifeStyle.putExtra("sport",userModel.sport);
                }
                lifeStyle.putExtra("userFlag", userFlag);
                startActivityForResult(lifeStyle, RESULT_LIFE_STYLE);
                break;
            case R.id.user_allergy_layout:
                Intent allergy = new Intent(UserMessageActivity.this, AllergyActivity.class);
                allergy.putExtra("allergy",userAllergyMsg.getText().toString());
                allergy.putExtra("userFlag", userFlag);
                startActivityForResult(allergy, RESULT_ALLERGY);
                break;
            case R.id.user_pace_maker_layout:
                createPaceDialog();
                break;
            case R.id.fl_emergency_number:
                Intent intent = new Intent(UserMessageActivity.this, EmergencyContactActivity.class);
                // Name and number may be null when the incoming model had no contact.
                intent.putExtra("Name", emergencyName);
                intent.putExtra("Number", emergencyNumber);
                intent.putExtra("userFlag", userFlag);
                startActivityForResult(intent, RESULT_EMERGENCY_CONTACT);
                break;
            case R.id.save:
                // Save is refused with a toast while the name label is empty.
                String fullName = userNameMsg.getText().toString();
                if(TextUtils.isEmpty(fullName)){
                    ToastUtils.show(this,getString(R.string.enter_name));
                    return;
                }
                updateAccount();
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel from any sub-screen, picker, camera or crop step stops here. Other result codes
        // go on, and the photo and emergency branches do not check for RESULT_OK.
        if (resultCode == RESULT_CANCELED) {
            Log.d(TAG,"RESULT_CANCELED==========");
            return;
        }
        switch (requestCode) {
            case GALLERY:
                if (data == null) { // 判断是否选择了图片
                    return;
                }else{
                    // On Android 7.0 and above the picked uri is turned into a file path and
                    // rewrapped as a FileProvider uri. getUriForFile throws
                    // IllegalArgumentException for a file outside the provider's roots, in which
                    // case contentUri stays null and no crop starts.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) { //如果在Android7.0以上，使用FileProvider获取Uri
                        File file =new File(PathUtils.getPathFromUri(getApplicationContext(),data.getData()));
                        Uri contentUri = null;
                        try {
                            contentUri = FileProvider.getUriForFile(getApplicationContext(),BaseApplication.getInstance().FILE_PROVIDER,file);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        if(contentUri!=null){
                            cropRawPhoto(contentUri); //裁剪图片
                        }
                    }else { //否则直接使用返回的Uri
                        Uri uri =data.getData();
                        cropRawPhoto(uri); //裁剪图片
                    }
                }
                break;
            case CAMERA:
                // The camera file is always wrapped in a FileProvider uri here, whatever the
                // Android version.
                Uri contentUri  = FileProvider.getUriForFile(getApplicationContext(),BaseApplication.getInstance().FILE_PROVIDER,new File(cameraPath));
                cropRawPhoto (contentUri); //裁剪图片
                break;
            case RESULT:
                // The crop result is read back from headCropPath rather than from data, since the
                // crop intent was asked not to return data.
                Bitmap bitmap = ImageFileUtil.loadBitmap(headCropPath);
                if (bitmap != null) {
                    updatePhoto(bitmap);
                }
                break;
            case RESULT_NAME:
                if(resultCode==RESULT_OK){
                    // Here a new name only updates the field, the label and the application model.
                    updateName = data.getStringExtra("user_name");
                    userNameMsg.setText(updateName);
                    BaseApplication.getInstance().getUserModel().fullName = updateName;
                }
                break;
            case RESULT_SEX:

                if(resultCode==RESULT_OK){
                    // A missing extra reads as 1. Sex-specific height and weight defaults replace
                    // the labels only when userModel or its height or weight is null, so values
                    // loaded from a full profile are kept. Codes other than 1 and 2 change nothing
                    // on screen.
                    updateSex = data.getIntExtra("sex", 1);
                    if(updateSex == 1){//男
                        userSexMsg.setText(getString(R.string.male));
                        if(userModel==null||userModel.weight==null||userModel.height==null){
                            userWeightMsg.setText(getString(R.string.male_weight));
                            userHeightMsg.setText(getString(R.string.male_height));
                        }
                        BaseApplication.getInstance().getUserModel().gender = 1;
                    }else if(updateSex == 2){//女
                        userSexMsg.setText(getString(R.string.female));
                        BaseApplication.getInstance().getUserModel().gender = 2;
                        if(userModel==null||userModel.weight==null||userModel.height==null){
                            userWeightMsg.setText(getString(R.string.female_weight));
                            userHeightMsg.setText(getString(R.string.female_height));
                        }
                    }
                }
                break;
            case RESULT_HEIGHT:
                if(resultCode==RESULT_OK){
                    // The screen returns height as a string, which is parsed to an int before
                    // going to the field, label and application model; the weight branch below
                    // does the same.
                    updateHeight = Integer.valueOf(data.getStringExtra("user_height")) ;
                    userHeightMsg.setText(String.valueOf(updateHeight)) ;
                    BaseApplication.getInstance().getUserModel().height = updateHeight;
                }

                break;
            case RESULT_WEIGHT:
                if(resultCode==RESULT_OK){
                    updateWeight = Integer.valueOf(data.getStringExtra("user_weight")) ;
                    userWeightMsg.setText(String.valueOf(updateWeight)) ;
                    BaseApplication.getInstance().getUserModel().weight = updateWeight;
                }
                break;
            case RESULT_LIFE_STYLE:
                if(resultCode==RESULT_OK){
                    // Missing extras read as false and null.
                    updateSmoke = data.getBooleanExtra("smoke", false);
                    updateDrink = data.getBooleanExtra("drink", false);
                    updateSport = data.getStringExtra("sport");
                    updateSportKey = data.getStringExtra("sport_key");
                    BaseApplication.getInstance().getUserModel().smoke = updateSmoke;
                    BaseApplication.getInstance().getUserModel().drink = updateDrink;
                    BaseApplication.getInstance().getUserModel().sport = updateSport;
                }
                break;
            case RESULT_ALLERGY:
                if(resultCode==RESULT_OK){
                    String result = data.getStringExtra("result");
                    String result_key = data.getStringExtra("result_key");
                    // The key goes to updateAllergy, which updateAccount sends, while the text
                    // goes to the label and application model. Each is applied only when
                    // non-empty, so an empty result keeps the earlier one.
                    if(!TextUtils.isEmpty(result_key)){
                        updateAllergy = result_key;
                    }
                    if(!TextUtils.isEmpty(result)){
                        userAllergyMsg.setText(result);
                        BaseApplication.getInstance().getUserModel().allergy = result;
                    }

                }
                break;
            case RESULT_EMERGENCY_CONTACT:
                // The contact is copied to the fields, the application model and the label; only
                // the name is shown.
                String name = data.getStringExtra("Name");
                String number = data.getStringExtra("Number");
                emergencyName=name;
                emergencyNumber=number;
                BaseApplication.getInstance().getUserModel().emergencyContacts = emergencyName;
                BaseApplication.getInstance().getUserModel().emergencyContactsPhone = emergencyNumber;
                tv_emergency_number.setText(name);
                break;
            default:
                break;
        }
    }

    private void updateAccount() {
        // Builds a fresh UserModel rather than editing the incoming one, with the account id from
        // PrefStore parsed as a Long.
        Log.d(TAG,"保存 accountid--" + PrefStore.getAccountId(this));
        UserService userService = new UserService(this);
        UserModel userModel = new UserModel();
        userModel.id = Long.valueOf(PrefStore.getAccountId(this));
        updateName = userNameMsg.getText().toString();
        // Sex comes from the label: the female string gives 2 and any other text gives 1.
        if(getString(R.string.female).equals(userSexMsg.getText().toString())){
            updateSex = 2;
        }else{
            updateSex = 1;
        }
        updateBirthDay = userBirthdayMsg.getText().toString();
        // Height and weight are parsed from the labels, so the label "170" gives 170. These labels
        // hold a loaded value, a returned value or a default string resource.
        updateHeight = Integer.valueOf(userHeightMsg.getText().toString()) ;
        updateWeight = Integer.valueOf(userWeightMsg.getText().toString()) ;
        String paceState = userPaceMakerMsg.getText().toString();
        // A pacemaker label matching neither string leaves updatePaceMaker as it was.
        if(getString(R.string.not_worn).equals(paceState)){
            updatePaceMaker = false;
        }else if(getString(R.string.already_worn).equals(paceState)){
            updatePaceMaker = true;
        }

        userModel.fullName = updateName;
        userModel.gender = updateSex;
        userModel.dateOfBirth = updateBirthDay;
        // The country is always the same fixed literal, and sport is sent as updateSportKey rather
        // than updateSport.
        userModel.country = "中国";
        userModel.province = updateProvice;
        userModel.city = updateCity;
        userModel.address = updateAddress;
        userModel.height = updateHeight;
        userModel.weight = updateWeight;
        userModel.smoke = updateSmoke;
        userModel.drink = updateDrink;
        userModel.sport = updateSportKey;
        userModel.allergy = updateAllergy;
        userModel.isPaceMaker = updatePaceMaker;
        userModel.emergencyContacts=emergencyName;
        userModel.emergencyContactsPhone=emergencyNumber;
        // Both outcomes close the screen. With userFlag "2", success marks the user state true in
        // PrefStore and opens MainActivity, while failure marks it false and opens LoginActivity
        // after a toast.
        userService.updateUserInfo(userModel, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG,"保存信息成功");
                if("2".equals(userFlag)){
                    PrefStore.setUserState(UserMessageActivity.this, true);
                    Intent intent = new Intent(UserMessageActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                UserMessageActivity.this.finish();
            }

            @Override
            public void onFailure(String errorMessage, Throwable throwable) {
                LogUtil.saveLog(UserMessageActivity.class, null, "updateUserInfo", "fail because of:" + errorMessage);
                Log.d(TAG,"保存信息失败");
                ToastUtils.show(UserMessageActivity.this,errorMessage);
                if("2".equals(userFlag)){
                    PrefStore.setUserState(UserMessageActivity.this, false);
                    Intent intent = new Intent(UserMessageActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                UserMessageActivity.this.finish();
            }
        });
    }


}
