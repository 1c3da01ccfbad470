/*
 * Adapts a possibly null List for an AdapterView. The count and the items come straight from the
 * list, and the row id is the position. Every getView call asks the subclass for a fresh
 * ItemViewHolder, creates its view and then binds the item.
 */
package com.tortador.mr100.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a List; each row comes from the ItemViewHolder that createViewHolder gives.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    private List<T> data;

    public BaseListAdapter(List<T> data) {
        this.data = data;
    }

    /**
     * Only the reference is swapped. The list view shows the new data after notifyDataSetChanged.
     */
    public void setData(List<T> data) {
        this.data = data;
    }

    public abstract ItemViewHolder<T> createViewHolder(int position);

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so every call creates a new row.
        ItemViewHolder<T> holder = createViewHolder(position);
        View view = holder.createView(parent);
        holder.bind(getItem(position));
        return view;
    }
}
