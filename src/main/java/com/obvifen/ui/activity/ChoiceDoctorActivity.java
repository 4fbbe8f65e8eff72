/*
 * Lets the user pick a hospital, and optionally a doctor, and save that choice to the account.
 * onCreate requests the hospital list and fills the labels and ids in advance from the starting
 * intent. Tapping the hospital row opens a dialog over hospitalList, tapping an entry stores its
 * id and name, and the save text calls updateAccount only once a hospital id is set.
 * selectHospitalOrDoctor tells the shared HospitalAdapter which list to read, so each dialog sets
 * it before building its adapter. When the intent carries expirationTime, back is consumed, and a
 * successful save opens ActivateResultActivity before this screen closes.
 */
package com.obvifen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvifen.R;
import com.obvifen.model.Doctor;
import com.obvifen.model.Hospital;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice doctor activity.
 */
public class ChoiceDoctorActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ChoiceDoctorActivity";
    //title
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;

    private HospitalAdapter hospitalAdapter;
    /**
     * The entries tapped last; only their ids and names are copied into the fields below, and
     * those fields are what get saved.
     */
    private Hospital selectHospital;
    private Doctor selectDoctor;
    private FrameLayout hospitalLayout;
    private FrameLayout doctorLayout;
    private TextView hospitalNameMsg;
    private TextView doctorNameMsg;
    private List<Hospital> hospitalList = new ArrayList<Hospital>();
    private List<Doctor> doctorList = new ArrayList<Doctor>();
    /**
     * Starts at 0, and HospitalAdapter treats every value other than 1 as the doctor list.
     */
    private int selectHospitalOrDoctor;//1：选择医院 2：选择医生
    PaceMakerDialog hospitalDialog, doctorDialog;
    /**
     * Values handed in by the caller, copied into the label texts and into doctorId and hospitalId
     * only when non-empty.
     */
    String intentDoctorId, intentDoctorName, intentHospitalId, intentHospitalName;

    /**
     * When non-empty, this value blocks the back key and is forwarded to ActivateResultActivity
     * after a successful save.
     */
    String expirationTime;

    /**
     * The current choice. hospitalId must be set before saving, and doctorId is sent only when
     * non-empty. hospitalName is also written into the cached user model after saving.
     */
    String doctorName;
    String hospitalName;
    String doctorId;
    String hospitalId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choice_doctor_layout);
        initTitleBar();

        hospitalLayout = (FrameLayout) findViewById(R.id.hospital_layout);
        doctorLayout = (FrameLayout) findViewById(R.id.doctor_layout);
        hospitalNameMsg = (TextView) findViewById(R.id.hospital_name_msg);
        doctorNameMsg = (TextView) findViewById(R.id.doctor_name_msg);

        hospitalLayout.setOnClickListener(this);
        doctorLayout.setOnClickListener(this);

        // Requested before the intent is read. If a dialog is already open when the response
        // arrives, the success callback refreshes it.
        getHospitalList();

        Intent intent = getIntent();
        intentDoctorName = intent.getStringExtra("doctorName");
        intentHospitalName = intent.getStringExtra("hospitalName");
        intentDoctorId = intent.getStringExtra("doctorId");
        intentHospitalId = intent.getStringExtra("hospitalId");
        expirationTime = intent.getStringExtra("expirationTime");
        // Each intent value is applied only when non-empty, so a missing extra keeps the layout's
        // hint and leaves the matching id null.
        if (!TextUtils.isEmpty(intentDoctorName)) {
            doctorNameMsg.setText(intentDoctorName);
        }
        if (!TextUtils.isEmpty(intentHospitalName)) {
            hospitalNameMsg.setText(intentHospitalName);
        }
        if (!TextUtils.isEmpty(intentDoctorId)) {
            doctorId = intentDoctorId;
        }
        if (!TextUtils.isEmpty(intentHospitalId)) {
            hospitalId = intentHospitalId;
        }
        doctorLayout.setVisibility(View.GONE);
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        // Both icons are hidden and tv_right becomes the save button, whose clicks go through this
        // activity's onClick.
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.title_select_hospital);
        iv_left.setVisibility(View.GONE);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and resume are reported to the Umeng analytics agent here, and onPause sends
        // the matching end and pause, so the two must stay paired.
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
    public void onClick(View v) {
        // One handler serves the save text and both picker rows, dispatched by view id.
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.hospital_layout:
                // Opening the hospital picker resets the doctor, its label and its id, since a
                // doctor belongs to one hospital.
                selectHospitalOrDoctor = 1;
                doctorNameMsg.setHint(R.string.select_doctor);
                doctorNameMsg.setText("");
                doctorId = null;
                createHispitalDialog();
                break;
            case R.id.doctor_layout:
                // A null or empty doctor list only shows a toast, so the doctor dialog never opens
                // with no entries.
                if (doctorList == null || doctorList.size() == 0) {
                    ToastUtils.show(this, getString(R.string.select_doctor_empty));
                    return;
                }
                selectHospitalOrDoctor = 2;
                createDoctorDialog();
                break;
            case R.id.tv_right:
                // Saving requires a hospital id, while a doctor id may be absent.
                if (TextUtils.isEmpty(hospitalId)) {
                    ToastUtils.show(this, getString(R.string.select_hospital));
                } else {
                    updateAccount();
                }
                break;
        }
    }

    /**
     * 创建选择医院的dialog
     */
    private void createHispitalDialog() {
        //加载布局
        View hospitalView = LayoutInflater.from(this).inflate(R.layout.hospital_layout, null);
        // A new dialog and a new adapter are built each time this opens. The adapter replaces
        // hospitalAdapter, so later list refreshes reach the dialog that is showing.
        ListView hospitalListView = (ListView) hospitalView.findViewById(R.id.hospital_list);
        TextView confirmButton = (TextView) hospitalView.findViewById(R.id.hospital_confirm_btn);
        TextView cancelButton = (TextView) hospitalView.findViewById(R.id.hospital_cancel_btn);
        //创建dialog
        hospitalDialog = new PaceMakerDialog(this, hospitalView);
        hospitalAdapter = new HospitalAdapter(this);
        hospitalListView.setAdapter(hospitalAdapter);
        hospitalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap stores the choice at once, so confirm and cancel below both only dismiss
                // the dialog. The refresh redraws the check mark on the row whose id matches
                // hospitalId.
                selectHospital = hospitalList.get(i);
                hospitalId = selectHospital.id;
                hospitalName = selectHospital.name;
                hospitalNameMsg.setText(hospitalName);
                hospitalAdapter.notifyDataSetChanged();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hospitalDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hospitalDialog.dismiss();
            }
        });
        hospitalDialog.show();
    }

    /**
     * Uses the same layout and adapter class as the hospital dialog. Because
     * selectHospitalOrDoctor is 2 by now, the adapter counts and labels doctorList entries.
     */
    private void createDoctorDialog() {
        //加载布局
        View doctorView = LayoutInflater.from(this).inflate(R.layout.hospital_layout, null);
        ListView hospitalListView = (ListView) doctorView.findViewById(R.id.hospital_list);
        TextView confirmButton = (TextView) doctorView.findViewById(R.id.hospital_confirm_btn);
        TextView cancelButton = (TextView) doctorView.findViewById(R.id.hospital_cancel_btn);
        //创建dialog
        doctorDialog = new PaceMakerDialog(this, doctorView);
        hospitalAdapter = new HospitalAdapter(this);
        hospitalListView.setAdapter(hospitalAdapter);
        hospitalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the tapped doctor's organizationUserId and name and shows the name in the
                // doctor row.
                selectDoctor = doctorList.get(i);
                doctorId = selectDoctor.organizationUserId;
                doctorName = selectDoctor.organizationUserName;
                doctorNameMsg.setText(doctorName);
                hospitalAdapter.notifyDataSetChanged();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doctorDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doctorDialog.dismiss();
            }
        });
        doctorDialog.show();
    }

    /**
     * 获取医院列表
     */
    private void getHospitalList() {
        // Parses the response into hospitalList and, when a dialog has been opened, refreshes its
        // adapter on the main thread.
        UserService userService = new UserService(this);
        userService.getHispitalList(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse httpResponse) {
                Log.d(TAG, "获取医院列表成功----");
                String jsonData = httpResponse.data.toString();
                hospitalList.clear();
                Gson gson = new Gson();
                // fromJson assigns a new list object, so the clear above affects only the old one.
                // The adapter reads the field on each call and sees the new list. Gson returns null
                // for a "null" or empty body, which leaves the list empty.
                hospitalList = gson.fromJson(jsonData, new TypeToken<List<Hospital>>() {
                }.getType());
                if (hospitalList == null) {
                    hospitalList = new ArrayList<Hospital>();
                }
                // hospitalAdapter stays null until a dialog is first opened, so the refresh is
                // skipped then, and the next dialog reads the new list when it is built.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (hospitalAdapter != null) {
                            hospitalAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onFailure(String msg, Throwable error) {
                // On failure hospitalList keeps its previous content, which is empty after a first
                // failed call, so the dialog opens with no rows.
                LogUtil.saveLog(ChoiceDoctorActivity.class, null, "getHispitalList", "fail because of:" + msg);
                Log.d(TAG, "获取医院列表失败----");
            }
        });
    }

    /**
     * 获取医生列表
     */
    private void getDoctorList(String hispitalId) {
        // Loads the doctors of the given hospital id, replaces doctorList with the parsed list and
        // refreshes the shared adapter on the main thread.
        UserService userService = new UserService(this);
        userService.getDoctorList(hispitalId, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse httpResponse) {
                Log.d(TAG, "医生列表获取成功----");
                String jsonData = httpResponse.data.toString();
                if (doctorList != null) {
                    doctorList.clear();
                }
                Gson gson = new Gson();
                // There is no null fallback here: a null or empty body leaves doctorList null, and
                // the doctor_layout click check treats that like an empty list.
                doctorList = gson.fromJson(jsonData, new TypeToken<List<Doctor>>() {
                }.getType());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (hospitalAdapter != null) {
                            hospitalAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onFailure(String msg, Throwable error) {
                // On failure doctorList keeps its previous content.
                LogUtil.saveLog(ChoiceDoctorActivity.class, null, "getDoctorList", "fail because of:" + msg);
                Log.d(TAG, "医生列表获取失败----");
            }
        });
    }

    /**
     * 更新用户信息
     */
    private void updateAccount() {
        // The new UserModel carries only the organization id and, when set, the doctor id; no
        // other fields are set here.
        UserService userService = new UserService(this);
        UserModel userModel = new UserModel();
        userModel.organizationId = hospitalId;
        if (!TextUtils.isEmpty(doctorId)) {
            userModel.organizationUserId = doctorId;
        }
        userService.updateUserInfo(userModel, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse httpResponse) {
                Log.d(TAG, "保存信息成功");
                // After the server accepts, the organization object held by BaseApplication is
                // updated in place with the new name and id. If the cached model has no
                // organization, nothing is changed locally.
                Hospital hospital = BaseApplication.getInstance().getUserModel().organization;
                if (hospital != null) {
                    hospital.name = hospitalName;
                    hospital.id = hospitalId;
                }
                // With expirationTime set, ActivateResultActivity is started with the same value;
                // in both cases this screen then finishes.
                if (!TextUtils.isEmpty(expirationTime)) {
                    Intent intent = new Intent(ChoiceDoctorActivity.this,
                            ActivateResultActivity.class);
                    intent.putExtra("expirationTime", expirationTime);
                    startActivity(intent);
                }
                finish();
            }

            @Override
            public void onFailure(String msg, Throwable error) {
                // On failure the screen stays open with the choice, so the user can save again.
                LogUtil.saveLog(ChoiceDoctorActivity.class, null, "updateUserInfo", "fail because of:" + msg);
                Log.d(TAG, "保存信息失败");
                ToastUtils.show(ChoiceDoctorActivity.this, msg + "," + getString(R.string.modify_fail));
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While expirationTime is set, back is consumed and never closes the screen, and the toast
        // appears only when no hospital id is stored. Example: with expirationTime set and
        // hospitalId empty, a toast shows and the screen stays; with expirationTime empty, the
        // default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!TextUtils.isEmpty(expirationTime)) {
                if (TextUtils.isEmpty(hospitalId)) {
                    ToastUtils.show(this, getString(R.string.select_hospital));
                }
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 适配器
     */
    public class HospitalAdapter extends BaseAdapter {
        /**
         * Used only to inflate the row layout.
         */
        private Context context;

        public HospitalAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Each list method checks selectHospitalOrDoctor at call time, so one adapter class
            // serves both dialogs: 1 reads hospitalList, and any other value reads doctorList.
            if (selectHospitalOrDoctor == 1) {//选择医院
                return hospitalList.size();
            } else {
                return doctorList.size();
            }
        }

        @Override
        public Object getItem(int i) {
            if (selectHospitalOrDoctor == 1) {
                return hospitalList.get(i);
            } else {
                return doctorList.get(i);
            }
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is passed in, and its holder is kept in
            // the view's tag for reuse.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.hospital_item_layout, null);
                holder = new ViewHolder();
                holder.hospitalNameMsg = (TextView) view.findViewById(R.id.hospital_name_msg);
                holder.hospitalCheckedImg = (ImageView) view.findViewById(R.id.hospital_checked_img);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Hospital hospital = hospitalList.get(i);
            // The check mark follows hospitalId, so after a tap stores a new id,
            // notifyDataSetChanged moves the mark to that row.
            boolean isSelect = hospital.id.equals(hospitalId);
            if (isSelect) {
                holder.hospitalCheckedImg.setVisibility(View.VISIBLE);
            } else {
                holder.hospitalCheckedImg.setVisibility(View.GONE);
            }
            // The label comes from the list that matches the mode: the hospital name for 1 and the
            // doctor's organizationUserName for 2.
            if (selectHospitalOrDoctor == 1) {
                holder.hospitalNameMsg.setText(hospitalList.get(i).name);
            } else if (selectHospitalOrDoctor == 2) {
                holder.hospitalNameMsg.setText(doctorList.get(i).organizationUserName);
            }
            return view;
        }
    }

    @Override
    public void requestPermissionsLien() {

    }

    /**
     * 缓存VIew
     */
    public class ViewHolder {
        /**
         * Holds the views of one hospital_item_layout row and is stored in that row's tag.
         */
        TextView hospitalNameMsg;
        ImageView hospitalCheckedImg;
    }
}
