/*
 * Row contract for BaseListAdapter. getView calls createView first, then bind with the row's item.
 */
package com.tortador.mr100.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * One list row: supplies the row's View and shows an item in it.
 */
public interface ItemViewHolder<T> {

    View createView(ViewGroup parent);

    void bind(T item);
}
