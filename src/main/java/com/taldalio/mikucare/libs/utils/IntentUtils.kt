/*
 * Builds a support email and opens a chooser to send it. The subject carries the send time, and
 * the body lists the app version, build number, phone maker and model, then one block per known
 * device with its id and firmware. The attachments are the first file in the log list plus a log
 * zip built just now. Everything goes out in a single ACTION_SEND_MULTIPLE intent.
 */
package com.taldalio.mikucare.libs.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.taldalio.mikucare.BuildConfig
import com.taldalio.mikucare.R
import com.taldalio.mikucare.libs.FileUtils
import com.taldalio.mikucare.viewmodels.data.CurrentDevices
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import timber.log.Timber
import java.util.ArrayList
import java.util.Locale

object IntentUtils {

    private const val EMAIL_ADDRESS = "support@app.example"

    @JvmStatic
    fun sendEmail(context: Context, currentDevices: CurrentDevices) {
        Timber.d("send email")
        val email = arrayOf(EMAIL_ADDRESS)
        // The subject is stamped with the device's local time at the moment of sending.
        val subject = context.getString(
            R.string.send_email_subject,
            DateTime().toString(DateTimeFormat.forPattern("yyyy-MM-dd hh:mm:ss"))
        )

        // Upper-cases only the first letter, e.g. "xyz" becomes "Xyz".
        val manufacturer = Build.MANUFACTURER
            .let { it.substring(0, 1).uppercase(Locale.getDefault()) + it.substring(1) }
        val content = ArrayList<String>()
            .apply {
                add(context.getString(R.string.send_email_header))
                // These five empty entries become blank lines after joining, spacing the header
                // from the diagnostics.
                add("")
                add("")
                add("")
                add("")
                add("")
                add(context.getString(R.string.send_email_app_version, BuildConfig.VERSION_NAME))
                add(context.getString(R.string.send_email_build_number, BuildConfig.VERSION_CODE))
                add(context.getString(R.string.send_email_manufacturer, manufacturer))
                add(context.getString(R.string.send_email_model, Build.MODEL))
                add(context.getString(R.string.send_email_divider))

                // The device whose id matches currentDeviceId gets an extra marker line before its
                // block, and every block ends with a divider.
                currentDevices.devices.forEach {
                    @Suppress("SENSELESS_COMPARISON")
                    if (currentDevices.currentDeviceId != null && currentDevices.currentDeviceId == it.deviceId) {
                        add(context.getString(R.string.send_email_current_device))
                    }
                    add(context.getString(R.string.send_email_device, it.deviceId))
                    add(context.getString(R.string.send_email_firmware, it.mikuVersion))
                    add(context.getString(R.string.send_email_divider))
                }
            }
            .joinToString("\n")

        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
            .setType("vnd.android.cursor.dir/email")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, content)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_EMAIL, email)

        // Only the first entry of the log file list is attached, and its URI carries just the file
        // name under the app's content authority.
        val logs = ArrayList<Uri>(
            FileUtils.logFilesList(context)
                .map { it.name }
                .take(1)
                .map { Uri.parse("content://com.taldalio.mikucare.services/".plus(it)) }
        ).apply {
            // When zip creation returns null, no zip is attached and the email still goes out.
            FileUtils.createLogZip(context, share = true)?.name?.let { logName ->
                add(Uri.parse("content://com.taldalio.mikucare.services/".plus(logName)))
            }
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logs)

        // A chooser is always shown, so the user picks which app sends the message.
        context.startActivity(
            Intent.createChooser(
                shareIntent,
                context.getString(R.string.send_email_title)
            )
        )
    }
}
