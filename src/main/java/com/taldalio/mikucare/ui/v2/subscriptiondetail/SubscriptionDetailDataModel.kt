/*
 * Holds the immutable display state for a subscription detail screen, with defaults describing an
 * active unlimited plan on monthly billing and sample text in the nullable fields.
 */
package com.taldalio.mikucare.ui.v2.subscriptiondetail

/**
 * As a data class, updates are made with copy(), and equality compares all ten fields.
 */
data class SubscriptionDetailDataModel(
    val deviceName: String = "",
    val isYearSelected: Boolean = false,
    val isUnlimitedSelected: Boolean = true,
    val payment: String = "",
    val status: String? = "Renews on xx.xx.xxxx",
    val isActive: Boolean = true,
    val switchToYearlyAndSave: String? = "Save $20",
    val activeSince: String? = "Active membership since 03/24/22",
    val nextPayment: String? = "08/24/22",
    val displayError: Boolean = false
)
