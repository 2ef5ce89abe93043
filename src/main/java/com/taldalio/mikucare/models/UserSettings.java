/*
 * A Realm model holding three logging flags for the account. Realm's generated proxy reads and
 * writes them through the realmGet$ and realmSet$ pairs of the proxy interface, which here simply
 * return and assign the public fields.
 */
package com.taldalio.mikucare.models;

import io.realm.RealmObject;
import io.realm.com_taldalio_mikucare_models_UserSettingsRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * The account's logging settings. It is stored in Realm as the user's settings object and is also
 * the body of PUT users/me/settings.
 */
public class UserSettings extends RealmObject<UserSettings> implements
        com_taldalio_mikucare_models_UserSettingsRealmProxyInterface {

    public boolean enableLog;
    public boolean enableLogPerm;
    public boolean sendLog;

    /**
     * Only a Realm-generated subclass is a RealmObjectProxy; a plain new UserSettings() skips the
     * context injection and stays an unmanaged object.
     */
    public UserSettings() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public boolean realmGet$enableLog() {
        return enableLog;
    }

    public void realmSet$enableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public boolean realmGet$enableLogPerm() {
        return enableLogPerm;
    }

    public void realmSet$enableLogPerm(boolean enableLogPerm) {
        this.enableLogPerm = enableLogPerm;
    }

    public boolean realmGet$sendLog() {
        return sendLog;
    }

    public void realmSet$sendLog(boolean sendLog) {
        this.sendLog = sendLog;
    }
}
