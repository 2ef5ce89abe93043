/*
 * Holds music titles as one string, read from the capitalized Titles key.
 */
package com.taldalio.mikucare.services.responses;

import com.google.gson.annotations.SerializedName;

public class MusicResponse {
	@SerializedName("Titles")
	public String titles;
}
