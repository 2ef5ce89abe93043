/*
 * Holds the immutable state of the cancel flow. Its defaults describe the first step with no
 * choices or selections and serve as the Compose initial value.
 */
package com.taldalio.mikucare.ui.v2.cancelmembership

import com.taldalio.mikucare.models.CancelReason

data class CancelMembershipDataModel(
    val choices: List<CancelReason> = emptyList(),
    val currentStep: CancelStep = CancelStep.LossAccess,
    val selectedReasons: List<CancelReason> = emptyList(),
    val otherReason: String = "",
    val subscriptionName: String = "",
    val deviceName: String = ""
) {
    enum class CancelStep {
        LossAccess,
        Reasons,
        Confirm
    }
}
