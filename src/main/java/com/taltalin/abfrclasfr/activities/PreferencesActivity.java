package com.taltalin.abfrclasfr.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.taltalin.abfrclasfr.R;

/**
 * Settings screen: autoplay, loop play, notification and sorting, kept in the default shared
 * preferences that PreferencesHelper.getConfigSetting reads.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
