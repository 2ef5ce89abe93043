/*
 * Status plus two version strings, mapped by Gson from the snake_case keys named in the
 * annotations.
 */
package com.taldalio.mikucare.services.responses;

import com.google.gson.annotations.SerializedName;

public class MikuVersionResponse {
	public String status;
	@SerializedName("miku_version")
	public String mikuVersion;
	@SerializedName("xethru_version")
	public String xethruVersion;
}
