/*
 * Immutable description of this client sent to the server: app version, OS version, model, push
 * token, time zone and language.
 */
package com.taldalio.mikucare.services.requests;

public class ClientRequest {

	public final String type;
	public final String version;
	public final String osVersion;
	public final String model;
	public final String pushToken;
	public final String timezone;
	public final String language;

	public ClientRequest(String version, String osVersion, String model, String pushToken, String timezone, String language) {
		// The type is fixed to android; no constructor argument sets it.
		this.type = "android";
		this.version = version;
		this.osVersion = osVersion;
		this.model = model;
		this.pushToken = pushToken;
	    this.timezone = timezone;
	    this.language = language;
	}

}
