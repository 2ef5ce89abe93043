package com.taldalio.mikucare.viewmodels;

import android.graphics.BitmapFactory;
import android.net.Uri;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.libs.BitmapUtils;
import com.taldalio.mikucare.libs.FileUtils;
import com.taldalio.mikucare.libs.PhoneHelper;
import com.taldalio.mikucare.models.User;
import com.taldalio.mikucare.services.requests.ProfileRequest;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Control the edit profile screen.
 *
 */

public class ProfileViewModel extends MikuViewModel {

    /**
     * Holds the signed-in user. Emitting a user drives both the displayed photo and the country
     * code used to format the phone number.
     */
    private final BehaviorSubject<User> user = BehaviorSubject.create();
    /**
     * The field-change subjects are PublishSubjects, so an edit made before the constructor
     * subscribes is lost.
     */
    private final PublishSubject<String> firstNameChanged = PublishSubject.create();
    private final PublishSubject<String> lastNameChanged = PublishSubject.create();
    private final PublishSubject<String> emailChanged = PublishSubject.create();
    private final PublishSubject<String> phoneChanged = PublishSubject.create();
    private final BehaviorSubject<String> userPhoto = BehaviorSubject.create();
    private final PublishSubject<Boolean> saveClicked = PublishSubject.create();
    private final PublishSubject<User> userSaved = PublishSubject.create();

    /**
     * Seeded in the constructor from the user's stored phone. withLatestFrom on it means phone
     * edits are ignored until it has emitted at least once.
     */
    private final PublishSubject<String> countryNameCodeChangedSubject = PublishSubject.create();


    /**
     * Call when the user changes the first name.
     *
     * @param firstName the first name
     */
    public void firstName(CharSequence firstName) {
        this.firstNameChanged.onNext(firstName.toString());
    }

    /**
     * Call when the user changes the last name.
     *
     * @param lastName the last name
     */
    public void lastName(CharSequence lastName) {
        this.lastNameChanged.onNext(lastName.toString());
    }

    /**
     * Call when the user changes the email address.
     *
     * @param email the email address
     */
    public void email(CharSequence email) {
        // Lowercased before emission, but the email pipeline never writes it into the request, so
        // the address is never saved.
        this.emailChanged.onNext(email.toString().toLowerCase());
    }

    /**
     * Call when the user changes the phone number.
     *
     * @param phone the phone number
     */
    public void phone(CharSequence phone) {
        this.phoneChanged.onNext(phone.toString());
    }

    /**
     * Call when the user changes the country name and code.
     * @param countryNameCode the country name and code
     */
    public void countryNameCode(String countryNameCode) {
        this.countryNameCodeChangedSubject.onNext(countryNameCode);
    }

    /**
     * Call when the user clicks the save button.
     */
    public void save() {
        // Each click starts a full update, optional photo upload and refetch chain. Rapid clicks
        // send overlapping requests.
        this.saveClicked.onNext(true);
    }

    /**
     * Call to update the user photo with a photo file taken by the camera.
     *
     * @param photoFile the file containing the photo
     */
    public void updatePhotoFromCamera(File photoFile) {
        // Load and rotate the photo
        addDisposable(Single.just(photoFile)
                .observeOn(Schedulers.io())
                .map(BitmapUtils::decodeSampledBitmapFromFileWithRotation)
                .map(photo -> {
                    File tempDir = FileUtils.createTempJpegFile(application);
                    BitmapUtils.writeToFile(photo, tempDir);
                    return tempDir;
                })
                .map(photo -> Uri.fromFile(photo).toString())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(new ErrorHandlerFunction<>())
                .subscribe(userPhoto::onNext)
        );
    }

    /**
     * Call to update the user photo with a photo file taken from the gallery.
     *
     * @param userPhotoUri the URI of the photo
     */
    public void updatePhotoFromGallery(Uri userPhotoUri) {
        // Load the photo
        addDisposable(Single.just(userPhotoUri)
                .observeOn(Schedulers.io())
                .map(photoUri -> BitmapUtils.decodeSampledBitmapFromUri(photoUri, application))
                .map(photo -> {
                    File tempDir = FileUtils.createTempJpegFile(application);
                    BitmapUtils.writeToFile(photo, tempDir);
                    return tempDir;
                })
                .map(photo -> Uri.fromFile(photo).toString())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(new ErrorHandlerFunction<>())
                .subscribe(userPhoto::onNext)
        );
    }

    /**
     * Remove the user photo.
     */
    public void removePhoto() {
        // Create a temporary placeholder file
        addDisposable(Single.just("account_user_avatar.jpg")
                .observeOn(Schedulers.io())
                .map(userImagePath -> BitmapFactory.decodeStream(application.getAssets().open(userImagePath)))
                .map(photo -> {
                    File tempDir = FileUtils.createTempJpegFile(application);
                    BitmapUtils.writeToFile(photo, tempDir);
                    return tempDir;
                })
                .map(photo -> Uri.fromFile(photo).toString())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(new ErrorHandlerFunction<>())
                .subscribe(userPhoto::onNext)
        );
    }

    /**
     * Get the user.
     *
     * @return the user info
     */
    public Observable<User> user() {
        return this.user;
    }

    /**
     * Get the user photo.
     *
     * @return the user photo
     */
    public Observable<String> userPhoto() {
        return this.userPhoto;
    }

