/*
 * Binds one message to a bar-style row by tinting the background image and the title text with
 * colours from two resource arrays, picked by row position so the colours repeat down the list.
 */
package com.fendevo.android.core.ui.fragment.item

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.fendevo.android.core.R
import com.fendevo.android.core.ui.adapters.ItemAdapter

class BarViewHolder(row: View) : ItemAdapter.ItemViewHolder<MessageListFragment.MessageContent>(row) {
    private val background: ImageView = row.findViewById(R.id.background)
    private val title: TextView = row.findViewById(R.id.title)

    override fun populateFrom(c: Context, row: MessageListFragment.MessageContent, position: Int) {
        val colorArray: IntArray = c.resources.getIntArray(R.array.ColorArray_Message_Bar_Cell_Background)
        // used to modulo with the background color array so we don't overrun the Indexed contents
        val colorCount: Int = colorArray.size
        // With a five-colour array, position 7 gets index 7 % 5 = 2, position 5 wraps back to
        // index 0.
        val lightColor: Int = colorArray[position % colorCount]

        // SRC_ATOP paints the colour only over the image's non-transparent pixels.
        background.setColorFilter(lightColor, PorterDuff.Mode.SRC_ATOP)

        val colorArrayTitle: IntArray = c.resources.getIntArray(R.array.ColorArray_Message_Bar_Cell_Title)
        // The title array wraps by its own length, so it may cycle at a different rate from the
        // background.
        title.setTextColor(colorArrayTitle[position % colorArrayTitle.size])

        title.text = row.content.title
    }
}
