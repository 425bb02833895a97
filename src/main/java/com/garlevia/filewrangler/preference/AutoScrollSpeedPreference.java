package com.garlevia.filewrangler.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.garlevia.filewrangler.R;

/**
 * Deals with the minimum value and the labels of the auto scrolling speed.
 * 
 */
public class AutoScrollSpeedPreference extends SeekBarPreference {

	public AutoScrollSpeedPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getMinimumValue() {
		// Returns a constant because the base constructor calls this before this class's fields
		// exist. Progress 0 stands for 30.
		return 30;
	}

	@Override
	protected String getMinimumText() {
		return getContext().getString(R.string.scroll_speed_min_text);
	}

	@Override
	protected String getMaximumText() {
		return getContext().getString(R.string.scroll_speed_max_text);
	}

}
