/*
 * Sets up process-wide services when the app process starts, and reacts to the whole app moving
 * between foreground and background. onCreate configures Realm, logging, Rx error handling, the
 * security provider, the API clients and AWS sign-in, then registers the object with
 * ProcessLifecycleOwner so that onAppForegrounded (ON_START) and onAppBackgrounded (ON_STOP) run
 * as the app becomes visible or hidden. Foregrounding starts and binds PeerConnectionService when
 * it is not bound, and the ServiceConnection stores the bound service in a field that
 * peerConnectionClient, stopService and the background handler all read. Backgrounding uses the
 * client's speaker state and the repository's background-audio flag to either stop the service or
 * only turn video off, and it posts a background-audio notification on the channel created at
 * start-up.
 */
package com.taldalio.mikucare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserState;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.client.results.Tokens;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taldalio.mikucare.billing.BillingClientLifecycle;
import com.taldalio.mikucare.fcm.MikuAlarmService;
import com.taldalio.mikucare.fcm.MikuCarePlusService;
import com.taldalio.mikucare.libs.AnalyticsService;
import com.taldalio.mikucare.libs.ConnectionManager;
import com.taldalio.mikucare.libs.CrashlyticsTree;
import com.taldalio.mikucare.libs.FileLoggingTree;
import com.taldalio.mikucare.libs.Repository;
import com.taldalio.mikucare.libs.utils.RemoteConfigManager;
import com.taldalio.mikucare.models.Migration;
import com.taldalio.mikucare.pipe.PeerConnectionClient;
import com.taldalio.mikucare.pipe.PeerConnectionService;
import com.taldalio.mikucare.services.CareplusApiClient;
import com.taldalio.mikucare.services.MikuApiClient;
import com.taldalio.mikucare.services.MikucareApiClient;
import com.taldalio.mikucare.ui.activities.DashboardActivity;
import com.uber.rxdogtag.RxDogTag;

import io.branch.referral.Branch;
import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Registered as an observer of the process lifecycle, so its annotated methods follow the app as a
 * whole rather than any single activity.
 */
public class MikuApplication extends MultiDexApplication implements LifecycleObserver {
    /**
     * Production client; client() returns it unless the repository's test-API flag is set.
     */
    private MikuApiClient client;
    private MikuApiClient testClient;
    private PeerConnectionService peerConnectionService;
    public BillingClientLifecycle billingClientLifecycle;
    /**
     * Set to true right after bindService is called, before onServiceConnected arrives, so
     * peerConnectionService can still be null while this is true; every reader checks both.
     */
    private boolean isBound = false;
    private AnalyticsService analyticsService;
    private ConnectionManager connectionManager;
    /**
     * Holds the last state reported by the AWSMobileClient listener and stays null until the first
     * report.
     */
    private UserState cognitoUserState;
    private Repository repository;
    private CareplusApiClient apiGatewayClient;
    private MikucareApiClient mikucareClient;
    private CareplusApiClient careplusApiClient;
    private CareplusApiClient testCareplusApiClient;

    public static final String NOTIFICATION_CHANNEL_ID = "MIKU_BG_AUDIO_NOTIFICATION_CHANNEL";
    /**
     * Both background-audio notifications use this id, so each replaces the other, and
     * onAppForegrounded cancels whichever is showing.
     */
    public static final int NOTIFICATION_ID = 101;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is created first so it exists before any notification is posted on
        // NOTIFICATION_CHANNEL_ID.
        createNotificationChannel();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Realm is initialised and given its default configuration before the rest of start-up, so
        // any default Realm opened afterwards uses this schema and migration.
        Realm.init(getApplicationContext());
        // The stored schema is tied to version 46, and Migration handles data written under older
        // versions; changing the model requires raising this number together with Migration.
        // allowWritesOnUiThread stops Realm from rejecting writes made on the main thread.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(46)
                .migration(new Migration())
                .allowWritesOnUiThread(true)
                .build();
        Realm.setDefaultConfiguration(config);

        repository = new Repository(this);
        billingClientLifecycle = BillingClientLifecycle.getInstance(this);

        // Every Timber call after this point goes to both trees; log calls made before planting
        // are not recorded.
        Timber.plant(new CrashlyticsTree());
        Timber.plant(new FileLoggingTree(getApplicationContext()));

        // Enables the platform CloseGuard through reflection, so resources that are never closed
        // are reported. If the hidden method cannot be reached, the exception is logged and
        // application start-up continues.
        try {
            Class.forName("dalvik.system.CloseGuard")
                    .getMethod("setEnabled", boolean.class)
                    .invoke(null, true);
        } catch (ReflectiveOperationException e) {
            Timber.w("Unable to enable CloseGuard: %s", e.getLocalizedMessage());
        }

