/*
 * Settings card that inflates its own layout, fills icon and title through setData and restyles
 * itself in setEnabled: disabled cards hide the entry image and tint title and logo with the
 * Fossil colour, enabled ones use PureWhite.
 */
package com.taldalio.mikucare.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.taldalio.mikucare.R

class FragmentSettingsItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {
    
    val title: TextView
    
    val logo: ImageView
    
    val entry: ImageView
    
    init {
        // Inflating with this as root attaches the layout to the card and returns the card itself,
        // so the lookups on v search the inflated children.
        val v = View.inflate(context, R.layout.fragment_settings_item, this)
        title = v.findViewById(R.id.fragment_settings_item_title)
        logo = v.findViewById(R.id.fragment_settings_item_logo)
        entry = v.findViewById(R.id.fragment_settings_item_entry)
    }

    fun setData(@DrawableRes logoRes: Int,
               @StringRes titleRes: Int,
               onClickListener: OnClickListener) {
        title.setText(titleRes)
        logo.setImageResource(logoRes)
        // The listener is set on the whole card, not on the entry image.
        setOnClickListener(onClickListener)
    }
    
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        entry.visibility = if (enabled) View.VISIBLE else View.GONE
        val textColor = ContextCompat.getColor(context, if (enabled) R.color.PureWhite else R.color.Fossil)
        title.setTextColor(textColor)
        logo.setColorFilter(textColor)
    }

}
