/*
 * Runs as a foreground service that owns one PeerConnectionClient and answers its requests to add
 * the app as a device's friend or to re-pair. Each request, socket prompt or code is acted on only
 * when its device id matches the latest device and user pair. addFriend opens the device-events
 * socket before posting the request, and a successful addFriend answer on that socket makes the
 * client reconnect. Every subscription lives in one CompositeDisposable, which onDestroy disposes
 * after it tears down the client and closes the socket.
 */
package com.taldalio.mikucare.pipe;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.Repository;
import com.taldalio.mikucare.services.MikuApiWebSocketListener;
import com.taldalio.mikucare.services.MikuBroadcastReceiver;
import com.taldalio.mikucare.services.requests.PipeFriendRequest;
import com.taldalio.mikucare.viewmodels.data.DeviceUser;
import com.taldalio.mikucare.viewmodels.data.DeviceUserCode;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.UUID;

import timber.log.Timber;

/**
 * Foreground service holding the live link to the camera while the app is in use. When a camera
 * does not know this app, it asks the API to add the app as the camera's friend and follows the
 * answer on the device-events socket, prompting for an access code or a re-pair.
 */
public class PeerConnectionService extends Service {
    private static final int NOTIFICATION_ID = 145;

    private final IBinder binder = new PeerConnectionBinder();
    /**
     * Holds the subscriptions made here, in addFriend and in deviceEventSocket. Once it is
     * disposed, anything added later is disposed at once, so calls after onDestroy get no answers.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private MikuApplication application;
    private Repository repository;
    private PeerConnectionClient client;
    private MikuApiWebSocketListener deviceEventSocket;
    /**
     * Latest device and user pair, null until both repository streams have emitted. The
     * subscription in onCreate writes it and deviceUser(String) reads it.
     */
    private DeviceUser deviceUser;

    /**
     * Local binder: a component bound in the same process gets the service object itself and calls
     * its methods directly.
     */
    public class PeerConnectionBinder extends Binder {
        public PeerConnectionService getService() {
            return PeerConnectionService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("PeerConnectionService.onCreate");
        application = (MikuApplication) getApplication();
        repository = application.repository();
        client = new PeerConnectionClient(application);

        // combineLatest first emits when both streams have a value, then again whenever either
        // changes, so the field holds the newest of each.
        disposables.add(Observable.combineLatest(
                repository.currentDeviceWrapper(),
                repository.currentUser(),
                DeviceUser::new)
                .subscribe(current -> deviceUser = current));
        // The app's certificate for the signed-in user, which pairing sends the camera.
        disposables.add(repository.currentUser()
                .filter(user -> repository.getPublicKey(user.realmGet$userId()) == null)
                .subscribe(user -> CertBuilder.generateCertificate(this, user.realmGet$userId())));
        // The first friend request goes out without a code, and a request for any device other
        // than the current one is dropped.
        disposables.add(client.friendRequired().subscribe(deviceId -> {
            DeviceUser current = deviceUser(deviceId);
            if (current != null) {
                addFriend(current, null);
            }
        }));
        disposables.add(client.rePairRequired().subscribe(deviceId -> {
            DeviceUser current = deviceUser(deviceId);
            if (current != null) {
                repository.promptRePair(current);
            }
        }));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("PeerConnectionService.onStartCommand");
        // The overload that takes a service type exists from Android Q on, and there the media
        // playback type is declared; older versions only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, createNotification());
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        Timber.d("PeerConnectionService.onDestroy");
        client.tearDown();
        client.release();
        closeDeviceEventSocket();
        disposables.dispose();
        super.onDestroy();
    }

    public PeerConnectionClient peerConnectionClient() {
        return client;
    }

    /**
     * Asks the device again to take this app as a friend, now with the access code the user
     * entered.
     */
    public void sendAccessCode(DeviceUserCode deviceUserCode) {
        Timber.d("send access code for %s", deviceUserCode.deviceUser.deviceWrapper.device.realmGet$deviceId());
        addFriend(deviceUserCode.deviceUser, deviceUserCode.code);
    }

    /**
     * Closing keeps the listener in the field, so a later addFriend reopens the same one with its
     * subscriptions still attached.
     */
    public void closeDeviceEventSocket() {
        if (deviceEventSocket != null) {
            deviceEventSocket.close();
        }
    }

    private Notification createNotification() {
        Intent pause = new Intent(this, MikuBroadcastReceiver.class).setAction("pause");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending broadcast for the pause
        // action, and an explicit mutability flag is required when targeting Android 12 and later.
        PendingIntent pauseIntent = PendingIntent.getBroadcast(this, 0, pause,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, MikuApplication.NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Miku is connected")
                .setContentText("Live video and sound from your Miku.")
                .setSmallIcon(R.drawable.ic_stat_notification)
                .addAction(0, "Pause", pauseIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * The user and device of the app's current device, when it is the given one.
     */
    private DeviceUser deviceUser(String deviceId) {
        // The field is read once, so the checks and the return use the same pair even if the
        // subscription replaces it meanwhile. Example: current device "A" and a request for "B"
        // give null, and the caller does nothing.
        DeviceUser current = deviceUser;
        if (current != null && current.user != null && current.deviceWrapper.device != null
                && current.deviceWrapper.device.realmGet$deviceId().equals(deviceId)) {
            return current;
        }
        return null;
    }

    /**
     * otp is null on the first attempt from friendRequired, and it is the entered code when the
     * call comes from sendAccessCode.
     */
    private void addFriend(DeviceUser deviceUser, String otp) {
        String deviceId = deviceUser.deviceWrapper.device.realmGet$deviceId();
        String userId = deviceUser.user.realmGet$userId();
        // The request below carries this user's public key and fingerprint, so the certificate is
        // made here if the onCreate subscription has not made one yet.
        if (repository.getPublicKey(userId) == null) {
            CertBuilder.generateCertificate(this, userId);
        }

        PipeFriendRequest request = new PipeFriendRequest();
        request.requestID = UUID.randomUUID().toString();
        request.command = "addFriend";
        request.otp = otp;
        request.certificate = repository.getPublicKey(userId);
        request.fingerprint = repository.getFingerprint(userId);

        // The device answers on its events socket, so that is opened before asking.
        deviceEventSocket().open(deviceId);
        Timber.d("add friend %s to device %s", request.requestID, deviceId);
        // The HTTP reply is only logged; whether the device took the friend arrives on the events
        // socket.
        disposables.add(application.client().addPipeFriend(deviceId, request).subscribe(
                response -> Timber.d("add friend sent: %s", response.success),
                error -> Timber.e("add friend failed: %s", error.getLocalizedMessage())));
    }

    /**
     * Created once, and the subscriptions are attached only on creation, so reopening the socket
     * for later requests does not subscribe twice.
     */
    private MikuApiWebSocketListener deviceEventSocket() {
        if (deviceEventSocket == null) {
            deviceEventSocket = new MikuApiWebSocketListener(application);
            disposables.add(deviceEventSocket.promptAccessCode().subscribe(response -> {
                DeviceUser current = deviceUser(response.deviceId);
                if (current != null) {
                    repository.promptAccessCode(current);
                }
            }));
            // Only successful answers reconnect the client; refused ones are ignored here.
            disposables.add(deviceEventSocket.addFriend()
                    .filter(response -> response.addFriend)
                    .subscribe(response -> client.reconnect()));
        }
        return deviceEventSocket;
    }
}
