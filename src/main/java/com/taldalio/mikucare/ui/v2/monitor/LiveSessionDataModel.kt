/*
 * Holds everything the live session screen renders; every field has a default, and both update
 * timestamps default to the moment the object is constructed.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.github.mikephil.charting.data.LineData
import org.joda.time.DateTime

data class LiveSessionDataModel(
    val data: LiveSession? = null,
    val timeElapsed: Int? = null,
    val childName: String? = null,
    var monitorState: Int = 0,
    val lineData: LineData = LineData(),
    val respirationRate: Int = 0,
    val monitorStateUpdateTime: DateTime = DateTime.now(),
    val breathingUpdateTime: DateTime = DateTime.now(),
)
