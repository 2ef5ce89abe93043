/*
 * Holds cancellation reason choices; the list has no default and may be null.
 */
package com.taldalio.mikucare.services.responses;

import com.taldalio.mikucare.models.CancelReason;

import java.util.List;

public class CancelReasonsResponse {
	public List<CancelReason> cancelReasonChoices;
}
