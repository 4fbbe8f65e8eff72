/*
 * Runs a swipeable intro of three server-hosted pictures. The inner adapter builds one full-screen
 * ImageView per page, and ImageLoader fills it. The page-change listener shows the start button
 * only on the last page; pressing it opens the login screen in a fresh task and finishes this one.
 * The adapter reads introUrls, so the page count and the page that shows the button both follow
 * that array's length.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvifen.R;
import com.obvifen.service.ws.BasicService;
import com.umeng.analytics.MobclickAgent;

/**
 * 引导页
 * <p/>
 * Shown once, after the user has agreed on the first launch (AppStartActivity). Three intro
 * pictures from the server; the last page's button opens the login screen.
 */
public class WelcomeActivity extends BaseActivity {

    /**
     * Order here is page order; the last entry is the page that shows the start button.
     */
    private final String[] introUrls = {
            BasicService.INTRO_IMAGE_URL1, BasicService.INTRO_IMAGE_URL2, BasicService.INTRO_IMAGE_URL3};

    private ViewPager vp_welcome;
    private Button bt_start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        vp_welcome = (ViewPager) findViewById(R.id.vp_welcome);
        bt_start = (Button) findViewById(R.id.bt_start);

        vp_welcome.setAdapter(new IntroAdapter());
        // onPageSelected fires only when the page changes, not for the first page on open, so the
        // button's state before any swipe comes from the layout.
        vp_welcome.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Example: with three URLs, position 2 shows the button and positions 0 and 1 hide
                // it, so swiping back from the end hides it again.
                bt_start.setVisibility(position == introUrls.length - 1 ? View.VISIBLE : View.GONE);
            }
        });
        bt_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AppStartActivity stays alive under this screen on the first launch; the new task
                // leaves the login screen alone in it.
                Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void requestPermissionsLien() {

    }

    /**
     * One full-screen picture per page, loaded by ImageLoader.
     */
    private class IntroAdapter extends PagerAdapter {

        /**
         * Caching in memory and on disk lets pages rebuilt after swiping back, and later launches,
         * reuse the downloaded pictures instead of fetching them again.
         */
        private final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        @Override
        public int getCount() {
            return introUrls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(WelcomeActivity.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The view is added before its image arrives; ImageLoader fills it asynchronously, so
            // a page can show blank until its picture loads.
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageLoader.getInstance().displayImage(introUrls[position], imageView, options);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's view when ViewPager drops it; instantiateItem builds a new one if
            // the user swipes back to that page.
            container.removeView((View) object);
        }
    }
}
