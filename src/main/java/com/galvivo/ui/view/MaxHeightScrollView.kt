/*
 * Scroll view whose measured height never exceeds a maximum read by name from the dimension
 * resource com_galvivo_sdk_default_popup_scroll_max_height; every constructor loads that value
 * outside edit mode, and onMeasure applies it.
 */
package com.galvivo.ui.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.ScrollView
import com.galvivo.ui.Resource

class MaxHeightScrollView : ScrollView {
    /*
     * Internal
     */
    private val defaultHeight: Int = 200
    /**
     * Stays 0 in the layout editor, which caps the measured height at 0 there.
     */
    private var maxHeight: Int = 0

    /**
     * Constructors.
     */
    constructor(context: Context) : super(context) {
        if (!isInEditMode) {
            maxHeight = Resource.getDimensionPixelSize(context, "com_galvivo_sdk_default_popup_scroll_max_height")
        }
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (!isInEditMode) {
            init(context, attrs)
        }
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (!isInEditMode) {
            init(context, attrs)
        }
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        if (!isInEditMode) {
            init(context, attrs)
        }
    }

    /*
     * Internal methods
     */
    private fun init(context: Context, attrs: AttributeSet) {
        // attrs is not read, so every instance gets the same resource value.
        maxHeight = Resource.getDimensionPixelSize(context, "com_galvivo_sdk_default_popup_scroll_max_height")
    }

    /*
    * @override ScrollView
    */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is replaced by AT_MOST maxHeight, so the view is as tall as its
        // content up to the cap; for example, 500 px of content with a 300 px cap measures 300 and
        // scrolls, and the parent's own height limit is not applied.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))
    }
}
