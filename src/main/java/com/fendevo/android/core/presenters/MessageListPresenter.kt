/*
 * Adds paging to the message list presenter: loadMoreItems fetches the next page.
 */
package com.fendevo.android.core.presenters

import com.fendevo.android.core.model.Message

interface MessageListPresenter : ItemListPresenter<Message> {
    fun loadMoreItems()
}
