/*
 * Ignores the first argument and returns the negation of the second.
 */
package com.taldalio.mikucare.ui.v2.monitor

val NegatedSecondBoolean: (Boolean?, Boolean) -> Boolean = { _, last ->
    !last
}
