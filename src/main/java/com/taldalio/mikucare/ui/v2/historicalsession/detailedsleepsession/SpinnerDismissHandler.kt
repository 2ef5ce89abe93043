/*
 * Closes the shared spinner on any LoadedValue other than LOADING, data or error alike; each later
 * non-loading value calls dismissSpinner again.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.libs.LoadedValue
import com.taldalio.mikucare.ui.dialogs.Spinner

internal object SpinnerDismissHandler : (LoadedValue<DetailedSleepSession, out Error>) -> Unit {
    override fun invoke(value: LoadedValue<DetailedSleepSession, out Error>) {
        if (value !is LoadedValue.LOADING) {
            Spinner.dismissSpinner()
        }
    }
}
