/*
 * Profile details for a baby that can be passed through a Parcel; writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.taldalio.mikucare.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Baby implements Parcelable {
    public String name;
    /**
     * The date of birth is kept as a string, and no format is enforced here.
     */
    public String dob;
    public String gender;
    public boolean isPremature;

    public Baby(String name, String dob, String gender, boolean isPremature) {
        this.name = name;
        this.dob = dob;
        this.gender = gender;
        this.isPremature = isPremature;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.dob);
        dest.writeString(this.gender);
        // The boolean is stored as one byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte((byte) (isPremature ? 1 : 0));
    }

    public int describeContents() {
        return 0;
    }

    protected Baby(Parcel in) {
        this.name = in.readString();
        this.dob = in.readString();
        this.gender = in.readString();
        this.isPremature = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Baby> CREATOR = new Parcelable.Creator<Baby>() {
        public Baby createFromParcel(Parcel source) {
            return new Baby(source);
        }

        public Baby[] newArray(int size) {
            return new Baby[size];
        }
    };
}
