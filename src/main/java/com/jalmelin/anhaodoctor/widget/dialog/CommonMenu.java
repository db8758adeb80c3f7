/*
 * Provides a generic picker popup with up to three wheels of string arrays, filled through
 * setData; a null array hides its wheel. The OK button reports the three wheel indexes to the
 * OnMenuSelectedListener, and the callers shown here map those indexes back onto their own arrays.
 * Those indexes therefore stay meaningful only while the arrays passed to setData stay unchanged.
 */
package com.jalmelin.anhaodoctor.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.widget.WheelView;
import com.jalmelin.anhaodoctor.widget.adapter.ArrayWheelAdapter;

public class CommonMenu extends AbstractPopupWindow implements View.OnClickListener {

	public interface OnMenuSelectedListener{
		void onMenuSelected(int pos1, int pos2, int pos3);
	}
	
	private TextView cancel;
	private TextView ok;
	private WheelView wheelView1;
	private WheelView wheelView2;
	private WheelView wheelView3;
	private OnMenuSelectedListener listener;
	private Context context;
	public CommonMenu(Context context) {
		super(context);
		this.context = context;
		View contentView = LayoutInflater.from(context).inflate(R.layout.layout_common_menu, null);
		cancel = (TextView)contentView.findViewById(R.id.layout_common_menu_cancel);
		ok = (TextView)contentView.findViewById(R.id.layout_common_menu_ok);
		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);
		
		wheelView1 = (WheelView)contentView.findViewById(R.id.layout_common_menu_wheelView1);
		// Each wheel shows five rows at a time.
		wheelView1.setVisibleItems(5);
		wheelView2 = (WheelView)contentView.findViewById(R.id.layout_common_menu_wheelView2);
		wheelView2.setVisibleItems(5);
		wheelView3 = (WheelView)contentView.findViewById(R.id.layout_common_menu_wheelView3);
		wheelView3.setVisibleItems(5);
		setContentView(contentView);
	}
	
	/**
	 * A non-null array makes its wheel visible with a fresh adapter and starts it at the middle
	 * index length / 2, so 5 items start at 2 and 6 items at 3; a null array sets the wheel to
	 * GONE.
	 */
	public void setData(String[] data1, String[] data2, String[] data3){
		if(data1 != null){
			wheelView1.setVisibility(View.VISIBLE);
			ArrayWheelAdapter<String> adapter1 = new ArrayWheelAdapter<String>(context, data1);
			wheelView1.setViewAdapter(adapter1);
			wheelView1.setCurrentItem(data1.length / 2);
		}else{
			wheelView1.setVisibility(View.GONE);
		}
		if(data2 != null){
			wheelView2.setVisibility(View.VISIBLE);
			ArrayWheelAdapter<String> adapter2 = new ArrayWheelAdapter<String>(context, data2);
			wheelView2.setViewAdapter(adapter2);
			wheelView2.setCurrentItem(data2.length / 2);
		}else{
			wheelView2.setVisibility(View.GONE);
		}
		if(data3 != null){
			wheelView3.setVisibility(View.VISIBLE);
			ArrayWheelAdapter<String> adapter3 = new ArrayWheelAdapter<String>(context, data3);
			wheelView3.setViewAdapter(adapter3);
			wheelView3.setCurrentItem(data3.length / 2);
		}else{
			wheelView3.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Works like the three-argument form except for where the first wheel starts.
	 */
	public void setData(String[] data1, String[] data2, String[] data3, int currentItem1){
		if(data1 != null){
			wheelView1.setVisibility(View.VISIBLE);
			ArrayWheelAdapter<String> adapter1 = new ArrayWheelAdapter<String>(context, data1);
			wheelView1.setViewAdapter(adapter1);
			// The index is applied only when at least one item follows it: with 3 items,
			// currentItem1 1 is used, but for 2 setCurrentItem is not called.
			if(data1.length > currentItem1 + 1)
				wheelView1.setCurrentItem(currentItem1);
		}else{
			wheelView1.setVisibility(View.GONE);
		}
		if(data2 != null){
			wheelView2.setVisibility(View.VISIBLE);
			ArrayWheelAdapter<String> adapter2 = new ArrayWheelAdapter<String>(context, data2);
			wheelView2.setViewAdapter(adapter2);
			wheelView2.setCurrentItem(data2.length / 2);
		}else{
			wheelView2.setVisibility(View.GONE);
		}
		if(data3 != null){
			wheelView3.setVisibility(View.VISIBLE);
			ArrayWheelAdapter<String> adapter3 = new ArrayWheelAdapter<String>(context, data3);
			wheelView3.setViewAdapter(adapter3);
			wheelView3.setCurrentItem(data3.length / 2);
		}else{
			wheelView3.setVisibility(View.GONE);
		}
	}
	
	public void setOnMenuSelectedListener(OnMenuSelectedListener choiceListener){
		this.listener = choiceListener;
	}

	@Override
	public void onClick(View v) {
		// While no listener is set, both buttons are ignored, cancel included.
		if(listener != null){
			switch (v.getId()) {
				case R.id.layout_common_menu_cancel:
					dismiss();
					break;
				case R.id.layout_common_menu_ok:
					// Hidden wheels are read too, so pos2 and pos3 are passed even when only one
					// wheel is shown, and listeners must ignore indexes for wheels they did not
					// fill.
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

	/**
	 * Gives callers direct access to the first wheel, for changes after setData.
	 */
	public WheelView getWheelView1() {
		return wheelView1;
	}
	
}