        Timber.d("MikuApplication.onCreate");
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // RxDogTag adds the subscribing call site to stack traces of errors that reach subscribers
        // without an error callback.
        RxDogTag.install();
        // Errors RxJava cannot deliver to a subscriber end up here; without a handler RxJava
        // passes them to the thread's uncaught-exception handler, which crashes the app.
        RxJavaPlugins.setErrorHandler(e -> {
            e.printStackTrace();
            Timber.e("Uncaught Rx exception captured: %s", e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        });

        try {
            // Updates the security provider through Google Play services, synchronously on the
            // main thread; if that fails the error is only printed and start-up continues with the
            // existing provider.
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

        MikuAlarmService.init(this);
        MikuCarePlusService.init(this);

        // Each call to client() or careplusClient() rereads the test-API flag, so switching it
        // changes the backend without rebuilding these objects; apiGatewayClient and
        // mikucareClient have no test variant.
        client = new MikuApiClient(this, 10, "https://api.vendor.example/");
        testClient = new MikuApiClient(this, 10, "https://api-dev.vendor.example/");
        apiGatewayClient = new CareplusApiClient(this, "https://api-gateway.vendor.example/");
        mikucareClient = new MikucareApiClient(this);
        careplusApiClient = new CareplusApiClient(this, "https://api.plus.vendor.example/");
        testCareplusApiClient = new CareplusApiClient(this, "https://test.api.plus.vendor.example/");
        analyticsService = new AnalyticsService(this);
        connectionManager = new ConnectionManager(this);

        // Starts AWSMobileClient initialisation asynchronously; the listener registered next is
        // what keeps cognitoUserState up to date.
        getPinpointManager(getApplicationContext());

        // check Cognito user state
        AWSMobileClient.getInstance().addUserStateListener(details -> {
            cognitoUserState = details.getUserState();
            switch (cognitoUserState){
                case GUEST:
                    Timber.tag("userState").i("user is in guest mode");
                    break;
                case SIGNED_OUT:
                    Timber.tag("userState").i("user is signed out");
                    break;
                case SIGNED_IN:
                    Timber.tag("userState").i("user is signed in");
                    break;
                case SIGNED_OUT_USER_POOLS_TOKENS_INVALID:
                    Timber.tag("userState").i("need to login again");
                    break;
                case SIGNED_OUT_FEDERATED_TOKENS_INVALID:
                    Timber.tag("userState").i("user logged in via federation, but currently needs new tokens");
                    break;
                default:
                    Timber.tag("userState").i("unsupported");
                    break;

            }
        });
        //enable branch
        Branch.enableLogging();
        // Creates the Branch instance from the application context; logging is enabled first so
        // output from this initialisation is included.
        Branch.getAutoInstance(this);

    }

    /**
     * stopService clears isBound, so the following startService binds again instead of being
     * skipped by callers that check the flag.
     */
    public void restartService() {
        stopService();
        startService();
    }

    /**
     * Starts PeerConnectionService as a foreground service and binds to it; on Android 8.0 and
     * later the service must call startForeground soon after, or the system stops it. If starting
     * or binding throws, the error is logged and reported, and isBound stays false, so the next
     * foregrounding tries again.
     */
    public void startService() {
        Timber.d("startService");
        try {
            Intent intent = new Intent(this, PeerConnectionService.class);
            ContextCompat.startForegroundService(this, intent);
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
            isBound = true;
        } catch (Exception e) {
            Timber.e("Unable to start foreground service: %s", e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Teardown order matters: the client is disconnected first, because peerConnectionClient()
     * returns null once isBound is false; then the binding is released, then the service is taken
     * out of the foreground and stopped. The peerConnectionService field is not cleared here,
     * which is why peerConnectionClient() also gates on isBound.
     */
    public void stopService() {
        Timber.d("stopService");

        if (peerConnectionClient() != null) {
            peerConnectionClient().hardDisconnect();
            peerConnectionClient().disconnect();
            peerConnectionClient().closeSocket();
        }

        if (isBound) {
            unbindService(connection);
            isBound = false;
        }

        if (peerConnectionService != null) {
            peerConnectionService.stopForeground(true);
            peerConnectionService.stopSelf();
        }
    }

    public Repository repository() {
        return repository;
    }

    /**
     * Chooses between the production and test client on each call from the repository flag.
     */
    public MikuApiClient client() {
        if (repository.getTestApi())
            return testClient;

        return client;
    }

    public CareplusApiClient apiGatewayClient() {
        return apiGatewayClient;
    }

    public MikucareApiClient mikucareClient() {
        return mikucareClient;
    }

    public CareplusApiClient careplusClient() {
        if (repository.getTestApi())
            return testCareplusApiClient;

        return careplusApiClient;
    }

    public PeerConnectionService peerConnectionService() {
        return peerConnectionService;
    }

    public ConnectionManager connectionManager() {
        return connectionManager;
    }

    /**
     * Returns null when not bound or when the binder has not arrived yet, so every caller must
     * handle null.
     */
    public PeerConnectionClient peerConnectionClient() {
        if (isBound && peerConnectionService != null) {
            return peerConnectionService.peerConnectionClient();
        }

        return null;
    }

    /**
     * Only initialises AWSMobileClient with an AWSConfiguration read from the app's resources; the
     * result or error is logged when the asynchronous callback runs.
     */
    public static void getPinpointManager(final Context context) {
        // Initialize the AWS Mobile Client
        final AWSConfiguration awsConfiguration = new AWSConfiguration(context);
        AWSMobileClient.getInstance().initialize(context, awsConfiguration, new Callback<UserStateDetails>() {
            @Override
            public void onResult(UserStateDetails userStateDetails) {
                Timber.tag("INIT").i("%s", userStateDetails.getUserState());
            }

            @Override
            public void onError(Exception e) {
                Timber.tag("INIT").e("Initialization error. %s", e.getLocalizedMessage());
            }
        });
    }

    public AnalyticsService analytics() {
        return analyticsService;
    }

    public UserState cognitoUserState() {
        return cognitoUserState;
    }

    /**
     * Cold Observable: each subscription asks AWSMobileClient for tokens again, then emits the ID
     * token string once and completes, or signals an error when no token or a failure comes back.
     */
    public Observable<String> cognitoToken() {
        return Observable.create(emitter -> {
            AWSMobileClient.getInstance().getTokens(new Callback<Tokens>() {
                @Override
                public void onResult(final Tokens userTokens) {
                    String token = userTokens.getIdToken().getTokenString();
                    if (token != null) {
                        Timber.d("retrieved token from cognito");
                        emitter.onNext(token);
                    } else {
                        String err = "no token from cognito";
                        Timber.e(err);
                        emitter.onError(new Exception(err));
                    }
                    emitter.onComplete();
                }

                @Override
                public void onError(final Exception e) {
                    Timber.e("could not get token from cognito: %s", e.getLocalizedMessage());
                    emitter.onError(e);
                }
            });
        });
    }

    /**
     * Chooses one of two notifications. With background audio enabled, it tells the user audio
     * continues and opens the dashboard asking to turn it off, unless that info was hidden. With
     * background audio disabled, it shows when the speaker is off and the no-audio info is not
     * hidden, or when the speaker is on and the foreground-audio info is not hidden; for example
     * speaker on with the foreground info shown posts the Disabled notice with
     * toggleOnBackgroundAudio true.
     */
    private void sendBackgroundAudioNotification() {
        // Check if background audio is enabled/disabled, and if the disclaimer has been hidden,
        // otherwise do nothing.
        if (repository.getBackgroundAudioEnabled()) {
            if (!repository.preferences().getHideBackgroundAudioInfo()) {
                Intent intent = new Intent(this, DashboardActivity.class);
                // NEW_TASK is required to start an activity from the application context, and
                // CLEAR_TASK makes the dashboard open on a fresh task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("fromNotification", true);
                intent.putExtra("toggleOffBackgroundAudio", true);
                intent.putExtra("toggleOnBackgroundAudio", false);
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
                // a tap carries the extras from the latest call; FLAG_IMMUTABLE exists only from
                // API 23, hence the version check.
                PendingIntent pIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.getActivity(this, 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getActivity(this, 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                Notification builder = new NotificationCompat.Builder(getApplicationContext(), MikuApplication.NOTIFICATION_CHANNEL_ID)
                        .setContentTitle("Background audio is Enabled")
                        .setContentText("Toggle the blue button on the Monitor tab to turn this off.")
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentIntent(pIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .build();

                NotificationManagerCompat.from(this).notify(MikuApplication.NOTIFICATION_ID, builder);
            }
        } else if ((!repository.preferences().isSpeakerOn() && !repository.preferences().getHideNoAudioInfo())
                || (repository.preferences().isSpeakerOn() && !repository.preferences().getHideForegroundAudioInfo())) {
            // Background audio is not enabled, and the user has not closed the disclaimer notification.
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("fromNotification", true);
            intent.putExtra("toggleOnBackgroundAudio", true);
            intent.putExtra("toggleOffBackgroundAudio", false);
            // Same request code 0 as the other branch, so this pending intent replaces the
            // enable-case one and its extras are the ones delivered.
            PendingIntent pIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                    PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
            Notification builder = new NotificationCompat.Builder(getApplicationContext(), MikuApplication.NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("Background audio is Disabled")
                    .setContentText("Open this notification to hear audio while the app is in background.")
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setContentIntent(pIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .build();
            NotificationManagerCompat.from(this).notify(MikuApplication.NOTIFICATION_ID, builder);
        }

    }

    /**
     * ON_STOP of the process lifecycle arrives once the last visible activity stops, after a short
     * delay, not per activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        Timber.d("onAppEnteredBackground");


        repository.setAppForeground(false);
        // The notification is chosen from stored preferences, independent of the live client's
        // speaker state checked below.
        sendBackgroundAudioNotification();
        // Reported mode: "unknown" when there is no bound service or client; "off" when the
        // speaker is off and the service is stopped; "on" when background audio is allowed and
        // only video is turned off; "background" when the speaker is on but background audio is
        // disabled, so the service is stopped.
        String bgAudioEnabled = "unknown";

        if (isBound && peerConnectionService != null) {
            PeerConnectionClient peerConnectionClient = peerConnectionService.peerConnectionClient();

            if (peerConnectionClient != null) {

                if (peerConnectionClient.getSpeaker()) {
                    bgAudioEnabled = "on";
                    if (!repository.getBackgroundAudioEnabled()) {
                        stopService();
                        bgAudioEnabled = "background";
                    } else {
                        // Audio keeps running in the background while video is turned off;
                        // onAppForegrounded turns it back on.
                        peerConnectionClient.setVideoEnabled(false);
                    }
                } else {
                    bgAudioEnabled = "off";
                    stopService();
                }

            }
        }

        //Analytics
        Map<String, String> params = new HashMap<>();
        params.put("background_audio_mode", bgAudioEnabled);
        analytics().logEvent("app_backgrounded", params);
    }

    /**
     * Runs on first launch as well as on every return from the background, so the analytics events
     * below are logged each time.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        Timber.d("onAppEnteredForeground");
        analytics().logEvent("Other_RestartFromBackground");
        // Remote config is set up against the test or production environment according to the same
        // flag that selects the API clients.
        RemoteConfigManager.Companion.getInstance().setup(repository.getTestApi());
        //App_Theme Analytics (log only on app launch or open)
        String appTheme = repository.preferences().getAppTheme();
        Map<String,String> params = new HashMap<>();
        params.put("type", appTheme);
        analytics().logEvent("Settings_app_theme", params);

        // Any stored value other than "light" or "dark" falls back to following the system night
        // mode.
        if (appTheme.equals("light")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (appTheme.equals("dark")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
        //AppVersion Analytics
        Map<String, String> appVersion = new HashMap<>();
        appVersion.put("Version Name", "1.4.1");
        appVersion.put("Version Code", String.valueOf(526));
        analytics().logEvent("Other_AppVersion", appVersion);

        //Android OS Analytics
        String version = Build.VERSION.RELEASE;
        int sdkNum = Build.VERSION.SDK_INT;
        HashMap<String, String> androidVersion = new HashMap<>();
        androidVersion.put("Release", version);
        androidVersion.put("SDK", String.valueOf(sdkNum));
        analytics().logEvent("Other_AppOS", androidVersion);

        //Device Analytics
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        HashMap<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("Manufacturer", manufacturer);
        deviceInfo.put("Model", model);
        analytics().logEvent("Other_AppHwModel", deviceInfo);

        // When still bound, the existing service is kept and only video is re-enabled; after
        // onAppBackgrounded stopped the service isBound is false, so the service is started and
        // bound again.
        if (isBound) {
            Timber.d("bound - set video enabled");

            PeerConnectionClient peerConnectionClient = peerConnectionService != null
                    ? peerConnectionService.peerConnectionClient() : null;

            if (peerConnectionClient != null) {
                Timber.d("setting video enabled from application");
                peerConnectionClient.setVideoEnabled(true);
            }

        } else {
            Timber.d("not bound - start service");
            startService();
        }

        analytics().logEvent("app_foregrounded");

        // The foreground flag is set only after the service is handled, mirroring
        // onAppBackgrounded where it is cleared first.
        repository.setAppForeground(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes whichever background-audio notification onAppBackgrounded posted.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Shared by bindService and unbindService; the same instance must be passed to both for
     * unbinding to match.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Timber.d("onServiceConnected");
            // The cast works only because the service runs in this process and returns its own
            // binder class.
            PeerConnectionService.PeerConnectionBinder binder = (PeerConnectionService.PeerConnectionBinder) service;
            // The stored reference is what peerConnectionClient() and the lifecycle handlers use
            // to reach the active client.
            peerConnectionService = binder.getService();
            repository.serviceConnected(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Timber.d("onServiceDisconnected");
            repository.serviceConnected(false);
        }
    };

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets the notification appear as a heads-up on Android 8.0 and later,
            // matching PRIORITY_HIGH used on older versions.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Miku", importance);
            // Don't use a notification badge for the channel
            channel.setShowBadge(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

}
