/*
 * Request body naming a camera action; the constructor accepts any string, with the two constants
 * as the values defined here.
 */
package com.taldalio.mikucare.services.requests;

public class MikuAvRequest {
	
	public static final String TYPE_CAMERA_ON = "cameraon";
	public static final String TYPE_CAMERA_OFF = "cameraoff";
	
	public final String type;
	
	public MikuAvRequest(String type) {
		this.type = type;
	}
}
