package com.taldalio.mikucare.libs.utils;

/**
 * Generic interface that can be implemented by any class or helper that needs to be notified
 * when the application goes to the background or comes back to the foreground.
 */
public interface ApplicationLifecycleDelegate {

    /**
     * Called when the application enters the background state.
     */
    void onAppEnteredBackground();

    /**
     * Called when the application enters the foreground state.
     */
    void onAppEnteredForeground();
}
