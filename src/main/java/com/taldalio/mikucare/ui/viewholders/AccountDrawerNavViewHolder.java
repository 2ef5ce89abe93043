/*
 * Renders one entry of the account drawer. bindData copies the icon, label, indicator and tint
 * choice from an AccountDrawerData and keeps that data. A click on the row, wired by the base
 * class, hands the same data to the Delegate.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.adapters.data.AccountDrawerData;

public class AccountDrawerNavViewHolder extends MikuViewHolder {

    private final ImageView iconImageView;
    private final TextView textView;
    private final ImageView indicatorImageView;
    private final Delegate delegate;

    /**
     * Set on each bind so that a click reports the entry currently shown.
     */
    private AccountDrawerData accountDrawerData;

    public interface Delegate {
        void accountDrawerNavClicked(AccountDrawerData accountDrawerData);
    }

    public AccountDrawerNavViewHolder(View itemView, Delegate delegate) {
        super(itemView);

        this.delegate = delegate;
        this.iconImageView = itemView.findViewById(R.id.image_icon);
        this.textView = itemView.findViewById(R.id.text);
        this.indicatorImageView = itemView.findViewById(R.id.image_indicator);
    }

    @Override
    public void bindData(Object data) {
        accountDrawerData = (AccountDrawerData) data;
        iconImageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), accountDrawerData.drawable));
        textView.setText(accountDrawerData.label);

        if (accountDrawerData.showIndicator) {
            indicatorImageView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the indicator's space so labels stay aligned. Both branches set
            // visibility because a recycled holder still carries the previous row's state.
            indicatorImageView.setVisibility(View.INVISIBLE);
        }

        // Colored icons keep their own colors; others are tinted with the medium-emphasis surface
        // color. Clearing the filter also resets a holder recycled from a tinted row.
        if (accountDrawerData.isColor) {
            iconImageView.clearColorFilter();
        } else {
            iconImageView.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.material_on_surface_emphasis_medium));
        }
    }

    // region View.OnClickListener
    @Override
    public void onClick(View v) {
        delegate.accountDrawerNavClicked(accountDrawerData);
    }
}
// endregion
