/*
 * Provides the two file panes to a pager. Position 0 is a LeftFilePaneFragment given panel focus,
 * and every other position is a RightFilePaneFragment without focus; both come from the Guice
 * injector. One shared pageWidth applies to each page, and setPageWidth changes it and notifies
 * the pager.
 */
package com.garlevia.filewrangler.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.garlevia.filewrangler.fragment.FilePaneFragment;
import com.garlevia.filewrangler.fragment.LeftFilePaneFragment;
import com.garlevia.filewrangler.fragment.RightFilePaneFragment;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.viewpager.FragmentPagerAdapter;

public class PanePagerAdapter extends FragmentPagerAdapter {
	/**
	 * Fraction of the pager's width each page takes: 1 fills it with one pane, while 0.5 would fit
	 * both panes side by side.
	 */
	private float pageWidth = 1f;
	private Injector injector;
	
    @Inject
    public PanePagerAdapter(FragmentManager fm, Injector injector) {
        super(fm);
        this.injector = injector;
    }

    @Override
    public Fragment getItem(int i) {
    	FilePaneFragment filePaneFragment;
    	if(i == 0){
    		filePaneFragment = injector.getInstance(LeftFilePaneFragment.class);
    		// Only the left pane starts with focus.
    		filePaneFragment.setPanelFocus(true);
    	}
    	else{
    		filePaneFragment = injector.getInstance(RightFilePaneFragment.class);
    		filePaneFragment.setPanelFocus(false);
    	}
    	return filePaneFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public float getPageWidth(int position) {
        return pageWidth;
    }

    public void setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
        // Notifies the pager so that it asks getPageWidth again.
        notifyDataSetChanged();
    }
}
