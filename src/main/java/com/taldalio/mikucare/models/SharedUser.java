/*
 * Parcelable record of a user's id, name, email, status, owner flag, relation and access level,
 * passed between Android components. writeToParcel and the Parcel constructor must handle fields
 * in the same order, and CREATOR rebuilds instances from a Parcel.
 */
package com.taldalio.mikucare.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

public class SharedUser implements Parcelable {
  public String userId;
  public String firstName;
  public String lastName;
  public String email;
  public int status;
  public int isOwner;
  /**
   * createdAt is not part of the parcel, so a copy rebuilt from a Parcel has it null.
   */
  public DateTime createdAt;
  public String subjectRelation;
  public String accessLevel;

  /**
   * Reads must mirror writeToParcel exactly: four strings, two ints, two strings. Reordering
   * either side shifts values into the wrong fields.
   */
  protected SharedUser(Parcel in) {
    userId = in.readString();
    firstName = in.readString();
    lastName = in.readString();
    email = in.readString();
    status = in.readInt();
    isOwner = in.readInt();
    subjectRelation = in.readString();
    accessLevel = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(userId);
    dest.writeString(firstName);
    dest.writeString(lastName);
    dest.writeString(email);
    dest.writeInt(status);
    dest.writeInt(isOwner);
    dest.writeString(subjectRelation);
    dest.writeString(accessLevel);
  }

  @Override
  public int describeContents() {
    // 0 means the parcel holds no file descriptors.
    return 0;
  }

  /**
   * Android looks up this static field by name to rebuild instances; newArray supplies typed
   * arrays.
   */
  public static final Creator<SharedUser> CREATOR = new Creator<SharedUser>() {
    @Override
    public SharedUser createFromParcel(Parcel in) {
      return new SharedUser(in);
    }

    @Override
    public SharedUser[] newArray(int size) {
      return new SharedUser[size];
    }
  };

}
