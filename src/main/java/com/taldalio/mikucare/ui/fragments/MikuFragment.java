/*
 * Base for the app's fragments: subscriptions a subclass registers through addDisposable go into
 * one composite owned by the fragment, and onDestroy empties it, disposing each of them.
 * application() casts the host activity's application to reach app-wide services.
 */
package com.taldalio.mikucare.ui.fragments;

import androidx.fragment.app.Fragment;

import com.taldalio.mikucare.MikuApplication;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base fragment: gives access to the application and owns the subscriptions added through
 * addDisposable, which are disposed when the fragment is destroyed, as MikuActivity does.
 */
public abstract class MikuFragment extends Fragment {

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear, not dispose, so a subscription added after this point is still accepted.
        compositeDisposable.clear();
    }

    public void addDisposable(Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    /**
     * Only valid while the fragment is attached.
     */
    public MikuApplication application() {
        // requireActivity throws IllegalStateException when no activity is attached, so a call
        // before attach or after detach fails instead of returning null.
        return (MikuApplication) requireActivity().getApplication();
    }
}
