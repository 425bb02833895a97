/*
 * Supplies the help pages to a view pager. Each row of fragmentInfo pairs a page layout with its
 * title string; getItem builds a HelpPageFragment from the layout and getPageTitle resolves the
 * title. The page count is the number of rows, six here.
 */
package com.garlevia.filewrangler.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.fragment.HelpPageFragment;
import com.viewpager.FragmentStatePagerAdapter;

import java.lang.ref.WeakReference;

public class HelpPagerAdapter extends FragmentStatePagerAdapter{
	
	private final int[][] fragmentInfo = new int[][]{
			{R.layout.help_dual_screen, R.string.help_dual_screen_title},
			{R.layout.help_quick_draw, R.string.help_quick_draw_title},
			{R.layout.help_selection, R.string.help_selection_title},
			{R.layout.help_drag_drop, R.string.help_drag_drop_title},
			{R.layout.help_search, R.string.help_search_title},
			{R.layout.help_archive, R.string.help_archive_title}
			};
	/**
	 * Held weakly so the adapter does not keep the activity alive. getPageTitle returns null once
	 * the context has been collected.
	 */
	private final WeakReference<Context> context;
	
	public HelpPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = new WeakReference<Context>(context);
	}

	@Override
	public Fragment getItem(int i) {
		// i must be from 0 to getCount() - 1, otherwise the array lookup throws.
		return HelpPageFragment.getInstance(fragmentInfo[i][0]);
	}
	
	@Override
	public int getCount() {
		return fragmentInfo.length;
	}
	
    @Override
    public CharSequence getPageTitle(int i) {
    	Context ctx = context.get();
    	if(ctx != null){
    		return ctx.getString(fragmentInfo[i][1]);
    	}
    	return null;
    }
}
