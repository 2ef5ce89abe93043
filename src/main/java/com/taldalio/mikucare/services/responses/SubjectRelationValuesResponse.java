/*
 * List of subject relation strings, starting as an empty mutable list.
 */
package com.taldalio.mikucare.services.responses;

import java.util.ArrayList;
import java.util.List;

public class SubjectRelationValuesResponse {
	public List<String> subjectRelationValues = new ArrayList<>();
}
