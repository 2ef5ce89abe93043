/*
 * Drives the form for inviting another user to a device. The view pushes in email, relation,
 * access level and submit clicks, and the model exposes validity flags, relation choices, OTP
 * errors and the invite result. On submit, the device's version string decides whether an OTP is
 * needed. If it is not, the request is built at once from the latest form values. Otherwise an OTP
 * is asked for over the peer connection client, and the request is built when one arrives on
 * otpSubject. Both paths feed deviceEmailSubject, which calls client.addDeviceUser and publishes
 * the returned users.
 */
package com.taldalio.mikucare.viewmodels;

import android.text.TextUtils;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.services.responses.AddDeviceUserResponse;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class AddSharedUserViewModel extends MikuViewModel {

    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
    private final PublishSubject<String> emailChanged = PublishSubject.create();
    /**
     * Starts true so no invalid-email state is shown before anything is typed; only non-empty
     * emails update it afterwards.
     */
    private final BehaviorSubject<Boolean> isEmailValidSubject = BehaviorSubject.createDefault(true);
    /**
     * Starts false and is recomputed from email, relation and access level together in the
     * constructor.
     */
    private final BehaviorSubject<Boolean> isValidSubject = BehaviorSubject.createDefault(false);
    private final PublishSubject<Boolean> submitClicked = PublishSubject.create();
    private final BehaviorSubject<List<String>> relationValuesSubject = BehaviorSubject.create();
    private final BehaviorSubject<String> relationSubject = BehaviorSubject.createDefault("");
    private final BehaviorSubject<String> accessLevelSubject = BehaviorSubject.createDefault("");
    private final PublishSubject<List<AddDeviceUserResponse>> usersInvited = PublishSubject.create();
    /**
     * Holds the latest lowercased email so the OTP path can read it with withLatestFrom even
     * though emailChanged itself keeps no value.
     */
    private final BehaviorSubject<String> emailSubject;
    /**
     * Starts false and then follows the peer connection's apiAvailable stream; the OTP path checks
     * it before asking for an OTP.
     */
    private final BehaviorSubject<Boolean> enableControlsSubject = BehaviorSubject.createDefault(false);

    //error messages to display
    private final PublishSubject<String> otpErrorSubject = PublishSubject.create();

    // OTPs from the current peer connection client
    private final PublishSubject<String> otpSubject = PublishSubject.create();
    /**
     * Current subscription to the client's OTP stream, kept so observePeerConnection can dispose
     * it before subscribing again.
     */
    private Disposable otpDisposable;

    public void onResume() {
        onResumeSubject.onNext(true);
    }

    public void email(CharSequence email) {
        emailChanged.onNext(email.toString().toLowerCase());
    }

    public void relation(CharSequence relation) {
        relationSubject.onNext(relation.toString());
    }

    public void accessLevel(CharSequence accessLevel) {
        accessLevelSubject.onNext(accessLevel.toString());
    }

    public void submit() {
        submitClicked.onNext(true);
    }

    public Observable<Boolean> isValid() {
        return isValidSubject;
    }

    public Observable<Boolean> isEmailValid() {
        return isEmailValidSubject;
    }

    public Observable<List<String>> relationValues() {
        return relationValuesSubject;
    }

    public Observable<List<AddDeviceUserResponse>> usersInvited() {
        return usersInvited;
    }

    public Observable<String> relationChanged() {
        return relationSubject;
    }

    public Observable<Boolean> enableControls() {
        return enableControlsSubject;
    }

    public Observable<String> otpError() {
        return otpErrorSubject;
    }

    public AddSharedUserViewModel(final MikuApplication application, Device device) {
        super(application);

        // Starts empty, which fails isValidEmailAddress, so isValid stays false until a
        // well-formed email is entered.
        emailSubject = BehaviorSubject.createDefault("");

        // Local to the constructor, so the device argument is the only value it ever gets; until
        // then withLatestFrom drops every submit.
        final BehaviorSubject<Device> deviceSubject = BehaviorSubject.create();

        // true when the device firmware requires an OTP for the invite
        final PublishSubject<Boolean> sendRequestSubject = PublishSubject.create();
        // Turns each submit into whether an OTP is needed. A missing or empty version means no,
        // "unknown" means yes, and otherwise the second dot-separated field must parse to 2 or
        // more. For example, "1.3.0" gives 3, so an OTP is fetched first, while "1.1.7" gives 1
        // and the invite is sent straight away.
        addDisposable(submitClicked.withLatestFrom(deviceSubject, (clicked, d) -> {
            Timber.d("miku version = %s", d.realmGet$mikuVersion());
            if (d.realmGet$mikuVersion() == null || d.realmGet$mikuVersion().length() == 0) {
                return false;
            }
            if (d.realmGet$mikuVersion().equals("unknown")) {
                return true;
            }
            // TextUtils.split takes a regex, hence the escaped dot; a version such as "2" yields
            // one part and returns false below.
            String[] parts = TextUtils.split(d.realmGet$mikuVersion(), "\\.");
            Timber.d("found %s version parts", parts.length);
            if (parts.length < 2) {
                return false;
            }
            String part = parts[1];
            Timber.d("middle version string: %s", part);
            if (part == null || part.length() == 0) {
                return false;
            }
            // A non-numeric middle field such as "1.x.0" is treated as not needing an OTP.
            int value;
            try {
                value = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return false;
            }
            Timber.d("middle version: %s", value);
            if (value < 2) {
                return false;
            }
            return true;
        }).subscribe(sendRequestSubject::onNext));

        final PublishSubject<DeviceEmail> deviceEmailSubject = PublishSubject.create();

        //send the invite request with the collected details
        addDisposable(deviceEmailSubject.flatMapSingle(deviceEmail -> {
            Timber.d("sending otp: %s to email: %s for device: %s relation: %s access: %s", deviceEmail.otp, deviceEmail.email, deviceEmail.deviceId, deviceEmail.relation, deviceEmail.accessLevel);
           // flatMapSingle lets each invite run as its own call; a failed call is passed to
           // ErrorHandlerFunction through onErrorResumeNext, which supplies the replacement
           // Single.
           return client.addDeviceUser(deviceEmail.deviceId, deviceEmail.email, deviceEmail.otp, deviceEmail.relation, deviceEmail.accessLevel)
                   .onErrorResumeNext(new ErrorHandlerFunction<>());
        }).observeOn(AndroidSchedulers.mainThread())
                .map(response -> {
                    // Only the users list of the response is published, on the main thread.
                    return response.users;
                })
                .subscribe(usersInvited::onNext));

        // No-OTP path: builds the request with a null OTP from the latest device, email, relation
        // and access level.
        addDisposable(sendRequestSubject.filter(send -> !send)
        .withLatestFrom(deviceSubject, emailChanged, relationSubject, accessLevelSubject, (send, d, email, relation, accessLevel) -> {
            return new DeviceEmail(d.realmGet$deviceId(), email, null, relation, accessLevel);
        }).subscribe(deviceEmailSubject::onNext));

        // OTP path: the OTP is requested from the peer connection only while its API is available;
        // otherwise the view gets an error message asking for a live video connection.
        addDisposable(sendRequestSubject.filter(send -> send)
                .withLatestFrom(enableControlsSubject, (b, controls) -> controls)
        .subscribe(controls -> {
            Timber.d("we need an OTP, get from device via webrtc");
            if (controls) {
                application.peerConnectionClient().getOtp();
            } else {
                otpErrorSubject.onNext("You must be connected to live video. Please tap the Monitor tab, wait for a connection, and try inviting again.");
            }
        }));

        // Every OTP the client emits becomes a request, combined with the latest device and form
        // values read at that moment.
        addDisposable(otpSubject.withLatestFrom(deviceSubject, emailSubject, relationSubject, accessLevelSubject,
                (otp, d, email, relation, access) -> {
                    Timber.d("received OTP from peer connection: %s", otp);
                    return new DeviceEmail(d.realmGet$deviceId(), email, otp, relation, access);
                }).subscribe(deviceEmailSubject::onNext));

        //get relation values
        onResumeSubject.flatMapSingle(response -> client.getSubjectRelationValues()
                .onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> response.subjectRelationValues)
                .subscribe(relationValuesSubject);

        // Mirrors each email into the BehaviorSubject so later combinations always see the current
        // value.
        emailChanged.subscribe(emailSubject);

        // Empty input is skipped, so clearing the field keeps the last validity flag rather than
        // showing an error.
        emailChanged.filter(s -> !s.isEmpty())
                .map(this::isValidEmailAddress)
                .subscribe(isEmailValidSubject);

        // Valid only with a well-formed email plus non-empty relation and access level; for
        // example, a good email with relation "" gives false.
        Observable.combineLatest(emailSubject, relationSubject, accessLevelSubject, (email, relation, accessLevel) -> {
            if (!isValidEmailAddress(email))
                return false;
            if (relation.length() == 0)
                return false;
            return accessLevel.length() != 0;
        }).subscribe(isValidSubject);

        // Each time the repository reports the service connected, the peer connection
        // subscriptions are set up again.
        addDisposable(repository.serviceConnected().filter(connected -> connected)
        .subscribe(connected -> {
            Timber.d("service connected");
            observePeerConnection();
        }));

        // Also attaches immediately, for the case where the client already exists.
        observePeerConnection();

        // With a null device, deviceSubject stays empty and submits never produce a request.
        if (device != null) {
            deviceSubject.onNext(device);
        }
    }

    /**
     * Does nothing while the application has no peer connection client. Each call adds another
     * subscription from apiAvailable to enableControlsSubject. The OTP subscription is replaced,
     * with the previous one disposed first, so a single OTP does not turn into two requests.
     */
    private void observePeerConnection() {
        Timber.d("observe peer connection");
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().apiAvailable().observeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe(enableControlsSubject);
            if (otpDisposable != null) {
                otpDisposable.dispose();
            }
            otpDisposable = application.peerConnectionClient().otp().subscribe(otpSubject::onNext);
            addDisposable(otpDisposable);
        }
    }

    private boolean isValidEmailAddress(String email) {
        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern p = Pattern.compile(ePattern);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Carries one invite's parameters from either submit path to the single addDeviceUser call;
     * otp is null on the no-OTP path.
     */
    private static class DeviceEmail {
        String deviceId;
        String email;
        String otp;
        String relation;
        String accessLevel;

        DeviceEmail(String deviceId, String email, String otp, String relation, String accessLevel) {
            Timber.d("constructing device email with otp: %s", otp);
            this.deviceId = deviceId;
            this.email = email;
            this.otp = otp;
            this.relation = relation;
            this.accessLevel = accessLevel;
        }
    }
}
