/*
 * Identity on a non-null Boolean: the value passes through unchanged.
 */
package com.taldalio.mikucare.ui.v2.monitor

val NonNullFlag: (Boolean) -> Boolean = { value ->
    value
}
