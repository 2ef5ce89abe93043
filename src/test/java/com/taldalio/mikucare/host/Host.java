package com.taldalio.mikucare.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.taldalio.mikucare.pipe.PeerConnectionService;
import com.taldalio.mikucare.services.BluetoothLeService;

import com.taldalio.mikucare.services.LogFileProvider;
import com.taldalio.mikucare.stubs.server.StandInCloud;
import com.taldalio.mikucare.stubs.server.StandInServers;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

/** What the Android host does around the app: its providers, the stand-ins, and the screens started. */
public final class Host {

    private Host() {
    }

    /**
     * The stand-in servers, fresh, with the proxy and trust settings pointing the app at them. The
     * first call must come before the application is created (the app's clients take the trust
     * setting when they are built): from a @BeforeClass, or first thing in the start.
     */
    public static StandInCloud servers() throws Exception {
        // Stopping first means every call starts afresh, even when an earlier test left the
        // servers running.
        StandInServers.stop();
        return StandInServers.start();
    }

    /** The app's services the host runs, which end with its process. */
    private static final List<ServiceController<? extends android.app.Service>> services = new ArrayList<>();

    /** The providers the host would run at the app's start, and the app's bound services. */
    public static void start(Application app) {
        // Uses androidx.startup's authority, the package name plus .androidx-startup, so its
        // initializers run as they would at process start.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        Robolectric.setupContentProvider(LogFileProvider.class, LogFileProvider.AUTHORITY);
        bindable(app, PeerConnectionService.class);
        bindable(app, BluetoothLeService.class);
    }

    private static void bindable(Application app, Class<? extends android.app.Service> cls) {
        // The service is only created, never bound; the binder from onBind is registered with the
        // shadow, so the app's bindService receives it.
        ServiceController<? extends android.app.Service> controller = Robolectric.buildService(cls).create();
        services.add(controller);
        android.app.Service service = controller.get();
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
    }

    /**
     * Ends the process: its services are destroyed (their links and timers end), its background
     * work stops with RxJava's threads (a late answer of an ended app can no longer sign out the
     * next one, as the Cognito client is one for the JVM), and what lives in statics for the whole
     * process (the process lifecycle, the startup initializers, the log trees) starts afresh for
     * the next application, as it would in a new process.
     */
    public static void endProcess() throws Exception {
        // Destroys every service that bindable created since the last endProcess.
        for (ServiceController<? extends android.app.Service> service : services) {
            service.destroy();
        }
        services.clear();
        // Shutting down and restarting replaces RxJava's scheduler threads and drops the work the
        // ended app had queued.
        Schedulers.shutdown();
        Schedulers.start();
        // Log trees planted by the ended application would otherwise keep logging for the next
        // one.
        Timber.uprootAll();
        // ProcessLifecycleOwner is a JVM-wide singleton, so its private fields are set back to a
        // new process's state: a new registry, zero counters, and pause and stop already sent.
        // getDeclaredField throws if one of the names is absent.
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        set(owner, "registry", new LifecycleRegistry(owner));
        set(owner, "startedCounter", 0);
        set(owner, "resumedCounter", 0);
        set(owner, "pauseSent", true);
        set(owner, "stopSent", true);
        // Clearing sInstance makes the next InitializationProvider run the initializers again
        // instead of reusing the ended app's.
        Field instance = AppInitializer.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Searches only the object's own class, because getDeclaredField ignores inherited fields.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * The system ends the dashboard that finished on signing out. Until then it registers the phone
     * again and again, and each refusal signs the phone out once more, the next user too. It is
     * ended while the stand-in servers hold their answers, so no request is cut off halfway through
     * the sign-out that its refusal starts.
     */
    public static void endSignedOut(ActivityController<?> dashboard, StandInCloud cloud) {
        assertTrue(dashboard.get().isFinishing());
        synchronized (cloud) {
            settle(300);
            // Goes through pause, stop and destroy in lifecycle order, as the system ends an
            // activity.
            dashboard.pause().stop().destroy();
        }
        // Once the lock is released, the held answers reach the app, and this settles them.
        settle(300);
    }

    /** Lets the main thread and the app's background work run until nothing changes for a while. */
    public static void settle(long millis) {
        // Loops on the wall clock, draining the main looper and then sleeping 20 ms so background
        // threads can post; 300 ms gives about 15 passes.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // When interrupted, it restores the flag and returns early, skipping the final
                // idle.
                return;
            }
        }
        // A final idle runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run until the condition holds, for up to 15 s; whether it holds. */
    public static boolean until(BooleanSupplier condition) {
        // The condition is checked before each 100 ms settle, so there are at most 150 settles,
        // about 15 s, and none when it already holds.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            settle(100);
        }
        // Evaluated once more, so a condition that became true during the last settle still
        // counts.
        return condition.getAsBoolean();
    }

    /** What the stand-in servers keep for the device under that name (surveys, feedback, cancel reasons). */
    public static Collection<?> serverState(StandInCloud cloud, String deviceId, String name) {
        try {
            // Reads the cloud's private devices map. An unknown device id leads to a
            // NullPointerException, and an unknown field name to an IllegalStateException.
            Field devices = StandInCloud.class.getDeclaredField("devices");
            devices.setAccessible(true);
            Object device = ((Map<?, ?>) devices.get(cloud)).get(deviceId);
            Field field = device.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (Collection<?>) field.get(device);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A touch of the action at (x, y) on the view. */
    public static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0. The event is recycled after dispatch, so
        // the view must not keep a reference to it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The list's row showing the text, or null. */
    public static View row(Activity activity, int list, String text) {
        RecyclerView recycler = activity.findViewById(list);
        // A fixed 1080x1920 measure and layout makes the RecyclerView create rows even when the
        // activity was never laid out; only the rows that fit in that area are searched.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // A match needs one of the row's TextViews to show exactly this whole text.
            if (texts(recycler.getChildAt(i)).contains(text)) {
                return recycler.getChildAt(i);
            }
        }
        return null;
    }

    /** The texts the view and the views in it show. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Depth-first; a view that is neither a TextView nor a ViewGroup adds nothing.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The next screen the app starts, once its work has run; null if none within ten seconds. */
    public static Intent nextStarted(Application app) {
        // 200 settles of 50 ms give the ten seconds. The first started activity is taken off the
        // shadow's queue.
        for (int i = 0; i < 200; i++) {
            settle(50);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /** Starts the intent's screen, then each screen it opens in turn, and returns the last one. */
    public static Activity follow(Application app, Intent intent) throws ClassNotFoundException {
        Activity top = null;
        // At most eight screens are built, so a loop of redirects still ends.
        for (int hops = 0; intent != null && hops < 8; hops++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            top = Robolectric.buildActivity(cls, intent).setup().get();
            Intent next = null;
            // Waits up to 50 settles of 100 ms, about 5 s, but stops as soon as the screen is
            // finishing.
            for (int i = 0; i < 50 && next == null && !top.isFinishing(); i++) {
                settle(100);
                next = shadowOf(app).getNextStartedActivity();
            }
            // A finishing screen may have started its successor during the same pass, so one more
            // look catches it.
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            // Only a next intent that names a component is followed; otherwise the current screen
            // is returned, even if it is finishing.
            intent = next != null && next.getComponent() != null ? next : null;
        }
        return top;
    }
}
