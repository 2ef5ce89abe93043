// Stand-in for the interface the Realm annotation processor generates for UserSettings: the
// realmGet$/realmSet$ accessors UserSettings implements, one pair per stored field.
package io.realm;

public interface com_taldalio_mikucare_models_UserSettingsRealmProxyInterface {
    boolean realmGet$enableLog();
    void realmSet$enableLog(boolean enableLog);
    boolean realmGet$enableLogPerm();
    void realmSet$enableLogPerm(boolean enableLogPerm);
    boolean realmGet$sendLog();
    void realmSet$sendLog(boolean sendLog);
}
