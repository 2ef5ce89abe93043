/*
 * Holds one alarm notification's text, event and device ids, and a lifecycle state, and can be
 * passed between Android components through a Parcel. The Parcel writer and the Parcel constructor
 * must handle the fields in the same order.
 */
package com.taldalio.mikucare.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmData implements Parcelable {

    private final String title;
    private final String body;
    private final String deviceId;
    private final Integer eventId;

    /**
     * The only non-final field. The public constructor sets it to ACTIVE, consume() sets CONSUMED
     * on its copy, and a Parcel restores whatever value was written.
     */
    private State state;

    public enum State {
        ACTIVE,
        WAITING_FOR_REASON,
        CONSUMED
    }

    public AlarmData(String title, String body, Integer eventId, String deviceId) {
        this.title = title;
        this.body = body;
        this.eventId = eventId;
        this.deviceId = deviceId;
        state = State.ACTIVE;
    }

    /**
     * Returns a new object, so the receiver keeps its own state and callers must use the returned
     * instance.
     */
    public AlarmData consume() {
        final AlarmData consumed = new AlarmData(title, body, eventId, deviceId);
        consumed.state = State.CONSUMED;
        return consumed;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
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
        dest.writeString(body);
        // A presence byte goes before eventId so a null value survives the round trip; the reader
        // checks that byte before calling readInt.
        if (eventId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(eventId);
        }
        dest.writeString(deviceId);
        // The enum is written as a Serializable and cast back to State on read.
        dest.writeSerializable(state);
    }

    protected AlarmData(Parcel in) {
        title = in.readString();
        body = in.readString();
        if (in.readByte() == 0) {
            eventId = null;
        } else {
            eventId = in.readInt();
        }
        deviceId = in.readString();
        state = (State) in.readSerializable();
    }

    public static final Creator<AlarmData> CREATOR = new Creator<AlarmData>() {
        @Override
        public AlarmData createFromParcel(Parcel in) {
            return new AlarmData(in);
        }

        @Override
        public AlarmData[] newArray(int size) {
            return new AlarmData[size];
        }
    };

    public Integer getEventId() {
        return eventId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
