package com.garlevia.filewrangler;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences screen. Changes are written to the default shared preferences, which the open
 * panes listen to.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
