/*
 * One recorded activity on a device, such as a movement or sound clip with its video and thumbnail
 * URLs, that can be passed through a Parcel. Equality and hashing use only activityId, so two
 * instances with the same id count as one activity in sets and maps. dateKey turns the creation
 * time into a day string for grouping.
 */
package com.taldalio.mikucare.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DeviceActivity implements Parcelable {

    public static final String ACTIVITY_TYPE_UNKNOWN     = "Unknown";
    public static final String ACTIVITY_TYPE_MOVEMENT    = "Movement";
    public static final String ACTIVITY_TYPE_NO_MOVEMENT = "No Movement";
    public static final String ACTIVITY_TYPE_STARRED     = "Starred";
    public static final String ACTIVITY_TYPE_SOUND       = "Sound";

    public String activityId;
    public String deviceId;
    public String type;
    public String videoUrl;
    public boolean isSaved;
    public boolean isDeleted;
    public DateTime createdAt;

    public String thumbnailUrl;
    public boolean isSelected;
    public float duration;

    /**
     * Sets only the time and the Unknown type. activityId stays null and must be set before
     * hashCode or equals is used, since both dereference it.
     */
    public DeviceActivity(DateTime createdAt) {
        this.createdAt = createdAt;
        this.type = ACTIVITY_TYPE_UNKNOWN;
    }

    /**
     * Formats createdAt as year-month-day in that DateTime's own time zone, and returns null when
     * createdAt is null.
     */
    public String dateKey() {
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

        return (createdAt != null) ? createdAt.toString(formatter) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(activityId);
        dest.writeString(deviceId);
        dest.writeString(type);
        dest.writeString(videoUrl);
        dest.writeByte((byte) (isSaved ? 1 : 0));
        dest.writeByte((byte) (isDeleted ? 1 : 0));
        // A null createdAt is written as 0, and the reader rebuilds a DateTime only for values
        // above 0, so null survives the round trip. A time at or before the epoch would also come
        // back as null.
        if (createdAt != null) {
            dest.writeLong(createdAt.getMillis());
        } else {
            dest.writeLong(0L);
        }
        dest.writeString(thumbnailUrl);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeFloat(duration);
    }

    protected DeviceActivity(Parcel in) {
        activityId = in.readString();
        deviceId = in.readString();
        type = in.readString();
        videoUrl = in.readString();
        isSaved = in.readByte() != 0;
        isDeleted = in.readByte() != 0;

        long millis = in.readLong();
        if (millis > 0)
            createdAt = new DateTime(millis);

        thumbnailUrl = in.readString();
        isSelected = in.readByte() != 0;
        duration = in.readFloat();
    }

    public static final Creator<DeviceActivity> CREATOR = new Creator<DeviceActivity>() {
        @Override
        public DeviceActivity createFromParcel(Parcel in) {
            return new DeviceActivity(in);
        }

        @Override
        public DeviceActivity[] newArray(int size) {
            return new DeviceActivity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        return activityId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        final DeviceActivity a = (DeviceActivity) o;

        return activityId.equals(a.activityId);
    }
}
