/*
 * Backs a picker for where the product was bought. On each onResume the allowed values are loaded
 * from the client, and each value is paired with whether it equals the current selection so the
 * list adapter can mark it. finish() emits the selected value together with the free-text "other"
 * entry.
 */
package com.taldalio.mikucare.viewmodels;

import android.util.Pair;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.ui.adapters.StringAdapter;
import com.taldalio.mikucare.ui.adapters.data.StringData;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class BuySourceViewModel extends MikuViewModel implements StringAdapter.Delegate {

    private static final String GENERIC_SELECTION = "Select One...";

    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
    private final BehaviorSubject<List<String>> buySourceResponseSubject = BehaviorSubject.create();
    private final BehaviorSubject<List<StringData>> buySourceValuesSubject = BehaviorSubject.create();
    /**
     * Starts empty, so no value is marked selected until genericClick supplies one.
     */
    private final BehaviorSubject<String> buySourceSubject = BehaviorSubject.createDefault("");
    private final BehaviorSubject<String> buySourceOtherSubject = BehaviorSubject.createDefault("");
    private final PublishSubject<Boolean> finishSubject = PublishSubject.create();
    private final PublishSubject<Pair<String, String>> passValuesSubject = PublishSubject.create();

    public void onResume() {
        onResumeSubject.onNext(true);
    }

    public void buySourceOther(CharSequence buySourceOther) {
        buySourceOtherSubject.onNext(buySourceOther.toString());
    }

    @Override
    public void genericClick(String value) {
        buySourceSubject.onNext(value);
    }

    public void finish() {
        finishSubject.onNext(true);
    }

    public Observable<List<StringData>> buySourceValues() {
        return buySourceValuesSubject;
    }

    public Observable<String> buySource() {
        return buySourceSubject;
    }

    public Observable<Pair<String, String>> passValues() {
        return passValuesSubject;
    }

    public BuySourceViewModel(final MikuApplication application) {
        super(application);

        onResumeSubject.flatMapSingle(b ->
                client.getBuySourceValues()
                        .onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                .map(r -> r.buySourceValues)
                .subscribe(buySourceResponseSubject);

        // Rebuilds the whole list whenever the response or the selection changes; for example,
        // values ["Store","Online"] with selection "Online" give Store unselected and Online
        // selected. Nothing is emitted until the first response arrives.
        Observable.combineLatest(buySourceResponseSubject, buySourceSubject, (response, buySource) -> {
            List<StringData> values = new ArrayList<>();
            for (String value : response) {
                values.add(new StringData(value, value.equals(buySource)));
            }
            return values;
        }).subscribe(buySourceValuesSubject);

        // The pair holds the selection first and the other text second; both start as empty
        // strings, so finish() always emits a pair.
        finishSubject.withLatestFrom(buySourceSubject, buySourceOtherSubject, (b, s, o) -> {
            return new Pair<>(s, o);
        }).subscribe(passValuesSubject);
    }
}
