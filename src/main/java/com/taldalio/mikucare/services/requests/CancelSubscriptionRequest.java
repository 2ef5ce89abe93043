/*
 * Request body carrying the chosen cancellation reason ids plus an optional free-text reason, both
 * stored exactly as passed in.
 */
package com.taldalio.mikucare.services.requests;

import java.util.List;

public class CancelSubscriptionRequest {
	
	public List<Integer> cancelReasons;
	public String cancelReasonOther;
	
	public CancelSubscriptionRequest(List<Integer> cancelReasons, String cancelReasonOther) {
		this.cancelReasons = cancelReasons;
		this.cancelReasonOther = cancelReasonOther;
	}
}
