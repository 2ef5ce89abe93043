/*
 * Drives the sign-up screen with Rx subjects: the view pushes field edits and clicks into input
 * subjects, and the constructor wires them to the output streams the view observes. Once every
 * field has emitted, each edit rebuilds a SignUpForm; a click validates the latest form, a valid
 * form asks for the buy source, and the chosen source starts the Cognito sign-up. Confirmation
 * leads to a Cognito sign-in and then a Miku API login whose token and user go to the repository.
 * Failures at each step reach signUpError, which also clears isSubmitting.
 */
package com.taldalio.mikucare.viewmodels;

import android.util.Pair;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.results.SignInResult;
import com.amazonaws.mobile.client.results.SignUpResult;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.libs.PhoneHelper;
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

/**
 * Creates a Cognito account from the sign-up form, asks where the device was bought, and once the
 * sign-up code is confirmed signs in and logs in to the Miku API with the buy source.
 */
public class SignUpViewModel extends MikuViewModel {
	private static final String TAG = "SignUpViewModel";

	// inputs
	private final PublishSubject<String> firstNameChanged = PublishSubject.create();
	public void firstName(CharSequence firstName) { firstNameChanged.onNext(firstName.toString()); }

	private final PublishSubject<String> lastNameChanged = PublishSubject.create();
	public void lastName(CharSequence lastName) { lastNameChanged.onNext(lastName.toString()); }

	private final PublishSubject<String> emailChanged = PublishSubject.create();
	/**
	 * The email is lower-cased as it arrives, so every later use of form.email sees it that way.
	 */
	public void email(CharSequence email) { emailChanged.onNext(email.toString().toLowerCase()); }

	private final PublishSubject<String> countryNameCodeChanged = PublishSubject.create();
	public void countryNameCode(String countryNameCode) { countryNameCodeChanged.onNext(countryNameCode); }

	private final PublishSubject<String> phoneChanged = PublishSubject.create();
	public void phone(CharSequence phone) { phoneChanged.onNext(phone.toString()); }

	private final PublishSubject<String> passwordChanged = PublishSubject.create();
	public void password(CharSequence password) { passwordChanged.onNext(password.toString()); }

	private final PublishSubject<Boolean> signUpClicked = PublishSubject.create();
	public void signUp() { signUpClicked.onNext(true); }

	private final PublishSubject<Pair<String, String>> buySourceChosen = PublishSubject.create();
	public void buySource(String buySource, String buySourceOther) { buySourceChosen.onNext(new Pair<>(buySource, buySourceOther)); }

	private final PublishSubject<Boolean> confirmedSignUp = PublishSubject.create();
	public void confirmedSignUp() { confirmedSignUp.onNext(true); }

	// outputs
	private final PublishSubject<Boolean> formCompleted = PublishSubject.create();
	public Observable<Boolean> formCompleted() { return formCompleted; }

	private final PublishSubject<Boolean> startBuySource = PublishSubject.create();
	public Observable<Boolean> startBuySource() { return startBuySource; }

	private final PublishSubject<CognitoResult> confirmSignUp = PublishSubject.create();
	public Observable<CognitoResult> confirmSignUp() { return confirmSignUp; }

	private final PublishSubject<User> signUpSuccess = PublishSubject.create();
	public Observable<User> signUpSuccess() { return signUpSuccess; }

	private final PublishSubject<String> signUpError = PublishSubject.create();
	public Observable<String> signUpError() { return signUpError; }

	private final PublishSubject<Boolean> isSubmitting = PublishSubject.create();
	public Observable<Boolean> isSubmitting() { return isSubmitting; }

	/**
	 * validated keeps the last valid form for the buy-source step and signedUp the last sign-up
	 * result for a later confirmation, since both are BehaviorSubjects; signedIn only triggers the
	 * login.
	 */
	private final BehaviorSubject<SignUpForm> validated = BehaviorSubject.create();
	private final BehaviorSubject<CognitoResult> signedUp = BehaviorSubject.create();
	private final PublishSubject<CognitoResult> signedIn = PublishSubject.create();

