package com.ralviria.ctrain_android.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * The image view of the zoom dialog, usable in layouts by this name.
 */
class CustomZoomImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr)
