/*
 * Shows up to three WheelView columns in a popup and reports the chosen positions when the user
 * confirms. Callers fill the columns with setData, where a null array hides its column, and
 * register an OnMenuSelectedListener. On the OK button, onClick reads each wheel's current item,
 * passes the three indexes on and dismisses; cancel only dismisses. Both buttons act only once a
 * listener is set.
 */
package com.jalmelin.anhaodoctor.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.widget.adapter.ArrayWheelAdapter;
import com.jalmelin.anhaodoctor.widget.dialog.AbstractPopupWindow;

public class CommonMenu  extends AbstractPopupWindow implements View.OnClickListener {
	
	private WheelView wheelView1, wheelView2, wheelView3;
	private TextView cancel, ok;
	
	private OnMenuSelectedListener listener;
	
	/**
	 * Kept for building the adapters in setData.
	 */
	private Context context;
	
	public interface OnMenuSelectedListener {
		/**
		 * 数值不做详细定义，直接返回选中的item编号
		 * @param index1
		 * @param index2
		 * @param index3
		 */
		void onMenuSelected(int index1, int index2, int index3);
	}
	
	public CommonMenu(Context context) {
		super(context);
		this.context = context;
		
		View root = LayoutInflater.from(context).inflate(R.layout.layout_common_menu, null);
		
		cancel = (TextView) root.findViewById(R.id.layout_common_menu_cancel);
		ok = (TextView) root.findViewById(R.id.layout_common_menu_ok);
		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);
		
		wheelView1 = (WheelView) root.findViewById(R.id.layout_common_menu_wheelView1);
		// Shows five rows of each wheel at once.
		wheelView1.setVisibleItems(5);
		
		wheelView2 = (WheelView) root.findViewById(R.id.layout_common_menu_wheelView2);
		wheelView2.setVisibleItems(5);
		
		wheelView3 = (WheelView) root.findViewById(R.id.layout_common_menu_wheelView3);
		wheelView3.setVisibleItems(5);
		
		setContentView(root);
	}
	
	/**
	 * Each wheel starts on its middle entry: five items select index 2, four items also select 2,
	 * and one item selects 0. Nothing here makes a column visible again, so a column hidden by
	 * null stays hidden on later calls.
	 */
	public void setData(String[] data1, String[] data2, String[] data3) {
		if(data1 != null) {
			ArrayWheelAdapter<String> adapter1 = new ArrayWheelAdapter<String>(context, data1);
			wheelView1.setViewAdapter(adapter1);
			wheelView1.setCurrentItem(data1.length / 2);
		} else {
			wheelView1.setVisibility(View.GONE);
		}
		
		if(data2 != null) {
			ArrayWheelAdapter<String> adapter2 = new ArrayWheelAdapter<String>(context, data2);
			wheelView2.setViewAdapter(adapter2);
			wheelView2.setCurrentItem(data2.length / 2);
		} else{
			wheelView2.setVisibility(View.GONE);
		}
		
		if(data3 != null) {
			ArrayWheelAdapter<String> adapter3 = new ArrayWheelAdapter<String>(context, data3);
			wheelView3.setViewAdapter(adapter3);
			wheelView3.setCurrentItem(data3.length / 2);
		} else {
			wheelView3.setVisibility(View.GONE);
		}
	}
	
	public void setOnMenuSelectedListener(OnMenuSelectedListener choiceListener) {
		this.listener = choiceListener;
	}
	
	@Override
	public void onClick(View v) {
		// Without a listener, neither button does anything, not even dismiss.
		if(listener != null)
		switch (v.getId()) {
		case R.id.layout_common_menu_cancel:
			dismiss();
			break;
			
		case R.id.layout_common_menu_ok:
			// Hidden columns are still read, so the listener receives an index for them too and
			// should ignore the columns it passed null for.
			int pos1 = wheelView1.getCurrentItem();
			int pos2 = wheelView2.getCurrentItem();
			int pos3 = wheelView3.getCurrentItem();
			
			listener.onMenuSelected(pos1, pos2, pos3);
			dismiss();
			break;

		default:
			break;
		}
		
	}

}
