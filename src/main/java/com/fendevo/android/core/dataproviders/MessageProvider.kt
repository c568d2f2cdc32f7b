package com.fendevo.android.core.dataproviders

import com.fendevo.android.core.model.Message

/**
 * The app's messages, handed out a page at a time.
 */
class MessageProvider {
    private val messages = ArrayList<Message>()

    fun addMessages(added: Collection<Message>) {
        messages.addAll(added)
    }

    /** Hands the callback the messages of that page, counted from 0; past the end the page is empty. */
    fun getMessages(page: Int, callback: Callback<List<Message>>) {
        callback.onSuccess(messages.drop(page * PAGE_SIZE).take(PAGE_SIZE))
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
