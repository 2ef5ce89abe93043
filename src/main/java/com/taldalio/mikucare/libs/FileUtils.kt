/*
 * Puts in one place the paths and files the app writes. FileLoggingTree writes day files into
 * getLogFolderPath, and logFilesList reads them back by the "miku_log" marker, so a name change
 * must keep both sides matching. createLogZip packs those files for sending. The remaining
 * functions create photo files in the cache and read content through the content resolver.
 */
package com.taldalio.mikucare.libs

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Files the app writes: log files, the zip of them, and temporary photos.
 *
 * Log file names contain "miku_log", because LogFileProvider serves names with it from the log
 * folder and every other name from the cache folder.
 */
object FileUtils {

    /**
     * Prefix of each day's log file. It contains "miku_log", which logFilesList filters on.
     */
    const val LOG_FILE_PREFIX = "miku_log_"
    private const val LOG_ZIP_NAME = "logs.zip"

    /**
     * The app's folder on external storage when there is one, else its internal files; created
     * on first use.
     */
    @JvmStatic
    fun getLogFolderPath(context: Context): String {
        // getExternalFilesDir returns null when shared storage is not available, hence the
        // fallback.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        val folder = File(base, "logs")
        // mkdirs returns false when the folder already exists; the result is ignored and the path
        // is returned either way.
        folder.mkdirs()
        return folder.absolutePath
    }

    @JvmStatic
    fun getCachePath(context: Context): String {
        return context.cacheDir.absolutePath
    }

    /**
     * The log files, newest first.
     */
    @JvmStatic
    fun logFilesList(context: Context): List<File> {
        return File(getLogFolderPath(context))
            .listFiles { file -> file.isFile && file.name.contains("miku_log") }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()
    }

    /**
     * Zips all log files into one file and returns it, or null when there is no log. A zip to
     * share goes to the cache folder, where LogFileProvider serves it; otherwise it stays in the
     * app's private files. Each call replaces the previous zip.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createLogZip(context: Context, share: Boolean): File? {
        val logs = logFilesList(context)
        if (logs.isEmpty()) {
            return null
        }
        val folder = if (share) File(getCachePath(context)) else context.filesDir
        // The fixed name means the previous zip in the chosen folder is overwritten.
        val zip = File(folder, LOG_ZIP_NAME)
        // use closes the zip stream even when copying fails; the partial file is then left behind
        // and the exception propagates.
        ZipOutputStream(zip.outputStream().buffered()).use { out ->
            logs.forEach { log ->
                out.putNextEntry(ZipEntry(log.name))
                FileInputStream(log).use { it.copyTo(out) }
                out.closeEntry()
            }
        }
        return zip
    }

    /**
     * A new empty JPEG file in the cache folder, for a photo about to be written.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createTempJpegFile(context: Context): File {
        // createTempFile puts a unique part between prefix and suffix, so each call gets a new
        // file. Nothing here deletes it later.
        return File.createTempFile("photo_", ".jpg", context.cacheDir)
    }

    /**
     * All bytes behind a file or content URI.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readBytes(context: Context, uri: Uri): ByteArray {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw FileNotFoundException("Cannot open $uri")
        // The whole content is held in memory; use closes the stream afterwards.
        return input.use { it.readBytes() }
    }
}
