/*
 * Shows a dropdown of three issue choices, read from string resources, in the issue text field.
 */
package com.taldalio.mikucare.ui.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.taldalio.mikucare.R;

public class AnalyticsErrorActivity extends MikuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analytics_error);

        AutoCompleteTextView textView = findViewById(R.id.text_issue);

        // The array order is the order the choices appear in the dropdown: app not working,
        // information wrong, then both.
        String[] issues = {
                getString(R.string.analytics_error_app_is_not_working),
                getString(R.string.analytics_error_information_is_wrong),
                getString(R.string.analytics_error_both)
        };

        // Each item is drawn with the app's own row layout. The dropdown resource set on the next
        // line is the platform spinner row.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.view_dropdown_menu_item, issues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        textView.setAdapter(adapter);
    }

}
