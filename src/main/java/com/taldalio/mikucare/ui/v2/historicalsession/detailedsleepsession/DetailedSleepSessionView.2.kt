package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import androidx.compose.runtime.Composable
import com.google.gson.Gson
import com.taldalio.mikucare.libs.LoadedValue

/**
 * Preview entry point that renders the root view with a successfully loaded mock session, so no
 * network or loading state is involved.
 */
@Composable
fun DetailedSleepSessionViewRootPreview() {
    DetailedSleepSessionView.DetailedSleepSessionViewRoot(
        data = LoadedValue.SUCCESS(mockDetailedSleepSession()),
    )
}

/**
 * Builds a fixed session from inline JSON through Gson; a malformed literal or a type mismatch
 * throws at preview time rather than returning null.
 */
fun mockDetailedSleepSession(): DetailedSleepSession {
    // Stats percents sum to 1.0 (0.165 + 0.578 + 0.257), and their msec values sum to 22080.
    val detailedSleepSession = Gson().fromJson(
        """
            {
              "session_id": 352,
              "start_time": "2023-03-20T18:45:22-04:00",
              "wake_time": "2023-03-21T00:53:22-04:00",
              "sleep_type": "night",
              "sleep_onset": 2509,
              "duration": 25599,
              "sleep_quality": 100.00,
              "sleep_state": {
                "stats": [
                  [1, 0.165, 3643],
                  [2, 0.578, 12762],
                  [3, 0.257, 5675]
                ],
                "summary": [
                  [1,2186],
                  [0,323],
                  [3,2425],
                  [1,729],
                  [3,7402],
                  [0,286],
                  [4,1873],
                  [1,729],
                  [3,2935],
                  [4,3802]
                ]
              },
              "avg_bpm": 22.0,
              "avg_lux": 3803,
              "avg_temp": 40.5,
              "avg_humid": 60.2
            }
        """.trimIndent(),
        DetailedSleepSession::class.java
    )
    return detailedSleepSession
}
