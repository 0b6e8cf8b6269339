/*
 * Turns every ordinary space in text passed to setText into a no-break space (U+00A0) before
 * passing it on, so the line breaker cannot break at those spaces; because the text goes through
 * toString(), spans are not kept.
 */
package com.galvivo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView

class CharacterWrapTextView: AppCompatTextView {
    /**
     * Constructors.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /*
     * @override TextView
     */
    override fun setText(text: CharSequence, type: TextView.BufferType) {
        super.setText(text.toString().replace(" ", "\u00A0"), type)
    }
}
