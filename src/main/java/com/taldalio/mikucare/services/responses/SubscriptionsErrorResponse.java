/*
 * Error body with a code and a message string.
 */
package com.taldalio.mikucare.services.responses;

public class SubscriptionsErrorResponse {

	public String code;
	public String message;
}
