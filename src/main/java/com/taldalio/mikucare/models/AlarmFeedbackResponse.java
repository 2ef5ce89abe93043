package com.taldalio.mikucare.models;

import com.taldalio.mikucare.services.responses.AlarmFeedbackReason;

/**
 * Models used to serialize a feedback response from an alarm event.
 */
public class AlarmFeedbackResponse {

    /**
     * Pairs an alarm with the reason the user picked for it.
     */
    public final AlarmData alarmData;
    public final AlarmFeedbackReason reason;

    public AlarmFeedbackResponse(AlarmData alarmData, AlarmFeedbackReason reason) {
        this.alarmData = alarmData;
        this.reason = reason;
    }
}
