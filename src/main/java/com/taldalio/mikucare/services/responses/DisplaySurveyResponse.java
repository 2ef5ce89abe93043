/*
 * Single flag saying whether to show the survey; false unless set.
 */
package com.taldalio.mikucare.services.responses;

public class DisplaySurveyResponse {
	
	public boolean displaySurvey;
}
