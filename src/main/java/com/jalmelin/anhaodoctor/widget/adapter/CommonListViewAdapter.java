package com.jalmelin.anhaodoctor.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * One adapter for every simple list: the caller's LineCreator finds the row's views once and binds
 * each item. The list is kept by reference, so callers change it in place and then call
 * notifyDataSetChanged.
 */
public class CommonListViewAdapter extends BaseAdapter {

	/**
	 * Base for the per-row holders; callers extend it with their own view fields.
	 */
	public static class ViewHolder {
	}

	public interface LineCreator {
		/**
		 * Called once per inflated row. The returned holder is stored as the row's tag.
		 */
		ViewHolder initView(View convertView);

		void initData(int position, ViewHolder holder, Object data);
	}

	private Context context;
	private int itemLayoutResId;
	private List<Object> data;
	private LineCreator creator;

	public CommonListViewAdapter(Context context, int itemLayoutResId, List<Object> data, LineCreator creator) {
		this.context = context;
		this.itemLayoutResId = itemLayoutResId;
		this.data = data;
		this.creator = creator;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(itemLayoutResId, parent, false);
			holder = creator.initView(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		creator.initData(position, holder, data.get(position));
		return convertView;
	}
}
