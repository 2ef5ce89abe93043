/*
 * Feedback reason with an integer id and display text that can travel through Android Parcels.
 * writeToParcel and the Parcel constructor must keep the same field order, int then string, or
 * values are read back mismatched. CREATOR is what the framework uses to rebuild single instances
 * and arrays. toString returns only the text, so views that render objects through toString show
 * the reason itself.
 */
package com.taldalio.mikucare.services.responses;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmFeedbackReason implements Parcelable {
    private int    reasonId;
    private String reason;

    public AlarmFeedbackReason(int reasonId, String reason) {
        this.reasonId = reasonId;
        this.reason = reason;
    }

    protected AlarmFeedbackReason(Parcel in) {
        reasonId = in.readInt();
        reason = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(reasonId);
        dest.writeString(reason);
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no content flags are reported.
        return 0;
    }

    public static final Creator<AlarmFeedbackReason> CREATOR = new Creator<AlarmFeedbackReason>() {
        @Override
        public AlarmFeedbackReason createFromParcel(Parcel in) {
            return new AlarmFeedbackReason(in);
        }

        @Override
        public AlarmFeedbackReason[] newArray(int size) {
            return new AlarmFeedbackReason[size];
        }
    };

    public int getReasonId() {
        return reasonId;
    }

    public void setReasonId(int reasonId) {
        this.reasonId = reasonId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        // Returns null when reason was never set or was null.
        return reason;
    }
}
