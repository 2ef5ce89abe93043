/*
 * A private action whose invoke does nothing at all.
 */
package com.taldalio.mikucare.ui.v2.monitor

private object LiveVideoViewUnableToStreamAction : () -> Unit {
    override fun invoke() {}
}
