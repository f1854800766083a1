/*
 * Shows a swipeable guide of three full-screen images with a row of dot indicators, and shows a
 * button on the last page that opens Login and closes the guide. initView builds the image pages
 * and one dot per page, gives the pages to MyPageAdapter, and registers GuidePageChangeListener.
 * That listener highlights the dot for the selected page and shows or hides the button. After the
 * views are set up, the push agent's onAppStart is called.
 */
package com.briritra.skydream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briritra.skydream.login.Login;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class Welcome_PageView extends Activity {
    private ViewGroup group;
    private Context mContext;
    private Button welcome;
    private ViewPager mViewPager;
    private MyPageAdapter myPageAdapter;
    private List<View> pageList;
    /**
     * One dot per page, in the same order as pageList; built in initView.
     */
    private ImageView[] imageViews;
    private View page1;
    private View page2;
    private View page3;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_welcome__pageview);
        // The button's starting visibility comes from the layout; after that, only the page
        // listener changes it.
        welcome = (Button) this.findViewById(R.id.viewpager_button);

        welcome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Welcome_PageView.this, Login.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                finish();
            }
        });

        initView();

        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
    }

    private void initView() {
        mViewPager = (ViewPager) this.findViewById(R.id.myViewPager);

        // 引导页图片

        int img[] = {R.drawable.welcome1, R.drawable.welcome2,
                R.drawable.welcome3};

        pageList = new ArrayList<View>();

        for (int i = 0; i < img.length; i++) {
            // Each page is a plain ImageView with the drawable set as its background, so the image
            // stretches to fill the pager.
            ImageView p = new ImageView(this);
            p.setBackgroundResource(img[i]);
            pageList.add(p);
        }

        group = (ViewGroup) findViewById(R.id.viewGroup);

        imageViews = new ImageView[pageList.size()];

        // The constructor takes raw pixels, so each dot is 10x10 px with a 5 px margin on each
        // side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);

        params.setMargins(5, 0, 5, 0);

        for (int i = 0; i < pageList.size(); i++) {
            imageViews[i] = new ImageView(Welcome_PageView.this);
            imageViews[i].setLayoutParams(params);
            // The pager starts on page 0, so that dot starts highlighted.
            if (i == 0) {
                imageViews[i].setBackgroundResource(R.drawable.dot_select);
            } else {
                imageViews[i].setBackgroundResource(R.drawable.dot_normal);
            }

            // Every dot shares the same params object.
            group.addView(imageViews[i], params);
        }

        myPageAdapter = new MyPageAdapter(Welcome_PageView.this, pageList);
        mViewPager.setAdapter(myPageAdapter);
        mViewPager.addOnPageChangeListener(new GuidePageChangeListener());
    }

    /**
     * mViewPager滚动事件
     */

    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Example with three pages: selecting position 2 marks dot 2 as selected, sets dots 0 and
         * 1 to normal, and shows the button; selecting 0 or 1 hides it.
         */
        public void onPageSelected(int position) {
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[position].setBackgroundResource(R.drawable.dot_select);

                if (position != i) {
                    imageViews[i].setBackgroundResource(R.drawable.dot_normal);

                }
                if (position == imageViews.length - 1) {
                    welcome.setVisibility(View.VISIBLE);
                } else {
                    welcome.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Serves a fixed list of views, where each page's key object is the view itself, so
     * isViewFromObject is an identity check.
     */
    class MyPageAdapter extends PagerAdapter {
        private List<View> mViews;
        private Activity context;

        public MyPageAdapter(Activity activity, List<View> views) {
            mViews = views;
            context = activity;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Takes the view out of the container but keeps it in the list, so the same instance
            // is added again if the user swipes back.
            container.removeView(mViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Adds the stored view to the pager and returns that same view as the page key.
            container.addView(mViews.get(position));
            return mViews.get(position);
        }
    }
}
