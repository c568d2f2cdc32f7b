package com.fendevo.android.core.ui.adapters

interface ContentAdapter {
    /** A row of a list, wrapping one item. */
    interface Content<T> {
        fun getContent(): T
    }
}
