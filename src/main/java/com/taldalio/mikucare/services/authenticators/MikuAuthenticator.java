/*
 * Answers an OkHttp 401 by exchanging a Cognito token for an API token and retrying the request
 * with it. authenticate starts waiting on tokenSuccess, then fetches the Cognito token; the
 * constructor's first subscription saves it and passes it on, and the second logs in with it,
 * stores the API token, marks the user authenticated and emits the token. A sign-out, a Cognito
 * error or a login error emits an empty string on tokenSuccess instead, which authenticate treats
 * as giving up.
 */
package com.taldalio.mikucare.services.authenticators;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.UserState;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.Repository;
import com.taldalio.mikucare.services.MikuAuthClient;
import com.taldalio.mikucare.services.requests.CognitoLoginRequest;
import com.taldalio.mikucare.services.responses.ErrorResponse;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observables.ConnectableObservable;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import retrofit2.HttpException;

import timber.log.Timber;

public class MikuAuthenticator implements Authenticator {

    /**
     * Carries each Cognito token; its subscriber stores the token before the login stream sees it.
     */
    private final PublishSubject<String> cognitoSuccess = PublishSubject.create();
    /**
     * Carries the API token after login, or an empty string on failure.
     */
    private final PublishSubject<String> tokenSuccess = PublishSubject.create();
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private final MikuApplication application;
    private final Repository repository;
    private final MikuAuthClient client;

    public MikuAuthenticator(final MikuApplication application) {
        this.application = application;
        this.repository = application.repository();
        this.client = new MikuAuthClient();
        final PublishSubject<String> onCognitoSuccess = PublishSubject.create();
        compositeDisposable.add(cognitoSuccess.subscribe(token -> {
            repository.setCognitoToken(token);
            onCognitoSuccess.onNext(token);
        }));
        // flatMapSingle runs one login per Cognito token; the error handler keeps a failed login
        // from ending this stream, so later tokens still log in.
        compositeDisposable.add(
                onCognitoSuccess
                        .map(token -> new CognitoLoginRequest(token, null))
                        .flatMapSingle(request ->
                                client.login(
                                        request
                                ).onErrorResumeNext(new ErrorHandlerFunction<>())
                        )
                        .subscribe(response -> {
                            Timber.d("logged in");
                            repository.setToken(response.token);
                            repository.setAuthenticated(true);
                            // The token is stored and the user marked authenticated before
                            // emitting, so waiting callers resume with the repository already
                            // updated.
                            tokenSuccess.onNext(response.token);
                            application.analytics().setUserId(response.user.getUserId());
                        })
        );
    }

    public void dispose() {
        compositeDisposable.dispose();
    }

    @Override
    public Request authenticate(Route route, Response response) {
        // replay with connect subscribes now, before the session check, so a token emitted during
        // it is kept; every authenticate waiting at that moment receives the same token.
        final ConnectableObservable<String> nextToken = tokenSuccess.take(1).replay();
        nextToken.connect();
        authenticateCognitoSession();
        // Blocks until a login succeeds; a failed login or sign-out emits an empty token, and the
        // request is then given up.
        final String token = nextToken.blockingFirst();
        if (token.isEmpty()) {
            // A null request tells OkHttp not to retry, so the 401 reaches the caller.
            return null;
        }

        Timber.d("authenticate: token received");

        final String header = String.format("Bearer %s", token);
        return response.request().newBuilder()
            .header("Authorization", header)
            .build();
    }

    private void authenticateCognitoSession() {
        Timber.d("authenticate cognito session");
        final UserState userState = application.cognitoUserState();
        if (userState == UserState.SIGNED_IN) {
            Timber.d("cognito user state is signed in - continue");
            // Each call adds one more disposable, released only by dispose.
            final Disposable disposable = application.cognitoToken().subscribe(cognitoSuccess::onNext, e -> signOut());
            compositeDisposable.add(disposable);
        } else {
            Timber.d("cognito user state is %s - sign out", userState);
            signOut();
        }
    }

    private void handleError(Throwable e) {
        Timber.e(errorMessage(e));
    }

    /**
     * Builds a user-facing message from a Retrofit HTTP error body: its message field, else its
     * error field, else the default string; other errors or a missing body also give the default.
     * For example, a body of {"error":"expired"} with no message yields expired.
     */
    private String errorMessage(Throwable e) {
        if (e instanceof HttpException) {
            final retrofit2.Response<?> response = ((HttpException) e).response();
            final ResponseBody body = response != null ? response.errorBody() : null;
            if (body != null) {
                final TypeAdapter<ErrorResponse> adapter = new Gson().getAdapter(ErrorResponse.class);
                try {
                    final ErrorResponse errorResponse = adapter.fromJson(body.string());
                    final String message = errorResponse.message;
                    if (message == null) {
                        return errorResponse.error == null
                                ? application.getString(R.string.error_default)
                                : errorResponse.error;
                    }
                    return message;
                } catch (IOException e2) {
                    e2.printStackTrace();
                    return application.getString(R.string.error_default);
                }
            }
        }
        return application.getString(R.string.error_default);
    }

    private void signOut() {
        Timber.d("no luck with cognito - sign out");
        AWSMobileClient.getInstance().signOut();
        repository.clearPreferences();
        if (application.peerConnectionClient() != null)
            application.peerConnectionClient().hardDisconnect();
        repository.setAuthenticated(false);
        // The empty string wakes any blocked authenticate, which then returns null.
        tokenSuccess.onNext("");
    }

    // logs the error and never emits, so the login stream stays subscribed
    class ErrorHandlerFunction<T> implements Function<Throwable, SingleSource<? extends T>> {
        @Override
        public SingleSource<? extends T> apply(Throwable e) {
            handleError(e);
            tokenSuccess.onNext("");
            return Single.never();
        }
    }
}
