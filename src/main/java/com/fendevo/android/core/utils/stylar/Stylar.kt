package com.fendevo.android.core.utils.stylar

import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.annotation.StyleRes

/**
 * Applies a style resource to a view that already exists: its text appearance on a TextView, its
 * divider on a ListView and its background on any view.
 */
object Stylar {
    private val ATTRS = intArrayOf(android.R.attr.background, android.R.attr.divider)

    fun get() = this

    fun style(view: View, @StyleRes styleRes: Int) {
        if (view is TextView) {
            view.setTextAppearance(styleRes)
        }
        val attributes = view.context.obtainStyledAttributes(styleRes, ATTRS)
        if (attributes.hasValue(0)) {
            view.background = attributes.getDrawable(0)
        }
        if (view is ListView && attributes.hasValue(1)) {
            // a colour has no height of its own, so the list keeps its divider height
            val height = view.dividerHeight
            view.divider = attributes.getDrawable(1)
            view.dividerHeight = height
        }
        attributes.recycle()
    }
}
