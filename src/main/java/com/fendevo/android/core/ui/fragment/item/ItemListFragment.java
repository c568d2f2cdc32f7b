/*
 * Subclasses supply the presenter, the adapter and the conversion from items to rows;
 * onViewCreated installs the adapter and then starts the presenter, which calls back setContent
 * with items. The presenter is made once and kept for the fragment's lifetime, while a new adapter
 * is made every time the view is created.
 */
package com.fendevo.android.core.ui.fragment.item;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.fendevo.android.core.model.MenuEntry;
import com.fendevo.android.core.presenters.ItemListPresenter;
import com.fendevo.android.core.ui.adapters.ContentAdapter;
import com.fendevo.android.core.ui.adapters.ItemAdapter;

import java.util.List;

/**
 * A list of items that its presenter loads, shown as rows of content through an ItemAdapter. The menu
 * entry that opened it comes in the argument EXTRA_MENU.
 */
public abstract class ItemListFragment<T, C extends ContentAdapter.Content<T>> extends ListFragment {
    public static final String EXTRA_MENU = "EXTRA_MENU";

    private ItemListPresenter<T> presenter;
    private ItemAdapter<T, C, ? extends ItemAdapter.ItemViewHolder<C>> adapter;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter has to exist before start, because a presenter may call setContent at once,
        // as the message presenter does with its provider's synchronous callback.
        adapter = createAdapter();
        setListAdapter(adapter);
        getPresenter().start(this);
    }

    public MenuEntry getMenu() {
        // Null when the fragment has no arguments or nothing under EXTRA_MENU.
        return getArguments() == null ? null : (MenuEntry) getArguments().getSerializable(EXTRA_MENU);
    }

    public String getLayoutExtra() {
        MenuEntry menu = getMenu();
        // Also null when the entry has no "layout" key or holds it as null.
        return menu == null ? null : menu.getExtras().get("layout");
    }

    public ItemListPresenter<T> getPresenter() {
        // Made on first use, so a subclass may call getPresenter before onViewCreated.
        if (presenter == null) {
            presenter = createPresenter();
        }
        return presenter;
    }

    protected abstract ItemListPresenter<T> createPresenter();

    protected abstract ItemAdapter<T, C, ? extends ItemAdapter.ItemViewHolder<C>> createAdapter();

    protected abstract List<C> convertToContentRows(List<T> items);

    public void setContent(List<T> items) {
        // Replaces every row with the converted list, so callers pass all items to show, not only
        // new ones; ArrayAdapter's clear and addAll each notify the list by default.
        adapter.clear();
        adapter.addAll(convertToContentRows(items));
    }
}
