/*
 * Tracks liveness from pings. Each ping emits true, and while started a timer checks every
 * threshold milliseconds and emits false if the last ping is older than threshold. The state is
 * held in a behavior subject, so a new subscriber gets the latest value first.
 */
package com.taldalio.mikucare.pipe.util;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ConnectionTimer
{
    private final String tag;
    private final BehaviorSubject<Boolean> isConnected;
    private long lastPingTime = new Date().getTime();
    private long threshold;

    private CompositeDisposable disposable = new CompositeDisposable();

    public ConnectionTimer(String tag, long threshold, boolean initial)
    {
        this.tag = tag;
        isConnected = BehaviorSubject.createDefault(initial);
        this.threshold = threshold;
    }

    public void ping()
    {
        lastPingTime = new Date().getTime();
        isConnected.onNext(true);
    }

    public void start()
    {
        // Clearing first keeps repeated start calls from running two timers. Resetting
        // lastPingTime gives one full period of grace.
        disposable.clear();

        lastPingTime = new Date().getTime();

        disposable.add(
                Observable.interval(threshold, threshold, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.newThread())
                        .map(tick -> new Date().getTime())
                        .subscribe(
                                time ->
                                {
                                    // With threshold 5000 and no ping, the first check sees about
                                    // 5000 ms, and only a gap over 5000 counts. False is then
                                    // emitted again on every later tick until a ping.
                                    if (time - lastPingTime > threshold)
                                    {
                                        isConnected.onNext(false);
                                    }
                                }
                        )
        );
    }

    public void stop()
    {
        // This only cancels the timer; the last emitted state stays.
        disposable.clear();
    }

    public Observable<Boolean> isConnected()
    {
        return isConnected;
    }
}
