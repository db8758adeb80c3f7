/*
 * Shows a drop-down list of subscription categories with one row highlighted as checked.
 * initListView takes a combined list with the system entries first, resets every Category's
 * checked flag and binds the rows through CommonListViewAdapter. A row's text color follows its
 * checked flag, and a touch listener recolors rows as soon as they are touched. A click marks that
 * row checked, dismisses the popup and reports the position with "sys" or "my", depending on
 * whether it falls before sysListSize.
 */
package com.jalmelin.anhaodoctor.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.Category;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表中展示系统级别的订阅项和用户订阅的订阅项
 *
 */
public class FilterSubscribtionDialog extends AbstractPopupWindow implements AdapterView.OnItemClickListener{
	
	private ListView listview;
	//自定义适配器
	private CommonListViewAdapter adapter;
	//System和MY的分割线的position
	private int sysListSize;
	//未被选中时的字体颜色
	private final int defaultColor;
	//被选中时的字体颜色
	private final int checkedColor;
	/**
	 * Every element is cast to Category, so the list must hold only Category objects.
	 */
	private List<Object> categoryList;
	/**
	 * Used only as the loop variable in resetData.
	 */
	private Category sCategory;
	private SubscriptionListViewItemClick subscriptionListViewItemClick;
	private Context context;

	public FilterSubscribtionDialog(Context context) {
		super(context);
		this.context = context;
		checkedColor = context.getResources().getColor(R.color.app_color);
		defaultColor = context.getResources().getColor(R.color.white);
		setAnim(false);
		View popLayout = LayoutInflater.from(context).inflate(R.layout.popupwindows_subscription_filter_listview, null);
		listview = (ListView) popLayout.findViewById(R.id.listView1);
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dropdown_list_bg));
		setFocusable(true);
		setContentView(popLayout);
		//设置宽度
		setWidth((int) (SysUtils.getScreenSize(context)[0] * 0.5));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Must run before any row is clicked, because onItemClick and resetData use the list and
	 * adapter set here.
	 */
	public void initListView(final List<Object> categoryList, int sysListSize, int  myListSize){
		this.sysListSize = sysListSize;
		//初始化checked全被false
		for (int i = 0; i < categoryList.size(); i++) {
			Category category = (Category) categoryList.get(i);
			category.checked = false;
		}
		//当长度长于6个时，设置listview长度，以显示滚动条
		if (categoryList.size() > 6) {
			// More than six rows switch from wrap-content to a fixed height of 0.8 times the same
			// screen value, so the list scrolls instead of growing.
			setHeight((int) (SysUtils.getScreenSize(context)[0] * 0.8));
		}
		this.categoryList = categoryList;
		adapter = new CommonListViewAdapter(context, 
				R.layout.layout_subscription_dialog_listview_item, categoryList, new CommonListViewAdapter.LineCreator() {
			private ItemViewHolder viewHolder;
			private Category category;
			// Collects the TextView from every initData call so the touch listener can reset all
			// of them; when views are recycled, the same TextView can be added more than once.
			private List<TextView> textviews = new ArrayList<TextView>();
			
			@Override
			public CommonListViewAdapter.ViewHolder initView(View convertView) {
				viewHolder = new ItemViewHolder();
				viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				return viewHolder;
			}
			/**
			 *  数据绑定处理
			 *   如果当前项为选中状态，其字体颜色改变，其他项文字变为默认颜色
			 */
			@Override
			public void initData(int pos, CommonListViewAdapter.ViewHolder holder, Object data) {
				viewHolder = (ItemViewHolder) holder;
				category = (Category) data;
				viewHolder.tv_content.setText(category.catname);
				
				// The color is set again on each bind, so a recycled view does not keep the color
				// of a previous row.
				if (category.checked) {
					viewHolder.tv_content.setTextColor(checkedColor);
				}else{
					viewHolder.tv_content.setTextColor(defaultColor);
				}
				textviews.add(viewHolder.tv_content);
				// Each bind attaches a new touch listener that shares the same textviews list.
				viewHolder.tv_content.setOnTouchListener(new MOnTouchListener(textviews));
			}
		});
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// resetData runs first, so the adapter already shows the new checked row the next time the
		// popup opens.
		resetData(position);
		this.dismiss();
		// With sysListSize 3, positions 0 to 2 report "sys" and position 3 onward "my"; the
		// position is the index in the whole list, not within its group.
		if (position < sysListSize) {
			//System type
			subscriptionListViewItemClick.callback(position, "sys");
		}else {
			//My type
			subscriptionListViewItemClick.callback(position, "my");
		}
	}
	//list点击后回调
	public void setSubscriptionItemClick(SubscriptionListViewItemClick subscriptionListViewItemClick) {
		// Must be set before any row is clicked, because onItemClick calls it without a null
		// check.
		this.subscriptionListViewItemClick = subscriptionListViewItemClick;
		
	}
	//将被点击的item的checked设置为true，其他设置为false
	private void resetData(int position) {
		// Leaves only the Category at position checked, and notifyDataSetChanged makes initData
		// recolor every row.
		for (int i = 0; i < categoryList.size(); i++) {
			sCategory = (Category) categoryList.get(i);
			if (position == i) {
				sCategory.checked = true;
			}else {
				sCategory.checked = false;
			}
		}
		adapter.notifyDataSetChanged();
	}

	public interface SubscriptionListViewItemClick{
		void callback(int position, String type);
	}
	
	private class ItemViewHolder extends CommonListViewAdapter.ViewHolder{
		TextView tv_content;
	}
	
	/**
	 * 当点击的时候设置文字颜色为选中颜色，其他回复原状
	 *
	 */
	private class MOnTouchListener implements View.OnTouchListener{
		private List<TextView> textviews;
		
		public MOnTouchListener(List<TextView> textviews) {
			this.textviews = textviews;
			
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every collected row goes back to the default color and the touched one gets the
			// checked color, before any click is handled.
			for (int i = 0; i < textviews.size(); i++) {
				textviews.get(i).setTextColor(defaultColor);
			}
			TextView tv = (TextView) v;
			tv.setTextColor(checkedColor);
			// Returning false leaves the event unconsumed, so normal touch handling continues and
			// the row click can still reach onItemClick.
			return false;
		}
		
	}
}
