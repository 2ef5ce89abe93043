/*
 * Predicate over an FPS string that ignores its input and returns true.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.OptionalString

private object AlwaysTrueFps : (OptionalString) -> Boolean {
    override fun invoke(it: OptionalString): Boolean = true
}
