/*
 * Stand-in for the page indicator library the app was built against, which can't be had: the one
 * member the app calls.
 */
package com.viewpagerindicator;

import com.viewpager.ViewPager;

public interface PageIndicator {
    void setViewPager(ViewPager viewPager);
}
