/*
 * Immutable pairing of a survey health issue with whether it is selected. Both values are fixed in
 * the constructor.
 */
package com.taldalio.mikucare.ui.adapters.data;

import com.taldalio.mikucare.models.SurveyHealthIssue;

public class HealthIssueData {
  public final SurveyHealthIssue issue;
  public final boolean isSelected;

  public HealthIssueData(SurveyHealthIssue issue, boolean isSelected) {
    this.issue = issue;
    this.isSelected = isSelected;
  }
}
