/*
 * List row that shows a device's subject name and, from onClick, hands the bound device to the
 * delegate.
 */
package com.taldalio.mikucare.ui.viewholders

import android.view.View
import android.widget.TextView
import com.taldalio.mikucare.R
import com.taldalio.mikucare.models.Device

class DeviceViewHolder(itemView: View,
                       private val delegate: Delegate
) : MikuViewHolder(itemView) {
	interface Delegate {
		fun deviceClicked(device: Device)
	}

	private val nameTextView: TextView = itemView.findViewById(R.id.text_name)
	private var device: Device? = null

	override fun bindData(data: Any) {
		// The as? cast turns non-Device data into null, so the row reads "Unknown" and onClick
		// stays silent.
		this.device = data as? Device
		nameTextView.text = this.device?.subjectName ?: "Unknown"
	}

	override fun onClick(view: View) {
		this.device?.let {
			this.delegate.deviceClicked(it)
		}
	}
}
