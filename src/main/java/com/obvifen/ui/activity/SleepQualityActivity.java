/*
 * Lets the user pick a sleep quality from a list fetched from the server and submit it before
 * analysis starts. getSleepQualityList fills qualityList, which holds the keys in server order,
 * and qualityMap, which maps each key to its display text, then refreshes MyAdapter. Tapping a row
 * stores its key in selectSleepQuality and redraws the list so only that row shows the check mark.
 * The start button sends the selected key with putSleepQuality and closes with RESULT_OK at once,
 * without waiting for the server's answer.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.SleepQuality;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SleepQualityActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "SleepQualityActivity";
    Button bt_start_analyse;
    ListView sleep_quality_list;
    /**
     * Key to display text; MyAdapter reads row titles from here.
     */
    HashMap<String ,String> qualityMap = new HashMap<>();
    /**
     * Keys in server order; a row's position indexes this list, and the key found there indexes
     * qualityMap.
     */
    List<String> qualityList = new ArrayList<>();
    MyAdapter adapter;
    /**
     * selectSleepQuality holds the chosen key; selectSleepQualityValue is only set on a tap and is
     * only logged.
     */
    String selectSleepQuality,selectSleepQualityValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep_quality_layout);
        bt_start_analyse =(Button) findViewById(R.id.bt_start_analyse);
        sleep_quality_list = (ListView) findViewById(R.id.sleep_quality_list);

        bt_start_analyse.setOnClickListener(this);
        // The request starts before the adapter exists, so the list starts empty and fills when
        // the response arrives.
        getSleepQualityList();
        // Default key: its row shows as checked before any tap, and it is the value submitted if
        // the user starts without choosing.
        selectSleepQuality = "sleep-quality-good";
        adapter = new MyAdapter();
        sleep_quality_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectSleepQuality = qualityList.get(position);
                selectSleepQualityValue = qualityMap.get(selectSleepQuality);
                // Redrawing every row moves the check mark off the previously chosen row.
                adapter.notifyDataSetChanged();
                Log.i(TAG,"Select key=" + selectSleepQuality + ",value=" + selectSleepQualityValue);
            }
        });
        sleep_quality_list.setAdapter(adapter);
    }

    @Override
    public void requestPermissionsLien() {

    }

    @Override
    public void onClick(View v) {
         if(v.getId() == R.id.bt_start_analyse){
             // The post runs in the background; the result and finish below run right away, so the
             // caller gets RESULT_OK even if the post later fails.
             postSleepQuality(selectSleepQuality);
             setResult(RESULT_OK);
             finish();
         }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back closes without calling setResult, so the caller receives the default
            // RESULT_CANCELED.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void getSleepQualityList(){
        new UserService(BaseApplication.getInstance()).getSleepQulityList(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.i(TAG,"获取睡眠质量列表成功");
                String qualityDatas = response.data.toString();
                JsonParser jsonParser = new JsonParser();
                JsonArray jsonArray = jsonParser.parse(qualityDatas).getAsJsonArray();
                Gson gson = new Gson();
                // Both collections are cleared together so that list positions and map keys stay
                // in step.
                qualityMap.clear();
                qualityList.clear();
                for (JsonElement obj : jsonArray) {
                    SleepQuality sleepQuality = gson.fromJson(obj, SleepQuality.class);
                    // A duplicate key adds a second row, but the map keeps only the last value, so
                    // both rows show the same title.
                    qualityList.add(sleepQuality.key);
                    qualityMap.put(sleepQuality.key,sleepQuality.value);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String strMsg, Throwable throwable) {
                // On failure the list stays as it was, empty on the first load.
                LogUtil.saveLog(getClass(), null, "ECG Record End", "getSleepQualityList fail");
                Log.e(TAG,"获取睡眠质量列表失败");
                throwable.printStackTrace();
            }
        });
    }

    private void postSleepQuality(String qualityTag){
        // Sends the key itself, for example "sleep-quality-good", not its display text.
        new UserService(BaseApplication.getInstance()).putSleepQuality(qualityTag, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                LogUtil.saveLog(SleepQualityActivity.class, null, "Post SleepQuality success", null);
            }

            @Override
            public void onFailure(String strMsg, Throwable throwable) {
                LogUtil.saveLog(SleepQualityActivity.class, null, "Post SleepQuality fail", null);
            }
        });
    }

    /**
     * Caches a row's views in the row's tag so reused rows skip the lookups.
     */
    public class ViewHolder{
        //图片
        ImageView sleepQualityImg,checkedImg;
        //对应的标题
        TextView sleepQualityTitle;
    }

    public class MyAdapter extends BaseAdapter{

        /**
         * 得到条数，也就是集合的长度
         */
        @Override
        public int getCount() {
            return qualityList.size();
        }

        /**
         * 根据位置得到一个Item
         */
        @Override
        public Object getItem(int position) {
            return qualityList.get(position);
        }

        /**
         * 根据位置得到一个id
         */
        @Override
        public long getItemId(int position) {
            // Every row reports id 0; row ids are not used anywhere.
            return 0;
        }

        /**
         * 得到一个view，item对象
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if(convertView == null){
                // Inflated with the application context and no parent.
                convertView = LayoutInflater.from(BaseApplication.getInstance()).inflate(R.layout.sleep_quality_item_layout,null);
                viewHolder = new ViewHolder();
                viewHolder.sleepQualityImg =(ImageView) convertView.findViewById(R.id.sleep_quality_img);
                viewHolder.sleepQualityTitle = (TextView) convertView.findViewById(R.id.sleep_quality_title);
                viewHolder.checkedImg = (ImageView) convertView.findViewById(R.id.checked_img);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            //绑定数据，从集合中取数据
            viewHolder.sleepQualityTitle.setText(qualityMap.get(qualityList.get(position)));
            //判断不同的类别来指定不同的图片资源
            if ("sleep-quality-ok".equals(qualityList.get(position))) {
                viewHolder.sleepQualityImg.setImageResource(R.mipmap.sleep_quality_ok_img);
            } else if ("sleep-quality-bad".equals(qualityList.get(position))) {
                viewHolder.sleepQualityImg.setImageResource(R.mipmap.sleep_quality_bad_img);
            } else if ("sleep-quality-good".equals(qualityList.get(position))) {
                viewHolder.sleepQualityImg.setImageResource(R.mipmap.sleep_quality_good_img);
            }
            //对象切换的选中的状态
            //判断item的位置是不是选中的位置
            if (!TextUtils.isEmpty(selectSleepQuality) && selectSleepQuality.equals(qualityList.get(position))) {
                // The check mark shows only where the row's key equals selectSleepQuality; every
                // other row hides it.
                viewHolder.checkedImg.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkedImg.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
