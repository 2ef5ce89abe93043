/*
 * Upgrades an existing Realm database, through its dynamic schema, from the version stored in the
 * file to the current one. The single migrate method is a chain of if blocks, each matching one
 * old version. Each block changes the Device, User or UserSettings classes and then increments
 * oldVersion so the next block matches too; a database at version 30 therefore passes through
 * blocks 30 to 45 in one call. Most steps only add fields, two drop a field and re-add it with
 * another type, and one creates a new class linked from User.
 */
package com.taldalio.mikucare.models;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class Migration implements RealmMigration {

  /**
   * The last block below handles oldVersion 45 and leaves the schema at 46, so a new step block
   * and a one-step rise of this constant go together.
   */
  public static final int REALM_SCHEMA_VERSION = 46;

  /**
   * Realm calls this with the stored version as oldVersion. Each block compares against the
   * running value left by the block before it, so the blocks must stay in ascending order with no
   * gaps, or every later step would be skipped.
   */
  @Override
  public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

    // Classes and fields are named by strings in this dynamic view, so each name must match the
    // model fields exactly; Realm compares the migrated schema with the models once migrate
    // returns.
    RealmSchema schema = realm.getSchema();

    // A database already at a later version skips this block and starts matching further down the
    // chain.
    if (oldVersion == 0) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      // Each block skips its changes when the class is absent from the schema but still increments
      // oldVersion, so later steps are still reached.
      if (deviceSchema != null) {
        deviceSchema.addField("hostname", String.class);
      }

      // This increment is what makes the next if match, e.g. 0 becomes 1 and block 1 runs straight
      // after.
      oldVersion++;
    }

    if (oldVersion == 1) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        // addField returns the same schema object, so calls can be chained as here.
        deviceSchema.addField("fingerprint", String.class).addField("nonce", String.class);
      }

      oldVersion++;
    }

    if (oldVersion == 2) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        // Boolean.TYPE is the primitive boolean type, so isPaired becomes a required, non-nullable
        // field; String and boxed types elsewhere are added as nullable.
        deviceSchema.addField("isPaired", Boolean.TYPE);
        // The devices list is added only when both classes exist, since the list needs Device's
        // schema as its element type.
        RealmObjectSchema userSchema = schema.get("User");
        if (userSchema != null) {
          userSchema.addRealmListField("devices", deviceSchema);
        }
      }

      oldVersion++;
    }

    if (oldVersion == 3) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        // Float.TYPE is primitive float, giving required fields, as boolean.class and int.class do
        // further down.
        deviceSchema.addField("temperature", Float.TYPE).addField("humidity", Float.TYPE);
      }

      oldVersion++;
    }

    if (oldVersion == 4) {
      RealmObjectSchema userSchema = schema.get("User");

      if (userSchema != null) {
        userSchema.addField("profileImageURL", String.class);
      }

      oldVersion++;
    }

    if (oldVersion == 5) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("onSound", Boolean.TYPE)
            .addField("onMovement", Boolean.TYPE)
            .addField("onNoMovement", Boolean.TYPE);
      }

      oldVersion++;
    }

    if (oldVersion == 6) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("mikuVersion", String.class);
      }

      oldVersion++;
    }

    if (oldVersion == 7) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        // byte[] maps to a binary field, which is nullable.
        deviceSchema.addField("screenshot", byte[].class);
      }

      oldVersion++;
    }

    if (oldVersion == 8) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        // boolean.class and Boolean.TYPE name the same primitive type, so this field is alike to
        // the earlier Boolean.TYPE ones.
        deviceSchema.addField("isPairedSecure", boolean.class);
      }

      oldVersion++;
    }

    if (oldVersion == 9) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("videoQuality", int.class);
      }

      oldVersion++;
    }

    if (oldVersion == 10) {
      RealmObjectSchema userSchema = schema.get("User");

      if (userSchema != null) {
        // roles is a list of plain strings, not of objects, unlike the devices list added at step
        // 2.
        userSchema.addRealmListField("roles", String.class);
      }

      oldVersion++;
    }

    if (oldVersion == 11) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("criticalUpdateInProgress", boolean.class);
      }

      oldVersion++;
    }

    if (oldVersion == 12) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("alarmTone", boolean.class);
      }

      oldVersion++;
    }

    if (oldVersion == 13) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("onAsleepAwake", boolean.class)
            .addField("onOffline", boolean.class);
      }

      oldVersion++;
    }

    if (oldVersion == 14) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("subjectDob", String.class)
            .addField("subjectGender", String.class)
            .addField("subjectIsPremature", boolean.class);
      }

      oldVersion++;
    }

    if (oldVersion == 15) {
      RealmObjectSchema userSchema = schema.get("User");

      if (userSchema != null) {
        userSchema.addField("isPhoneNumberVerified", boolean.class);
      }

      oldVersion++;
    }

    if (oldVersion == 16) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("rendCert", String.class);
      }

      oldVersion++;
    }

    if (oldVersion == 17) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("ssid", String.class);
      }

      oldVersion++;
    }

    if (oldVersion == 18) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("subjectRelation", String.class);
      }

      oldVersion++;
    }

    if (oldVersion == 19) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        // Eight floats hold four x/y corner pairs, with a separate boolean cornersValid beside
        // them.
        deviceSchema.addField("corner1x", float.class);
        deviceSchema.addField("corner1y", float.class);
        deviceSchema.addField("corner2x", float.class);
        deviceSchema.addField("corner2y", float.class);
        deviceSchema.addField("corner3x", float.class);
        deviceSchema.addField("corner3y", float.class);
        deviceSchema.addField("corner4x", float.class);
        deviceSchema.addField("corner4y", float.class);
        deviceSchema.addField("cornersValid", boolean.class);
      }

      oldVersion++;
    }

    if (oldVersion == 20) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("otaUpdateType", String.class);
        deviceSchema.addField("otaUpdateDuration", String.class);
      }

      oldVersion++;
    }

    if (oldVersion == 21) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("deviceVersion", int.class);
        deviceSchema.addField("pinchToZoom", boolean.class);
        deviceSchema.addField("carePlus", boolean.class);
        deviceSchema.addField("irSensitivity", boolean.class);
      }

      oldVersion++;
    }

    if(oldVersion == 22) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if(deviceSchema != null) {
        deviceSchema.addField("honorDuringOnboardROI", boolean.class);
      }

      oldVersion++;
    }

    if (oldVersion == 23) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("deviceLEDSlider", boolean.class);
        deviceSchema.addField("soundSensitivity", boolean.class);
        deviceSchema.addField("asleepSensitivity", boolean.class);
        deviceSchema.addField("awakeSensitivity", boolean.class);
        deviceSchema.addField("networkManagement", boolean.class);
      }

      oldVersion++;
    }

    if (oldVersion == 24) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        // These settings are strings and ints rather than booleans; the three Value ints sit
        // beside the boolean sensitivity flags added at step 23.
        deviceSchema.addField("irMode", String.class);
        deviceSchema.addField("led", String.class);
        deviceSchema.addField("ledBrightness", String.class);
        deviceSchema.addField("standbyMode", String.class);
        deviceSchema.addField("soundSensitivityValue", int.class);
        deviceSchema.addField("asleepSensitivityValue", int.class);
        deviceSchema.addField("awakeSensitivityValue", int.class);
      }

      oldVersion++;
    }


    if (oldVersion == 25) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        // These two arrive as String fields; step 27 replaces them with booleans.
        deviceSchema.addField("onAsleep", String.class);
        deviceSchema.addField("onAwake", String.class);
      }

      oldVersion++;
    }

    if (oldVersion == 26) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("ambientLightLevel", boolean.class);
        deviceSchema.addField("infocenter", boolean.class);
      }

      oldVersion++;
    }

    // address onAsleep and onAwake changing from string to boolean
    if (oldVersion == 27) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        // The old fields are removed before re-adding because a class can't hold two fields of one
        // name. Stored string values are dropped, not converted, and the new required booleans
        // start at false.
        deviceSchema.removeField("onAsleep");
        deviceSchema.removeField("onAwake");
        deviceSchema.addField("onAsleep", boolean.class);
        deviceSchema.addField("onAwake", boolean.class);
      }

      oldVersion++;
    }

    if (oldVersion == 28) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("devicePositioning", boolean.class);
      }

      oldVersion++;
    }

    if (oldVersion == 29) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("allowIpv6", boolean.class);
        deviceSchema.addField("analyticsShowAway", boolean.class);
      }

      oldVersion++;
    }

    if (oldVersion == 30) {
      // UserSettings is new at this step, so it is created rather than fetched, and its three log
      // flags are required booleans.
      RealmObjectSchema userSettingsSchema = schema.create("UserSettings");

      if (userSettingsSchema != null) {
        userSettingsSchema.addField("enableLog", boolean.class);
        userSettingsSchema.addField("enableLogPerm", boolean.class);
        userSettingsSchema.addField("sendLog", boolean.class);

        RealmObjectSchema userSchema = schema.get("User");
        if (userSchema != null) {
          // settings is a single-object link, unlike the devices list, and such links are
          // nullable, so existing users are left with no settings object.
          userSchema.addRealmObjectField("settings", userSettingsSchema);
        }
      }

      oldVersion++;
    }

    if(oldVersion == 31) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if(deviceSchema != null) {
        deviceSchema.addField("referrals", boolean.class);
      }

      oldVersion++;
    }

    if(oldVersion == 32) {
      RealmObjectSchema userSchema = schema.get("User");

      if(userSchema != null) {
        // Date.class gives a nullable date field, so existing users have no createdAt value.
        userSchema.addField("createdAt", Date.class);
      }

      oldVersion++;
    }

    if(oldVersion == 33) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if(deviceSchema != null) {
        deviceSchema.addField("ambientSoundLevel", boolean.class);
      }

      oldVersion++;
    }

    if(oldVersion == 34) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if(deviceSchema != null) {
        deviceSchema.addField("mac", String.class);
        // signalLevel is a float and throttleRate an int, while the other network details are
        // stored as strings.
        deviceSchema.addField("signalLevel", float.class);
        deviceSchema.addField("signalQuality", String.class);
        deviceSchema.addField("frequency", String.class);
        deviceSchema.addField("txBitrate", String.class);
        deviceSchema.addField("throttleRate", int.class);
      }

      oldVersion++;
    }

    if(oldVersion == 35) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if(deviceSchema != null) {
        deviceSchema.addField("showRatings", boolean.class);
      }

      oldVersion++;
    }


    if(oldVersion == 36) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("connectionStatus", String.class);
      }

      oldVersion++;
    }

    if(oldVersion == 37) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("useNACK", boolean.class);
      }

      oldVersion++;
    }

    if(oldVersion == 38) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("maxActivityDays", int.class);
      }

      oldVersion++;
    }

    if(oldVersion == 39) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("deviceAccess", String.class);
      }

      oldVersion++;
    }

    if(oldVersion == 40) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("onIllnessDetection", boolean.class);
      }

      oldVersion++;
    }

    if(oldVersion == 41) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("careplusEnvironment", String.class);
      }

      oldVersion++;
    }

    if(oldVersion == 42) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("historyDisplay", String.class);
      }

      oldVersion++;
    }

    if(oldVersion == 43) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("activityDisplay", String.class);
        deviceSchema.addField("vitalsDisplay", String.class);
        // Boolean.class is the boxed, nullable type, unlike the primitive booleans elsewhere; step
        // 45 replaces this field with a primitive one.
        deviceSchema.addField("liveSleepDisplay", Boolean.class);
      }

      oldVersion++;
    }

    if(oldVersion == 44) {
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        deviceSchema.addField("careplusDisplay", String.class);
      }

      oldVersion++;
    }

    // liveSleepDisplay changes from nullable Boolean to primitive boolean
    if(oldVersion == 45) {
      // This last block doesn't increment oldVersion, so a step added after it needs that
      // increment added here first, or the new block never matches.
      RealmObjectSchema deviceSchema = schema.get("Device");

      if (deviceSchema != null) {
        // Removing first frees the name; stored values, nulls included, are discarded and every
        // existing Device gets false in the new required field.
        deviceSchema.removeField("liveSleepDisplay");
        deviceSchema.addField("liveSleepDisplay", boolean.class);
      }
    }
  }
}
