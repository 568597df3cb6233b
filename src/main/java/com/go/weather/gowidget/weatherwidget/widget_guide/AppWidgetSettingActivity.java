/*
 * Hosts a single ChangeOpacityFragment in the activity's content view.
 */
package com.go.weather.gowidget.weatherwidget.widget_guide;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The widget settings screen, reached from a widget's settings icon through MainActivity: it
 * shows ChangeOpacityFragment, where the widgets' background opacity is set.
 */
public class AppWidgetSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity already has the fragment back from the saved state, and replacing
        // it again would throw away that restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ChangeOpacityFragment.newInstance())
                    .commit();
        }
    }
}