    /**
     * After the user is successfully changed, the updated user is returned.
     *
     * @return the updated user
     */
    public Observable<User> userSaved() {
        return this.userSaved;
    }

    /**
     * Constructor.
     *
     * @param application the application
     * @param user the user
     */
    public ProfileViewModel(MikuApplication application, User user) {
        super(application);

        // A single mutable request object is shared by all edit pipelines. Each pipeline mutates
        // it in place and re-emits the same instance.
        ProfileRequest initialValue = new ProfileRequest();
        // trim() assumes the user's first name, last name and phone are non-null. A null value
        // throws during construction.
        initialValue.firstName = user.realmGet$firstName().trim();
        initialValue.lastName = user.realmGet$lastName().trim();
        // Normalizes the stored phone to E.164 using the country code derived from that same
        // number.
        initialValue.phone = PhoneHelper.formatE164Number(PhoneHelper.countryCode(user.realmGet$phone().trim()), user.realmGet$phone().trim());
        BehaviorSubject<ProfileRequest> profile = BehaviorSubject.create();
        profile.onNext(initialValue);

        // Wait for the first name to change
        this.firstNameChanged
                // Update the user with the new first name
                .withLatestFrom(profile, (firstName, profileRequest) -> {
                    profileRequest.firstName = firstName;
                    return profileRequest;
                })
                // Set the user back to the subject to complete the loop
                .subscribe(profile);

        // Wait for the last name to change
        this.lastNameChanged
                // Update the user with the new last name
                .withLatestFrom(profile, (lastName, profileRequest) -> {
                    profileRequest.lastName = lastName;
                    return profileRequest;
                })
                // Set the user back to the subject to complete the loop
                .subscribe(profile);

        // Wait for the email address to change
        this.emailChanged
                // The email address is not part of the request, so it stays unchanged
                .withLatestFrom(profile, (email, profileRequest) -> {
                    return profileRequest;
                })
                // Set the user back to the subject to complete the loop
                .subscribe(profile);

        // Wait for the country name and code to change
        this.countryNameCodeChangedSubject
                .withLatestFrom(profile, (countryNameCode, profileRequest) -> {
                    // Reformats the current phone under the newly chosen country code.
                    profileRequest.phone = PhoneHelper.formatE164Number(countryNameCode, profileRequest.phone);
                    return profileRequest;
                })
                .subscribe(profile);

        // Wait for the phone number to change
        this.phoneChanged
                .withLatestFrom(this.countryNameCodeChangedSubject, profile, (phone, countryNameCode, profileRequest) -> {
                    // Takes the latest country code rather than the one used before, so the number
                    // and country stay consistent.
                    profileRequest.phone = PhoneHelper.formatE164Number(countryNameCode, phone);
                    return profileRequest;
                })
                .subscribe(profile);

        // Wait for the save button to be clicked
        this.saveClicked
                // Get the user
                .withLatestFrom(profile, (save, profileRequest) -> profileRequest)
                // Update the backend services with the updated user info
                .flatMapSingle(profileRequest -> client
                        .updateUser(profileRequest)
                        .onErrorResumeNext(new ErrorHandlerFunction<>())
                )
                .flatMapSingle(userResponse -> {
                    // Uploads only when a photo is set and it differs from the original URL, i.e.
                    // the user picked, captured or removed one. The upload's response replaces the
                    // update response, and both are then superseded by the me() call.
                    if (this.userPhoto.getValue() != null && !this.userPhoto.getValue().equals(user.realmGet$profileImageURL())) {
                        // Get the current user photo
                        byte[] userImage = FileUtils.readBytes(application, Uri.parse(this.userPhoto.getValue()));
                        // Update the user photo in the backend services with the updated user photo
                        RequestBody file = RequestBody.create(MediaType.parse("image/jpeg"), userImage);
                        // The multipart field and filename are both "file"; the media type is
                        // fixed as JPEG because every local photo is written by writeToFile into a
                        // temporary JPEG file.
                        MultipartBody.Part userImagePart = MultipartBody.Part.createFormData("file", "file", file);
                        return client
                                .updateUserPhoto(userImagePart)
                                .onErrorResumeNext(new ErrorHandlerFunction<>());
                    }
                    // Without a new photo, the update response passes through so the chain still
                    // continues to me().
                    return Single.just(userResponse);
                })
                .flatMapSingle(response -> client
                        .me()
                        .onErrorResumeNext(new ErrorHandlerFunction<>())
                )
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> response.user)
                // Set the updated user response to the repository
                .doOnNext(repository::setUser)
                // Notify any subscribers that the user has been saved
                .subscribe(userSaved);

        // Wait for the current user to change
        this.user
                // Use the profile image of the user, if there is one
                .filter(user1 -> user1.realmGet$profileImageURL() != null)
                .map(user1 -> user1.realmGet$profileImageURL())
                // Show it as the user photo
                .subscribe(userPhoto);

        // Derives the country code from the user's phone so later phone edits have a code to
        // format with. This must be subscribed before user.onNext below, or the first country code
        // would be missed.
        this.user.map(user1 -> user1.realmGet$phone())
                .map(p -> PhoneHelper.countryCode(p))
                .subscribe(countryNameCodeChangedSubject);

        // Set the initial value of the user
        this.user.onNext(user);
    }
}
