/*
 * Holder for a list of alarm feedback reasons with a getter and setter. The list is stored and
 * returned as the same reference, never copied, so changes made through either side are seen by
 * the other.
 */
package com.taldalio.mikucare.services.responses;

import java.util.List;

public class AlarmFeedbackReasonsResponse {
    private List<AlarmFeedbackReason> alarmFeedbackReasons;

    public AlarmFeedbackReasonsResponse(List<AlarmFeedbackReason> alarmFeedbackReasons) {
        this.alarmFeedbackReasons = alarmFeedbackReasons;
    }

    public List<AlarmFeedbackReason> getAlarmFeedbackReasons() {
        return alarmFeedbackReasons;
    }

    public void setAlarmFeedbackReasons(List<AlarmFeedbackReason> alarmFeedbackReasons) {
        this.alarmFeedbackReasons = alarmFeedbackReasons;
    }
}
