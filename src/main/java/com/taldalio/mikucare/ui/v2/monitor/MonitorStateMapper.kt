/*
 * Reduces a device, its connection, a raw state and several flags to one integer monitor state
 * after logging every input. The rules apply in priority order: forced OTA update gives 9,
 * critical update 8, standby 7 and vitals off 2, then the raw state of a connected device is
 * mapped, and anything else gives 1. openPlaylist is logged but never changes the result.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device
import timber.log.Timber

internal class MonitorStateMapper(private val isRoi: Boolean) : (Device, Boolean, Int, Boolean, Boolean, Boolean) -> Int {
    override fun invoke(device: Device, isConnected: Boolean, state: Int, trackVitals: Boolean, openPlaylist: Boolean, isStandingBy: Boolean): Int {
        Timber.tag("MonitorViewModel")
            .d(
                "monitor state deviceId=${device.`realmGet$deviceId`()} "
                        + "ipAddress=${device.`realmGet$ipAddress`()} "
                        + "isConnected=${isConnected} "
                        + "state=$state "
                        + "isStandingBy=$isStandingBy "
                        + "openPlaylist=$openPlaylist "
                        + "trackVitals=$trackVitals "
                        + "otaUpdate=${device.otaUpdate().isForced} "
                        + "criticalUpdate=${device.`realmGet$criticalUpdateInProgress`()}"
            )
        return when {
            device.otaUpdate().isForced -> {
                9
            }

            // When isRoi is true, a critical update counts only if honorDuringOnboardROI is set;
            // otherwise evaluation falls through.
            device.`realmGet$criticalUpdateInProgress`() == true && (!isRoi || device.`realmGet$honorDuringOnboardROI`()) -> {
                8
            }

            isStandingBy -> {
                7
            }

            !trackVitals -> {
                2
            }

            // This needs both a known IP address and a live connection; for example raw 0 gives 3,
            // 1 or 2 give 4, and unmatched values give -1.
            device.`realmGet$ipAddress`() != null && isConnected -> {
                when (state) {
                    Int.MIN_VALUE + 3 -> {
                        5
                    }

                    // Raw 5 becomes 10 when analyticsShowAway is set.
                    5 -> {
                        if (device.`realmGet$analyticsShowAway`()) 10 else 5
                    }

                    0 -> {
                        3
                    }

                    1, 2 -> {
                        4
                    }

                    3 -> {
                        5
                    }

                    else -> {
                        -1
                    }

                }
            }

            else -> {
                1
            }
        }
    }
}
