/*
 * Persists the app's session, device and settings values in one private SharedPreferences file,
 * each under a key read from a string resource. Every getter reads through sharedPreferences()
 * with its own default. Every setter opens an editor, writes or removes one value and commits with
 * apply(), so the disk write is asynchronous but a read right after sees the new in-memory value.
 * Object-valued setters treat null as "delete the key", which sends the getter back to its
 * default. clear() resets a session-related subset and leaves the other values in place.
 */
package com.taldalio.mikucare.libs;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.utils.RemoteConfigManager;
import com.taldalio.mikucare.viewmodels.CarePlusViewModel;
import com.taldalio.mikucare.viewmodels.data.Invitation;

import org.joda.time.DateTime;

public class Preferences {
    /**
     * The application context is held so that keeping it for the object's lifetime does not retain
     * an Activity. It resolves the file name and every key.
     */
    private final Context context;

    /**
     * Package-private, so instances are created only from within this package.
     */
    Preferences(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getEmail() {
        SharedPreferences prefs = sharedPreferences();
        return prefs.getString(context.getString(R.string.preferences_email), null);
    }

    public void setEmail(String email) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        // Removing the key rather than storing null keeps it absent, so getEmail() returns its
        // null default; the token, id and password setters below follow the same rule.
        if (email == null) {
            editor.remove(context.getString(R.string.preferences_email));
        } else {
            editor.putString(context.getString(R.string.preferences_email), email);
        }
        editor.apply();
    }

    public String getPassword() {
        SharedPreferences prefs = sharedPreferences();
        return prefs.getString(context.getString(R.string.preferences_password), null);
    }

