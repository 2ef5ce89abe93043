/*
 * Account-level record for one device: subscription, timestamps, current state and the monitored
 * subject's profile. isOwner is an int, not a boolean.
 */
package com.taldalio.mikucare.models;

import org.joda.time.DateTime;

public class DeviceDetails {
    public String deviceId;
    public String subscriptionId;
    public String subscriptionState;
    public DateTime createdAt;
    public DateTime modifiedAt;
    public DeviceState state;
    public int isOwner;

    public String subjectName;
    public String subjectDob;
    public String subjectGender;
    public String subjectRelation;
    public boolean subjectIsPremature;
    public String connectionStatus;
}
