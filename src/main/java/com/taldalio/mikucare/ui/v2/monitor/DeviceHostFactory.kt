/*
 * Builds a Repository.DeviceHost from two nullable strings, passing both through in the same order
 * with nulls kept.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.libs.Repository

private object DeviceHostFactory : Function2<String?, String?, Repository.DeviceHost> {
    override fun invoke(first: String?, second: String?): Repository.DeviceHost {
        return Repository.DeviceHost(first, second)
    }
}
