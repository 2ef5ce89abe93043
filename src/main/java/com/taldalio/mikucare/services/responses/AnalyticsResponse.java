/*
 * Wraps a list of analytics entries, defaulting to an immutable empty list.
 */
package com.taldalio.mikucare.services.responses;

import com.taldalio.mikucare.models.Analytics;

import java.util.Collections;
import java.util.List;

public class AnalyticsResponse {
	public List<Analytics> data = Collections.emptyList();
}
