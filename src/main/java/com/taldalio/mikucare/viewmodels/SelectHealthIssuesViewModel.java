/*
 * Runs a health-issue survey step: it loads issues for the device language on each onResume, lets
 * the user toggle them, and submits the selection with optional free text. Both loaded lists and
 * toggled lists write to healthIssuesDataSubject, and canSubmit and otherSelected are derived from
 * it. submit combines the latest list, the free text and the current user into a
 * SubmitSurveyRequest, logs analytics, sends it, and emits finish(true) on a response. cancel logs
 * and emits finish(false).
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.SurveyHealthIssue;
import com.taldalio.mikucare.services.requests.SubmitSurveyRequest;
import com.taldalio.mikucare.ui.adapters.HealthIssuesAdapter;
import com.taldalio.mikucare.ui.adapters.data.HealthIssueData;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class SelectHealthIssuesViewModel extends MikuViewModel implements HealthIssuesAdapter.Delegate {

    /**
     * Each onResume fetches the issue list again, and the fetched list replaces the current one,
     * so every selection resets to unselected.
     */
    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();

    private final BehaviorSubject<List<HealthIssueData>> healthIssuesDataSubject = BehaviorSubject.create();
    private final PublishSubject<HealthIssueData> clickHealthIssue = PublishSubject.create();

    private final BehaviorSubject<Boolean> canSubmitSubject = BehaviorSubject.createDefault(false);
    private final PublishSubject<Boolean> submitSubject = PublishSubject.create();
    private final PublishSubject<Boolean> finishSubject = PublishSubject.create();
    private final PublishSubject<Boolean> cancelSubject = PublishSubject.create();

    private final BehaviorSubject<Boolean> otherSelectedSubject = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<String> otherSubject = BehaviorSubject.createDefault("");

    public SelectHealthIssuesViewModel(MikuApplication application, String deviceId, String initialResponse) {
        super(application);

        Observable<List<HealthIssueData>> healthIssuesDataObs = onResumeSubject.flatMapSingle(v -> {
            // Only the language code of the default locale is sent, such as "en".
            String lang = Locale.getDefault().getLanguage();
            return application.careplusClient().surveyHealthIssues(lang).onErrorResumeNext(new ErrorHandlerFunction<>());
        }).map(healthIssues -> {
            List<HealthIssueData> data = new ArrayList<>();
            for (SurveyHealthIssue issue : healthIssues) {
                data.add(new HealthIssueData(issue, false));
            }
            return data;
        });

        addDisposable(healthIssuesDataObs.subscribe(healthIssuesDataSubject::onNext));

        // A click builds a new list in which each entry with the clicked healthIssueId has
        // isSelected flipped, and all other entries are kept as they were. For ids [3, 5, 7] with
        // 5 unselected, clicking 5 yields the same ids with 5 selected. Clicks before the first
        // load are dropped because withLatestFrom has no list yet.
        addDisposable(clickHealthIssue.withLatestFrom(healthIssuesDataSubject, (data, list) -> {
            List<HealthIssueData> newList = new ArrayList<>();
            for (HealthIssueData d : list) {
                if (data.issue.healthIssueId == d.issue.healthIssueId) {
                    HealthIssueData c = new HealthIssueData(d.issue, !d.isSelected);
                    newList.add(c);
                } else {
                    newList.add(d);
                }
            }
            return newList;
        }).subscribe(healthIssuesDataSubject::onNext));

        /*
         * ON NEXT
         */

        healthIssuesDataSubject.map(list -> {
            // canSubmit is true once at least one entry is selected; an empty list gives false.
            boolean selected = false;
            for (HealthIssueData data : list) {
                if (data.isSelected) {
                    selected = true;
                    break;
                }
            }
            return selected;
        }).subscribe(canSubmitSubject);

        // Looks only at the last entry: [a off, b on] gives true, [a on, b off] gives false, and
        // an empty list gives false.
        healthIssuesDataSubject
                .map(list -> list.size() > 0 && list.get(list.size()-1).isSelected)
                .subscribe(otherSelectedSubject);

        /*
         * ACTIONS
         */

        addDisposable(submitSubject.withLatestFrom(healthIssuesDataSubject, otherSubject, repository.currentUser(),
                (ignored, healthIssuesData, other, user) -> {

                    // Built only once both the list and the current user have emitted.
                    // otherSubject starts with an empty string, so it never holds back a submit.
                    SubmitSurveyRequest request = new SubmitSurveyRequest();

                    request.userId = user.realmGet$userId();
                    request.deviceId = deviceId;
                    request.initialResponse = initialResponse;
                    request.healthIssueOther = other;

                    List<Integer> healthIssues = new ArrayList<>();
                    for (HealthIssueData data : healthIssuesData) {
                        if (data.isSelected) {
                            healthIssues.add(data.issue.healthIssueId);
                        }
                    }
                    request.healthIssues = healthIssues;

                    // The extra event is logged only when free text was entered.
                    if (!other.equals("")) {
                        application.analytics().logEvent("health_survey_symptoms_other");
                    }

                    Map<String, String> params = new HashMap<>();
                    params.put("type", "submit");
                    // count is the number of selected ids, so two selected issues log "2".
                    params.put("count", String.valueOf(healthIssues.size()));
                    application.analytics().logEvent("health_survey_symptoms_button", params);
                    return request;
                })
                .flatMapSingle(request -> {
                    String lang = Locale.getDefault().getLanguage();
                    return application.careplusClient().submitSurvey(lang, request).onErrorResumeNext(new ErrorHandlerFunction());
                }).subscribe(response -> {
                    Timber.d("submitted survey");
                    // Any emitted response finishes the screen with true; its content is not
                    // inspected.
                    finishSubject.onNext(true);
                }));

        addDisposable(cancelSubject.subscribe(b -> finishSubject.onNext(false)));
    }

    public void onResume() {
        onResumeSubject.onNext(true);
    }

    public void submit() {
        submitSubject.onNext(true);
    }

    public void cancel() {
        // Uses the same event name as submit, told apart by type "x" instead of "submit".
        Map<String, String> params = new HashMap<>();
        params.put("type", "x");
        application.analytics().logEvent("health_survey_symptoms_button", params);

        cancelSubject.onNext(true);
    }

    public void other(String other) {
        this.otherSubject.onNext(other);
    }

    public Observable<List<HealthIssueData>> healthIssues() {
        return healthIssuesDataSubject;
    }

    public Observable<Boolean> canSubmit() {
        return canSubmitSubject;
    }

    public Observable<Boolean> finish() {
        return finishSubject;
    }

    public Observable<Boolean> otherSelected() {
        return otherSelectedSubject;
    }

    // HealthIssuesAdapter.Delegate

    @Override
    public void healthIssueClick(HealthIssueData data) {
        clickHealthIssue.onNext(data);
    }
}
