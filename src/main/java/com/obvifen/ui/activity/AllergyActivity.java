/*
 * Shows a checkable list of past-history entries fetched from the server and returns the user's
 * choice to the caller. Entries whose display names appear in the comma-separated "allergy" extra
 * start checked. Both the initial load and every tap rebuild two comma-joined strings, one of
 * names and one of keys, from the shared list. On save, a "userFlag" of "1" sends the keys to the
 * server before finishing; any other flag returns both strings straight away as "result" and
 * "result_key" extras.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.MedicalHistory;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllergyActivity extends BaseActivity implements
        View.OnClickListener {
    public static final String TAG = "AllergyActivity";
    ListView allergyListview;
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    /**
     * Shared by the adapter, the item-click listener and appendResult; each entry's isSelect flag
     * is the only selection state, and the builders below are derived from it.
     */
    List<MedicalHistory> medicalHistories = new ArrayList<MedicalHistory>();
    AllergyAdapter allergyAdapter;
    /**
     * Hold the selected names and keys in list order, joined by commas; appendResult rebuilds them
     * from scratch, so they never go stale relative to the isSelect flags.
     */
    StringBuilder resultBuilder = new StringBuilder();
    StringBuilder resultKeyBuilder = new StringBuilder();
    private String allergy;
    /**
     * Only the exact string "1" makes Save write to the server; null or any other value just
     * returns the result to the caller.
     */
    private String userFlag;
    /**
     * Stays null when no "allergy" extra was passed, which the preselection loop checks before
     * indexing.
     */
    String[] userAllergy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allergy_layout);
        allergy = getIntent().getStringExtra("allergy");
        userFlag = getIntent().getStringExtra("userFlag");
        if (allergy != null) {
            userAllergy = allergy.split(",");
        }
        initTitleBar();
        allergyListview = (ListView) findViewById(R.id.allergy_list);
        allergyAdapter = new AllergyAdapter();
        allergyListview.setAdapter(allergyAdapter);

        // Runs after the adapter is attached, so the network callback can refresh the list with
        // notifyDataSetChanged.
        getAllergyList();

        allergyListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggling first means the checks below see the new state: tapping a checked
                // "None" clears it and falls into the else branch, which keeps it cleared; tapping
                // any other entry while "None" is checked unchecks "None".
                medicalHistories.get(position).isSelect = !medicalHistories.get(position).isSelect;
                // "None" excludes every other entry, and any other entry deselects "None"
                if (medicalHistories.get(position).name.equals(getString(R.string.allergy_none))
                        && medicalHistories.get(position).isSelect) {
                    for (int i = 0; i < medicalHistories.size(); i++) {
                        if (!medicalHistories.get(i).name.equals(getString(R.string.allergy_none))) {
                            medicalHistories.get(i).isSelect = false;
                        }
                    }
                } else {
                    for (int i = 0; i < medicalHistories.size(); i++) {
                        if (medicalHistories.get(i).name.equals(getString(R.string.allergy_none))) {
                            medicalHistories.get(i).isSelect = false;
                        }
                    }
                }
                // The builders are refilled on each tap, and once when the list loads with its
                // preselected entries.
                appendResult();
                allergyAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void requestPermissionsLien() {
    }
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.past_medical_history);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);
    }

    /**
     * Clears both builders, then appends each selected entry followed by a comma. For example,
     * with entries A (key 3) and B (key 7) selected, it builds "A," + "B," and then drops the
     * final comma, leaving "A,B" and "3,7". With nothing selected, lastIndexOf returns -1, the
     * builders stay empty, and Save treats that as no choice.
     */
    private void appendResult() {
        resultBuilder.delete(0, resultBuilder.length());
        resultKeyBuilder.delete(0, resultKeyBuilder.length());
        for (MedicalHistory bean : medicalHistories) {
            if (bean.isSelect) {
                resultBuilder.append(bean.name);
                resultBuilder.append(",");
                resultKeyBuilder.append(bean.key);
                resultKeyBuilder.append(",");
            }
        }
        int last = resultBuilder.lastIndexOf(",");
        int lastKey = resultKeyBuilder.lastIndexOf(",");
        if (last != -1 && resultBuilder.length() > last) {
            resultBuilder.deleteCharAt(last);
        }
        if (lastKey != -1 && resultKeyBuilder.length() > lastKey) {
            resultKeyBuilder.deleteCharAt(lastKey);
        }

        Log.d(TAG, "用户选择病史：" + resultBuilder.toString());
        Log.d(TAG, "用户选择病史key：" + resultKeyBuilder.toString());

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:

                // Uses the name builder as the test for an empty selection; an empty selection
                // shows a prompt and keeps the screen open.
                if (!TextUtils.isEmpty(resultBuilder.toString())) {
                    if ("1".equals(userFlag)) {
                        updateAccount();
                    } else {
                        // Returns without any network call; the caller receives the display names
                        // and the matching keys as separate comma-joined strings.
                        Intent intent = new Intent();
                        intent.putExtra("result", resultBuilder.toString());
                        intent.putExtra("result_key", resultKeyBuilder.toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    Toast.makeText(this, R.string.enter_past_medical_history, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    private void getAllergyList() {
        // Without a network, the list stays empty and no loading dialog is shown, so Save can only
        // show the empty-selection prompt.
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.neterror_check_appversion_fail),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        LoadingDialog.createLoadingDialog(this, getString(R.string.data_logining));

        UserService userService = new UserService(this);
        userService.getAllergyList(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse t) {
                LoadingDialog.hideLoadingDialog();
                try {
                    // Expects a JSON array of objects, each with "value" as the display name and
                    // "key" as the identifier; a missing field throws JSONException and stops
                    // parsing, keeping the entries already added.
                    JSONArray result = new JSONArray(t.data.toString());
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject jso = result.getJSONObject(i);
                        String name = jso.getString("value");
                        String key = jso.getString("key");
                        MedicalHistory bean = new MedicalHistory();
                        bean.name = name;
                        bean.key = key;
                        // Preselection compares display names, not keys, so the incoming extra
                        // must hold names exactly as the server returns them; every entry whose
                        // name matches is checked.
                        for (int j = 0; userAllergy != null && j < userAllergy.length; j++) {
                            if (userAllergy[j].equals(name)) {
                                bean.isSelect = true;
                                Log.d(TAG, bean.name + "--" + bean.isSelect);
                            }
                        }
                        medicalHistories.add(bean);
                    }
                    // Fills the builders from the preselected entries, so the user can save the
                    // existing choice unchanged without tapping anything.
                    appendResult();
                    if (allergyAdapter != null) {
                        allergyAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String strMsg, Throwable t) {
                // Only logs the failure and hides the dialog; the list stays empty and no message
                // is shown to the user.
                LogUtil.saveLog(AllergyActivity.class, null, "getAllergyList", "fail because of:" + strMsg);
                LoadingDialog.hideLoadingDialog();
            }
        });
    }

    private void updateAccount() {
        UserService userService = new UserService(this);
        // Sends only the comma-joined keys; the names are used for the result extras after the
        // server accepts the update.
        userService.updateAllergy(resultKeyBuilder.toString(), new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse t) {
                Log.d(TAG, "更新既往病史成功");
                Toast.makeText(AllergyActivity.this, R.string.allergy_update_ok, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("result", resultBuilder.toString());
                intent.putExtra("result_key", resultKeyBuilder.toString());
                // Returns the same extras as the offline path, so the caller handles both paths
                // the same way.
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailure(String strMsg, Throwable t) {
                LogUtil.saveLog(AllergyActivity.class, null, "updateAllergy", "fail because of:" + strMsg);
                Log.d(TAG, "更新既往病史失败");
                // Keeps the activity open after a failed update, so the user can retry Save with
                // the same selection.
                ToastUtils.show(AllergyActivity.this, strMsg + ",修改失败");
            }
        });
    }

    /**
     * Reads medicalHistories directly, so every change to the list or to an isSelect flag needs a
     * notifyDataSetChanged call before it is drawn.
     */
    public class AllergyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return medicalHistories.size();
        }

        @Override
        public MedicalHistory getItem(int position) {
            return medicalHistories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since entries carry no numeric id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when the list has no recycled view to offer and caches its child
            // views in the tag; recycled rows reuse the holder and skip the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(AllergyActivity.this).inflate(R.layout.allergy_item_layout, null);
                holder.allergyName = (TextView) convertView.findViewById(R.id.allergy_name);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.select_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MedicalHistory bean = medicalHistories.get(position);
            holder.allergyName.setText(bean.name);
            // Both branches set the background, because a recycled row may still show the previous
            // entry's checked state.
            if (bean.isSelect) {
                holder.selectIcon.setBackgroundResource(R.mipmap.checked_true_img);
            } else {
                holder.selectIcon.setBackgroundResource(R.mipmap.checked_false_img);
            }
            return convertView;
        }

        class ViewHolder {
            TextView allergyName;
            ImageView selectIcon;
        }
    }


}
