/*
 * Plain holder for eight notification on/off flags, filled all at once by the constructor and
 * rendered by toString for logging. The flag names are the same as boolean Device fields in the
 * Realm migration.
 */
package com.taldalio.mikucare.models;

public class NotificationSettings {

  public boolean onMovement;
  public boolean onNoMovement;
  public boolean onSound;
  public boolean onAsleepAwake;
  public boolean onOffline;
  public boolean alarmTone;
  public boolean onAsleep;
  public boolean onAwake;

  // constructor
  public NotificationSettings(boolean onMovement, boolean onNoMovement, boolean onSound, boolean onAsleepAwake, boolean onOffline, boolean alarmTone,
                              boolean onAsleep, boolean onAwake) {
    // All arguments are positional booleans, so a swapped order at a call site still compiles;
    // keep calls in the same order as the fields.
    this.onMovement = onMovement;
    this.onNoMovement = onNoMovement;
    this.onSound = onSound;
    this.onAsleepAwake = onAsleepAwake;
    this.onOffline = onOffline;
    this.alarmTone = alarmTone;
    this.onAsleep = onAsleep;
    this.onAwake = onAwake;

  }

  @Override
  public String toString() {
    // Gives one line such as "[NotificationSettings onMovement=true onNoMovement=false ...
    // onAwake=false]".
    return "[NotificationSettings "
        + "onMovement=" + this.onMovement
        + " onNoMovement=" + this.onNoMovement
        + " onSound=" + this.onSound
        + " onAsleepAwake=" + this.onAsleepAwake
        + " onOffline=" + this.onOffline
        + " alarmTone=" + this.alarmTone
        + " onAsleep=" + this.onAsleep
        + " onAwake=" + this.onAwake
        + "]";
  }

}
