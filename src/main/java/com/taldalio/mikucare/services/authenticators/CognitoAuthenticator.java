/*
 * Answers an OkHttp 401 by getting a fresh Cognito token and retrying the request with it as a
 * bearer header. authenticate listens on two subjects, then asks the application for the Cognito
 * token; a success is fed to cognitoSuccess, while a signed-out state or a token error signs the
 * user out and feeds cognitoFailure. The constructor's subscription also saves each new success
 * token to the repository.
 */
package com.taldalio.mikucare.services.authenticators;

import android.util.Pair;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.UserState;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.libs.Repository;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import timber.log.Timber;

public class CognitoAuthenticator implements Authenticator {

    private static final String TAG = "CognitoAuthenticator";

    /**
     * Subjects do not replay, so only listeners already subscribed see an emission.
     */
    private final PublishSubject<String> cognitoSuccess = PublishSubject.create();
    private final PublishSubject<Throwable> cognitoFailure = PublishSubject.create();
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private final MikuApplication application;
    private final Repository repository;

    public CognitoAuthenticator(final MikuApplication application) {
        this.application = application;
        this.repository = application.repository();
        // store a new cognito token only when it differs from the saved one
        compositeDisposable.add(
            cognitoSuccess
                .withLatestFrom(repository.cognitoToken(), Pair::new)
                .filter(it -> !it.first.equals(it.second.value))
                .map(it -> it.first)
                .subscribe(repository::setCognitoToken)
        );
    }

    public void dispose() {
        compositeDisposable.dispose();
    }

    @Override
    public Request authenticate(Route route, Response response) {
        // Ends with the first token or errors with the first failure; cache and the empty
        // subscription start listening before the session check, so a result emitted during it is
        // kept for blockingFirst.
        Observable<String> next = cognitoSuccess
            .mergeWith(cognitoFailure.flatMap(e -> Observable.<String>error(e)))
            .take(1).cache();
        next.subscribe(it -> { }, e -> { });
        authenticateCognitoSession();
        // Blocks the OkHttp thread until a token is emitted; if signOut runs instead, the
        // request is not retried.
        final String token;
        try {
            token = next.blockingFirst();
        } catch (RuntimeException e) {
            Timber.tag(TAG).d("authenticate: no token - giving up");
            // A null request tells OkHttp not to retry, so the caller receives the 401 response.
            return null;
        }

        Timber.tag(TAG).d("authenticate: token received");

        final String header = String.format("Bearer %s", token);
        // header replaces any Authorization header the failed request carried.
        return response.request().newBuilder()
            .header("Authorization", header)
            .build();
    }

    private void authenticateCognitoSession() {
        Timber.tag(TAG).d("authenticate cognito session");
        final UserState userState = application.cognitoUserState();
        if (userState == UserState.SIGNED_IN) {
            Timber.tag(TAG).d("cognito user state is signed in - continue");
            // Each call adds one more disposable, released only by dispose.
            final Disposable disposable = application.cognitoToken().subscribe(cognitoSuccess::onNext, e -> signOut());
            compositeDisposable.add(disposable);
        } else {
            Timber.d("cognito user state is %s - sign out", userState);
            signOut();
        }
    }

    private void signOut() {
        Timber.tag(TAG).d("no luck with cognito - sign out");
        AWSMobileClient.getInstance().signOut();
        // Clears stored preferences and marks the user unauthenticated before emitting, so the
        // state is reset by the time a waiting authenticate gives up.
        repository.clearPreferences();
        if (application.peerConnectionClient() != null)
            application.peerConnectionClient().hardDisconnect();
        repository.setAuthenticated(false);
        cognitoFailure.onNext(new IllegalStateException("cognito session unavailable"));
    }
}
