/*
 * Lists tutorial titles fetched from the server and opens a video screen for the tapped one.
 * getTutorialsList runs once, from onCreate. Its success callback parses the response into
 * tutorial items, wraps them in a new MyAdapter and sets a click listener that reads from the same
 * list. The tapped item's redirectUrl goes to TutorialsVideoActivity as the "videoUrl" extra. The
 * title bar only has a back icon, and analytics page tracking runs between onResume and onPause.
 */
package com.obvifen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvifen.R;
import com.obvifen.model.Tutorials;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.UserService;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 新手教程
 */
public class TutorialsActivity extends BaseActivity{
  /**
   * Has no adapter until the fetch succeeds, so it stays empty before that or after a failure.
   */
  private   ListView tutorialsListview;
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorials_layout);
        initTitleBar();
        tutorialsListview = (ListView) findViewById(R.id.tutorials_listview);
        // Fetched only once per creation, not on resume.
        getTutorialsList();
    }

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.set_tutorial);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        iv_right.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking starts here with the class name as the page name and ends in onPause.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    private void getTutorialsList() {
        new UserService(this).getTutoriialsList(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                String tutorialsData = response.data.toString();
                // A TypeToken is needed because a plain List.class loses the element type, and
                // Gson would then not build TutorialsItem objects.
                final List<Tutorials.TutorialsItem> tutorialsList = new Gson().fromJson(tutorialsData, new TypeToken<List<Tutorials.TutorialsItem>>() {
                }.getType());
                tutorialsList.size();
                // Each response gets a new adapter, built on the same list the click listener
                // uses.
                tutorialsListview.setAdapter(new MyAdapter(TutorialsActivity.this,tutorialsList));
                tutorialsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent tutorialsVideo = new Intent(TutorialsActivity.this,TutorialsVideoActivity.class);
                        // The position indexes the same list that is shown, so each row opens its
                        // own item's redirectUrl.
                        tutorialsVideo.putExtra("videoUrl",tutorialsList.get(position).redirectUrl);
                        startActivity(tutorialsVideo);
                    }
                });
            }

            @Override
            public void onFailure(String strMsg, Throwable throwable) {

            }
        });
    }

    @Override
    public void requestPermissionsLien() {}

    public class MyAdapter  extends BaseAdapter {

        private Context context;
        private List<Tutorials.TutorialsItem> tutorialsList;
        /**
         * Keeps the given list itself, so row count and content follow that list.
         */
        public MyAdapter(Context context,List<Tutorials.TutorialsItem> tutorialsList){
            this.context = context;
            this.tutorialsList = tutorialsList;
        }

        @Override
        public int getCount() {
            return tutorialsList.size();
        }

        @Override
        public Object getItem(int position) {
            return tutorialsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; row ids are not used.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView== null){
                // Inflated with no parent; the holder is stored in the tag for reuse.
                convertView = LayoutInflater.from(context).inflate(R.layout.tutorials_item,null);
                viewHolder = new ViewHolder();
                viewHolder.tutorialsTitle = (TextView) convertView.findViewById(R.id.tutorials_title);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Only the title is shown; redirectUrl is used just when a row is tapped.
            viewHolder.tutorialsTitle.setText(tutorialsList.get(position).title);

            return convertView;
        }
    }

    /**
     * Caches the title view of one row.
     */
    public class ViewHolder {
        TextView tutorialsTitle;
    }
}
