/*
 * Binds a list of DoctorFilter entries to the rows of a two-level filter menu. First-level rows
 * show each entry's label plus its select_text, while second-level rows show the label plus a
 * check mark only on checked entries. The list type fixed at construction decides which indicator
 * a row uses: it is set once when a row is inflated, and the check mark is set again on every
 * bind.
 */
package com.jalmelin.anhaodoctor.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.DoctorFilter;

import java.util.List;

public class DoctorFilterAdapter extends BaseAdapter {

	public enum FilterType {
		Filter_Hos_Level, Filter_Section, Filter_Doc_Level
	}

	public enum Filter_ListView_Type {
		First_Filter_ListView, Second_Filter_ListView
	}

	private class ViewHolder {
		TextView tv_filter_classify;
		TextView tv_select;
		ImageView iv_select;
	}

	private List<DoctorFilter> filterList;
	private Context context;

	private Filter_ListView_Type listView_Type;

	public DoctorFilterAdapter(Context context, List<DoctorFilter> filterList, Filter_ListView_Type listView_Type) {
		this.context = context;
		this.filterList = filterList;
		this.listView_Type = listView_Type;
	}

	@Override
	public int getCount() {
		return filterList.size();
	}

	@Override
	public Object getItem(int position) {
		return filterList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_doctor_filter_item, null);
			holder = new ViewHolder();
			holder.tv_filter_classify = (TextView) convertView.findViewById(R.id.tv_filter_classify);
			holder.tv_select = (TextView) convertView.findViewById(R.id.tv_select);
			holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);

			// Setting the indicator here, only at inflation, holds for the first level because
			// binding never changes it; the second level sets iv_select again from isChecked on
			// every bind.
			switch (listView_Type) {
			case First_Filter_ListView:
				holder.iv_select.setVisibility(View.GONE);
				holder.tv_select.setVisibility(View.VISIBLE);
				break;
			case Second_Filter_ListView:
				holder.iv_select.setVisibility(View.VISIBLE);
				holder.tv_select.setVisibility(View.GONE);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The entry's select field fills the label on both levels.
		holder.tv_filter_classify.setText(filterList.get(position).select);

		switch (listView_Type) {
		case First_Filter_ListView:
			holder.tv_select.setText(filterList.get(position).select_text);
			break;
		case Second_Filter_ListView:

			// Both branches set the icon, so a recycled row never keeps a check mark from a
			// different entry.
			if (filterList.get(position).isChecked) {
				holder.iv_select.setVisibility(View.VISIBLE);
			} else {
				holder.iv_select.setVisibility(View.GONE);
			}
			break;
		}

		return convertView;
	}

}
