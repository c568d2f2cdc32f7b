/*
 * Shows messages in a list that has two modes, a standard one and "bar", chosen by
 * getLayoutExtra(). The mode decides the list style, the cell layout, the view holder class, and
 * whether items are sorted before they reach the adapter. The presenter is built from the shared
 * MessageProvider and is asked for more items as the list scrolls. Each Message is wrapped in a
 * MessageContent, which the view holders unwrap to bind rows.
 */
package com.fendevo.android.core.ui.fragment.item

import android.os.Bundle
import android.view.View

import com.fendevo.android.core.R
import com.fendevo.android.core.app.DataProviderHolder
import com.fendevo.android.core.dataproviders.MessageProvider
import com.fendevo.android.core.model.Message
import com.fendevo.android.core.presenters.ItemListPresenter
import com.fendevo.android.core.presenters.MessageListPresenter
import com.fendevo.android.core.presenters.impl.MessageListPresenterImpl
import com.fendevo.android.core.ui.adapters.ContentAdapter
import com.fendevo.android.core.ui.adapters.ItemAdapter
import com.fendevo.android.core.utils.InfiniteScrollListener
import com.fendevo.android.core.utils.stylar.Stylar

open class MessageListFragment : ItemListFragment<Message, MessageListFragment.MessageContent>() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setEmptyText(getString(R.string.messages_empty))
                listView.setOnScrollListener(object : InfiniteScrollListener() {
                    override fun onLoadMore() {
                        presenter.loadMoreItems()
                    }
                })

        // Any extra other than "bar", including null, gets the standard style.
        if (getLayoutExtra() != "bar") {
            Stylar.get().style(listView, R.style.List_Message)
        } else {
            Stylar.get().style(listView, R.style.List_Message_Bar)
        }
    }

    override fun getPresenter(): MessageListPresenter {
        // Throws ClassCastException if the presenter is not a MessageListPresenter.
        return super.getPresenter() as MessageListPresenter
    }

    override fun createPresenter(): ItemListPresenter<Message> {
        return MessageListPresenterImpl(DataProviderHolder.getInstance().get(MessageProvider::class.java), menu)
    }

    /**
     * The adapter starts empty, and the layout and holder class must match, since each holder
     * looks up its own view ids in the inflated cell.
     */
    override fun createAdapter(): ItemAdapter<Message, MessageContent, out ItemAdapter.ItemViewHolder<MessageContent>> {
        if (getLayoutExtra() != "bar") {
            return ItemAdapter(activity, R.layout.cell_message, menu, ArrayList<MessageContent>(),
                    MessageViewHolder::class.java)
        } else {
            return ItemAdapter(activity, R.layout.cell_message_bar, menu, ArrayList<MessageContent>(),
                    BarViewHolder::class.java)
        }
    }

    override fun convertToContentRows(messages: List<Message>?): List<MessageContent> {
        // A null list becomes an empty list, never null.
        return messages?.map { MessageContent(it) } ?: emptyList()
    }

    override fun setContent(items: List<Message>) {
        if (getLayoutExtra() =="bar") {
            // Sorts by weight, then title, then publish date, e.g. two weight-1 messages titled
            // "B" and "A" show as A then B.
            super.setContent(items.sortedWith(compareBy({ it.weight }, { it.title }, { it.publishDate })))
        } else {
            super.setContent(items)
        }
    }

    /**
     * content is a var visible in the module so the holders can read it directly.
     */
    class MessageContent(internal var content: Message) : ContentAdapter.Content<Message> {
        override fun getContent(): Message = content
    }
}
