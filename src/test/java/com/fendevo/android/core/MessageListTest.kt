/*
 * Checks the message list ExampleActivity shows by default: row contents and styles, the empty
 * text, paging on scroll, and the "bar" layout's order and colours. Messages go straight into the
 * process-wide MessageProvider from DataProviderHolder, which the list reads when the activity
 * starts, so each test fills it before start and the @Before hook empties it first. Rows are built
 * by calling the adapter's getView directly, without scrolling them into view.
 */
package com.fendevo.android.core

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.fendevo.android.core.app.DataProviderHolder
import com.fendevo.android.core.dataproviders.MessageProvider
import com.fendevo.android.core.example.ExampleActivity
import com.fendevo.android.core.model.Message
import com.fendevo.android.core.ui.fragment.item.MessageListFragment
import com.nostra13.universalimageloader.core.ImageLoader

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MessageListTest {
    /**
     * A getter, so after the holder is emptied getOrPut creates and returns a fresh provider.
     */
    private val provider get() = DataProviderHolder.getInstance().get(MessageProvider::class.java)
    /**
     * Dates 86,400,000 ms apart, one day, so nextDay sorts after day.
     */
    private val day = Date(1_700_000_000_000)
    private val nextDay = Date(1_700_086_400_000)

    /**
     * Reaches the holder's private map by reflection, since the holder itself only offers get.
     */
    @Before
    fun emptyTheProvider() {
        // the provider lives as long as the process; each test starts without messages
        val providers = DataProviderHolder::class.java.getDeclaredField("providers").apply { isAccessible = true }
        (providers.get(DataProviderHolder.getInstance()) as MutableMap<*, *>).clear()
    }

    /**
     * Without a layout the list uses its plain rows; "bar" switches to bar rows.
     */
    private fun start(layout: String? = null): ListView {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, Intent().putExtra("layout", layout)).setup().get()
        // Lets the fragment's view come up and its presenter load page 0.
        shadowOf(Looper.getMainLooper()).idle()
        return (activity.supportFragmentManager.findFragmentById(android.R.id.content) as MessageListFragment).listView
    }

    /**
     * A new view each time, since no recycled view is passed.
     */
    private fun row(list: ListView, position: Int) = list.adapter.getView(position, null, list)

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id)

    @Test
    fun rowsShowTitleDateTimePushThumbnailAndReadStyle() {
        // The first is read and not pushed; the second is pushed, unread and has a thumbnail URI.
        provider.addMessages(listOf(Message("Read", day, flagMarkedAsRead = true),
            Message("Pushed", day, thumbnailHash = "file:///thumbnail.png", push = true)))
        val list = start()
        val context = list.context
        assertEquals(context.getColor(R.color.divider), (list.divider as ColorDrawable).color)

        val read = row(list, 0)
        assertEquals("Read", text(read, R.id.title).text)
        // The long date and the time joined by a space, from the same DateFormat calls
        // DateTimeUtils makes.
        val dateTime = DateFormat.getLongDateFormat(context).format(day) + " " + DateFormat.getTimeFormat(context).format(day)
        assertEquals(dateTime, text(read, R.id.subtitle).text.toString())
        assertEquals(View.GONE, read.findViewById<View>(R.id.push_icon).visibility)
        assertEquals(context.getColor(R.color.text_read), text(read, R.id.title).currentTextColor)
        // A TextView without a typeface counts as normal.
        assertEquals(Typeface.NORMAL, text(read, R.id.subtitle).typeface?.style ?: Typeface.NORMAL)
        val placeholder = read.findViewById<ImageView>(R.id.thumbnail).drawable
        // Without a thumbnail the row shows the placeholder drawable.
        assertEquals(R.drawable.tinted_placeholder_list_message, shadowOf(placeholder).createdFromResId)

        val pushed = row(list, 1)
        assertEquals(View.VISIBLE, pushed.findViewById<View>(R.id.push_icon).visibility)
        // Unread titles are black and their subtitles bold.
        assertEquals(context.getColor(R.color.black), text(pushed, R.id.title).currentTextColor)
        assertEquals(Typeface.BOLD, text(pushed, R.id.subtitle).typeface.style)
        val thumbnail = pushed.findViewById<ImageView>(R.id.thumbnail)
        // ImageLoader keys a loading view by the image's URI and size
        assertEquals("file:///thumbnail.png_48x48", ImageLoader.getInstance().getLoadingUriForView(thumbnail))
        // recycled for a message without a thumbnail, the row's pending load is cancelled
        list.adapter.getView(0, pushed, list)
        assertEquals(null, ImageLoader.getInstance().getLoadingUriForView(thumbnail))
    }

    @Test
    fun noMessagesShowTheEmptyText() {
        // An empty provider gives an empty page 0, so the list gets no rows and its empty view
        // shows.
        val list = start()
        val empty = list.emptyView as TextView
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(list.context.getString(R.string.messages_empty), empty.text)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageUntilThereIsNone() {
        // 25 messages: a full page of 20 and a short page of 5.
        provider.addMessages((1..MessageProvider.PAGE_SIZE + 5).map { Message("Message $it", day) })
        val list = start()
        // Only page 0 is loaded at start.
        assertEquals(MessageProvider.PAGE_SIZE, list.adapter.count)

        // The first scroll to the end loads the last 5; the second can only reach the empty page
        // 2, so the count stays 25.
        repeat(2) {
            list.setSelection(list.adapter.count - 1)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(MessageProvider.PAGE_SIZE + 5, list.adapter.count)
        }
        // Row 24 holds message 25, so page order is kept.
        assertEquals("Message ${MessageProvider.PAGE_SIZE + 5}", text(row(list, MessageProvider.PAGE_SIZE + 4), R.id.title).text)
    }

    @Test
    fun barRowsSortByWeightTitleAndDateWithColoursCyclingByPosition() {
        // Weights 2, 2, null, 2 and 2 with titles B, A, C, A and null; the two A's differ only in
        // date.
        provider.addMessages(listOf(Message("B", day, 2), Message("A", nextDay, 2), Message("C", day, null),
            Message("A", day, 2), Message(null, day, 2)))
        val list = start("bar")
        val context = list.context
        // The bar style swaps the divider for a transparent one.
        assertEquals(context.getColor(android.R.color.transparent), (list.divider as ColorDrawable).color)

        val titles = (0 until list.adapter.count).map { text(row(list, it), R.id.title).text.toString() }
        // The message without weight comes first, the null title shows as empty and sorts before
        // A, and equal weight and title fall back to date.
        assertEquals(listOf("C", "", "A", "A", "B"), titles)
        val firstA = list.adapter.getItem(2) as MessageListFragment.MessageContent
        // The earlier of the two A's comes first.
        assertEquals(day, firstA.getContent().publishDate)

        val backgrounds = context.resources.getIntArray(R.array.ColorArray_Message_Bar_Cell_Background)
        val titleColours = context.resources.getIntArray(R.array.ColorArray_Message_Bar_Cell_Title)
        for (position in listOf(0, 2, 3, 4)) {
            val row = row(list, position)
            // Colours cycle by position modulo the array size.
            val index = position % backgrounds.size
            // The background image is tinted with a SRC_ATOP filter of the cycled colour.
            assertEquals(PorterDuffColorFilter(backgrounds[index], PorterDuff.Mode.SRC_ATOP),
                row.findViewById<ImageView>(R.id.background).colorFilter)
            assertEquals(titleColours[index], text(row, R.id.title).currentTextColor)
        }
        // Pins the third background colour to a named colour resource.
        assertEquals(context.getColor(R.color.bar_amber), backgrounds[2])
    }
}
