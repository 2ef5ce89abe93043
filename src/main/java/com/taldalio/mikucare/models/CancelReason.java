/*
 * Pairs the text of a cancellation reason with its numeric id.
 */
package com.taldalio.mikucare.models;

public class CancelReason {
    public String cancelReason;
    public int cancelReasonId;
}
