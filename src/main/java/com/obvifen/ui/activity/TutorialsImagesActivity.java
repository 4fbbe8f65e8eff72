/*
 * Shows one of two bundled tutorial images in a TutorialsBigImageView, picked by the "type" intent
 * extra. onCreate builds the title bar, reads the extra and wires the view's listener. It then
 * opens the matching asset stream, hands it to the view and closes it. Tapping the view's box
 * opens TutorialsActivity and finishes this screen, while the back icon only finishes it.
 * loadingImageView reads an image over the network on a worker thread and passes the stream back
 * to the UI thread. onResume and onPause report page start and end to MobclickAgent analytics.
 */
package com.obvifen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ui.component.TutorialsBigImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 *  @ClassName: 使用教程 - 图片详情
 */
public class TutorialsImagesActivity extends BaseActivity {

    private TextView tv_title_name, tv_right;
    private ImageView iv_left, iv_right;
    private Context mContext;
    private TutorialsBigImageView tbiv;
    /**
     * Any value other than 0 selects the holter image, so 2 behaves like 1; a missing extra
     * defaults to 0.
     */
    public int type = 0; // 0:other; 1:holter

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorials_images);
        initTitleBar();

        mContext = this;
        type = getIntent().getIntExtra("type", 0);

        tbiv = findViewById(R.id.tbiv);
        // Only clickBox acts here; top and bottom do nothing.
        tbiv.setLongImageListener(new TutorialsBigImageView.LongImageListener() {
            @Override
            public void top() {
            }

            @Override
            public void bottom() {
            }

            @Override
            public void clickBox() {
                // Finishing after starting TutorialsActivity removes this screen from the back
                // stack, so pressing back in TutorialsActivity does not return here.
                Intent intent = new Intent(TutorialsImagesActivity.this, TutorialsActivity.class);
                startActivity(intent);
                finish();
            }

        });

        // 同步方式加载图片
        try {
            // This runs on the UI thread inside onCreate. An IOException, such as a missing asset,
            // is only printed, and the view is left without an image.
            InputStream is;
            if (type == 0) {
                is = getAssets().open("other.jpg");
            } else {
                is = getAssets().open("holter.jpg");
            }
            if (is != null) {
                tbiv.setImage(is);
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadingImageView() {
        // Network I/O runs on a new thread because Android refuses it on the main thread. The view
        // update is posted with runOnUiThread because views may only be changed from the UI
        // thread.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    InputStream is;

                    URLConnection conn = new URL("http://oss-bucket.example/tutorials/other.jpg?OSSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=1608612265&Signature=YOUR_SIGNATURE").openConnection();
                    conn.connect();
                    is = conn.getInputStream();
                    if (is != null) {
                        final InputStream finalIs = is;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // 加载图片
                                tbiv.setImage(finalIs);
                            }
                        });
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.tutorial);

        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        iv_right.setVisibility(View.GONE);
    }

    @Override
    public void requestPermissionsLien() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page name is the class name, so the onPageEnd call in onPause closes the page that
        // onPageStart opens here under the same key.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }
}