    public void setPassword(String password) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        if (password == null) {
            editor.remove(context.getString(R.string.preferences_password));
        } else {
            editor.putString(context.getString(R.string.preferences_password), password);
        }
        editor.apply();
    }

    public String getToken() {
        SharedPreferences prefs = sharedPreferences();
        return prefs.getString(context.getString(R.string.preferences_token), null);
    }

    public void setToken(String token) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        if (token == null) {
            editor.remove(context.getString(R.string.preferences_token));
        } else {
            editor.putString(context.getString(R.string.preferences_token), token);
        }
        editor.apply();
    }

    public String getCurrentUserId() {
        SharedPreferences prefs = sharedPreferences();
        return prefs.getString(context.getString(R.string.preferences_current_user_id), null);
    }

    public void setCurrentUserId(String userId) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        if (userId == null) {
            editor.remove(context.getString(R.string.preferences_current_user_id));
        } else {
            editor.putString(context.getString(R.string.preferences_current_user_id), userId);
        }
        editor.apply();
    }

    public String getCurrentDeviceId() {
        SharedPreferences prefs = sharedPreferences();
        return prefs.getString(context.getString(R.string.preferences_current_device_id), null);
    }

    public void setCurrentDeviceId(String deviceId) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        if (deviceId == null) {
            editor.remove(context.getString(R.string.preferences_current_device_id));
        } else {
            editor.putString(context.getString(R.string.preferences_current_device_id), deviceId);
        }
        editor.apply();
    }

    /**
     * Defaults to true when never set, and clear() writes true back explicitly rather than
     * removing the key.
     */
    public boolean getTrackingVitals() {
        SharedPreferences prefs = sharedPreferences();
        return prefs.getBoolean(context.getString(R.string.preferences_track_vitals), true);
    }

    public void setTrackingVitals(boolean tracking) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(context.getString(R.string.preferences_track_vitals), tracking);
        editor.apply();
    }

    public boolean getUsingCelsius() {
        SharedPreferences prefs = sharedPreferences();
        return prefs.getBoolean(context.getString(R.string.preferences_using_celsius), false);
    }

    public void setUsingCelsius(boolean yes) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(context.getString(R.string.preferences_using_celsius), yes);
        editor.apply();
    }

    /**
     * Resolves the theme in priority order. A remote-config dark-only flag wins outright.
     * Otherwise a one-time force flag, which is true while its key is absent, returns "dark" and
     * in the same edit deletes any saved theme and sets the flag to false. From the next call on,
     * the saved value is used, defaulting to "dark". A theme saved by setAppTheme before this
     * first call is therefore discarded. After that, setAppTheme("light") makes the next call
     * return "light".
     */
    public String getAppTheme() {
        if (RemoteConfigManager.Companion.getInstance().isDarkThemeOnly()) {
            return "dark";
        }
        if (shouldForceDarkTheme()) {
            SharedPreferences.Editor editor = sharedPreferences().edit();
            editor.remove(context.getString(R.string.preferences_app_theme));
            editor.putBoolean(context.getString(R.string.preferences_force_dark_app_theme), false);
            editor.apply();
            return "dark";
        }

        SharedPreferences prefs = sharedPreferences();
        return prefs.getString(context.getString(R.string.preferences_app_theme), "dark");
    }

    public void setAppTheme(String theme) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putString(context.getString(R.string.preferences_app_theme), theme);
        editor.apply();
    }

    /**
     * Returns true until getAppTheme() has run its force branch once, because the absent key
     * defaults to true.
     */
    private Boolean shouldForceDarkTheme() {
        SharedPreferences prefs = sharedPreferences();
        return prefs.getBoolean(context.getString(R.string.preferences_force_dark_app_theme), true);
    }

    /**
     * The certificate is stored per device under the certificate key plus "." plus deviceId. It is
     * split on a literal pipe, which is escaped because split takes a regex, and the second field
     * is returned. E.g. "a|b|c" yields "b". A value without a pipe, or no stored value, yields
     * null.
     */
    public String getPublicKey(String deviceId) {
        String publicKey = null;
        SharedPreferences prefs = sharedPreferences();
        String certificate = prefs.getString(context.getString(R.string.preferences_certificate) + "." + deviceId, null);
        if (certificate != null) {
            String[] parts = certificate.split("\\|");
            if (parts.length > 1) {
                publicKey = parts[1];
            }
        }
        return publicKey;
    }

    /**
     * Uses the same per-device key scheme as getPublicKey, so each device id has its own entry;
     * null when none is stored.
     */
    public String getFingerprint(String deviceId) {
        SharedPreferences prefs = sharedPreferences();
        return prefs.getString(context.getString(R.string.preferences_fingerprint) + "." + deviceId, null);
    }

    public boolean getShowAlarmFeedbackReasons() {
        SharedPreferences prefs = sharedPreferences();
        return prefs.getBoolean(context.getString(R.string.preferences_show_alarm_feedback_reasons), true);
    }

    /**
     * Takes a boxed Boolean so null can clear the key, after which the getter falls back to true.
     */
    public void setShowAlarmFeedbackReasons(Boolean show) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        if (show == null) {
            editor.remove(context.getString(R.string.preferences_show_alarm_feedback_reasons));
        } else {
            editor.putBoolean(context.getString(R.string.preferences_show_alarm_feedback_reasons), show);
        }
        editor.apply();
    }

    public boolean isAlarmEnabled() {
        return sharedPreferences().getBoolean(context.getString(R.string.preferences_is_alarm_enabled), false);
    }

    /**
     * Null removes the key, and isAlarmEnabled() then reads false.
     */
    public void setAlarmEnabled(Boolean enable) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        if (enable == null) {
            editor.remove(context.getString(R.string.preferences_is_alarm_enabled));
        } else {
            editor.putBoolean(context.getString(R.string.preferences_is_alarm_enabled), enable);
        }
        editor.apply();
    }

    public boolean didSyncAlarms() {
        return sharedPreferences().getBoolean(context.getString(R.string.preferences_did_sync_alarms), false);
    }

    /**
     * Only ever sets the flag to true; nothing in this class resets it, not even clear().
     */
    public void syncAlarms() {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(context.getString(R.string.preferences_did_sync_alarms), true);
        editor.apply();
    }

    /**
     * All three fields are written or removed in one editor and one apply(), so they change
     * together.
     */
    public void setInvitation(Invitation invitation) {
        SharedPreferences.Editor editor = sharedPreferences().edit();

        if (invitation == null) {
            editor.remove(context.getString(R.string.preferences_invitation_id));
            editor.remove(context.getString(R.string.preferences_invitation_otp));
            editor.remove(context.getString(R.string.preferences_invitation_device_id));
        } else {
            editor.putString(context.getString(R.string.preferences_invitation_id), invitation.id);
            editor.putString(context.getString(R.string.preferences_invitation_otp), invitation.otp);
            editor.putString(context.getString(R.string.preferences_invitation_device_id), invitation.deviceId);
        }

        editor.apply();
    }

    /**
     * Never returns null: when nothing is stored, all three fields are null. Callers must test the
     * fields rather than the object.
     */
    public Invitation getInvitation() {
        SharedPreferences prefs = sharedPreferences();

        String id = prefs.getString(context.getString(R.string.preferences_invitation_id), null);
        String otp = prefs.getString(context.getString(R.string.preferences_invitation_otp), null);
        String deviceId = prefs.getString(context.getString(R.string.preferences_invitation_device_id), null);

        return new Invitation(id, otp, deviceId);
    }

    /**
     * Defaults to true when never set, unlike the audio info flags below, which default to false.
     */
    public boolean isSpeakerOn() {
        return sharedPreferences().getBoolean(context.getString(R.string.preferences_is_speaker_on), true);
    }

    public void setSpeakerOn(boolean isSpeakerOn) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(context.getString(R.string.preferences_is_speaker_on), isSpeakerOn);
        editor.apply();
    }

    public boolean isBackgroundAudioEnabled() {
        return sharedPreferences().
                getBoolean(context.getString(R.string.preferences_is_background_audio_enabled), false);
    }

    public void setBackgroundAudioEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(context.getString(R.string.preferences_is_background_audio_enabled), isEnabled);
        editor.apply();
    }

    public boolean getHideForegroundAudioInfo() {
        return sharedPreferences().
                getBoolean(context.getString(R.string.preferences_hide_foreground_audio_info), false);
    }

    public void setHideForegroundAudioInfo(boolean isHidden) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(context.getString(R.string.preferences_hide_foreground_audio_info), isHidden);
        editor.apply();
    }

    public boolean getHideBackgroundAudioInfo() {
        return sharedPreferences().
                getBoolean(context.getString(R.string.preferences_hide_background_audio_info), false);
    }

    public void setHideBackgroundAudioInfo(boolean isHidden) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(context.getString(R.string.preferences_hide_background_audio_info), isHidden);
        editor.apply();
    }

    public boolean getHideNoAudioInfo() {
        return sharedPreferences().
                getBoolean(context.getString(R.string.preferences_hide_no_audio_info), false);
    }

    public void setHideNoAudioInfo(boolean isHidden) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(context.getString(R.string.preferences_hide_no_audio_info), isHidden);
        editor.apply();
    }

    public boolean getViewedInfomercial() {
        return sharedPreferences().getBoolean(context.getString(R.string.preferences_viewed_infomercial), false);
    }

    public void setViewedInfomercial(boolean hasViewed) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(context.getString(R.string.preferences_viewed_infomercial), hasViewed);
        editor.apply();
    }

    public boolean getHideInfomercialButton() {
        return sharedPreferences().
                getBoolean(context.getString(R.string.preferences_hide_infomercial_button), false);
    }

    public void setHideInfomercialButton(boolean isHidden) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(context.getString(R.string.preferences_hide_infomercial_button), isHidden);
        editor.apply();
    }

    /**
     * Defaults to true when never set; the other debug-style flags that follow default to false.
     */
    public boolean getIPv6() {
        return sharedPreferences().
                getBoolean(context.getString(R.string.preferences_ipv6), true);
    }

    public void setIPv6(boolean enabled) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(context.getString(R.string.preferences_ipv6), enabled);
        editor.apply();
    }

    public boolean getFPS() {
        return sharedPreferences().
                getBoolean(context.getString(R.string.preferences_fps), false);
    }

    public void setFPS(boolean enabled) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(context.getString(R.string.preferences_fps), enabled);
        editor.apply();
    }

    public boolean getNewUI() {
        return sharedPreferences().
                getBoolean(context.getString(R.string.preferences_new_ui), false);
    }

    public void setNewUI(boolean enabled) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(context.getString(R.string.preferences_new_ui), enabled);
        editor.apply();
    }

    public boolean getTestApi() {
        return sharedPreferences().
                getBoolean(context.getString(R.string.preferences_test_api), false);
    }

    public void setTestApi(boolean enabled) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(context.getString(R.string.preferences_test_api), enabled);
        editor.apply();
    }

    public boolean getTestSignalServer() {
        return sharedPreferences().
                getBoolean(context.getString(R.string.preferences_test_signal_server), false);
    }

    public void setTestSignalServer(boolean enabled) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(context.getString(R.string.preferences_test_signal_server), enabled);
        editor.apply();
    }

    public boolean getLogFingerprints() {
        return sharedPreferences().
                getBoolean(context.getString(R.string.preferences_log_fingerprints), false);
    }

    public void setLogFingerprints(boolean enabled) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(context.getString(R.string.preferences_log_fingerprints), enabled);
        editor.apply();
    }

    /**
     * The timestamp is kept as epoch milliseconds, with -1 as the absent marker, so any negative
     * stored value also reads as null. E.g. a stored 1000 reads back as a DateTime one second
     * after the epoch.
     */
    public DateTime shownFeedbackDialogAt() {
        long value = sharedPreferences()
                .getLong(context.getString(R.string.preferences_shown_feedback_dialog_at), -1);
        if (value < 0) {
            return null;
        }
        return new DateTime(value);
    }

    /**
     * Null removes the key, so the getter hits its -1 default and returns null.
     */
    public void shownFeedbackDialogAt(DateTime when) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        if (when != null) {
            long millis = when.getMillis();
            editor.putLong(context.getString(R.string.preferences_shown_feedback_dialog_at), millis);
        } else {
            editor.remove(context.getString(R.string.preferences_shown_feedback_dialog_at));
        }
        editor.apply();
    }

    /**
     * The enum is stored by name(), and an absent key means AUTO. valueOf throws
     * IllegalArgumentException if the stored string matches no constant, for example after a
     * constant is renamed.
     */
    public CarePlusViewModel.Environment getCarePlusEnv() {
        String envName = sharedPreferences()
                .getString(context.getString(R.string.preferences_careplus_env),
                        CarePlusViewModel.Environment.AUTO.name());
        return CarePlusViewModel.Environment.valueOf(envName);
    }

    /**
     * env must not be null, since name() is called on it.
     */
    public void setCarePlusEnv(CarePlusViewModel.Environment env) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putString(context.getString(R.string.preferences_careplus_env), env.name());
        editor.apply();
    }
    
    /**
     * Returns "auto" when unset; clear() removes the key and so restores that value.
     */
    public String getRendezvous() {
        return sharedPreferences().getString(context.getString(R.string.preferences_rendezvous), "auto");
    }
    
    public void setRendezvous(String platform) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        if (platform != null) {
            editor.putString(context.getString(R.string.preferences_rendezvous), platform);
        } else {
            editor.remove(context.getString(R.string.preferences_rendezvous));
        }
        editor.apply();
    }

    /**
     * Defaults to 5 when never set. No range is checked on write, so any int is stored as given.
     */
    public int getWebRTCVolume() {
        return sharedPreferences()
                .getInt(context.getString(R.string.preferences_webrtc_volume), 5);
    }

    public void setWebRTCVolume(int level) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putInt(context.getString(R.string.preferences_webrtc_volume), level);
        editor.apply();
    }

    /**
     * Resets the session identity (email, password, token, user and device ids), the alarm and
     * rendezvous values, and the vitals and Celsius flags. The flags are written back as their
     * getter defaults or removed so the getters default. Theme, audio, debug flags, invitation,
     * certificates and the feedback timestamp are untouched. Each setter applies its own edit, so
     * this is several separate writes rather than one atomic change.
     */
    public void clear() {
        setEmail(null);
        setPassword(null);
        setToken(null);
        setCurrentUserId(null);
        setCurrentDeviceId(null);
        setTrackingVitals(true);
        setUsingCelsius(false);
        setShowAlarmFeedbackReasons(null);
        setAlarmEnabled(null);
        setRendezvous(null);
    }

    /**
     * Looks up the file name and fetches the instance on every call. MODE_PRIVATE limits the file
     * to this app. The platform caches SharedPreferences per name, so repeated calls share one
     * in-memory copy.
     */
    private SharedPreferences sharedPreferences() {
        String preferencesName = context.getString(R.string.preferences);
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }
}
