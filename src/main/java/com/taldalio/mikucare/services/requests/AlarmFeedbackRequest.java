/*
 * Single-field body carrying only the reason id given to its constructor.
 */
package com.taldalio.mikucare.services.requests;

/**
 * The reason the user picked for an alarm, sent by its id.
 */
public class AlarmFeedbackRequest {
	
	public String reasonId;
	
	public AlarmFeedbackRequest(String reasonId) {
		this.reasonId = reasonId;
	}
}
