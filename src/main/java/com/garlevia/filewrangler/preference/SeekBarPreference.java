package com.garlevia.filewrangler.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlevia.filewrangler.R;

/**
 * This class allows the user to select values with a SeekBar. It uses the values of
 * android:max attributes of the SeekBar.
 * 
 * A Preference that displays a seek bar as a dialog and stores an integer preference.
 * 
 */
public class SeekBarPreference extends DialogPreference {

	// Namespace of the android attributes.
	private static final String androidns = "http://schemas.android.com/apk/res/android";
	// Maximum value that the user can select
	private int maxValue = 100;
	// minimum value possible
	private int minValue = 0;
	// Current value of the SeekBar
	private int currentValue = 0;
	// Default value when preference is inserted.
	private int defaultValue = 0;
	// SeekBar view used in the dialog.
	private SeekBar seekBarView;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Get the android:max value of the seekbar and the android:default.
		defaultValue = attrs.getAttributeIntValue(androidns, "defaultValue", 100);
		// Falls back to 100 when android:max is absent.
		maxValue = attrs.getAttributeIntValue(androidns, "max", 100);
		// This calls a subclass override before the subclass fields are set, so overrides must
		// return constants.
		minValue = getMinimumValue();
	}

	@Override
	public View onCreateDialogView() {

		// Create the root of the layout for the dialog.
		View view = View.inflate(getContext(), R.layout.seek_bar_preference, null);

		// Get the seek bar from the view.
		seekBarView = (SeekBar) view.findViewById(R.id.seek_bar);
		// The bar works in offsets from the minimum, so its range is max - min. Example: min 500
		// and max 2000 give 1500 steps.
		seekBarView.setMax(maxValue - minValue);

		if (shouldPersist()) {
			currentValue = this.getPersistedInt(defaultValue);
		}

		// Set the current seek bar value.
		seekBarView.setProgress(currentValue);

		// Set the text for the TextView when the SeekBar is set to the 0th position.
		setTextViewText(getMinimumText(), R.id.min_text, view);

		// Set the text for the TextView when the SeekBar is set to its maximum,
		// which is defined in the xml.
		setTextViewText(getMaximumText(), R.id.max_text, view);

		return view;
	}

	@Override
	protected void onBindDialogView(View view) {
		// seekBarView was assigned in onCreateDialogView, which runs before this.
		super.onBindDialogView(view);

		// Set the maximum of the SeekBar by first remove the minimum;
		seekBarView.setMax(maxValue - minValue);
		// Stored values are absolute and progress is relative. Example: min 500 and value 800 give
		// progress 300. This overrides the progress set in onCreateDialogView.
		seekBarView.setProgress(currentValue - minValue);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);

		// Set appropriately the initial values.
		int defaultInt;
		if (defaultValue == null) {
			// Used when no default value is supplied.
			defaultInt = 50;
		} else {
			defaultInt = (Integer) defaultValue;
		}

		if (restore) {
			if (shouldPersist()) {
				// Restoring prefers the persisted value and falls back to the default.
				defaultInt = this.getPersistedInt(defaultInt);
			}

			currentValue = defaultInt;

		} else {
			currentValue = (Integer) defaultValue;
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult) {
			// Get the chosen value from the SeekBar view step
			int value = seekBarView.getProgress() + minValue;

			// The value is kept and persisted only when the change listener accepts it.
			if (callChangeListener(value)) {
				currentValue = value;
				if (shouldPersist()) {
					persistInt(currentValue);
				}
			}
		}
	}

	/**
	 * Method for subclasses to set the minimum text value for the {@link SeekBar}.
	 * 
	 * @return The value if anything should be set.
	 */
	protected String getMinimumText() {
		// Returning null hides the matching label.
		return null;
	}

	/**
	 * Method for subclasses to set the maximum text value for the {@link SeekBar}.
	 * 
	 * @return The value if anything should be set.
	 */
	protected String getMaximumText() {
		return null;
	}

	protected int getMinimumValue() {
		// With a minimum of 0, progress equals the stored value.
		return 0;
	}

	/**
	 * Sets the text of a {@link TextView} giving the text and the resource ID of the view.
	 * 
	 * @param text
	 *            Text to display.
	 * 
	 * @param resourceId
	 *            ID of the view.
	 * 
	 * @param viewRoot
	 *            Root of the views.
	 */
	private void setTextViewText(String text, int resourceId, View viewRoot) {

		TextView textView = (TextView) viewRoot.findViewById(resourceId);

		// A layout without this view is skipped silently. Null text hides the view, so it takes no
		// space.
		if (textView != null) {
			if (text != null) {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			} else {
				textView.setVisibility(View.GONE);
			}
		}
	}

}
