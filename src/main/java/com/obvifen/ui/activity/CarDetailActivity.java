/*
 * Shows the details of one service card passed in the starting intent: its code, its type, its
 * activation and expiry times, a QR code built from the code, and the users who have activated it.
 * onCreate binds the views and fills the fixed fields from the card first, then calls getAuthList.
 * That request's response refills the shared list field and updates the count label and the
 * RecyclerView adapter on the main thread. MyAdapter reads the same list on every call, so the
 * rows show whatever the list holds at the latest notifyDataSetChanged.
 */
package com.obvifen.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.zxing.WriterException;
import com.obvifen.R;
import com.obvifen.model.ActivateUserModel;
import com.obvifen.model.ServiceCardModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.ListDividerDecoration;
import com.obvifen.utils.QrCodeUtils;
import com.obvifen.utils.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class CarDetailActivity extends BaseActivity {
    /**
     * Built from the runtime class's simple name and used for the QR code size logs.
     */
    private String TAG = this.getClass().getSimpleName();
    private LinearLayoutManager linearLayoutManager;
    private RecyclerView rv_list;
    private MyAdapter adapter;
    //title
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;

    private TextView tv_code;
    private TextView tv_type;
    private TextView tv_activate_time;
    private TextView tv_expire_time;
    private ImageView iv_qrcode;
    private TextView tv_count;

    /**
     * Users who activated the card, filled by getAuthList and read by MyAdapter for both the row
     * count and the row contents. It starts empty, so no rows show until a request succeeds.
     */
    private List<ActivateUserModel> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_detail);
        initTitleBar();
        tv_code = (TextView) findViewById(R.id.tv_code);
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_activate_time = (TextView) findViewById(R.id.tv_activate_time);
        tv_expire_time = (TextView) findViewById(R.id.tv_expire_time);
        iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);
        tv_count = (TextView) findViewById(R.id.tv_count);
        rv_list = (RecyclerView) findViewById(R.id.rv_list);
        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        rv_list.setLayoutManager(linearLayoutManager);
        rv_list.addItemDecoration(new ListDividerDecoration(this, 0, 1, getResources().getColor(R.color.gray_line2)));
        adapter = new MyAdapter();
        rv_list.setAdapter(adapter);

        // The caller must put the card under the "CardModel" extra; without it model is null and
        // reading authCode throws.
        ServiceCardModel model = (ServiceCardModel) getIntent().getSerializableExtra("CardModel");
        tv_code.setText(model.authCode);
        tv_activate_time.setText(getString(R.string.share_activate_time, TimeUtils.formatTime(model.activateTime)));
        tv_expire_time.setText(getString(R.string.share_expire_time, TimeUtils.formatTime(model.expireTime)));
        // Types 1 to 5 each pick their own label string. Any other value keeps the literal "NAN",
        // which is still wrapped in the share_type format, so type 7 shows the share_type text
        // with NAN inside it.
        int type = Integer.valueOf(model.type);
        String ss = "NAN";
        if (type == 1) {
            ss = getString(R.string.type_time_limit);
        } else if (type == 2) {
            ss = getString(R.string.type_time_card);
        } else if (type == 3) {
            ss = getString(R.string.type_traffic_card);
        } else if (type == 4) {
            ss = getString(R.string.type_real);
        } else if (type == 5) {
            ss = getString(R.string.type_day_card);
        }
        ss = getString(R.string.share_type, ss);
        tv_type.setText(ss);

        try {
            // Width and height both come from qrcode_detail_width, so the QR bitmap is square.
            // getDimension returns pixels as a float, and the cast drops the fraction.
            int width = (int) getResources().getDimension(R.dimen.qrcode_detail_width);
            int height = (int) getResources().getDimension(R.dimen.qrcode_detail_width);
            Log.i(TAG, "Qrcode w=" + width + ",h=" + height);
            // The QR code encodes authCode, the same value shown in tv_code. If encoding throws
            // WriterException, the trace is printed, iv_qrcode keeps what the layout gives it, and
            // the rest of onCreate still runs.
            Bitmap mBitmap = QrCodeUtils.encodeQrCode(model.authCode, width, height);
            Log.i(TAG, "Bitmap width=" + mBitmap.getWidth() + ",height=" + mBitmap.getHeight());
            iv_qrcode.setImageBitmap(mBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Started last, after the adapter is attached, so that the response has an adapter to
        // refresh.
        getAuthList(model.authCode);
    }

    @Override
    public void requestPermissionsLien() {

    }

    /**
     * The left icon closes the screen and the right icon is hidden; tv_right is found but left as
     * the layout defines it.
     */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.card_detail);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        iv_right.setVisibility(View.GONE);
    }

    /**
     * 获取激活共享的用户列表
     */
    private void getAuthList(String auth_code) {
        // The server is asked for the users who activated this auth code. On success the rows are
        // rebuilt and the count updated; on failure nothing changes.
        UserService userService = new UserService(BaseApplication.getInstance());
        userService.getAuthList(auth_code, new HttpCallback<AsynClient.HttpResponse>() {

            @Override
            public void onSuccess(AsynClient.HttpResponse httpResponse) {
                // The response data is turned into text and parsed again. If it is not a JSON
                // array, getAsJsonArray throws before list.clear(), so the old rows remain.
                final String jsonData = httpResponse.data.toString();
                JsonParser parser = new JsonParser();
                JsonArray Jarray = parser.parse(jsonData).getAsJsonArray();
                Gson gson = new Gson();
                // Cleared just before refilling, so a repeated response replaces the rows instead
                // of appending duplicates.
                list.clear();
                for (JsonElement obj : Jarray) {
                    ActivateUserModel userModel = gson.fromJson(obj, ActivateUserModel.class);
                    list.add(userModel);
                }

                // runOnUiThread runs the block at once if already on the main thread and posts it
                // there otherwise, because views may only be changed on that thread. For example,
                // an array of three users gives the activate_count text with 3, plus three rows.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_count.setText(getString(R.string.activate_count, list.size()));
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            // A failed request is ignored: the count label and the list keep their previous
            // content.
            @Override
            public void onFailure(String msg, Throwable error) {
            }
        });

    }


    /**
     * Binds each ActivateUserModel in the activity's list to an item_activate_user row; it holds
     * no data of its own.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activate_user, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof MyHolder) {
                MyHolder myHolder = (MyHolder) holder;
                // Name, phone, activation time and remark are shown as the raw strings from the
                // model, with no formatting.
                final ActivateUserModel model = list.get(position);
                myHolder.tv_name.setText(model.fullName);
                myHolder.tv_number.setText(model.phone);
                myHolder.tv_activate_time.setText(model.activeTime);
                myHolder.tv_state.setText(model.remark);
                // A non-empty imagepath is appended to BasicService.URL and loaded asynchronously
                // with rounded corners of radius 120. The default head image shows while loading,
                // for an empty URI and on failure, and loaded images are cached in memory and on
                // disk.
                if (!TextUtils.isEmpty(model.imagepath)) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.mipmap.default_head_img)
                            .showImageForEmptyUri(R.mipmap.default_head_img)
                            .showImageOnFail(R.mipmap.default_head_img)
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .displayer(new RoundedBitmapDisplayer(120))
                            .build();
                    String imgUrl = model.imagepath;
                    Log.e("imageUrl====", imgUrl);
                    ImageLoader.getInstance().displayImage(BasicService.URL + imgUrl, myHolder.iv_head, options);
                } else {
                    // Setting the default here matters because holders are reused: otherwise a row
                    // with no image could keep the avatar of the row it was recycled from.
                    myHolder.iv_head.setImageResource(R.mipmap.default_head_img);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Read from the list on each call, so the new size after a refill takes effect at
            // notifyDataSetChanged.
            return list.size();
        }


        /**
         * Finds the row's views once per inflated row, so binding does not search the view tree
         * again.
         */
        class MyHolder extends RecyclerView.ViewHolder {

            View view;
            TextView tv_name;
            TextView tv_number;
            TextView tv_activate_time;
            TextView tv_state;
            ImageView iv_head;

            public MyHolder(@NonNull View itemView) {
                super(itemView);
                view = itemView;
                iv_head = (ImageView) itemView.findViewById(R.id.iv_head);
                tv_name = (TextView) itemView.findViewById(R.id.tv_name);
                tv_number = (TextView) itemView.findViewById(R.id.tv_number);
                tv_activate_time = (TextView) itemView.findViewById(R.id.tv_activate_time);
                tv_state = (TextView) itemView.findViewById(R.id.tv_state);
            }
        }
    }
}
