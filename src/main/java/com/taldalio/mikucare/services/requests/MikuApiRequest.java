/*
 * General command body: the request id and code are fixed at construction, and every other field
 * stays null until a caller sets the ones a given command needs.
 */
package com.taldalio.mikucare.services.requests;

import com.taldalio.mikucare.models.CribCorners;

public class MikuApiRequest {
	
	public final String requestID;
	public final String requestcode;
	public String msgtype;
	public String action;
	public String dur;
	public String state;
	/**
	 * Numeric settings such as volume and dur are held as strings here.
	 */
	public String volume;
	public String sound;
	public String irmode;
	public String volboost;
	public String wakeTime;
	public String sleepTime;
	public String level;
	public String cmd;
	public String sel;
	/**
	 * Crib corners region, the same type DeviceStateRequest carries.
	 */
	public CribCorners ROI;
	
	public MikuApiRequest(String requestID, String requestcode) {
		this.requestID = requestID;
		this.requestcode = requestcode;
	}
}
