/*
 * Shows the help screens as swipeable pages. onCreate inflates the help layout, backs the view
 * pager with a HelpPagerAdapter, and ties the page indicator to that pager. It then turns on the
 * action bar's Up button, and onOptionsItemSelected answers that button the same way as the Back
 * button.
 */
package com.garlevia.filewrangler;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.garlevia.filewrangler.adapter.HelpPagerAdapter;
import com.viewpager.ViewPager;
import com.viewpagerindicator.PageIndicator;

public class HelpActivity extends FragmentActivity{

	@Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		HelpPagerAdapter pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager(), this);
		ViewPager viewPager = (ViewPager)findViewById(R.id.view_pager);
		PageIndicator mIndicator = (PageIndicator)findViewById(R.id.page_indicator);
	    viewPager.setAdapter(pagerAdapter);
	    mIndicator.setViewPager(viewPager);
	    
	    ActionBar actionBar = getActionBar();
		// getActionBar returns null when the window has no action bar, so Up is set only when one
		// exists.
		if (actionBar != null){
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		}

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            onBackPressed();
	            return true;
	    }
	    // Any item other than Home is reported as not handled.
	    return false;
	}
}
