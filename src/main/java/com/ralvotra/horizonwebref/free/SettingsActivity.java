package com.ralvotra.horizonwebref.free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Quiet hours for notification sound, kept in the default shared preferences that the service
 * reads.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
