/*
 * Carries a single token string from a pairing step.
 */
package com.taldalio.mikucare.services.responses;

public class PairingResponse {
	
	public String token;
}
