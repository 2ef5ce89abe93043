/*
 * Holds the manage-subscription screen state. Every field has a default, so the no-argument
 * instance is the activity's initial state before the view model emits.
 */
package com.taldalio.mikucare.ui.v2.managesubscription

import com.taldalio.mikucare.ui.v2.careplussubscription.CarePlusSubscribeSelectionDataModel
import com.taldalio.mikucare.ui.v2.careplussubscription.SubscribeType

data class ManageSubscribeDataModel(
    val isYearSelected: Boolean = false,
    val subscribeType: SubscribeType = SubscribeType.MEMBERSHIP,
    val payment: String = "",
    val status: String? = null,
    val switchToYearlyAndSave: String? = null,
    val isActive: Boolean = false,
    val subscriptionPlatform: String = "android",
    val displayError: Boolean = false,
    val carePlusSubscribeSelectionDataModel: CarePlusSubscribeSelectionDataModel? = null
)
