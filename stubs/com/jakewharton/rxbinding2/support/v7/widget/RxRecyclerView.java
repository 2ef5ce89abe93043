// Stand-in for RxBinding's RxRecyclerView (com.jakewharton.rxbinding2.support.v7.widget,
// recyclerview-v7 module), on androidx's RecyclerView: scroll events as an Observable.
package com.jakewharton.rxbinding2.support.v7.widget;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.android.MainThreadDisposable;

public final class RxRecyclerView {
    private RxRecyclerView() {
    }

    /**
     * Emits an event each time the list scrolls (RecyclerView also reports a 0, 0 scroll after a
     * layout). Subscribe on the main thread; disposing removes the scroll listener.
     */
    public static Observable<RecyclerViewScrollEvent> scrollEvents(RecyclerView view) {
        return Observable.create(emitter -> {
            MainThreadDisposable.verifyMainThread();
            RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    if (!emitter.isDisposed()) {
                        emitter.onNext(new RecyclerViewScrollEvent(recyclerView, dx, dy));
                    }
                }
            };
            view.addOnScrollListener(listener);
            emitter.setDisposable(new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    view.removeOnScrollListener(listener);
                }
            });
        });
    }
}
