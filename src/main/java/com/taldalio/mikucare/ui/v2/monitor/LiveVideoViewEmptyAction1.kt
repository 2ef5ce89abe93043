/*
 * Stateless object callback whose invoke body is empty and returns Unit.
 */
package com.taldalio.mikucare.ui.v2.monitor

object LiveVideoViewEmptyAction1 : () -> Unit {
    override fun invoke() {}
}
