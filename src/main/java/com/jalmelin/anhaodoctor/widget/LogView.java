/*
 * Shows one log entry in one of three layouts from a single inflated unit: a dated entry with time
 * and message, a full-line entry, and a half-line entry. initLogView picks the layout by LogType,
 * hides the other two and fills in the text, so one view can be switched between types by calling
 * it again. A click on any of the three message views goes to the one OnMsgClickListener.
 */
package com.jalmelin.anhaodoctor.widget;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;

public class LogView extends LinearLayout implements View.OnClickListener {
	public static enum LogType {
		Type_Date,
		Type_Line,
		Type_Half_Line
	}
	
	public interface OnMsgClickListener{
		void clickCallBack();
	}

	private LinearLayout layout_date_blue;
	private LinearLayout layout_line_blue;
	private LinearLayout layout_half_line_blue;
	
	private TextView tv_date_blue_time;
	private TextView tv_date_blue_msg;
	
	private TextView tv_line_blue_msg;
	
	private TextView tv_half_line_blue_msg;
	
	private OnMsgClickListener clickListener;

	public LogView(Context context) {
		super(context);
		init(context, null);
	}

	public LogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * attrs is not read; the unit is inflated without a parent, so addView supplies full width and
	 * content height.
	 */
	private void init(Context context, AttributeSet attrs) {
		View root = LayoutInflater.from(context).inflate(R.layout.layout_log_view_unit, null);
		
		layout_date_blue = (LinearLayout) root.findViewById(R.id.layout_logview_date_blue);
		tv_date_blue_time = (TextView)root.findViewById(R.id.layout_logview_date_bule_time);
		tv_date_blue_msg = (TextView) root.findViewById(R.id.layout_logview_date_bule_msg);
		// All three message views share this class's onClick, so the callback can't tell which one
		// was tapped; the date text view gets no click handler.
		tv_date_blue_msg.setOnClickListener(this);
		
		layout_line_blue = (LinearLayout)root.findViewById(R.id.layout_logview_line_blue);
		tv_line_blue_msg = (TextView) root.findViewById(R.id.layout_logview_line_blue_msg);
		tv_line_blue_msg.setOnClickListener(this);
		
		layout_half_line_blue = (LinearLayout)root.findViewById(R.id.layout_logview_half_line_blue);
		tv_half_line_blue_msg = (TextView) root.findViewById(R.id.layout_logview_half_line_blue_msg);
		tv_half_line_blue_msg.setOnClickListener(this);
		
		addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * dateStr is shown only for Type_Date, and the two line types ignore it and show only the
	 * message.
	 */
	public void initLogView(LogType logType,SpannableString dateStr,String msgStr) {
		switch (logType) {
		case Type_Date:
			layout_date_blue.setVisibility(View.VISIBLE);
			layout_line_blue.setVisibility(View.GONE);
			layout_half_line_blue.setVisibility(View.GONE);
			
			tv_date_blue_time.setText(dateStr);
			tv_date_blue_msg.setText(msgStr);
			break;
			
		case Type_Line:
			layout_date_blue.setVisibility(View.GONE);
			layout_line_blue.setVisibility(View.VISIBLE);
			layout_half_line_blue.setVisibility(View.GONE);
			
			tv_line_blue_msg.setText(msgStr);
			break;
			
		case Type_Half_Line:
			layout_date_blue.setVisibility(View.GONE);
			layout_line_blue.setVisibility(View.GONE);
			layout_half_line_blue.setVisibility(View.VISIBLE);
			
			tv_half_line_blue_msg.setText(msgStr);
			break;
			
		default:
			break;
		}
	}
	
	public void initLogView(LogType logType,String dateStr,String msgStr) {
		// Wraps the plain text so both overloads share one path.
		initLogView(logType, new SpannableString(dateStr), msgStr);
	}

	@Override
	public void onClick(View v) {
		if(clickListener != null){
			clickListener.clickCallBack();
		}
	}
	
	public void setMsgClickListener(OnMsgClickListener clickListener){
		// A null argument leaves the current listener in place, so a listener once set can't be
		// removed through this method.
		if(clickListener != null){
			this.clickListener = clickListener;
		}
	}
}
