/*
 * Holds one Care Plus alarm: display text, a button label, a page, ids and a lifecycle state, and
 * can be passed between Android components through a Parcel. consume() returns a new copy in the
 * CONSUMED state and leaves this object unchanged. The Parcel writer and reader must list the
 * fields in the same order, with a presence byte ahead of the optional event id.
 */
package com.taldalio.mikucare.models;

import android.os.Parcel;
import android.os.Parcelable;

public class CarePlusAlarmData implements Parcelable {

    private final String title;
    private final String message;
    private final String button;
    private final String page;
    private final String deviceId;
    private final String id;
    private final Integer eventId;

    /**
     * Not final, unlike the other fields. It is ACTIVE after the public constructor, CONSUMED on a
     * copy made by consume(), or whatever value a Parcel restores.
     */
    private State state;

    public enum State {
        ACTIVE,
        WAITING_FOR_REASON,
        CONSUMED
    }

    /**
     * The argument order differs from the field order: eventId and deviceId come before button,
     * page and id. Because these are all strings, swapping two of them by position will still
     * compile.
     */
    public CarePlusAlarmData(String title, String message, Integer eventId, String deviceId, String button, String page, String id) {
        this.title = title;
        this.message = message;
        this.eventId = eventId;
        this.deviceId = deviceId;
        this.button = button;
        this.page = page;
        this.id = id;
        state = State.ACTIVE;
    }

    public CarePlusAlarmData consume() {
        final CarePlusAlarmData consumed = new CarePlusAlarmData(title, message, eventId, deviceId, button, page, id);
        consumed.state = State.CONSUMED;
        return consumed;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getButton() {
        return button;
    }

    public String getPage() {
        return page;
    }

    public String getId() {
        return id;
    }

    public State getState() {
        return state;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Parcelable
    //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(message);
        // Writes 0 for a null eventId, or 1 followed by the int, so the reader knows whether to
        // call readInt.
        if (eventId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(eventId);
        }
        dest.writeString(deviceId);
        dest.writeString(button);
        dest.writeString(page);
        dest.writeString(id);
        // The enum travels as a Serializable and is cast back to State on read.
        dest.writeSerializable(state);
    }

    protected CarePlusAlarmData(Parcel in) {
        title = in.readString();
        message = in.readString();
        if (in.readByte() == 0) {
            eventId = null;
        } else {
            eventId = in.readInt();
        }
        deviceId = in.readString();
        button = in.readString();
        page = in.readString();
        id = in.readString();
        state = (State) in.readSerializable();
    }

    public static final Creator<CarePlusAlarmData> CREATOR = new Creator<CarePlusAlarmData>() {
        @Override
        public CarePlusAlarmData createFromParcel(Parcel in) {
            return new CarePlusAlarmData(in);
        }

        @Override
        public CarePlusAlarmData[] newArray(int size) {
            return new CarePlusAlarmData[size];
        }
    };

    public Integer getEventId() {
        return eventId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        // Includes every field, state among them, for logging.
        return "CarePlusAlarmData{" +
                "state=" + state +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", eventId=" + eventId +
                ", deviceId='" + deviceId + '\'' +
                ", button='" + button + '\'' +
                ", page='" + page + '\'' +
                ", id='" + id + '\'' +
                '}';
    }
}
