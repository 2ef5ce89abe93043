/*
 * Shows a fixed upgrade message built from the activity_upgrade HTML string. A tap on the row, or
 * on any link inside the message, calls the delegate's upgradeClicked. The text is prepared once
 * in the constructor, so bindData has nothing to update.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.taldalio.mikucare.R;

public class TimelineActivityUpgradeViewHolder extends MikuViewHolder {

    final TimelineActivityViewHolder.Delegate delegate;

    public TimelineActivityUpgradeViewHolder(View itemView,
            TimelineActivityViewHolder.Delegate delegate) {
        super(itemView);
        this.delegate = delegate;

        TextView messageTextView = itemView.findViewById(R.id.text_message);
        setTextViewHTML(
                messageTextView,
                itemView.getContext().getString(R.string.activity_upgrade));
    }

    @Override
    public void bindData(Object object) {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        delegate.upgradeClicked();
    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same start, end and flags. The link keeps
     * its place in the text, but it calls the delegate instead of opening its URL, and it is drawn
     * without an underline.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View view) {
                delegate.upgradeClicked();
            }
        };
        strBuilder.setSpan(clickableSpan, start, end, flags);
        // Removing the original span leaves only the new one to handle the tap.
        strBuilder.removeSpan(span);
    }

    @SuppressWarnings("deprecation")
    private void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        // Without LinkMovementMethod, the TextView would not pass taps on to the clickable spans.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
