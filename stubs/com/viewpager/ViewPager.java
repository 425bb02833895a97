/*
 * Stand-in for the forked pager library the app was built against, which can't be had: it hands
 * on to the support library's ViewPager and adds only the members the app calls.
 */
package com.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPager extends android.support.v4.view.ViewPager {
    private boolean pagingEnabled = true;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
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
