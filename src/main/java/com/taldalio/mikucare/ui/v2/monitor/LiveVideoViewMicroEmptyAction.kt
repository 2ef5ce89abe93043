/*
 * Stateless object callback whose invoke body is empty and returns Unit.
 */
package com.taldalio.mikucare.ui.v2.monitor

object LiveVideoViewMicroEmptyAction : () -> Unit {
    override fun invoke() {}
}
