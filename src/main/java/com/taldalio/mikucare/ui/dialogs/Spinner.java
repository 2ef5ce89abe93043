/*
 * Shows a single non-cancelable loading dialog over an activity and removes it on request or after
 * a timeout. All state is static, so one spinner is tracked at a time: showing a new one first
 * dismisses the old one, and dismissSpinner relies on the activity stored by showSpinner. Dialog
 * work is posted to the activity's UI thread, while the timeout runs on a Timer thread that posts
 * its own dismissal back to that thread.
 */
package com.taldalio.mikucare.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.taldalio.mikucare.R;

import java.util.Timer;
import java.util.TimerTask;

public class Spinner {
    // Message timeout
    private final static int mTimeOut = 120000;

    /**
     * Non-null while a spinner is up; isSpinning reads it, and every dismissal path sets it back
     * to null.
     */
    private static Dialog mSpinner = null;
    /**
     * Activity that owns the current spinner; dismissal posts to its UI thread, so it is cleared
     * together with mSpinner.
     */
    private static Activity mActivity = null;
    /**
     * Replaced on each show because a cancelled Timer cannot schedule new tasks.
     */
    private static Timer mTimer = new Timer();


    public static boolean isSpinning() {
        return mSpinner != null;
    }

    public static void showSpinner(final Activity activity) {
        // runOnUiThread only calls run on the Runnable it gets, so the Thread object is never
        // started and the body runs on the UI thread.
        activity.runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An existing spinner is dismissed first so only the newest one is tracked.
                    if (mSpinner != null) {
                        mSpinner.dismiss();
                        mSpinner = null;
                        mActivity = null;
                    }
                    mSpinner = new Dialog(activity);
                    mActivity = activity;
                    mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mSpinner.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    mSpinner.setContentView(R.layout.spinner);
                    ProgressBar loadingBar = (ProgressBar) mSpinner.findViewById(R.id.spinner_progress_bar);
                    loadingBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.spinner),
                            PorterDuff.Mode.MULTIPLY);
                    // Not cancelable, so back press cannot remove it; only dismissSpinner or the
                    // timeout can.
                    mSpinner.setCancelable(false);
                    mSpinner.show();

                    // Starts the two-minute timeout on a fresh Timer thread.
                    BlockedCall hungry = new BlockedCall();
                    mTimer = new Timer();
                    mTimer.schedule(hungry, mTimeOut);
                } catch (Exception e) {
                }
            }
        }));
    }

    public static void dismissSpinner() {
        try {
            // With no spinner shown mActivity is null and this call throws, which the catch
            // swallows, so a second dismiss does nothing.
            mActivity.runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mSpinner != null) {
                        mSpinner.dismiss();
                        mSpinner = null;
                        // Cancelling the timer stops the pending timeout from firing after the
                        // spinner is gone.
                        mTimer.cancel();
                        mActivity = null;
                    }
                }
            }));
        } catch (Exception e) {
        }
    }

    /**
     * Timeout task scheduled by showSpinner; it runs on the Timer's own thread.
     */
    static class BlockedCall extends TimerTask {
        @Override
        public void run() {
            try {
                // Dialog work must happen on the UI thread, so it is posted there, and a finishing
                // activity is skipped.
                if (mActivity != null && !mActivity.isFinishing()) {
                    mActivity.runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mSpinner != null) {
                                mSpinner.dismiss();
                                mSpinner = null;
                                mActivity = null;
                                mTimer.cancel();
                            }
                        }
                    }));
                }
            } catch (Exception e) {
            }
        }
    }
}
