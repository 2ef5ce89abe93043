/*
 * Shows the offline screen and turns every link in its HTML subtitle into a tap that opens the
 * in-app help center instead of following the URL. newInstance stores a standby flag in the
 * arguments. onCreateView reads that flag back as false when there are no arguments.
 */
package com.taldalio.mikucare.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.activities.HelpCenterActivity;

public class MonitorOfflineFragment extends MikuFragment {
    public static MonitorOfflineFragment newInstance(boolean isInStandby) {
        Bundle args = new Bundle();
        MonitorOfflineFragment fragment = new MonitorOfflineFragment();
        // onCreateView reads this key back, and a missing key reads as false.
        args.putBoolean("com.taldalio.mikucare.intent_standby", isInStandby);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        boolean isStandby = args != null && args.getBoolean("com.taldalio.mikucare.intent_standby");

        View view = inflater.inflate(R.layout.fragment_monitor_offline, container, false);

        TextView subtitle = view.findViewById(R.id.text_subtitle);
        if (subtitle != null) {
            setTextViewHTML(subtitle, getString(R.string.monitor_offline_subtitle));
        }

        return view;
    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same start, end and flags, so the link
     * keeps its range while its URL is ignored. A tap always opens the help center.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startHelpCenterActivity();
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    private void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        // Copied into a SpannableStringBuilder because spans can only be swapped on mutable text.
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Collects every URLSpan across the whole text; with no links the loop does nothing and
        // the plain HTML text is shown.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void startHelpCenterActivity(){
        startActivity(new Intent(getActivity(), HelpCenterActivity.class));
    }
}
