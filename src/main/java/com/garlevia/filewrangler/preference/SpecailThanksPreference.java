/*
 * Shows a dialog preference whose body is the special-thanks layout, with its own icon and no
 * cancel button.
 */
package com.garlevia.filewrangler.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.garlevia.filewrangler.R;

public class SpecailThanksPreference extends DialogPreference {

	public SpecailThanksPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View onCreateDialogView() {
		return View.inflate(getContext(), R.layout.special_thanks, null);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		super.onPrepareDialogBuilder(builder);

		builder.setIcon(R.drawable.fw_thanks);
		// Only the positive button from the base dialog is left.
		builder.setNegativeButton(null, null);

	}

}
