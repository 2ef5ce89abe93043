/*
 * Holds plan-selection state: the chosen plan, the billing period and two price maps keyed by
 * plan. isYearSelected picks which map price and savedPrice read, so flipping it swaps every shown
 * price at once.
 */
package com.taldalio.mikucare.ui.v2.careplussubscription

data class CarePlusSubscribeSelectionDataModel(
    val deviceName: String = "",
    val isDeviceOwner: Boolean = false,
    val isYearSelected: Boolean = false,
    val subscribeType: SubscribeType? = SubscribeType.MEMBERSHIP_30D_VIDEO,
    val subscriptionPlatform: String = "android",
    val displayError: Boolean = false,
    private val priceBundleYearly: Map<SubscribeType, Pair<String, String?>> = mapOf(),
    private val priceBundleMonthly: Map<SubscribeType, Pair<String, String?>> = mapOf()
) {
    // Only the device owner gets a CTA state; null hides it for everyone else
    val isCtaEnabled: Boolean?
        get() = if (isDeviceOwner) subscribeType != null else null

    /**
     * Takes the first string of the matching plan's pair, and returns null when that map has no
     * entry for the plan, as with the empty default maps.
     */
    fun price(subscribeType: SubscribeType): String? {
        return if (isYearSelected) priceBundleYearly[subscribeType]?.first else priceBundleMonthly[subscribeType]?.first
    }

    fun savedPrice(subscribeType: SubscribeType): String? {
        return if (isYearSelected) priceBundleYearly[subscribeType]?.second else priceBundleMonthly[subscribeType]?.second
    }
}
