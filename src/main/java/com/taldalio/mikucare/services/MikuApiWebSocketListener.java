/*
 * Keeps one OkHttp web socket open to a device's event stream and turns pipe-friend
 * acknowledgements into Rx events. open(deviceId) closes any earlier socket, records the id, and
 * connects with this object as its own listener. OkHttp then calls the on* callbacks on its own
 * thread. isOpen tracks connection state, while three PublishSubjects pass parsed replies to
 * whoever is subscribed when they arrive. The deviceId field is shared between open and onMessage,
 * which stamps it into access-code prompts.
 */
package com.taldalio.mikucare.services;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.services.authenticators.MikuAuthenticator;
import com.taldalio.mikucare.services.interceptors.AuthInterceptor;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MikuApiWebSocketListener extends WebSocketListener {
    /**
     * Set by open and read by onMessage when emitting a PromptAccessCodeResponse, so it always
     * names the device of the latest open call.
     */
    public String deviceId;

    /**
     * Outcome of an add-friend attempt, carrying the requestID taken from the event so callers can
     * match it to their request.
     */
    public static class AddFriendResponse {
        public final String requestID;
        public final boolean addFriend;

        AddFriendResponse(final String requestID, final boolean addFriend) {
            this.requestID = requestID;
            this.addFriend = addFriend;
        }
    }

    public static class HasFriendResponse {
        public final String requestID;
        public final boolean hasFriend;

        HasFriendResponse(final String requestID, final boolean hasFriend) {
            this.requestID = requestID;
            this.hasFriend = hasFriend;
        }
    }

    /**
     * Emitted when adding a friend failed because the one-time password was missing or rejected,
     * pairing the current deviceId with the event's requestID.
     */
    public static class PromptAccessCodeResponse {
        public final String deviceId;
        public final String requestID;

        PromptAccessCodeResponse(final String deviceId, final String requestID) {
            this.deviceId = deviceId;
            this.requestID = requestID;
        }
    }

    private static final int NORMAL_CLOSURE_STATUS = 1000;
    /**
     * Starts at false, and as a BehaviorSubject it hands every new subscriber the current
     * connection state at once, not just later changes.
     */
    private final BehaviorSubject<Boolean> isOpen = BehaviorSubject.createDefault(false);
    /**
     * PublishSubjects keep no history, so a reply that arrives before anyone subscribes is lost.
     */
    private final PublishSubject<PromptAccessCodeResponse> promptAccessCode = PublishSubject.create();
    private final PublishSubject<HasFriendResponse> hasFriendSubject = PublishSubject.create();
    private final PublishSubject<AddFriendResponse> addFriendSubject = PublishSubject.create();
    private WebSocket socket;
    private final OkHttpClient client;
    private String requestID;


    public MikuApiWebSocketListener(MikuApplication mikuApplication) {
        Timber.d("new MikuApiWebSocketListener");

        final HttpLoggingInterceptor loggingInterceptor =
                new HttpLoggingInterceptor(message -> {
                    Timber.tag("OkHttp").d(message);
                    Timber.d("miku api web socket okhttp message: %s", message);
                });
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        final AuthInterceptor networkInterceptor = new AuthInterceptor(mikuApplication);
        final MikuAuthenticator authenticator = new MikuAuthenticator(mikuApplication);

        // A read timeout of 0 disables it, so the long-lived socket is not dropped while no event
        // arrives. The handshake passes through AuthInterceptor, and MikuAuthenticator is
        // consulted if the handshake is answered with 401.
        client = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(networkInterceptor)
                .authenticator(authenticator)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }

    public Observable<Boolean> isOpen() {
        return isOpen;
    }
    public Observable<PromptAccessCodeResponse> promptAccessCode() {
        return promptAccessCode;
    }
    public Observable<HasFriendResponse> hasFriend() {
        return hasFriendSubject;
    }
    public Observable<AddFriendResponse> addFriend() {
        return addFriendSubject;
    }

    public void open(String deviceId) {
        Timber.d("openDeviceSocket: %s", deviceId);
        // Closing first keeps at most one socket active per listener before the new connection
        // starts.
        close();

        this.deviceId = deviceId;

        final Request request = new Request.Builder()
                .url("https://api.babymonitor.example/devices/" + deviceId + "/events")
                .build();
        socket = client.newWebSocket(request, this);
    }

    public void close() {
        Timber.d("closeSocket");
        if (socket != null) {
            // Starts a graceful close with code 1000; socket is not cleared, so a later close
            // repeats the request on the same socket, and onClosed then reports false through
            // isOpen.
            socket.close(NORMAL_CLOSURE_STATUS, "Goodbye!");
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        Timber.d("onOpen");
        isOpen.onNext(true);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        Timber.d("onClosing: %s %s", code, reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        Timber.d("onClosed: %s %s", code, reason);
        // Both onClosed and onFailure push false, since a failed socket ends without onClosed ever
        // being called.
        isOpen.onNext(false);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
        super.onFailure(webSocket, t, response);
        Timber.e("onFailure: %s", t.getLocalizedMessage());
        isOpen.onNext(false);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        Timber.d("onMessage: %s", text);
        try {
            // A text frame that is not valid JSON, or that lacks a topic string or an event
            // object, throws JSONException and is only logged.
            final JSONObject object = new JSONObject(text);

            // ignore unless type matches what we're looking for
            if (!object.getString("topic").contains("/pipe/friend/ack")) {
                Timber.d("not our topic");
                return;
            }

            final JSONObject event = object.getJSONObject("event");

            // optString and optBoolean give an empty string and false for absent keys, so a
            // missing field reads as unset rather than throwing.
            final String error = event.optString("error");
            final String command = event.optString("command");
            final boolean hasFriendValue = event.optBoolean("hasFriend");
            final boolean addFriendValue = event.optBoolean("addFriend");
            final String message = event.optString("message");
            final String requestID = event.optString("requestID");

            // Counts as an error only with a non-empty error and message and neither flag true.
            // Only the one-time-password rejection emits anything: a prompt plus a failed
            // AddFriendResponse. Any other error is dropped without an event on any subject.
            if (error != null && error.length() > 0 && !hasFriendValue && !addFriendValue && (message != null && message.length() > 0)) {
                Timber.d("handle web socket error: %s", error);

                if (message.equals("Failed to add friend") && error.equals("One time password not given or rejected.")) {
                    Timber.d("dialogs: send prompt access code signal: %s", this.deviceId);
                    promptAccessCode.onNext(new PromptAccessCodeResponse(this.deviceId, requestID));
                    Timber.d("tell listeners we got a response");
                    addFriendSubject.onNext(new AddFriendResponse(requestID, false));
                }

                return;
            }

            // After a successful add the socket is closed, so no further events for this device
            // arrive until open is called again.
            if (addFriendValue) {
                Timber.d("miku should have added friend");
                addFriendSubject.onNext(
                        new AddFriendResponse(requestID, true)
                );
                close(); // close the connection
                return;
            }

            // Every other acknowledgement lands here, including one with no error and addFriend
            // false. For example, an event with hasFriend false and an empty error emits
            // HasFriendResponse(requestID, false).
            if (hasFriendValue) {
                Timber.d("miku has friend");
                hasFriendSubject.onNext(new HasFriendResponse(requestID, true));
            } else {
                Timber.d("miku does not have friend");
                hasFriendSubject.onNext(new HasFriendResponse(requestID, false));
            }
        } catch (JSONException e) {
            Timber.e("Could not parse web socket json: %s", e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        super.onMessage(webSocket, bytes);
        Timber.d("onMessage (bytes)");
    }
}
