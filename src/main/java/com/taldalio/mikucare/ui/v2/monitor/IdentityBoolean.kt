/*
 * Unwraps a nullable Boolean unchanged; a null input throws at the !! assertion.
 */
package com.taldalio.mikucare.ui.v2.monitor

private object IdentityBoolean : Function1<Boolean?, Boolean> {
    override fun invoke(value: Boolean?): Boolean {
        return value!!
    }
}
