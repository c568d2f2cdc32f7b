/*
 * Binds one message to a standard list cell, showing its title, the date and time, a push icon,
 * read or unread styling, and a thumbnail. Every visual state is set on both branches, so a
 * recycled row never keeps the previous message's icon, style or image.
 */
package com.fendevo.android.core.ui.fragment.item

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.codingdutchmen.incrowd.android.framework.utils.DateTimeUtils
import com.fendevo.android.core.R
import com.fendevo.android.core.ui.adapters.ItemAdapter
import com.fendevo.android.core.utils.stylar.Stylar
import com.nostra13.universalimageloader.core.ImageLoader

class MessageViewHolder(row: View) : ItemAdapter.ItemViewHolder<MessageListFragment.MessageContent>(row) {
    private val title: TextView = row.findViewById(R.id.title)
    private val subtitle: TextView = row.findViewById(R.id.subtitle)
    private val thumbnail: ImageView = row.findViewById(R.id.thumbnail)
    private val pushIcon: ImageView = row.findViewById(R.id.push_icon)

    override fun populateFrom(c: Context, row: MessageListFragment.MessageContent, position: Int) {
        title.text = row.content.title
        val dateString = DateTimeUtils.stringFromDate(c, row.content.publishDate, DateTimeUtils.DateFormatOption.FORMAT_OPTION_LONG)
        val timeString = DateTimeUtils.timeStringFromDate(c, row.content.publishDate)
        // Joins the long-format date and the time with a single space.
        subtitle.text = "$dateString $timeString"

        // GONE also frees the icon's space in the layout.
        pushIcon.visibility = if (row.content.wasPush()) View.VISIBLE else View.GONE

        // Both views are restyled each time, so a row reused from a read message does not stay
        // dimmed for an unread one.
        if (row.content.flagMarkedAsRead) {
            Stylar.get().style(title, R.style.Text_Message_Cell_Title_Read)
            Stylar.get().style(subtitle, R.style.Text_Message_Cell_Subtitle_Read)
        } else {
            Stylar.get().style(title, R.style.Text_Message_Cell_Title_Unread)
            Stylar.get().style(subtitle, R.style.Text_Message_Cell_Subtitle_Unread)
        }

        // Display thumbnail if we have one
        if (!TextUtils.isEmpty(row.content.thumbnailHash)) {
            // The hash string is passed to ImageLoader as the image URI, and the image loads
            // asynchronously into the thumbnail.
            ImageLoader.getInstance().displayImage(row.content.thumbnailHash, thumbnail)
        } else {
            // Cancelling the row's pending load and setting the placeholder stop a recycled row
            // from showing the previous message's image.
            ImageLoader.getInstance().cancelDisplayTask(thumbnail)
            thumbnail.setImageResource(R.drawable.tinted_placeholder_list_message)
        }
    }
}
