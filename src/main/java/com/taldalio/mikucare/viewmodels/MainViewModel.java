/*
 * Maps the Cognito sign-in state reported by the UI into isSignedIn, and stores deep-link data
 * (invitations and CarePlus links) in the repository for later screens. A sign-out clears stored
 * preferences, hard-disconnects the peer connection if one exists, marks the repository
 * unauthenticated and emits false. A sign-in emits whether an app token is already stored.
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.viewmodels.data.CarePlusDeepLink;
import com.taldalio.mikucare.viewmodels.data.Invitation;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import timber.log.Timber;

public class MainViewModel extends MikuViewModel {
	private static final String TAG = "MainViewModel";

	// inputs
	private final PublishSubject<Boolean> isCognitoSignedIn = PublishSubject.create();
	public void signIn() { isCognitoSignedIn.onNext(true); }
	public void signOut() { isCognitoSignedIn.onNext(false); }

	public void clickInvite(String invitationId, String otp) {
		Timber.tag(TAG).d("CLICK INVITE id=%s", invitationId);
		Invitation invitation = new Invitation(invitationId, otp, null);
		repository.setInvitation(invitation);
	}

	public void clickCarePlus(String mEmail, String mPhone, String mTest) {
		CarePlusDeepLink carePlusDeepLink = new CarePlusDeepLink(mEmail, mPhone, mTest);
		repository.setCarePlusDeepLink(carePlusDeepLink);
	}

	// outputs
	private final BehaviorSubject<Boolean> isSignedIn = BehaviorSubject.create();
	public Observable<Boolean> isSignedIn() { return isSignedIn; }

	public MainViewModel(MikuApplication application) {
		super(application);

		addDisposable(isCognitoSignedIn
				.filter(signedIn -> !signedIn)
				.subscribe((signedIn) -> {
					Timber.tag(TAG).d("no cognito id - sign out");
					repository.clearPreferences();
					if (application.peerConnectionClient() != null) {
						application.peerConnectionClient().hardDisconnect();
					}
					repository.setAuthenticated(false);
					isSignedIn.onNext(false);
				}));

		// Being signed into Cognito is not enough on its own: with no stored token this emits
		// false.
		isCognitoSignedIn
				.filter(signedIn -> signedIn)
				.map(signedIn -> repository.getToken() != null)
				.subscribe(isSignedIn);
	}
}
