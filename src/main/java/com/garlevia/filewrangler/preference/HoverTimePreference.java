/*
 * Makes the seek bar preference for hover time start at 500 and labels both ends of the bar from
 * string resources.
 */
package com.garlevia.filewrangler.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.garlevia.filewrangler.R;

/**
 * Defines the minimum value and the labels for the hover time.
 * 
 */
public class HoverTimePreference extends SeekBarPreference {

	public HoverTimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getMinimumValue() {
		// The base class adds this to the bar position, so position 0 stores 500.
		return 500;
	}

	@Override
	protected String getMinimumText() {
		return getContext().getString(R.string.hover_time_min_text);
	}

	@Override
	protected String getMaximumText() {
		return getContext().getString(R.string.hover_time_max_text);
	}

}
