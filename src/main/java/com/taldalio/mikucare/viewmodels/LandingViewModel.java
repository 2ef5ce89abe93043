/*
 * Gives the landing screen the shared base wiring and adds no streams.
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;

public class LandingViewModel extends MikuViewModel {
	public LandingViewModel(MikuApplication application) {
		super(application);
	}
}
