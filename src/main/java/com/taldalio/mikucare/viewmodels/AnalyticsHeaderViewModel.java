/*
 * Tracks the date shown in the analytics header: a day clicked in the weekly calendar sets the
 * repository's analytics time, and the repository's buffered and direct analytics time streams
 * both feed one BehaviorSubject that replays the latest date to the view.
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.ui.adapters.WeeklyCalendarAdapter;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import org.joda.time.DateTime;

public class AnalyticsHeaderViewModel extends MikuViewModel implements WeeklyCalendarAdapter.Delegate {

    private final BehaviorSubject<DateTime> dateSubject = BehaviorSubject.create();

    @Override
    public void calendarDayClicked(DateTime date) {
        repository.analyticsTime(date);
    }

    public Observable<DateTime> date() {
        return dateSubject;
    }

    public AnalyticsHeaderViewModel(final MikuApplication application) {
        super(application);

        repository.bufferedAnalyticsTime().subscribe(dateSubject);

        repository.analyticsTime().subscribe(dateSubject);
    }
}
