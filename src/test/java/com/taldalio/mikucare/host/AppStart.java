package com.taldalio.mikucare.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.taldalio.mikucare.ui.activities.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The app's start, as its Android host would run it (not a test): the stand-ins of stubs/ running
 * and the setting pointing the app at them, the application created with the providers the host
 * runs, then the launcher's intent (or -Dstart.intent=URI for a deep link, -Dstart.activity=CLASS
 * for another screen) started, following the screens it opens. Writes target/start/screen.png and
 * target/start/views.txt. Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @BeforeClass
    public static void standIns() throws Exception {
        // Runs in @BeforeClass so the servers and their settings exist before Robolectric creates
        // the application for the test.
        Host.servers();
    }

    @Test
    public void start() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Host.start(app);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        // start.intent wins over start.activity. A deep link still targets MainActivity, with the
        // URI as its data, while start.activity names any activity class directly.
        if (System.getProperty("start.intent") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("start.intent")))
                    .setClass(app, MainActivity.class);
        } else if (System.getProperty("start.activity") != null) {
            intent = new Intent().setClassName(app, System.getProperty("start.activity"));
        }
        // follow stops after eight screens, or when a screen starts nothing within about five
        // seconds.
        Activity top = Host.follow(app, intent);

        File dir = new File("target/start");
        dir.mkdirs();
        View root = top.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero size and a
        // decor view that was never laid out measures 0x0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The first line is the shown activity's class name, followed by one line per visible
        // view.
        try (PrintWriter w = new PrintWriter(new File(dir, "views.txt"))) {
            w.println(top.getClass().getName());
            list(root, "", w);
        }
        System.out.println("AppStart: " + top.getClass().getSimpleName() + " shown; wrote " + dir.getAbsolutePath());
    }

    private static void list(View v, String indent, PrintWriter w) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (Resources.NotFoundException e) {
                id = " #" + v.getId();
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        w.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Each level adds two spaces, so a TextView inside a layout that sits under the
                // decor view is indented by four.
                list(((ViewGroup) v).getChildAt(i), indent + "  ", w);
            }
        }
    }
}
