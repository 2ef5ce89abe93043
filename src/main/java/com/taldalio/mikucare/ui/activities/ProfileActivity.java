/*
 * Waits for the first current user from the repository before building the view model, so until
 * then only the change-password button works. bindUser fills the form from that user, feeds every
 * field into the view model, shows the photo it emits and binds save and the photo dialog. Photos
 * come back through onActivityResult: a gallery pick arrives as a content URI, and a camera shot
 * as a small bitmap written to a temporary JPEG. A successful password change only shows a
 * message. Saving ends the screen with RESULT_OK.
 */
package com.taldalio.mikucare.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.ActivityRequestCodes;
import com.taldalio.mikucare.libs.BitmapUtils;
import com.taldalio.mikucare.libs.FileUtils;
import com.taldalio.mikucare.libs.PhoneHelper;
import com.taldalio.mikucare.models.User;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.ui.dialogs.TakeAvatarDialog;
import com.taldalio.mikucare.viewmodels.ProfileViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;

import timber.log.Timber;

/**
 * Edits the signed-in user's name, phone and photo, and links to ChangePasswordActivity; finishes
 * with RESULT_OK once the profile is saved.
 */
public class ProfileActivity extends MikuActivity {
    private static final String TAG = "ProfileActivity";

    /**
     * Request codes local to this screen; change password uses the shared ActivityRequestCodes
     * value in the same onActivityResult, so it must differ from these three.
     */
    private static final int TAKE_PHOTO_REQUEST = 1;
    private static final int CHOOSE_PHOTO_REQUEST = 2;
    private static final int CAMERA_PERMISSION_REQUEST = 3;

    /**
     * Null until bindUser runs; onDestroy checks for that, while the photo callbacks expect it to
     * be set.
     */
    private ProfileViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        addDisposable(
                RxView.clicks((Button) findViewById(R.id.button_change_password))
                        .subscribe((o) -> startActivityForResult(new Intent(this, ChangePasswordActivity.class),
                                ActivityRequestCodes.CHANGE_PASSWORD_REQUEST))
        );

        // The view model is built from the signed-in user, which the repository holds.
        addDisposable(
                application().repository().currentUser()
                        .take(1)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::bindUser)
        );
    }

    private void bindUser(User user) {
        viewModel = new ProfileViewModel(application(), user);

        TextInputEditText firstNameText = findViewById(R.id.text_first_name);
        TextInputEditText lastNameText = findViewById(R.id.text_last_name);
        TextInputEditText emailText = findViewById(R.id.text_email);
        TextInputEditText countryText = findViewById(R.id.text_country);
        TextInputEditText phoneText = findViewById(R.id.text_phone);

        // The fields are filled before they are observed, so their first emissions carry the
        // stored values.
        String countryCode = PhoneHelper.countryCode(user.realmGet$phone());
        firstNameText.setText(user.realmGet$firstName());
        lastNameText.setText(user.realmGet$lastName());
        // The email comes from the repository, not from the user record.
        emailText.setText(application().repository().getEmail());
        countryText.setText(countryCode);
        phoneText.setText(PhoneHelper.formatNumber(countryCode, user.realmGet$phone()));

        addDisposable(RxTextView.textChanges(firstNameText).subscribe(viewModel::firstName));
        addDisposable(RxTextView.textChanges(lastNameText).subscribe(viewModel::lastName));
        addDisposable(RxTextView.textChanges(emailText).subscribe(viewModel::email));
        addDisposable(
                RxTextView.textChanges(countryText)
                        .subscribe((s) -> viewModel.countryNameCode(s.toString().trim().toUpperCase()))
        );
        addDisposable(RxTextView.textChanges(phoneText).subscribe(viewModel::phone));

        ImageView avatarView = findViewById(R.id.iv_avatar);
        // Glide loads each emitted photo into the avatar, replacing the previous one.
        addDisposable(
                viewModel.userPhoto()
                        .subscribe((photo) -> Glide.with(this).load(photo).into(avatarView))
        );

        addDisposable(
                RxView.clicks((Button) findViewById(R.id.button_photo))
                        .subscribe((o) -> showTakeAvatarDialog())
        );

        Button saveButton = findViewById(R.id.button_save);
        addDisposable(
                RxView.clicks(saveButton)
                        .subscribe((o) -> viewModel.save())
        );

        addDisposable(
                viewModel.userSaved()
                        .subscribe((savedUser) -> {
                            // The empty intent carries no data; the caller learns only that the
                            // save succeeded.
                            setResult(RESULT_OK, new Intent());
                            finish();
                        })
        );
    }

    @Override
    protected void onDestroy() {
        if (viewModel != null) {
            viewModel.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, capture or password change ends here with nothing changed.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == ActivityRequestCodes.CHANGE_PASSWORD_REQUEST) {
            new MikuDialogFragment()
                    .setMessage("Your password has been changed.")
                    .show(getSupportFragmentManager(), "successDialogFragment");
        } else if (requestCode == CHOOSE_PHOTO_REQUEST && data != null && data.getData() != null) {
            viewModel.updatePhotoFromGallery(data.getData());
        } else if (requestCode == TAKE_PHOTO_REQUEST && data != null && data.getExtras() != null) {
            // Without an output file the camera returns its picture in the "data" extra; it is
            // written to a temporary file for the view model.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            // A missing bitmap is dropped without a message.
            if (photo == null) {
                return;
            }
            try {
                File photoFile = FileUtils.createTempJpegFile(this);
                BitmapUtils.writeToFile(photo, photoFile);
                viewModel.updatePhotoFromCamera(photoFile);
            } catch (Exception e) {
                Timber.tag(TAG).e("could not keep the photo: %s", e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A refusal, or an empty result from an interrupted request, does nothing, and the user
        // has to tap again.
        if (requestCode == CAMERA_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        }
    }

    private void showTakeAvatarDialog() {
        TakeAvatarDialog dialog = new TakeAvatarDialog();
        // Each opening of the dialog adds fresh subscriptions to the activity's disposables, where
        // they stay until the activity disposes them.
        addDisposable(dialog.getTakePhotoClick().subscribe((o) -> takePhoto()));
        addDisposable(dialog.getChoosePhotoClick().subscribe((o) -> choosePhoto()));
        // Removal goes straight to the view model with no confirmation.
        addDisposable(dialog.getRemovePhotoClick().subscribe((o) -> viewModel.removePhoto()));
        dialog.show(getSupportFragmentManager(), "takeAvatarDialog");
    }

    private void takePhoto() {
        // The manifest asks for the camera permission, so the capture intent needs it granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            return;
        }
        // No output URI is given, so the camera returns only a thumbnail bitmap in the data extra
        // that onActivityResult reads.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO_REQUEST);
    }

    private void choosePhoto() {
        // Any image type is accepted; the chosen URI goes to updatePhotoFromGallery.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        startActivityForResult(intent, CHOOSE_PHOTO_REQUEST);
    }
}
