/*
 * Each row view is inflated once, given a holder built through the holder class's View
 * constructor, and found again through the view's tag when the list recycles it. getView then lets
 * that holder fill the new or recycled view from the row at that position.
 */
package com.fendevo.android.core.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.fendevo.android.core.model.MenuEntry

/**
 * A list adapter that inflates the layout for each row and fills it through a holder of the given class.
 */
class ItemAdapter<T, C : ContentAdapter.Content<T>, H : ItemAdapter.ItemViewHolder<C>>(
    context: Context?, private val layout: Int, menu: MenuEntry?, rows: MutableList<C>, private val holderClass: Class<H>
) : ArrayAdapter<C>(context!!, layout, rows) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(layout, parent, false).apply {
            // Reflection needs a public constructor taking one View; without it getConstructor
            // throws on the first row.
            tag = holderClass.getConstructor(View::class.java).newInstance(this)
        }
        @Suppress("UNCHECKED_CAST")
        (view.tag as ItemViewHolder<C>).populateFrom(context, getItem(position)!!, position)
        return view
    }

    abstract class ItemViewHolder<C>(row: View) {
        abstract fun populateFrom(c: Context, row: C, position: Int)
    }
}
