/*
 * List of lead source strings, starting as an empty mutable list.
 */
package com.taldalio.mikucare.services.responses;

import java.util.ArrayList;
import java.util.List;

public class LeadSourceValuesResponse {
	public List<String> leadSourceValues = new ArrayList<>();
}
