/*
 * Realm model for the signed-in account, also filled from API JSON. The methods here go through
 * the realmGet$ and realmSet$ accessor pairs rather than the public fields, so they behave the
 * same on a Realm proxy. compareTo serves as a change check. It gives 0 only when the shown
 * account fields, the admin flag, the creation date and three log settings all match.
 */
package com.taldalio.mikucare.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.com_taldalio_mikucare_models_UserRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * The signed-in account as the API returns it (users/me, users/login) and as Realm stores it,
 * with the devices the account can see.
 */
public class User extends RealmObject<User> implements Comparable<User>,
        com_taldalio_mikucare_models_UserRealmProxyInterface {

    /**
     * Role string that isAdmin looks for in roles, matched exactly, case included.
     */
    public static final String ROLE_ADMIN = "admin";

    /**
     * Primary key: Realm stores one User per userId.
     */
    @PrimaryKey
    public String userId;

    public String firstName;
    public String lastName;
    public String phone;
    public String profileImageURL;
    public boolean isPhoneNumberVerified;
    public RealmList<String> roles;
    public RealmList<Device> devices;
    public UserSettings settings;
    public Date createdAt;

    /**
     * The verification flag as the API sends it, a string. It is not stored; only the exact
     * string "true" becomes isPhoneNumberVerified.
     */
    @Ignore
    public String phoneNumberVerified;

    /**
     * Starts with empty role and device lists, so a payload without them still has lists to add
     * to.
     */
    public User() {
        // On a Realm proxy the object context is injected before the list setters below are called
        // on it.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Going through the setters rather than the fields keeps proxy and plain objects on the
        // same path.
        realmSet$roles(new RealmList<>());
        realmSet$devices(new RealmList<>());
    }

    public String getUserId() {
        return realmGet$userId();
    }

    public Date createdAt() {
        return realmGet$createdAt();
    }

    /**
     * First and last name separated by a space; a missing part is left out.
     */
    public String name() {
        // Example: " Ada " and null give "Ada"; both null give an empty string, never null.
        String first = realmGet$firstName() != null ? realmGet$firstName().trim() : "";
        String last = realmGet$lastName() != null ? realmGet$lastName().trim() : "";
        return (first + " " + last).trim();
    }

    public boolean isAdmin() {
        // Null roles count as not admin.
        return realmGet$roles() != null && realmGet$roles().contains(ROLE_ADMIN);
    }

    /**
     * Compares the account fields the screens show (not the devices, which are observed on their
     * own). As in Device, strings use natural order when both are non-null; any other difference
     * gives -1. 0 means every listed field matches.
     */
    @Override
    public int compareTo(User other) {
        // Fields are checked in a fixed order and the first difference decides; later fields are
        // not looked at.
        int diff = compare(realmGet$userId(), other.realmGet$userId());
        if (diff == 0) {
            diff = compare(realmGet$firstName(), other.realmGet$firstName());
        }
        if (diff == 0) {
            diff = compare(realmGet$lastName(), other.realmGet$lastName());
        }
        if (diff == 0) {
            diff = compare(realmGet$phone(), other.realmGet$phone());
        }
        if (diff == 0) {
            diff = compare(realmGet$profileImageURL(), other.realmGet$profileImageURL());
        }
        // Booleans have no order here, so any mismatch gives -1, whichever side is true.
        if (diff == 0 && realmGet$isPhoneNumberVerified() != other.realmGet$isPhoneNumberVerified()) {
            diff = -1;
        }
        // Only admin status is compared, not the whole role list, so a change to other roles gives
        // 0.
        if (diff == 0 && isAdmin() != other.isAdmin()) {
            diff = -1;
        }
        if (diff == 0) {
            Date date = realmGet$createdAt();
            Date otherDate = other.realmGet$createdAt();
            if (date != null && otherDate != null) {
                // Dates are ordered by time. One null and one set gives -1, and two nulls match.
                diff = date.compareTo(otherDate);
            } else if (date != null || otherDate != null) {
                diff = -1;
            }
        }
        if (diff == 0) {
            UserSettings settings = realmGet$settings();
            UserSettings otherSettings = other.realmGet$settings();
            if (settings != null && otherSettings != null) {
                // Only these three settings flags are compared; other UserSettings fields do not
                // affect the result.
                if (settings.realmGet$enableLog() != otherSettings.realmGet$enableLog()
                        || settings.realmGet$enableLogPerm() != otherSettings.realmGet$enableLogPerm()
                        || settings.realmGet$sendLog() != otherSettings.realmGet$sendLog()) {
                    diff = -1;
                }
            } else if (settings != null || otherSettings != null) {
                diff = -1;
            }
        }
        return diff;
    }

    private static int compare(String value, String other) {
        if (value != null && other != null) {
            return value.compareTo(other);
        }
        // Example: (null, "x") and ("x", null) both give -1, and (null, null) gives 0.
        return (value != null || other != null) ? -1 : 0;
    }

    public String realmGet$userId() {
        return userId;
    }

    public void realmSet$userId(String userId) {
        this.userId = userId;
    }

    public String realmGet$firstName() {
        return firstName;
    }

    public void realmSet$firstName(String firstName) {
        this.firstName = firstName;
    }

    public String realmGet$lastName() {
        return lastName;
    }

    public void realmSet$lastName(String lastName) {
        this.lastName = lastName;
    }

    public String realmGet$phone() {
        return phone;
    }

    public void realmSet$phone(String phone) {
        this.phone = phone;
    }

    public String realmGet$profileImageURL() {
        return profileImageURL;
    }

    public void realmSet$profileImageURL(String profileImageURL) {
        this.profileImageURL = profileImageURL;
    }

    public boolean realmGet$isPhoneNumberVerified() {
        return isPhoneNumberVerified;
    }

    public void realmSet$isPhoneNumberVerified(boolean isPhoneNumberVerified) {
        this.isPhoneNumberVerified = isPhoneNumberVerified;
    }

    /**
     * The constructor seeds roles non-null, but the setter can put null back, which isAdmin allows
     * for.
     */
    public RealmList<String> realmGet$roles() {
        return roles;
    }

    public void realmSet$roles(RealmList<String> roles) {
        this.roles = roles;
    }

    public RealmList<Device> realmGet$devices() {
        return devices;
    }

    public void realmSet$devices(RealmList<Device> devices) {
        this.devices = devices;
    }

    public UserSettings realmGet$settings() {
        return settings;
    }

    public void realmSet$settings(UserSettings settings) {
        this.settings = settings;
    }

    public Date realmGet$createdAt() {
        return createdAt;
    }

    public void realmSet$createdAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
