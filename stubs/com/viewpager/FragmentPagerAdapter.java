/*
 * Stand-in for the forked pager library's adapter, which can't be had: it hands on to the support
 * library's FragmentPagerAdapter.
 */
package com.viewpager;

import android.support.v4.app.FragmentManager;

public abstract class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
