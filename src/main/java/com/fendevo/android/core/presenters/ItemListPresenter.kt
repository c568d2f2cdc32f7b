package com.fendevo.android.core.presenters

import com.fendevo.android.core.ui.fragment.item.ItemListFragment

interface ItemListPresenter<T> {
    /** Loads the first items into the fragment. */
    fun start(fragment: ItemListFragment<T, *>)
}
