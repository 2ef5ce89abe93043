/*
 * Empty zero-argument callback; invoking it does nothing and returns Unit.
 */
package com.taldalio.mikucare.ui.v2.monitor

object BottomControlsEmptyAction1 : () -> Unit {
    override fun invoke() {}
}
