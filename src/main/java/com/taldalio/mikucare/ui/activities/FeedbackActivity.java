/*
 * Only inflates the feedback layout; no listeners or state are set up here.
 */
package com.taldalio.mikucare.ui.activities;

import android.os.Bundle;

import com.taldalio.mikucare.R;

public class FeedbackActivity extends MikuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
    }

}
