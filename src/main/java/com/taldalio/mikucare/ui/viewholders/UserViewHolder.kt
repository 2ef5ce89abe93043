/*
 * Shows a user's name and avatar in a list row and passes taps to a delegate with the bound user.
 */
package com.taldalio.mikucare.ui.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.taldalio.mikucare.R
import com.taldalio.mikucare.models.User

class UserViewHolder(itemView: View,
					 private val delegate: Delegate
) : MikuViewHolder(itemView) {
	interface Delegate {
		fun profileClicked(user: User)
	}

	private val nameTextView: TextView = itemView.findViewById(R.id.text_name)
	private val avatarView: ImageView = itemView.findViewById(R.id.iv_avatar)
	private var user: User? = null

	override fun bindData(data: Any) {
		// A non-User value leaves user null: the name is cleared, the default avatar shows and
		// clicks are ignored.
		this.user = data as? User
		nameTextView.text = this.user?.name()

		// Skipping the memory cache makes every bind reload the avatar.
		this.user?.profileImageURL?.let { url ->
			Glide.with(itemView.context)
				.load(url)
				.fitCenter()
				.circleCrop()
				.skipMemoryCache(true)
				.into(avatarView)
		} ?: kotlin.run {
			avatarView.setImageResource(R.drawable.account_user_avatar)
		}
	}

	override fun onClick(view: View) {
		this.user?.let {
			this.delegate.profileClicked(it)
		}
	}
}
