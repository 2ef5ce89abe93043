/*
 * Shows the no-access view when given true and sets it GONE otherwise, so it takes no layout space
 * while hidden.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import android.view.View

internal class NoAccessVisibilityHandler(
    private val noAccessView: View,
) : (Boolean) -> Unit {

    override fun invoke(showNoAccess: Boolean) {
        if (showNoAccess) {
            noAccessView.visibility = View.VISIBLE
        } else {
            noAccessView.visibility = View.GONE
        }
    }
}
