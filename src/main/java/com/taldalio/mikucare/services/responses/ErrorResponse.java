/*
 * Plain holder with two public text fields and no behavior.
 */
package com.taldalio.mikucare.services.responses;

/**
 * Body of a failed API call; either field may be missing.
 */
public class ErrorResponse {
	
	public String message;
	public String error;
}
