/*
 * Drives sign-in. Email and password edits are combined to enable the form, a login click
 * validates the latest pair, and a valid pair is signed in through AWSMobileClient. The Cognito
 * outcome is pushed as a CognitoResult whose status picks the route: 0 logs into the app API with
 * the ID token, 1 logs in and then asks the UI to confirm the phone, and 2 asks for an SMS code.
 * After the UI reports a confirmed phone, a fresh token takes the status-0 route. Failures end on
 * loginError, which also clears isSubmitting.
 */
package com.taldalio.mikucare.viewmodels;

import android.util.Pair;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.results.SignInResult;
import com.amazonaws.mobile.client.results.Tokens;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.User;
import com.taldalio.mikucare.services.requests.CognitoLoginRequest;
import com.taldalio.mikucare.services.responses.LoginResponse;
import com.taldalio.mikucare.viewmodels.data.CognitoResult;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class LoginViewModel extends MikuViewModel {
	private static final String TAG = "LoginViewModel";

	// inputs
	private final PublishSubject<String> emailChanged = PublishSubject.create();
	/**
	 * Lowercasing here means both the stored email and the Cognito sign-in see a lowercase
	 * address.
	 */
	public void email(CharSequence email) { emailChanged.onNext(email.toString().toLowerCase()); }

	private final PublishSubject<String> passwordChanged = PublishSubject.create();
	public void password(CharSequence password) { passwordChanged.onNext(password.toString()); }

	private final PublishSubject<Boolean> loginClicked = PublishSubject.create();
	public void login() { loginClicked.onNext(true); }

	private final PublishSubject<String> cognitoSuccess = PublishSubject.create();

	private final PublishSubject<Boolean> formCompleted = PublishSubject.create();
	public Observable<Boolean> formCompleted() { return formCompleted; }

	private final PublishSubject<User> loginSuccess = PublishSubject.create();
	public Observable<User> loginSuccess() { return loginSuccess; }

	private final PublishSubject<String> loginError = PublishSubject.create();
	public Observable<String> loginError() { return loginError; }

	/**
	 * Set by authenticate to the last trimmed password it submitted; as a BehaviorSubject it
	 * replays that value to later subscribers.
	 */
	private final BehaviorSubject<String> password = BehaviorSubject.create();

	private final PublishSubject<Boolean> isSubmitting = PublishSubject.create();
	public Observable<Boolean> isSubmitting() { return isSubmitting; }

	private final PublishSubject<CognitoResult> cognitoResult = PublishSubject.create();
	private final PublishSubject<CognitoResult> verifyPhoneNumber = PublishSubject.create();
	public Observable<CognitoResult> verifyPhoneNumber() { return verifyPhoneNumber; }

	private final PublishSubject<CognitoResult> confirmPhoneNumber = PublishSubject.create();
	public Observable<CognitoResult> confirmPhoneNumber() { return confirmPhoneNumber; }

	private final PublishSubject<Boolean> confirmedPhoneNumber = PublishSubject.create();
	public void confirmedPhoneNumber() { confirmedPhoneNumber.onNext(true); }

	private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
	public void onResume() { onResumeSubject.onNext(true); }

	private final PublishSubject<Pair<String, String>> validatedSubject = PublishSubject.create();

	private static final String errorMessage = "We were unable to sign you in. Please check your internet connection and try again shortly, or check the system status on support.example if the issue persists. We are sorry for the inconvenience.";

	public LoginViewModel(MikuApplication application) {
		super(application);

		// combineLatest emits nothing until each field has changed at least once; after that,
		// every edit re-emits the current pair.
		Observable<Pair<String, String>> fields = Observable.combineLatest(emailChanged, passwordChanged, Pair::new);
		addDisposable(fields.subscribe(this::checkFields));
		// A click made before both fields have emitted is dropped here, so no validation runs for
		// it.
		addDisposable(loginClicked.withLatestFrom(fields, (loginClicked, fieldsPair) -> fieldsPair).subscribe(this::validate));
		// Every click sets isSubmitting to true; in this class it is set back to false only when
		// loginError emits.
		loginClicked.subscribe(isSubmitting);
		addDisposable(validatedSubject.subscribe(fieldPair -> {
			application.analytics().logEvent("Login_Button_OK");
			authenticate(fieldPair);
		}));
		// Errors that ErrorHandlerFunction reports on serverError are moved to the main thread and
		// shown as login errors, which then clear the submitting flag through the next line.
		serverError.observeOn(AndroidSchedulers.mainThread()).subscribe(loginError);
		addDisposable(loginError.subscribe(s -> isSubmitting.onNext(false)));

		// status 0: phone verified, log in with the cognito token
		cognitoResult.filter((cognitoResult) -> cognitoResult.status == 0)
				.map((cognitoResult) -> cognitoResult.token)
				.subscribe(cognitoSuccess);

		// status 1: phone not verified, log in with a fresh token and then ask to confirm the phone
		cognitoResult
				.filter((cognitoResult) -> cognitoResult.status == 1)
				.flatMap(authenticationResult -> application.cognitoToken().doOnError(e -> Timber.e("token error: %s", e.getLocalizedMessage())))
				.map(cognitoToken -> new CognitoLoginRequest(cognitoToken, null))
				.flatMapSingle(loginRequest -> client.login(loginRequest).onErrorResumeNext(mikuLoginErrorFunction))
				.observeOn(AndroidSchedulers.mainThread())
				.map(response -> {
					Timber.tag(TAG).d("signed in successfully - still need to verify phone");
					// Token and user are stored before the phone prompt, but this route does not
					// emit on loginSuccess; that happens only after the phone is confirmed.
					repository.setToken(response.token);
					repository.setUser(response.user);
					application.analytics().setUserId(response.user.realmGet$userId());
					return response.user;
				})
				.withLatestFrom(cognitoResult, (user, cognitoResult) -> new CognitoResult(user.realmGet$phone(), cognitoResult.username, cognitoResult.password, cognitoResult.token, cognitoResult.status, false, null, null))
				.subscribe(confirmPhoneNumber);

		// status 2: an SMS code is needed
		cognitoResult
				.filter((cognitoResult) -> cognitoResult.status == 2)
				.subscribe(verifyPhoneNumber);

		// Once the phone is confirmed, a new Cognito token is fetched and fed into the same app
		// login as status 0.
		confirmedPhoneNumber
				.flatMap(event -> application.cognitoToken().doOnError(e -> Timber.e("token error: %s", e.getLocalizedMessage())))
				.subscribe(cognitoSuccess);

		// login if the login response from cognito came with a cognitoToken
		addDisposable(cognitoSuccess
				.map(cognitoToken -> new CognitoLoginRequest(cognitoToken, null))
				.flatMapSingle(loginRequest -> client.login(loginRequest).onErrorResumeNext(mikuLoginErrorFunction))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::loginResponse)
		);
		addDisposable(onResumeSubject.subscribe(event -> {
			application.analytics().logEvent("Login_Prompted");
		}));
	}

	/**
	 * Runs on every field change; a password made only of spaces trims to empty, so the form
	 * counts as incomplete.
	 */
	private void checkFields(Pair<String, String> fields) {
		String email = fields.first.trim();
		String password = fields.second.trim();

		Boolean completed = email.length() > 0 && password.length() > 0;
		formCompleted.onNext(completed);
	}

	private void validate(Pair<String, String> fields) {
		String email = fields.first.trim();
		String password = fields.second.trim();
		// Checks run in order and only the first failure is reported: fewer than 6 characters
		// after trimming, then no uppercase, no lowercase, no digit. For example, "abcdef1" passes
		// length and digit checks but has no uppercase, so only the uppercase message is sent. The
		// email is not checked here.
		if (password.length() < 6) {
			loginError.onNext("Password must be at least 6 digits long.");
		} else {
			int upperCount = 0;
			int lowerCount = 0;
			int digitCount = 0;
			for (int i = 0; i < password.length(); i++) {
				char ch = password.charAt(i);
				if (Character.isUpperCase(ch)) {
					upperCount++;
				}
				if (Character.isLowerCase(ch)) {
					lowerCount++;
				}
				if (Character.isDigit(ch)) {
					digitCount++;
				}
			}
			if (upperCount == 0) {
				loginError.onNext("Password must contain at least one uppercase letter.");
			} else if (lowerCount == 0) {
				loginError.onNext("Password must contain at least one lowercase letter.");
			} else if (digitCount == 0) {
				loginError.onNext("Password must contain at least one number.");
			} else
				validatedSubject.onNext(fields);
		}
	}

	/**
	 * Credentials are saved to the repository before Cognito is called, so they are stored even
	 * when sign-in then fails.
	 */
	private void authenticate(final Pair<String, String> fields) {
		Timber.tag(TAG).d("authenticate");

		final String email = fields.first.trim();
		final String password = fields.second.trim();

		repository.setEmail(email);
		repository.setPassword(password);

		this.password.onNext(password);

		// onResult moves its work to the UI thread through ThreadUtils, but onError does not
		// switch threads, so its handleError call emits on the callback's thread.
		AWSMobileClient.getInstance().signIn(email, password, null, new Callback<SignInResult>() {
			@Override
			public void onResult(final SignInResult signInResult) {
				ThreadUtils.runOnUiThread(() -> {
					Timber.tag(TAG).d("Sign-in callback state: %s", signInResult.getSignInState());
					switch (signInResult.getSignInState()) {
						case DONE:
							Timber.tag(TAG).d("Sign-in done.");

							Timber.d("about to get token");
							AWSMobileClient.getInstance().getTokens(new Callback<Tokens>() {
								@Override
								public void onResult(Tokens tokens) {
									String cognitoToken = tokens.getIdToken().getTokenString();
									Timber.d("on token result success");
									String phoneVerified = tokens.getIdToken().getClaim("phone_number_verified");
									Timber.d("PHONE IS VERIFIED: %s", phoneVerified);
									// The phone_number_verified claim must be exactly "true" to
									// give status 0; any other value, including a missing claim
									// that comes back null, gives status 1.
									int needVerify = "true".equals(phoneVerified) ? 0 : 1;
									CognitoResult authenticationResult = new CognitoResult("your phone", email, password, cognitoToken, needVerify, false, null, null);
									LoginViewModel.this.cognitoResult.onNext(authenticationResult);
								}

								@Override
								public void onError(Exception e) {
									Timber.e("error signing in: %s", e.getLocalizedMessage());
									handleError(errorMessage);
								}
							});
							break;

						// No token is available in this state, so status 2 goes to
						// verifyPhoneNumber for the UI to collect the SMS code.
						case SMS_MFA:
							Timber.tag(TAG).d("Please confirm sign-in with SMS.");
							try {
								CognitoResult authenticationResult = new CognitoResult("your phone", email, password, null, 2, false, null, null);
								cognitoResult.onNext(authenticationResult);
							} catch (Exception e) {
								Timber.tag(TAG).e(e.getLocalizedMessage());
								handleError(errorMessage);
							}
							break;
						// This state only logs: nothing reaches cognitoResult or loginError.
						case NEW_PASSWORD_REQUIRED:
							Timber.tag(TAG).d("Please confirm sign-in with new password.");
							break;
						default:
							Timber.tag(TAG).d("Unsupported sign-in confirmation: %s", signInResult.getSignInState());
							handleError(errorMessage);
							break;
					}
				});
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				Timber.tag(TAG).e("Sign-in error: %s", e.getLocalizedMessage());
				// The exact class is compared, so subclasses of these exceptions fall through to
				// the generic message; for the two named types the service's own message is shown.
				if (e.getClass() == UserNotFoundException.class) {
					handleError(((UserNotFoundException) e).getErrorMessage());
				} else if (e.getClass() == NotAuthorizedException.class) {
					handleError(((NotAuthorizedException) e).getErrorMessage());
				} else {
					handleError(errorMessage);
				}
			}
		});
	}

	/**
	 * Used for the app-API login calls. It reports the fixed message through this class's
	 * handleError and returns Single.never(), so the failed request emits nothing and the outer
	 * stream keeps running.
	 */
	private final ErrorHandlerFunction<LoginResponse> mikuLoginErrorFunction = new ErrorHandlerFunction<LoginResponse>() {
		@Override
		public SingleSource<LoginResponse> apply(Throwable e) {
			e.printStackTrace();
			Timber.tag(TAG).e(e.getLocalizedMessage());
			handleError(errorMessage);
			return Single.never();
		}
	};

	/**
	 * The message is logged to analytics under the "ErrorCode" key before it is emitted, so every
	 * reported login error is also recorded there.
	 */
	private void handleError(String errorMessage) {
		Map<String, String> errorDetails = new HashMap<>();
		errorDetails.put("ErrorCode", errorMessage);

		application.analytics().logEvent("Other_LoginError", errorDetails);
		loginError.onNext(errorMessage);
	}

	/**
	 * Token and user are saved before loginSuccess emits, so its observers already find them in
	 * the repository.
	 */
	private void loginResponse(LoginResponse response) {
		application.analytics().logEvent("Login_Success");
		repository.setToken(response.token);
		repository.setUser(response.user);
		loginSuccess.onNext(response.user);
		application.analytics().setUserId(response.user.realmGet$userId());
	}
}
