// Stand-in for the AWS Android SDK's AWSMobileClient (Cognito user-pool sign-in, a remote service).
// This one keeps its own users, passwords and codes in memory and signs its own JWT-style id tokens
// (HMAC-SHA256, with the user's attributes as claims). The signed-in user is kept in the app's
// SharedPreferences, like a session. A code it "sends" is printed and kept for lastCode(). Callbacks
// are called on the calling thread. No network.
package com.amazonaws.mobile.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.mobile.client.results.ForgotPasswordResult;
import com.amazonaws.mobile.client.results.ForgotPasswordState;
import com.amazonaws.mobile.client.results.SignInResult;
import com.amazonaws.mobile.client.results.SignInState;
import com.amazonaws.mobile.client.results.SignUpResult;
import com.amazonaws.mobile.client.results.Token;
import com.amazonaws.mobile.client.results.Tokens;
import com.amazonaws.mobile.client.results.UserCodeDeliveryDetails;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AWSMobileClient {
    private static final AWSMobileClient INSTANCE = new AWSMobileClient();
    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static volatile String lastCode;

    private static final class User {
        final String sub = UUID.randomUUID().toString();
        final Map<String, String> attributes = new HashMap<>();
        final Map<String, String> codes = new HashMap<>();
        String password;
        boolean confirmed;
        boolean smsMfa;
    }

    private interface Work<R> {
        R run() throws Exception;
    }

    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    private final Map<String, User> users = new HashMap<>();
    private final List<UserStateListener> listeners = new CopyOnWriteArrayList<>();
    private SharedPreferences session;
    private Context context;
    private String signedIn;
    private String mfaPending;
    private String resetPending;
    private Token idToken;

    private AWSMobileClient() {
        random.nextBytes(signingKey);
    }

    public static AWSMobileClient getInstance() {
        return INSTANCE;
    }

    /** Stand-in member for tests: the last code this client "sent". */
    public static String lastCode() {
        return lastCode;
    }

    /** Stand-in member for tests: adds (or replaces) a confirmed user. */
    public static void addUser(String username, String password, String phoneNumber, boolean phoneVerified, boolean smsMfa) {
        synchronized (INSTANCE) {
            User user = new User();
            user.password = password;
            user.confirmed = true;
            user.smsMfa = smsMfa;
            user.attributes.put("email", username);
            user.attributes.put("email_verified", "true");
            if (phoneNumber != null) {
                user.attributes.put("phone_number", phoneNumber);
                user.attributes.put("phone_number_verified", String.valueOf(phoneVerified));
            }
            INSTANCE.users.put(username, user);
        }
    }

    /** A new application starts with its stored session and no listeners. */
    public void initialize(Context context, AWSConfiguration configuration, Callback<UserStateDetails> callback) {
        answer(callback, () -> {
            Context app = context.getApplicationContext();
            if (app != this.context) {
                this.context = app;
                listeners.clear();
                session = app.getSharedPreferences("aws_mobile_client_stand_in", Context.MODE_PRIVATE);
                signedIn = session.getString("username", null);
                mfaPending = null;
                resetPending = null;
                idToken = null;
            }
            return new UserStateDetails(currentState());
        });
    }

    public void addUserStateListener(UserStateListener listener) {
        listeners.add(listener);
    }

    public void signUp(String username, String password, Map<String, String> userAttributes,
                       Map<String, String> validationData, Callback<SignUpResult> callback) {
        answer(callback, () -> {
            // A taken username fails with a plain Exception here; the real client passes on
            // Cognito's UsernameExistsException.
            if (users.containsKey(username)) {
                throw new Exception("User already exists");
            }
            User user = new User();
            // No password policy is checked in this stub; a real user pool rejects a password that
            // breaks its policy with InvalidPasswordException.
            user.password = password;
            if (userAttributes != null) {
                user.attributes.putAll(userAttributes);
            }
            users.put(username, user);
            return new SignUpResult(false, send(user, "signup", deliveryAttribute(user)));
        });
    }

    public void confirmSignUp(String username, String code, Callback<SignUpResult> callback) {
        answer(callback, () -> {
            User user = user(username);
            checkCode(user, "signup", code);
            user.confirmed = true;
            user.attributes.put(deliveryAttribute(user) + "_verified", "true");
            return new SignUpResult(true, null);
        });
    }

    public void resendSignUp(String username, Callback<SignUpResult> callback) {
        answer(callback, () -> {
            User user = user(username);
            if (user.confirmed) {
                throw new Exception("User is already confirmed.");
            }
            return new SignUpResult(false, send(user, "signup", deliveryAttribute(user)));
        });
    }

    public void signIn(String username, String password, Map<String, String> validationData, Callback<SignInResult> callback) {
        answer(callback, () -> {
            User user = user(username);
            if (!user.password.equals(password)) {
                throw new NotAuthorizedException("Incorrect username or password.");
            }
            if (!user.confirmed) {
                // A plain Exception here; the real client passes on Cognito's
                // UserNotConfirmedException.
                throw new Exception("User is not confirmed.");
            }
            if (user.smsMfa) {
                mfaPending = username;
                send(user, "mfa", "phone_number");
                return new SignInResult(SignInState.SMS_MFA);
            }
            signInAs(username);
            return new SignInResult(SignInState.DONE);
        });
    }

    public void confirmSignIn(String code, Callback<SignInResult> callback) {
        answer(callback, () -> {
            if (mfaPending == null) {
                throw new Exception("No sign-in is waiting for a code.");
            }
            checkCode(user(mfaPending), "mfa", code);
            signInAs(mfaPending);
            return new SignInResult(SignInState.DONE);
        });
    }

    public void forgotPassword(String username, Callback<ForgotPasswordResult> callback) {
        answer(callback, () -> {
            User user = user(username);
            resetPending = username;
            return new ForgotPasswordResult(ForgotPasswordState.CONFIRMATION_CODE, send(user, "reset", deliveryAttribute(user)));
        });
    }

    public void confirmForgotPassword(String password, String code, Callback<ForgotPasswordResult> callback) {
        answer(callback, () -> {
            if (resetPending == null) {
                throw new Exception("forgotPassword() must be called first.");
            }
            User user = user(resetPending);
            checkCode(user, "reset", code);
            user.password = password;
            resetPending = null;
            return new ForgotPasswordResult(ForgotPasswordState.DONE, null);
        });
    }

    public void changePassword(String oldPassword, String newPassword, Callback<Void> callback) {
        answer(callback, () -> {
            User user = signedInUser();
            if (!user.password.equals(oldPassword)) {
                throw new NotAuthorizedException("Incorrect username or password.");
            }
            user.password = newPassword;
            return null;
        });
    }

    public void verifyUserAttribute(String attributeName, Callback<UserCodeDeliveryDetails> callback) {
        answer(callback, () -> {
            User user = signedInUser();
            if (user.attributes.get(attributeName) == null) {
                throw new Exception("The user has no " + attributeName + " to verify.");
            }
            return send(user, "verify " + attributeName, attributeName);
        });
    }

    public void confirmVerifyUserAttribute(String attributeName, String code, Callback<Void> callback) {
        answer(callback, () -> {
            User user = signedInUser();
            checkCode(user, "verify " + attributeName, code);
            user.attributes.put(attributeName + "_verified", "true");
            // Dropping the cached token lets the next getTokens show the new _verified claim at
            // once; a real id token keeps its old claims until it is refreshed.
            idToken = null;
            return null;
        });
    }

    public void getTokens(Callback<Tokens> callback) {
        answer(callback, () -> {
            User user = signedInUser();
            // An expired or dropped id token is simply minted again from the in-memory user; the
            // real client renews tokens through Cognito with the refresh token.
            if (idToken == null || Long.parseLong(idToken.getClaim("exp")) <= System.currentTimeMillis() / 1000) {
                idToken = new Token(mintIdToken(signedIn, user));
            }
            return new Tokens(idToken.getTokenString());
        });
    }

    public void signOut() {
        synchronized (this) {
            boolean wasSignedOut = currentState() == UserState.SIGNED_OUT;
            signedIn = null;
            mfaPending = null;
            idToken = null;
            saveSession();
            if (wasSignedOut) {
                return;
            }
        }
        notifyListeners(UserState.SIGNED_OUT);
    }

    private <R> void answer(Callback<R> callback, Work<R> work) {
        R result;
        UserState before;
        UserState after;
        try {
            synchronized (this) {
                before = currentState();
                result = work.run();
                after = currentState();
            }
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        if (before != after) {
            notifyListeners(after);
        }
        callback.onResult(result);
    }

    private void notifyListeners(UserState state) {
        for (UserStateListener listener : listeners) {
            listener.onUserStateChanged(new UserStateDetails(state));
        }
    }

    private UserState currentState() {
        if (signedIn == null) {
            return UserState.SIGNED_OUT;
        }
        // A stored username with no in-memory user, as after a process restart unless addUser runs
        // again, reports SIGNED_OUT_USER_POOLS_TOKENS_INVALID; the real client reports that state
        // when stored tokens can no longer be refreshed.
        return users.containsKey(signedIn) ? UserState.SIGNED_IN : UserState.SIGNED_OUT_USER_POOLS_TOKENS_INVALID;
    }

    private User user(String username) {
        User user = users.get(username);
        if (user == null) {
            throw new UserNotFoundException("User does not exist.");
        }
        return user;
    }

    private User signedInUser() throws Exception {
        if (currentState() != UserState.SIGNED_IN) {
            throw new Exception("Operation requires a signed-in state.");
        }
        return users.get(signedIn);
    }

    private void signInAs(String username) {
        signedIn = username;
        mfaPending = null;
        idToken = null;
        saveSession();
    }

    private void saveSession() {
        if (session != null) {
            session.edit().putString("username", signedIn).apply();
        }
    }

    private static String deliveryAttribute(User user) {
        return user.attributes.containsKey("phone_number") ? "phone_number" : "email";
    }

    private UserCodeDeliveryDetails send(User user, String purpose, String attribute) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        String to = user.attributes.get(attribute);
        String medium = "phone_number".equals(attribute) ? "SMS" : "EMAIL";
        user.codes.put(purpose, code);
        lastCode = code;
        System.out.println("AWSMobileClient stand-in: " + purpose + " code " + code + " sent by " + medium + " to " + to);
        return new UserCodeDeliveryDetails(mask(to), medium);
    }

    private static void checkCode(User user, String purpose, String code) throws Exception {
        String expected = user.codes.get(purpose);
        // Codes here never expire, and a wrong one gives a plain Exception; Cognito codes expire,
        // and a wrong one gives CodeMismatchException.
        if (expected == null || !expected.equals(code)) {
            throw new Exception("Invalid verification code provided, please try again.");
        }
        user.codes.remove(purpose);
    }

    private static String mask(String destination) {
        if (destination == null) {
            return null;
        }
        int at = destination.indexOf('@');
        if (at > 0) {
            return destination.charAt(0) + "***" + destination.substring(at);
        }
        int keep = Math.min(4, destination.length());
        return destination.substring(0, destination.length() - keep).replaceAll("[0-9]", "*")
                + destination.substring(destination.length() - keep);
    }

    private String mintIdToken(String username, User user) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", user.sub);
        claims.addProperty("cognito:username", username);
        claims.addProperty("token_use", "id");
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + TOKEN_LIFETIME_SECONDS);
        for (Map.Entry<String, String> attribute : user.attributes.entrySet()) {
            if (attribute.getKey().endsWith("_verified")) {
                claims.addProperty(attribute.getKey(), Boolean.parseBoolean(attribute.getValue()));
            } else {
                claims.addProperty(attribute.getKey(), attribute.getValue());
            }
        }
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is signingKey, made fresh in each process; Cognito signs id tokens with RS256
        // keys it publishes for the pool.
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        return unsigned + "." + base64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
    }
}
