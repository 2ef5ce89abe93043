/*
 * Checks the help centre's support e-mail end to end. A log file is written to the log folder and
 * sendEmail starts a chooser. Both attached content URIs are then read back through the content
 * resolver, which routes them to LogFileProvider.
 */
package com.taldalio.mikucare.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.net.Uri;

import com.taldalio.mikucare.host.AppTest;
import com.taldalio.mikucare.libs.utils.IntentUtils;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.services.LogFileProvider;
import com.taldalio.mikucare.ui.activities.HelpCenterActivity;
import com.taldalio.mikucare.viewmodels.data.CurrentDevices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Help centre: e-mail support with the logs attached, served by LogFileProvider. */
public class SupportEmailTest extends AppTest {

    @Test
    public void supportEmailAttachesTheLogAndAZipTheProviderServes() throws Exception {
        File log = new File(FileUtils.getLogFolderPath(app), FileUtils.LOG_FILE_PREFIX + "2026-12-14.txt");
        try (FileWriter w = new FileWriter(log)) {
            w.write("camera online");
        }

        Device device = new Device();
        device.realmSet$deviceId("dev-1");
        HelpCenterActivity helpCenter = Robolectric.buildActivity(HelpCenterActivity.class).setup().get();
        // The second argument names the one device by id as the current one.
        IntentUtils.sendEmail(helpCenter, new CurrentDevices(Collections.singletonList(device), "dev-1"));

        Intent chooser = Shadows.shadowOf(app).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT, and the attachments are on that
        // inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two attachments in a fixed order: the plain log first, then a zip whose first entry is
        // that same log under its file name.
        assertEquals(2, streams.size());
        try (InputStream in = app.getContentResolver().openInputStream(streams.get(0))) {
            assertEquals("camera online", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(streams.get(1)))) {
            ZipEntry entry = zip.getNextEntry();
            assertNotNull(entry);
            assertEquals(log.getName(), entry.getName());
            assertEquals("camera online", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A path whose encoded ../ segments climb out of the served folder must not open; the
        // provider has to fail with FileNotFoundException rather than return a stream.
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver()
                .openInputStream(Uri.parse("content://" + LogFileProvider.AUTHORITY + "/..%2F..%2Fshared_prefs")));
    }
}
