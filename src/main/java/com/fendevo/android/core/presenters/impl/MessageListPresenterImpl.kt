/*
 * start binds the fragment and resets the page counter and the gathered messages before loading
 * page 0; each later loadMoreItems asks the provider for the page after the last one that held
 * messages. The provider answers through a callback, which this class turns into fragment updates.
 */
package com.fendevo.android.core.presenters.impl

import com.fendevo.android.core.app.IncrowdException
import com.fendevo.android.core.dataproviders.Callback
import com.fendevo.android.core.dataproviders.MessageProvider
import com.fendevo.android.core.model.MenuEntry
import com.fendevo.android.core.model.Message
import com.fendevo.android.core.presenters.MessageListPresenter
import com.fendevo.android.core.ui.fragment.item.ItemListFragment

/**
 * Loads the provider's messages page by page and hands the fragment the whole list each time.
 */
class MessageListPresenterImpl(private val provider: MessageProvider, menu: MenuEntry?) : MessageListPresenter {
    private var fragment: ItemListFragment<Message, *>? = null
    private val messages = ArrayList<Message>()
    /**
     * Index of the next page to ask for; it grows only when a page came back with messages.
     */
    private var page = 0

    override fun start(fragment: ItemListFragment<Message, *>) {
        this.fragment = fragment
        messages.clear()
        page = 0
        loadMoreItems()
    }

    override fun loadMoreItems() {
        provider.getMessages(page, object : Callback<List<Message>>() {
            override fun onSuccess(data: List<Message>?) {
                // An empty page, as past the provider's end, leaves page unchanged, so the next
                // call asks for the same page again and picks up messages added since.
                if (!data.isNullOrEmpty()) {
                    page++
                    messages.addAll(data)
                    // The fragment gets the whole gathered list each time, since setContent clears
                    // its adapter first.
                    fragment?.setContent(messages)
                }
            }

            override fun onError(exception: IncrowdException) {
                // An error only replaces the empty text; rows already shown stay.
                fragment?.setEmptyText(exception.message)
            }
        })
    }
}
