/*
 * A Timber tree that appends each log line to a text file per day in the log folder and prunes old
 * files. isLoggable asks the repository on every call whether logs are enabled, so a change to the
 * setting takes effect at once. log builds the day's file name from the current date and appends
 * one formatted line. On the first line after start, or of a new day, it deletes all but the
 * newest KEPT_FILES files listed by FileUtils.
 */
package com.taldalio.mikucare.libs;

import android.content.Context;
import android.util.Log;

import com.taldalio.mikucare.MikuApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Writes log lines to one file a day in the log folder ("miku_log_2024-05-01.txt"), while the
 * user has logs enabled. Only the newest files are kept.
 */
public class FileLoggingTree extends Timber.Tree {

    /**
     * Files beyond this many, newest first by modification time, are deleted.
     */
    private static final int KEPT_FILES = 7;

    private final Context context;
    /**
     * SimpleDateFormat is not thread-safe; both formatters are used only inside the synchronized
     * log method.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Null until the first line, so the first log after start always prunes.
     */
    private String currentDay;

    public FileLoggingTree(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        // The repository is reached only through a MikuApplication context; with any other context
        // nothing is written.
        if (!(context instanceof MikuApplication)) {
            return false;
        }
        Repository repository = ((MikuApplication) context).repository();
        return repository != null && repository.getLogsEnabled();
    }

    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        Date now = new Date();
        String day = dayFormat.format(now);
        File file = new File(FileUtils.getLogFolderPath(context), FileUtils.LOG_FILE_PREFIX + day + ".txt");
        // Opened in append mode and closed after every line, so each line is flushed to the file
        // before log returns.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
            // Example line: "<yyyy-MM-dd HH:mm:ss.SSS> D/BillingLifecycle: purchases: 2"; a
            // missing tag leaves nothing before the colon.
            writer.println(timeFormat.format(now) + " " + level(priority) + "/" + (tag != null ? tag : "") + ": " + message);
        } catch (IOException e) {
            // Reported with android.util.Log, not Timber, so a write failure does not come back
            // into this tree.
            Log.e("FileLoggingTree", "cannot write log file", e);
        }
        if (!day.equals(currentDay)) {
            currentDay = day;
            // Runs after the write, so today's file is already listed and counts among the kept
            // ones.
            deleteOldFiles();
        }
    }

    private void deleteOldFiles() {
        List<File> files = FileUtils.logFilesList(context);
        for (int i = KEPT_FILES; i < files.size(); i++) {
            //noinspection ResultOfMethodCallIgnored
            files.get(i).delete();
        }
    }

    private static String level(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            default:
                // Log.ASSERT and any unknown priority print as A.
                return "A";
        }
    }
}
