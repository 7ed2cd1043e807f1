/*
 * Builds the banner view in code: a horizontal row with a square icon followed by a vertical
 * column of title and description. setData fills the texts and loads the icon from a URL with
 * Glide.
 */
package com.weltavex.baseplay_banner

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide

/** The banner: an icon beside a title and a description. */
class BaseplayBannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val icon = ImageView(context)
    private val title = TextView(context)
    private val description = TextView(context)

    init {
        gravity = Gravity.CENTER_VERTICAL
        // Converts 48 dp to pixels, so density 2.0 gives 96 px; toInt drops any fraction.
        val size = (48 * resources.displayMetrics.density).toInt()
        addView(icon, LayoutParams(size, size))
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        texts.addView(title)
        texts.addView(description)
        addView(texts)
    }

    fun setData(title: String, description: String, iconUrl: String) {
        this.title.text = title
        this.description.text = description
        Glide.with(this).load(iconUrl).into(icon)
    }
}
