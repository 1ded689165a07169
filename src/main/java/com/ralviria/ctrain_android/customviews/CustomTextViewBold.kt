package com.ralviria.ctrain_android.customviews

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

/**
 * A text view of the app's layouts that draws its text bold.
 */
class CustomTextViewBold @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : TextView(context, attrs, defStyleAttr) {

    init {
        // This keeps any typeface set from the layout attributes and only adds the bold style.
        setTypeface(typeface, Typeface.BOLD)
    }
}
