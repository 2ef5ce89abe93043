/*
 * Takes the SharedUser parcelable from the intent, shows its name, email, relation and access
 * level, and sends each edit to SharedUserDetailViewModel. Relation choices come from the view
 * model's list and are offered in a plain dialog. The access-level radio group reports either
 * "live" or "full". Removal takes two steps: the button asks the view model, which emits the user
 * to confirm, and only OK in the confirmation dialog removes them; the removed event then closes
 * the screen.
 */
package com.taldalio.mikucare.ui.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.SharedUser;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.viewmodels.SharedUserDetailViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared user of the current device: each change of relation or access level is saved at
 * once, and the user can be removed after a confirmation.
 */
public class SharedUserDetailActivity extends MikuActivity {
    private SharedUserDetailViewModel viewModel;
    /**
     * Latest relation choices from the view model. Until it emits, this list is empty and the
     * picker shows no items.
     */
    private final List<String> relationValues = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_user_detail);

        // Its fields are read below without a null check, so the screen needs this extra to be
        // present.
        SharedUser sharedUser = getIntent().getParcelableExtra("com.taldalio.mikucare.intent_shared_user");
        viewModel = new SharedUserDetailViewModel(application(), sharedUser);

        TextView name = findViewById(R.id.text_name);
        TextView email = findViewById(R.id.text_email);
        // Null name parts become empty strings and the result is trimmed, so a user with only a
        // first name gets that name with no trailing space.
        String fullName = ((sharedUser.firstName != null ? sharedUser.firstName : "") + " "
                + (sharedUser.lastName != null ? sharedUser.lastName : "")).trim();
        name.setText(fullName);
        email.setText(sharedUser.email);

        TextView relation = findViewById(R.id.text_relation);
        // The view model only reports changes, so the stored relation is shown first.
        relation.setText(sharedUser.subjectRelation);
        addDisposable(viewModel.relationValues().subscribe(values -> {
            relationValues.clear();
            relationValues.addAll(values);
        }));
        addDisposable(viewModel.relationChanged().subscribe(relation::setText));
        addDisposable(RxView.clicks(relation).subscribe(o -> showRelationPicker()));

        RadioGroup accessLevel = findViewById(R.id.radio_group_access);
        // Checked before the listener is attached, so the stored level is not saved back.
        if ("live".equals(sharedUser.accessLevel)) {
            accessLevel.check(R.id.radio_access_live);
        } else if ("full".equals(sharedUser.accessLevel)) {
            accessLevel.check(R.id.radio_access_full);
        }
        // An access level other than "live" or "full" leaves both buttons unchecked. Once
        // attached, any checked id other than the live button saves "full".
        accessLevel.setOnCheckedChangeListener((group, checkedId) ->
                viewModel.accessLevel(checkedId == R.id.radio_access_live ? "live" : "full"));

        Button remove = findViewById(R.id.button_delete);
        addDisposable(RxView.clicks(remove).subscribe(o -> viewModel.clickRemove()));
        addDisposable(viewModel.promptRemoveSharedUser().subscribe(this::showRemoveDialog));
        // The screen closes only when the view model reports the removal, not when the user
        // confirms.
        addDisposable(viewModel.removedSharedUser().subscribe(user -> finish()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is forwarded every time the screen comes back to the front.
        viewModel.onResume();
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    private void showRelationPicker() {
        // Items are copied when the picker opens, so the click indexes the same array the dialog
        // shows, even if the list changes while it is open.
        String[] items = relationValues.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setItems(items, (dialog, which) -> viewModel.relation(items[which]))
                .show();
    }

    private void showRemoveDialog(SharedUser user) {
        MikuDialogFragment dialog = new MikuDialogFragment()
                .setMessage("Remove this user from the device?")
                .setPositiveButton(getString(android.R.string.ok))
                .setNegativeButton(getString(android.R.string.cancel));
        // Only the positive button confirms; negative clicks are filtered out and do nothing.
        addDisposable(dialog.buttonClicked()
                .filter(positive -> positive)
                .subscribe(positive -> viewModel.confirmRemoveSharedUser(user)));
        dialog.show(getSupportFragmentManager(), "RemoveSharedUserDialog");
    }
}
