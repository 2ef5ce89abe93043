/*
 * Pairs a health-issue id with its text.
 */
package com.taldalio.mikucare.models;

public class SurveyHealthIssue {
    public int healthIssueId;
    public String healthIssue;
}
