/*
 * A message as the list shows it; the push flag stays private and is read only through wasPush.
 */
package com.fendevo.android.core.model

import java.util.Date

class Message(
    val title: String?,
    val publishDate: Date,
    val weight: Int? = null,
    val thumbnailHash: String? = null,
    val flagMarkedAsRead: Boolean = false,
    private val push: Boolean = false
) {
    fun wasPush() = push
}
