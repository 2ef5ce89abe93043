// Stand-in for the interface the Realm annotation processor generates for User: the
// realmGet$/realmSet$ accessors User implements, one pair per stored field.
package io.realm;

import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.UserSettings;

import java.util.Date;

public interface com_taldalio_mikucare_models_UserRealmProxyInterface {
    String realmGet$userId();
    void realmSet$userId(String userId);
    String realmGet$firstName();
    void realmSet$firstName(String firstName);
    String realmGet$lastName();
    void realmSet$lastName(String lastName);
    String realmGet$phone();
    void realmSet$phone(String phone);
    String realmGet$profileImageURL();
    void realmSet$profileImageURL(String profileImageURL);
    boolean realmGet$isPhoneNumberVerified();
    void realmSet$isPhoneNumberVerified(boolean isPhoneNumberVerified);
    RealmList<String> realmGet$roles();
    void realmSet$roles(RealmList<String> roles);
    RealmList<Device> realmGet$devices();
    void realmSet$devices(RealmList<Device> devices);
    UserSettings realmGet$settings();
    void realmSet$settings(UserSettings settings);
    Date realmGet$createdAt();
    void realmSet$createdAt(Date createdAt);
}
