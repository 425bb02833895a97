/*
 * Stand-in for the forked pager library's adapter, which can't be had: it hands on to the support
 * library's FragmentStatePagerAdapter.
 */
package com.viewpager;

import android.support.v4.app.FragmentManager;

public abstract class FragmentStatePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    public FragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
