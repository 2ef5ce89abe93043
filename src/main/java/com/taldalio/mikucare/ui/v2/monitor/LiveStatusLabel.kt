/*
 * Chooses the monitor's status text from six combined inputs. Admins with FPS display on see the
 * frame rate tagged by isLocal; everyone else gets a label from frame age, then connection state.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.OptionalLong
import com.taldalio.mikucare.models.OptionalString
import com.taldalio.mikucare.models.User

import org.joda.time.DateTime

private object LiveStatusLabel :
    Function6<User, Boolean, OptionalString, Int, OptionalLong, Boolean, String> {
    override fun invoke(
        user: User,
        isFpsVisible: Boolean,
        fpsStr: OptionalString,
        isLocal: Int,
        lastFrameTime: OptionalLong,
        isConnected: Boolean,
    ): String {
        return when {
            user.isAdmin() && isFpsVisible -> {
                when (isLocal) {
                    0 -> "$fpsStr FPS-R"
                    1 -> "$fpsStr FPS-L"
                    else -> "$fpsStr FPS"
                }
            }

            lastFrameTime.value != null -> {
                // Whole seconds, truncated by integer division: a frame 4999 ms old gives 4 and
                // shows Live Video, one 12500 ms old shows 12s ago.
                val deltaSeconds = (DateTime().millis - lastFrameTime.value) / 1000
                when {
                    deltaSeconds < 5L -> "Live Video"
                    deltaSeconds < 30L -> "${deltaSeconds}s ago"
                    // Frames 30 s or older fall back to the connection flag, just as when no frame
                    // time exists.
                    isConnected -> "Live Audio"
                    else -> ""
                }
            }

            isConnected -> "Live Audio"
            else -> ""
        }
    }
}
