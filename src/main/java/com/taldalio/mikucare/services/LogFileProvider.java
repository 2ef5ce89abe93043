/*
 * Serves files read-only to other apps through content URIs that have exactly one path segment,
 * and supports no other provider operation. openFile picks a base folder from the file name and
 * joins the two. It refuses any result whose canonical path lies outside that folder before
 * opening the file. Every other override returns zero or null.
 */
package com.taldalio.mikucare.services;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.taldalio.mikucare.libs.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import timber.log.Timber;

public class LogFileProvider extends ContentProvider {

    public static final String AUTHORITY = "com.taldalio.mikucare.services";
    /**
     * Built in onCreate. '*' matches exactly one path segment of any text, so a URI with one
     * segment gets code 1 and a URI with two segments falls to the default branch.
     */
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "*", 1);

        return true;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        Timber.d("LogFileProvider - openFile" + " Called with uri: '" + uri + "'." + uri.getLastPathSegment());
        // Check incoming Uri against the matcher
        switch (uriMatcher.match(uri)) {

            // If it returns 1 - then it matches the Uri defined in onCreate
            case 1:
                String fileLocation = uri.getLastPathSegment();
                String baseFolder;
                // Names that contain miku_log are looked up in the log folder and all other names
                // in the cache folder. For example, a segment of app_miku_log.txt is read from the
                // log folder.
                if (fileLocation.contains("miku_log")) {
                    baseFolder = FileUtils.getLogFolderPath(getContext());
                } else {
                    baseFolder = FileUtils.getCachePath(getContext());
                }
                // getLastPathSegment returns the decoded segment, so an encoded slash can turn it
                // into '../name'. The canonical check below rejects that because the path resolves
                // above the base folder.
                fileLocation = baseFolder + File.separator + uri.getLastPathSegment();
                File file = new File(fileLocation);
                if (!isInsideFolder(baseFolder, file)) {
                    Timber.d("LogFileProvider" + " Unsupported uri: '" + uri + "'.");
                    throw new FileNotFoundException("Unsupported uri: " + uri.toString());
                }
                // The file is opened read-only whatever mode the caller asked for. If the file
                // does not exist, open throws FileNotFoundException.
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

                return pfd;
            // Otherwise unrecognised.
            default:
                Timber.d("LogFileProvider" + " Unsupported uri: '" + uri + "'.");
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
    }

    private static boolean isInsideFolder(String baseFolder, File file) {
        try {
            // Canonicalising drops the trailing separator, so one is added back. Without it, a
            // base of /data/logs would accept /data/logs2/x; with it the prefix is /data/logs/ and
            // that path fails. An IOException counts as outside.
            String basePath = new File(baseFolder + File.separator).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
