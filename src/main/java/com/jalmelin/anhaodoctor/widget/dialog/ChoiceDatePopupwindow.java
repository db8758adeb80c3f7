/*
 * Builds a full-screen popup with four wheels for year, month, day and hour. Each wheel is fed by
 * a string array, and a wheel's item index maps directly to a value. The constructor fills the
 * arrays and starts the wheels at the current year, month and day and at hour 8. It registers this
 * class as scroll listener on the year and month wheels, so the day wheel is rebuilt for the
 * chosen month. On OK, onClick reads the four current indexes back into the arrays, slices the
 * digits off each label and passes a display string and an upload string to the
 * OnDateChoosedListener.
 */
package com.jalmelin.anhaodoctor.widget.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.widget.WheelView;
import com.jalmelin.anhaodoctor.widget.adapter.ArrayWheelAdapter;

import java.util.Calendar;

public class ChoiceDatePopupwindow extends AbstractPopupWindow implements WheelView.OnWheelScrollListener, View.OnClickListener{

	/**
	 * Only the year and month wheels get a scroll listener, so scrolling the day or hour wheel
	 * never rebuilds anything.
	 */
	private WheelView wheelView_year;
	private WheelView wheelView_month;
	private WheelView wheelView_day;
	private WheelView wheelView_hour;
	/**
	 * Each label is its digits plus a one-character suffix, and onClick relies on the digit count:
	 * four for years, two for months, days and hours.
	 */
	private String[] yearArray;
	private String[] monthArray;
	/**
	 * fillDayArray replaces this array each time initDayArray matches a month, so afterwards its
	 * length is 28 to 31.
	 */
	private String[] dayArray;
	private String[] hourArray;
	private Context context;
	private MyWheelAdapter yearAdapter;
	private MyWheelAdapter monthAdapter;
	private MyWheelAdapter dayAdapter;
	private MyWheelAdapter hourAdapter;
	private TextView tv_ok;
	private TextView tv_cancel;
	/**
	 * Both buttons in onClick do nothing while this is null, cancel included.
	 */
	private OnDateChoosedListener choosedListener;
	public interface OnDateChoosedListener{
		//参数一：用于页面显示，格式：2000-01-01 上午08时；参数二：用于数据上传 2000-01-01 08:00
		void onChoosedFinish(String datetx,String date);
	}
	
