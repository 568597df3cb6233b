/*
 * Hosts AppWidgetsGuideFragment in the activity's content view, adding it only when the activity
 * is first created.
 */
package com.go.weather.gowidget.weatherwidget.widget_guide;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the four-step guide to adding a weather widget (AppWidgetsGuideFragment), which closes
 * the screen from its last page.
 */
public class AppWidgetsGuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // Replacing into android.R.id.content puts the fragment straight into the window's
            // root container, so the activity sets no layout of its own.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, AppWidgetsGuideFragment.newInstance())
                    .commit();
        }
    }
}
