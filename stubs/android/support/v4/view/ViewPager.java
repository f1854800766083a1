// Stand-in for the Android support library's ViewPager (not served on any registry reachable here):
// shows the adapter's pages one at a time; a horizontal swipe moves one page and tells the listeners.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the adapter's pages side by side and jumps one page when a swipe passes a quarter of the
 * width, with no animated scroll or fling as in the library's ViewPager.
 */
public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private final List<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>();
    private PagerAdapter adapter;
    private int current;
    private float downX;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        removeAllViews();
        this.adapter = adapter;
        current = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.instantiateItem(this, i);
        }
        requestLayout();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        scrollTo(current * width, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP && adapter != null) {
            float dx = event.getX() - downX;
            int page = current;
            if (dx < -getWidth() / 4f && current < adapter.getCount() - 1) {
                page++;
            } else if (dx > getWidth() / 4f && current > 0) {
                page--;
            }
            if (page != current) {
                current = page;
                scrollTo(current * getWidth(), 0);
                // Only onPageSelected fires here; the library's ViewPager also calls
                // onPageScrolled and onPageScrollStateChanged while a page moves.
                for (OnPageChangeListener listener : listeners) {
                    listener.onPageSelected(current);
                }
            }
        }
        return true;
    }
}
