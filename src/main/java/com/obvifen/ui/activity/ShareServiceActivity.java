/*
 * Shows the user's shared service cards as a list, each with its usage limit, type, activation and
 * expiry times, auth code and a QR code of that code. Each time the screen resumes,
 * getServiceCards asks UserService for the auth code list. It rebuilds the shared cards list from
 * the JSON array and tells CardAdapter to redraw. CardAdapter reads cards by position when binding
 * rows and when handling taps, so the list and the adapter must always change together. The title
 * bar only has a back icon, which closes the screen.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.obvifen.model.ServiceCardModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.ListDividerDecoration;
import com.obvifen.utils.QrCodeUtils;
import com.obvifen.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享服务
 */
public class ShareServiceActivity extends BaseActivity {
    /**
     * Instance tag built from the runtime class name; used for the QR size logs in
     * onBindViewHolder.
     */
    private String TAG = getClass().getSimpleName();

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    private RecyclerView rv_card;
    private CardAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Single data source shared by the fetch callback, which writes it, and CardAdapter, which
     * reads it by position; the adapter keeps no copy, so every change must be followed by a
     * notify call.
     */
    private List<ServiceCardModel> cards = new ArrayList<ServiceCardModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_service);

        initTitleBar();

        rv_card = (RecyclerView) findViewById(R.id.rv_card);

        // Vertical list laid out with the application context rather than the activity.
        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        rv_card.setLayoutManager(linearLayoutManager);
        // Adds spacing between cards, sized from report_list_item_mt and painted in the common
        // background colour.
        rv_card.addItemDecoration(new ListDividerDecoration(this, 0
                , (int) getResources().getDimension(R.dimen.report_list_item_mt)
                , getResources().getColor(R.color.common_bg_color)));
        adapter = new CardAdapter();
        rv_card.setAdapter(adapter);

    }

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.share_service);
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
        // Fetching here rather than in onCreate reloads the list each time the screen returns to
        // the foreground, including after coming back from CarDetailActivity.
        getServiceCards();
    }

    private void getServiceCards() {
        new UserService(BaseApplication.getInstance()).getUserAuthCodeList(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(ShareServiceActivity.class.getSimpleName(), "getUserAuthCodeList success");
                // The payload is turned back into a string and re-parsed; if it is not a JSON
                // array, getAsJsonArray throws before the list is touched.
                String cardsDatas = response.data.toString();
                JsonParser jsonParser = new JsonParser();
                JsonArray jsonArray = jsonParser.parse(cardsDatas).getAsJsonArray();
                Gson gson = new Gson();
                // Clearing first makes repeated resumes replace the cards instead of appending
                // duplicates.
                cards.clear();
                for (JsonElement cardJson : jsonArray) {
                    ServiceCardModel serviceCardModel = gson.fromJson(cardJson, ServiceCardModel.class);
                    cards.add(serviceCardModel);
                }
                // Redraws every row, since the whole list may have changed.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String strMsg, Throwable throwable) {
                // On failure the previous cards stay on screen unchanged.
                Log.e(ShareServiceActivity.class.getSimpleName(), "getUserAuthCodeList fail "
                        + throwable.getMessage());
            }
        });
    }

    /**
     * Empty: this screen does nothing in the permission hook.
     */
    @Override
    public void requestPermissionsLien() {

    }


    /**
     * Binds rows straight from the outer cards list, with one row layout and one holder type.
     */
    private class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View root = layoutInflater.inflate(R.layout.item_card, parent, false);
            return new CardHolder(root);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            // Only CardHolder is ever created, so the check just guards the cast.
            if (holder instanceof CardHolder) {
                CardHolder normalHolder = (CardHolder) holder;
                ServiceCardModel card = cards.get(position);
                // Each value is inserted into a format string, for example limitUserNum into
                // share_use_limit; times go through TimeUtils.formatTime first.
                String limitUserNum = getString(R.string.share_use_limit, card.limitUserNum);
                String codeString = card.authCode;
                String expireTime = getString(R.string.share_expire_time
                        , TimeUtils.formatTime(card.expireTime));
                String activateTime = getString(R.string.share_activate_time
                        , TimeUtils.formatTime(card.activateTime));
                normalHolder.tv_use_limit.setText(limitUserNum);
                normalHolder.tv_code.setText(codeString);
                normalHolder.tv_expire_time.setText(expireTime);
                normalHolder.tv_activate_time.setText(activateTime);
                // Type codes 1 to 5 map to five labels, for example 3 to type_traffic_card; any
                // other code, such as 7, leaves "NAN", which then goes into share_type.
                int cardType = Integer.valueOf(card.type).intValue();
                String typeRtr = "NAN";
                if (cardType == 1) {
                    typeRtr = getString(R.string.type_time_limit);
                } else if (cardType == 2) {
                    typeRtr = getString(R.string.type_time_card);
                } else if (cardType == 3) {
                    typeRtr = getString(R.string.type_traffic_card);
                } else if (cardType == 4) {
                    typeRtr = getString(R.string.type_real);
                } else if (cardType == 5) {
                    typeRtr = getString(R.string.type_day_card);
                }
                String typeString = getString(R.string.share_type, typeRtr);
                normalHolder.tv_type.setText(typeString);
                // Tapping a card opens CarDetailActivity with the card under the "CardModel"
                // extra; ServiceCardModel is Serializable.
                normalHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ShareServiceActivity.this, CarDetailActivity.class);
                        // position is the final value captured at bind time, so the click reads
                        // whatever card sits at that index in cards when the tap happens.
                        intent.putExtra("CardModel", cards.get(position));
                        startActivity(intent);
                    }
                });
                // 显示二维码图片
                try {
                    // Width and height both come from qrcode_width, so the code is always square;
                    // getDimension returns pixels as a float, and the cast drops the fraction, for
                    // example 180.75 becomes 180.
                    int qrcode_w = (int) getResources().getDimension(R.dimen.qrcode_width);
                    int qrcode_h = (int) getResources().getDimension(R.dimen.qrcode_width);
                    Log.i(TAG, "Qrcode w=" + qrcode_w + ",h=" + qrcode_h);
                    // Encodes the same authCode string that tv_code shows as text.
                    Bitmap qrBitmap = QrCodeUtils.encodeQrCode(card.authCode, qrcode_w, qrcode_h);
                    Log.i(TAG, "Bitmap width=" + qrBitmap.getWidth() + ",height=" + qrBitmap.getHeight());
                    normalHolder.iv_qrcode.setImageBitmap(qrBitmap);
                } catch (WriterException e) {
                    // On an encoding error only the stack trace is printed and this row's image is
                    // not set.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            // Row count follows cards directly, so it is zero until the first successful fetch.
            return cards.size();
        }

        /**
         * Looks up each row's views once, when the row is created, so binding only sets values.
         */
        class CardHolder extends RecyclerView.ViewHolder {
            View view;
            TextView tv_use_limit;
            TextView tv_type;
            TextView tv_activate_time;
            TextView tv_expire_time;
            TextView tv_code;
            ImageView iv_qrcode;

            public CardHolder(@NonNull View itemView) {
                super(itemView);
                view = itemView;
                tv_use_limit = (TextView) itemView.findViewById(R.id.tv_use_limit);
                tv_type = (TextView) itemView.findViewById(R.id.tv_type);
                tv_activate_time = (TextView) itemView.findViewById(R.id.tv_activate_time);
                tv_expire_time = (TextView) itemView.findViewById(R.id.tv_expire_time);
                tv_code = (TextView) itemView.findViewById(R.id.tv_code);
                iv_qrcode = (ImageView) itemView.findViewById(R.id.iv_qrcode);
            }
        }
    }
}
