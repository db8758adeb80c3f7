/*
 * Contract a WheelView relies on for item views, a filler view for empty positions, the item
 * count, and observer registration for data changes.
 */
package com.jalmelin.anhaodoctor.widget.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * an interface for WheelView adapters.
 *
 */

public interface WheelViewAdapter {

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);

    View getItem(int position,View convertView, ViewGroup parent);

    View getEmptyItem(int position,View convertView, ViewGroup parent);

    int getItemsCount();

}
