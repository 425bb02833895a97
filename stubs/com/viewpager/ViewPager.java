/*
 * Stand-in for the forked pager library the app was built against, which can't be had: it hands
 * on to the support library's ViewPager and adds only the members the app calls. It also shows a
 * change of the adapter's page widths (split view), which the support pager reads only when it adds
 * a page.
 */
package com.viewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPager extends android.support.v4.view.ViewPager {
    private boolean pagingEnabled = true;
    private float[] pageWidths = new float[0];

    private final DataSetObserver widthObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            post(new Runnable() {
                @Override
                public void run() {
                    retakePagesIfWidthsChanged();
                }
            });
        }
    };

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (getAdapter() != null)
            getAdapter().unregisterDataSetObserver(widthObserver);
        super.setAdapter(adapter);
        pageWidths = widthsOf(adapter);
        if (adapter != null)
            adapter.registerDataSetObserver(widthObserver);
    }

    private static float[] widthsOf(PagerAdapter adapter) {
        float[] widths = new float[adapter == null ? 0 : adapter.getCount()];
        for (int i = 0; i < widths.length; i++)
            widths[i] = adapter.getPageWidth(i);
        return widths;
    }

    private void retakePagesIfWidthsChanged() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null || java.util.Arrays.equals(pageWidths, widthsOf(adapter)))
            return;
        int item = getCurrentItem();
        setAdapter(null);
        setAdapter(adapter);
        setCurrentItem(item, false);
    }

    public boolean canPageLeft() {
        return getCurrentItem() > 0;
    }

    public boolean canPageRight() {
        return getAdapter() != null && getCurrentItem() < getAdapter().getCount() - 1;
    }

    public void pageLeft() {
        if (canPageLeft())
            setCurrentItem(getCurrentItem() - 1);
    }

    public void pageRight() {
        if (canPageRight())
            setCurrentItem(getCurrentItem() + 1);
    }

    /** With paging off, swipes do nothing; setCurrentItem still moves the pager. */
    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
