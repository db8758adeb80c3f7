/*
 * Offers an hour wheel and a minute wheel through CommonMenu, and the TimeType passed at
 * construction fixes the hour range. initPopupwindow must be called afterwards: it loads the
 * arrays into the wheels and forwards OK presses as the selected two-digit hour and minute
 * strings.
 */
package com.jalmelin.anhaodoctor.widget.dialog;

import android.content.Context;

/**
 * 
 * @ClassName: ChooseTimePopupwindow.java
 * @Description: 选择时段的弹出式菜单
 *
 */
public class ChooseTimePopupwindow extends CommonMenu {

	public enum TimeType{
		AM, PM, NIGHT;
	}
	
	public interface OnTimeSelectedListener{
		void onTimeSelectedListener(String hour, String min);
	}
	
	private OnTimeSelectedListener listener;
	private String[] hours;
	private String[] mins;
	public ChooseTimePopupwindow(Context context, TimeType timeType) {
		super(context);
		switch(timeType){
		// AM covers 06 to 11, PM 12 to 17 and NIGHT 18 to 22, so only AM values need zero padding.
		case AM:
			hours = new String[6];
			for(int i=0; i<hours.length; i++){
				int j = i+6;
				if(j<10){
					hours[i] = "0" + j;
				}else{
					hours[i] = j + "";
				}
			}
			break;
		case PM:
			hours = new String[6];
			for(int i=0; i<hours.length; i++){
				hours[i] = (12+i) + "";
			}
			break;
		case NIGHT:
			hours = new String[5];
			for(int i=0; i<hours.length; i++){
				hours[i] = (18+i) + "";
			}
			break;
		}
		// Minutes run 00 to 59, padded to two digits.
		mins = new String[60];
		for(int i=0; i<mins.length; i++){
			if(i<10){
				mins[i] = "0" + i;
			}else{
				mins[i] = i + "";
			}
		}
	}
	
	public void initPopupwindow(){
		if(hours != null){
			// The three-argument setData starts each wheel at its middle item: AM hour 09, PM hour
			// 15, NIGHT hour 20 and minute 30.
			setData(hours, mins, null);
			setOnMenuSelectedListener(new com.jalmelin.anhaodoctor.widget.dialog.CommonMenu.OnMenuSelectedListener() {

				@Override
				public void onMenuSelected(int pos1, int pos2, int pos3) {
					if(listener != null){
						listener.onTimeSelectedListener(hours[pos1], mins[pos2]);
					}
				}
			});
		}
	}
	
	public void setOnTimeSelectedListener(OnTimeSelectedListener listener){
		this.listener = listener;
	}

}
