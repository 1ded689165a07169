package com.ralviria.ctrain_android.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * A text view of the app's layouts, usable in them by this name.
 */
class CustomTextViewQueen @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : TextView(context, attrs, defStyleAttr)
