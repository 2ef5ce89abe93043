/*
 * Ignores the first argument and returns the second one unchanged.
 */
package com.taldalio.mikucare.ui.v2.monitor

val SecondBooleanPicker: (Boolean?, Boolean) -> Boolean = { _, value ->
    value
}
