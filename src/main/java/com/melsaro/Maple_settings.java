package com.melsaro;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen. Maple_service applies each change to the renderer.
 */
public class Maple_settings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the same XML whose defaults Maple_service writes when it is created.
        addPreferencesFromResource(R.xml.settings);
    }
}
