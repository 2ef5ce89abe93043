/*
 * Returns the negation of a nullable Boolean; null throws at the !! assertion.
 */
package com.taldalio.mikucare.ui.v2.monitor

private object InvertBoolean : Function1<Boolean?, Boolean> {
    override fun invoke(value: Boolean?): Boolean {
        return !value!!
    }
}
