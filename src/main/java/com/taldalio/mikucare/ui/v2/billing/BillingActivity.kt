/*
 * Base activity that, in onCreate, takes the application's shared billing client lifecycle and
 * registers it to observe this activity's lifecycle.
 */
package com.taldalio.mikucare.ui.v2.billing

import android.os.Bundle
import androidx.lifecycle.LifecycleObserver
import com.taldalio.mikucare.MikuApplication
import com.taldalio.mikucare.billing.BillingClientLifecycle
import com.taldalio.mikucare.ui.activities.MikuActivity

open class BillingActivity
    : MikuActivity()
{
    // Assigned in onCreate. Reading it before super.onCreate has run throws
    // UninitializedPropertyAccessException.
    protected lateinit var billingClientLifecycle: BillingClientLifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        billingClientLifecycle = (application as MikuApplication).billingClientLifecycle
        lifecycle.addObserver(billingClientLifecycle as LifecycleObserver)
    }
}
