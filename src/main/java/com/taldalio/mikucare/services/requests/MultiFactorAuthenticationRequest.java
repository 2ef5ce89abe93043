/*
 * Immutable body stating whether SMS multi-factor authentication is enabled.
 */
package com.taldalio.mikucare.services.requests;

public class MultiFactorAuthenticationRequest {
	
	public final boolean smsEnabled;
	
	public MultiFactorAuthenticationRequest(boolean smsEnabled) {
		this.smsEnabled = smsEnabled;
	}
}
