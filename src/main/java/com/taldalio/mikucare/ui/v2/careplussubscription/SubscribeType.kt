/*
 * Lists the Care Plus plans, tying each to title, description and color resources and an optional
 * video-option string; the constants are also the keys of the price maps in
 * CarePlusSubscribeSelectionDataModel.
 */
package com.taldalio.mikucare.ui.v2.careplussubscription

import com.taldalio.mikucare.R

enum class SubscribeType(val title: Int, val videoOption: Int?, val color: Int, val description: Int) {
    /**
     * The only plan whose videoOption is null, so code reading that field must handle null here.
     */
    MEMBERSHIP(
        R.string.care_plus_subscribe_type_membership_title,
        null,
        R.color.JetBlack,
        R.string.care_plus_subscribe_type_membership_description
    ),
    MEMBERSHIP_30D_VIDEO(
        R.string.care_plus_subscribe_type_membership_30d_title,
        R.string.care_plus_subscribe_type_membership_30d_video_option,
        R.color.Azure,
        R.string.care_plus_subscribe_type_membership_30d_description
    ),
    MEMBERSHIP_1Y_VIDEO(
        R.string.care_plus_subscribe_type_membership_1y_title,
        R.string.care_plus_subscribe_type_membership_1y_video_option,
        R.color.Azure,
        R.string.care_plus_subscribe_type_membership_1y_description
    ),
    /**
     * Gets Ginger, while the 30-day and 1-year plans share Azure.
     */
    MEMBERSHIP_UNLIMITED_VIDEO(
        R.string.care_plus_subscribe_type_membership_unlimited_title,
        R.string.care_plus_subscribe_type_membership_unlimited_video_option,
        R.color.Ginger,
        R.string.care_plus_subscribe_type_membership_unlimited_description
    )
}