	public SignUpViewModel(MikuApplication application) {
		super(application);

		// combineLatest emits nothing until all six fields have emitted once, so until then
		// formCompleted stays silent and a sign-up click is dropped by withLatestFrom.
		Observable<SignUpForm> fields = Observable.combineLatest(firstNameChanged, lastNameChanged, emailChanged,
				countryNameCodeChanged, phoneChanged, passwordChanged, SignUpForm::new);
		addDisposable(fields.subscribe(this::checkFields));
		addDisposable(signUpClicked.withLatestFrom(fields, (clicked, form) -> form).subscribe(this::validate));
		// The buy source is asked for once the form is valid; the account is created after it.
		addDisposable(validated.subscribe(form -> startBuySource.onNext(true)));
		// The pair carries the last form that passed validation; editing a field afterwards
		// changes it only after another click passes validation.
		addDisposable(buySourceChosen.withLatestFrom(validated, (buySource, form) -> new Pair<>(form, buySource))
				.subscribe(pair -> createAccount(pair.first, pair.second)));

		serverError.observeOn(AndroidSchedulers.mainThread()).subscribe(signUpError);
		addDisposable(signUpError.subscribe(s -> isSubmitting.onNext(false)));

		// Confirmation reuses the last sign-up result, so it is ignored while no sign-up has
		// succeeded.
		addDisposable(confirmedSignUp.withLatestFrom(signedUp, (confirmed, result) -> result)
				.subscribe(this::signIn));

		// The Miku API account is created by the first login, which also records the buy source.
		addDisposable(signedIn
				.flatMap(result -> application.cognitoToken()
						.map(cognitoToken -> new CognitoLoginRequest(cognitoToken, buySource(result)))
						.onErrorResumeNext(e -> {
							// A failure to get the Cognito token is reported and ends only this
							// inner stream, so the outer chain stays alive for a later sign-in.
							handleError(e.getLocalizedMessage());
							return Observable.empty();
						}))
				.flatMapSingle(loginRequest -> client.login(loginRequest).onErrorResumeNext(loginErrorFunction))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::loginResponse));
	}

	private void checkFields(SignUpForm form) {
		// countryNameCode is not checked; each other field counts only when non-empty after
		// trimming, e.g. a first name of three spaces leaves the form incomplete.
		boolean completed = form.firstName.length() > 0 && form.lastName.length() > 0 && form.email.length() > 0
				&& form.phone.length() > 0 && form.password.length() > 0;
		formCompleted.onNext(completed);
	}

	/**
	 * The same password rules as the login screen, checked in the same order.
	 */
	private void validate(SignUpForm form) {
		// One pass tests every character against all three classes; the checks below then report
		// only the first rule broken, e.g. "abc" gets the length message, not the uppercase one.
		String password = form.password;
		boolean hasUpper = false;
		boolean hasLower = false;
		boolean hasNum = false;
		for (int i = 0; i < password.length(); i++) {
			char ch = password.charAt(i);
			hasUpper |= Character.isUpperCase(ch);
			hasLower |= Character.isLowerCase(ch);
			hasNum |= Character.isDigit(ch);
		}
		if (password.length() < 6) {
			signUpError.onNext("Password must be at least 6 digits long.");
		} else if (!hasUpper) {
			signUpError.onNext("Password must contain at least one uppercase letter.");
		} else if (!hasLower) {
			signUpError.onNext("Password must contain at least one lowercase letter.");
		} else if (!hasNum) {
			signUpError.onNext("Password must contain at least one number.");
		} else {
			validated.onNext(form);
		}
	}

	private void createAccount(SignUpForm form, Pair<String, String> buySource) {
		Timber.tag(TAG).d("sign up %s", form.email);
		// isSubmitting is turned off only when signUpError emits.
		isSubmitting.onNext(true);

		// The buy-source pair travels inside the result, so the later login can send it without
		// asking again.
		CognitoResult result = new CognitoResult(form.phone, form.email, form.password, null,
				CognitoResult.CONFIRM_SIGN_UP, true, buySource.first, buySource.second);
		Map<String, String> attributes = new HashMap<>();
		attributes.put("given_name", form.firstName);
		attributes.put("family_name", form.lastName);
		attributes.put("email", form.email);
		attributes.put("phone_number", form.phone);

		// The success path moves to the UI thread through ThreadUtils before emitting; the error
		// path emits signUpError on whatever thread the callback runs on.
		AWSMobileClient.getInstance().signUp(result.username, result.password, attributes, null, new Callback<SignUpResult>() {
			@Override
			public void onResult(SignUpResult signUpResult) {
				ThreadUtils.runOnUiThread(() -> {
					Timber.tag(TAG).d("Sign-up confirmed: %s", signUpResult.getConfirmationState());
					// signedUp is set before branching, so a later confirmation can sign in with
					// the same credentials.
					signedUp.onNext(result);
					// An account that still needs its code is confirmed on ConfirmPhoneNumberActivity.
					if (signUpResult.getConfirmationState()) {
						signIn(result);
					} else {
						confirmSignUp.onNext(result);
					}
				});
			}

			@Override
			public void onError(Exception e) {
				Timber.tag(TAG).e("Sign-up error: %s", e.getLocalizedMessage());
				handleError(e.getLocalizedMessage());
			}
		});
	}

	private void signIn(CognitoResult result) {
		// The credentials are stored before the sign-in outcome is known, whatever it turns out to
		// be.
		repository.setEmail(result.username);
		repository.setPassword(result.password);

		AWSMobileClient.getInstance().signIn(result.username, result.password, null, new Callback<SignInResult>() {
			@Override
			public void onResult(SignInResult signInResult) {
				ThreadUtils.runOnUiThread(() -> {
					Timber.tag(TAG).d("Sign-in callback state: %s", signInResult.getSignInState());
					// Any state other than DONE is treated as a failure, with a message asking the
					// user to log in instead.
					switch (signInResult.getSignInState()) {
						case DONE:
							signedIn.onNext(result);
							break;
						default:
							handleError("We were unable to sign you in. Please try to log in.");
							break;
					}
				});
			}

			@Override
			public void onError(Exception e) {
				Timber.tag(TAG).e("Sign-in error: %s", e.getLocalizedMessage());
				handleError(e.getLocalizedMessage());
			}
		});
	}

	/**
	 * "Other" stands for the free text typed under it.
	 */
	private static String buySource(CognitoResult result) {
		// E.g. ("Other", " my shop ") gives "my shop"; ("Other", "  ") or a null text gives
		// "Other"; any other choice is returned unchanged, null included.
		if ("Other".equals(result.buySource) && result.buySourceOther != null && !result.buySourceOther.trim().isEmpty()) {
			return result.buySourceOther.trim();
		}
		return result.buySource;
	}

	/**
	 * Single.never() makes a failed login emit nothing and never complete, so loginResponse is not
	 * called and the chain stays subscribed for the next sign-in.
	 */
	private final ErrorHandlerFunction<LoginResponse> loginErrorFunction = new ErrorHandlerFunction<LoginResponse>() {
		@Override
		public SingleSource<LoginResponse> apply(Throwable e) {
			Timber.tag(TAG).e(e.getLocalizedMessage());
			handleError(errorMessage(e));
			return Single.never();
		}
	};

	private void handleError(String error) {
		// A null message, which getLocalizedMessage can return, becomes a generic apology.
		signUpError.onNext(error != null ? error : "Sorry, something went wrong.");
	}

	private void loginResponse(LoginResponse response) {
		// The token and user are stored before signUpSuccess emits, so observers of success find
		// them already in the repository.
		repository.setToken(response.token);
		repository.setUser(response.user);
		application.analytics().setUserId(response.user.realmGet$userId());
		signUpSuccess.onNext(response.user);
	}

	static class SignUpForm {
		final String firstName;
		final String lastName;
		final String email;
		final String phone;
		final String password;

		SignUpForm(String firstName, String lastName, String email, String countryNameCode, String phone, String password) {
			// Every field is trimmed here, so checkFields and validate only see trimmed values and
			// leading or trailing spaces never count toward the password rules.
			this.firstName = firstName.trim();
			this.lastName = lastName.trim();
			this.email = email.trim();
			// Cognito keeps phone numbers in E.164 form; a number that cannot be formatted is sent as
			// typed, for Cognito to refuse.
			String e164 = PhoneHelper.formatE164Number(countryNameCode, phone.trim());
			this.phone = e164 != null ? e164 : phone.trim();
			this.password = password.trim();
		}
	}
}
