/*
 * Predicate that passes a list of floats only when it has elements.
 */
package com.taldalio.mikucare.ui.v2.monitor

internal object ListNotEmpty : (List<Float>) -> Boolean {
    override fun invoke(list: List<Float>): Boolean {
        return list.isNotEmpty()
    }
}