	public ChoiceDatePopupwindow(Context context) {
		super(context);
		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.layout_choose_date_dialog, null);
		tv_cancel = (TextView)view.findViewById(R.id.layout_choose_date_cancel);
		tv_ok = (TextView)view.findViewById(R.id.layout_choose_date_ok);
		tv_cancel.setOnClickListener(this);
		tv_ok.setOnClickListener(this);
		wheelView_year = (WheelView)view.findViewById(R.id.wheelView_year);
		wheelView_month = (WheelView)view.findViewById(R.id.wheelView_month);
		wheelView_day = (WheelView)view.findViewById(R.id.wheelView_day);
		wheelView_hour = (WheelView)view.findViewById(R.id.wheelView_hour);
		//初始化wheelview
		Calendar calendar = Calendar.getInstance();
		//年
		initYearArray();
		yearAdapter =  new MyWheelAdapter(context, yearArray);
		wheelView_year.setViewAdapter(yearAdapter);
		// Year index i labels year 1950 + i, so subtracting 1950 turns the calendar year into an
		// index.
		wheelView_year.setCurrentItem(calendar.get(Calendar.YEAR) - 1950);
		wheelView_year.addScrollingListener(this);
		//月
		initMonthArray();
		monthAdapter = new MyWheelAdapter(context, monthArray);
		wheelView_month.setViewAdapter(monthAdapter);
		// Calendar.MONTH is zero-based and matches the month array index directly; the day array
		// below needs the one-based month, hence the + 1.
		wheelView_month.setCurrentItem(calendar.get(Calendar.MONTH));
		wheelView_month.addScrollingListener(this);
		//日
		initDayArray(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
		dayAdapter = new MyWheelAdapter(context, dayArray);
		wheelView_day.setViewAdapter(dayAdapter);
		// Day labels start at 01, so day of month d sits at index d - 1.
		wheelView_day.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) -1);
		//小时
		initHourArray(true);
		hourAdapter = new MyWheelAdapter(context, hourArray);
		wheelView_hour.setViewAdapter(hourAdapter);
		// Index 8 holds "08时", because the hour labels start at 00.
		wheelView_hour.setCurrentItem(8);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
	}
	//初始化年的数据  数组
	private void initYearArray(){
		// Built once; the null check keeps the 151 labels, 1950 through 2100, across calls.
		if(yearArray == null){
			yearArray = new String[151];
			for (int i = 0; i < yearArray.length; i++) {
					yearArray[i] = (i+1950) + "\u5e74";
			}
		}
	}
	//初始化月的数据  数组
	private void initMonthArray(){
		if(monthArray == null){
			monthArray = new String[12];
			String monStr = "";
			for (int i = 0; i < monthArray.length; i++) {
				// Indexes 0 to 8 are months 1 to 9 and get a leading zero, so every month label is
				// two digits wide.
				if (i < 9) {
					monStr = "0" + (i+1);
				}else {
					monStr = (i+1)+"";
				}
				monthArray[i] = monStr + "\u6708";
			}
		}
	}
	//初始化日的数据数组
	private void initDayArray(int year,int month){
		// A month outside 1 to 12 falls to default and leaves dayArray as it was.
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			fillDayArray(31);
			break;
		case 2:
			if(isLeapYear(year)){
				fillDayArray(29);
			}else{
				fillDayArray(28);
			}
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			fillDayArray(30);
			break;
		default:
			break;
		}
	}
	//获取日的数据数组
	private void fillDayArray(int days) {
		String dayStr = "";
		dayArray = new String[days];
		for (int i = 0; i < dayArray.length; i++) {
			// Uses the same padding as months, so day 9 becomes 09 and day 10 stays 10.
			if (i < 9) {
				dayStr = "0" + (i+1);
			}else {
				dayStr = (i+1)+"";
			}
			dayArray[i] = dayStr + "\u65e5";
		}
	}
	
	//判断闰年
	private boolean isLeapYear(int year){
		// Applies the Gregorian rule: 2000 is a leap year because it divides by 400, and 1900 is
		// not because it divides by 100 but not by 400.
		return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
	}
	
	//获取小时数据数组
	private void initHourArray(boolean is24){
		if(hourArray == null){
			hourArray = new String[24];
			String hourStr = "";
			for (int i = 0; i < hourArray.length; i++) {
				// The label at index i is hour i, so the list runs 00 to 23.
				if (i < 10) {
					hourStr = "0" + i;
				}else {
					hourStr = i+"";
				}
				hourArray[i] = hourStr + "\u65f6";
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(choosedListener != null){
			switch (v.getId()) {
			//点击取消按钮
				case R.id.layout_choose_date_cancel:
					dismiss();
					break;
			//点击确定按钮
				case R.id.layout_choose_date_ok:
					// The year label yields four digits and the others two, so the date part
					// always reads yyyy-MM-dd followed by a space that separates it from the hour.
					String date = yearArray[wheelView_year.getCurrentItem()].substring(0, 4) + "-"
						+ monthArray[wheelView_month.getCurrentItem()].substring(0, 2) + "-"
						+ dayArray[wheelView_day.getCurrentItem()].substring(0, 2) +" ";
					String dateView = "";
					String hour_str = context.getString(R.string.hour);
					// Items 0–11 show their label as is. Items 12–23 subtract 12, e.g. 13 → 01 and
					// 23 → 11, except that 12 stays 12.
					if (wheelView_hour.getCurrentItem() < 12) {
						dateView = date + context.getString(R.string.morning) + hourArray[wheelView_hour.getCurrentItem()].substring(0, 2) + hour_str;
					}else {
						int h = Integer.valueOf(hourArray[wheelView_hour.getCurrentItem()].substring(0, 2)) - 12;
						if (h == 0) {
							h = 12;
						}
						String hour = "";
						if(h < 10){
							hour = "0" + h;						}else{
							hour = h + "";
						}
						dateView = date + context.getString(R.string.afternoon) + hour+ hour_str;
					}
					// The upload string keeps the 24-hour value, so index 15 gives 15:00, while
					// dateView above uses the morning or afternoon string with a 12-hour number.
					String datePost = date +  hourArray[wheelView_hour.getCurrentItem()].substring(0, 2) + ":" + "00";
					choosedListener.onChoosedFinish(dateView,datePost);
					dismiss();
					break;
			default:
				break;
			}
		}
	}
	
	public void setDateDialogChooseListener(OnDateChoosedListener choosedListener){
		this.choosedListener = choosedListener;
	}

	@Override
	public void onScrollingStarted(WheelView wheel) {
		
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		// The year index plus 1950 and the month index plus 1 give the real values, so the day
		// count follows the chosen month; February of a leap year gets 29.
		initDayArray(wheelView_year.getCurrentItem()+1950, wheelView_month.getCurrentItem()+1);
		dayAdapter = new MyWheelAdapter(context, dayArray);
		wheelView_day.setViewAdapter(dayAdapter);
		// After any year or month scroll the day resets to index 14, day 15, which exists in every
		// month, so the index stays inside a shorter array.
		wheelView_day.setCurrentItem(14);
		
	}
	
	/**
	 * Shows string items as the base ArrayWheelAdapter does but draws each label in the sans-serif
	 * typeface.
	 */
	public class MyWheelAdapter extends ArrayWheelAdapter<String>{

		public MyWheelAdapter(Context context, String[] items) {
			super(context, items);
		}
		
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(Typeface.SANS_SERIF);
		}

		public void setCurrentValue(int value){
			
		}
	}
}
