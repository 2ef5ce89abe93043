/*
 * Mutable survey body; healthIssues starts as an empty mutable list, so ids can be added without a
 * null check.
 */
package com.taldalio.mikucare.services.requests;

import java.util.ArrayList;
import java.util.List;

public class SubmitSurveyRequest {

    public String userId;
    public String deviceId;
    public List<Integer> healthIssues = new ArrayList<>();
    public String healthIssueOther;
    public String initialResponse;

}
