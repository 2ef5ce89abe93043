/*
 * Predicate over an FPS string that ignores its input and returns false.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.OptionalString

private object AlwaysFalseFps : (OptionalString) -> Boolean {
    override fun invoke(it: OptionalString) = false
}
