/*
 * Shows a shared user's display name, or the email when there is no name, and passes the user to
 * the delegate when the row is tapped.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.view.View;
import android.widget.TextView;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.SharedUser;

public class SharedUserViewHolder extends MikuViewHolder {

    private final TextView nameTextView;

    private SharedUser sharedUser;

    private final Delegate delegate;

    public SharedUserViewHolder(View itemView, Delegate delegate) {
        super(itemView);
        this.delegate = delegate;
        nameTextView = itemView.findViewById(R.id.text_name);
    }

    @Override
    public void bindData(Object object) {
        sharedUser = (SharedUser) object;
        // The name is used when either part is non-empty. A null part becomes an empty string and
        // the joined text is trimmed, so a first name with a null last name shows without a
        // trailing space. Only when both parts are null or empty does the email appear. A
        // whitespace-only part still counts as non-empty and can trim down to an empty label.
        if ((sharedUser.firstName != null && sharedUser.firstName.length() > 0)
                || (sharedUser.lastName != null && sharedUser.lastName.length() > 0)) {
            String firstName = sharedUser.firstName != null ? sharedUser.firstName : "";
            String lastName = sharedUser.lastName != null ? sharedUser.lastName : "";
            String name = (firstName + " " + lastName).trim();
            nameTextView.setText(name);
        } else {
            nameTextView.setText(sharedUser.email);
        }
    }

    @Override
    public void onClick(View v) {
        delegate.clickSharedUser(sharedUser);
    }

    public interface Delegate {

        void clickSharedUser(SharedUser sharedUser);
    }
}
