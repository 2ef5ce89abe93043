/*
 * Returns its non-null Boolean argument unchanged, as an identity mapping.
 */
package com.taldalio.mikucare.ui.v2.monitor

val NonNullBoolean: (Boolean) -> Boolean = { value ->
    value
}
