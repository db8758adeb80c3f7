/*
 * Lets the user turn a time window on or off and pick its start and end through
 * ChooseTimePopupwindow, then hands the choice back to the caller. The launching intent must carry
 * extras: an optional "time" string such as "08:00-12:00", which fills both labels and the hour
 * and minute fields, and an int "TimeType" that selects the popup's time options. A pick is kept
 * only while start stays strictly before end; otherwise it is rolled back from the shown label.
 * The header's finish button returns isEnable, startTime and endTime with RESULT_OK, while the
 * left button finishes with no result set.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.dialog.ChooseTimePopupwindow;

/**
 * 设置插话服务时间
 * 
 */
public class SettingDiagnoseTimeActivity extends BaseActivity {
	/**
	 * Numeric copy of the selection. Start -1:-1 and end 23:59 mean nothing chosen yet, so any
	 * start pick before 23:59 passes, and any end pick passes while start is -1.
	 */
	private int startHour = -1;
	private int startMin = -1;
	private int endHour = 23;
	private int endMin = 59;

	/**
	 * Tells the shared popup listener which side, start or end, is being picked.
	 */
	private static final int START = 4;
	private static final int END = 5;

	private LinearLayout mLlSettingTime = null;
	private TextView mTvStartTime = null;
	private TextView mTvEndTime = null;
	private CheckBox mCbSettingTime = null;

	// 在不同看程显示不同的时间选项
	private ChooseTimePopupwindow.TimeType timeType = null;

	/**
	 * A new popup is made on every pick; this field holds only the latest one.
	 */
	private ChooseTimePopupwindow popupwindow = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_consult_time);
		initView();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		// The header's right button becomes the finish button that returns the result.
		header.setVisibility(CommonActivityHeader.Component.RIGHT,
				CommonActivityHeader.VISIBLE);
		header.setImage(CommonActivityHeader.Component.RIGHT,
				R.drawable.header_button_bg);
		header.setText(CommonActivityHeader.Component.RIGHT, R.string.finish);
		header.setOnHeaderClickedListener(new CommonActivityHeader.HeaderEventListener() {
			@Override
			public void onEvent(CommonActivityHeader.Component component, String... args) {
				switch (component) {
				case LEFT: {
					finish();
					break;
				}
				case RIGHT: {
					// Both labels must be non-empty. The checkbox state is returned as it stands,
					// even while the time row is hidden.
					String startTime = mTvStartTime.getText().toString().trim();
					String endTime = mTvEndTime.getText().toString().trim();
					if (!TextUtils.isEmpty(startTime)
							&& !TextUtils.isEmpty(endTime)) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putBoolean("isEnable",
								mCbSettingTime.isChecked());
						bundle.putString("startTime", startTime);
						bundle.putString("endTime", endTime);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						ToastUtils.popUpToast(R.string.time_warning);
					}
					break;
				}
				}
			}
		}, true);

		mLlSettingTime = (LinearLayout) findViewById(R.id.ll_setting_time);

		mTvStartTime = (TextView) findViewById(R.id.tv_start_time);
		mTvEndTime = (TextView) findViewById(R.id.tv_end_time);

		// 设置接收过来时间点显示
		Bundle bundle = getIntent().getExtras();
		String time = bundle.getString("time");
		if (!TextUtils.isEmpty(time)) {
			// A run of one or more dashes counts as one separator, e.g. "08:00-12:00" gives
			// "08:00" and "12:00". These shown values are also copied into the hour and minute
			// fields.
			String[] split = time.split("[-]+");
			mTvStartTime.setText(split[0]);
			mTvEndTime.setText(split[1]);
			// Each part is trimmed and split on colons, so "08:00 " gives hour 8 and minute 0;
			// parseInt throws on text that is not a number.
			String[] s = split[0].trim().split("[:]+");
			startHour = Integer.parseInt(s[0]);
			startMin = Integer.parseInt(s[1]);
			s = split[1].trim().split("[:]+");
			endHour = Integer.parseInt(s[0]);
			endMin = Integer.parseInt(s[1]);
		}

		// getInt returns 0 when TimeType is absent, and any value other than 1, 2 or 3 leaves
		// timeType null, which is then passed to the popup as it is.
		int type = bundle.getInt("TimeType");
		switch (type) {
		case 1:
			timeType = ChooseTimePopupwindow.TimeType.AM;
			break;
		case 2:
			timeType = ChooseTimePopupwindow.TimeType.PM;
			break;
		case 3:
			timeType = ChooseTimePopupwindow.TimeType.NIGHT;
			break;
		}

		// The time row's visibility changes only when the checkbox changes; its starting
		// visibility comes from the layout.
		mCbSettingTime = (CheckBox) findViewById(R.id.cb_setting_time);
		mCbSettingTime
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mLlSettingTime.setVisibility(View.VISIBLE);
						} else {
							mLlSettingTime.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Both rows open the same popup with the timeType taken from the intent; the flag decides
	 * which side the pick updates.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.rl_setting_start_time:
			showTimePick(START, timeType);
			break;
		case R.id.rl_setting_end_time:
			showTimePick(END, timeType);
			break;
		}
	}

	/**
	 * 显示时间选择
	 * 
	 * @param flag
	 *            开始时间 = 4 结束时间 = 5
	 * @param timeType
	 *            上午、下午或晚上的时间段
	 */
	private void showTimePick(final int flag, ChooseTimePopupwindow.TimeType timeType) {
		// Each click builds a fresh popup with the base context, initialises it, sets a listener
		// and shows it at the bottom over the time row.
		popupwindow = new ChooseTimePopupwindow(getBaseContext(), timeType);
		popupwindow.initPopupwindow();
		popupwindow
				.setOnTimeSelectedListener(new ChooseTimePopupwindow.OnTimeSelectedListener() {
					@Override
					public void onTimeSelectedListener(String hour, String min) {
						// The strings are parsed only for comparison; the labels show them as
						// given, so hour "8" and min "05" display as "8:05".
						int h = Integer.parseInt(hour);
						int m = Integer.parseInt(min);
						switch (flag) {
						case START:
							// The fields are set before the check, so a rejected start is rolled
							// back. For example, with end 12:00, picking 12:30 fails startMin <
							// endMin, and the start is restored from its label, or to -1:-1 if the
							// label is still empty.
							startHour = h;
							startMin = m;
							// Start must come strictly before end: an earlier hour, or the same
							// hour with an earlier minute.
							if (startHour < endHour) {
								mTvStartTime.setText(hour + ":" + min);
							} else if (startHour == endHour) {
								if (startMin < endMin) {
									mTvStartTime.setText(hour + ":" + min);
								} else {
									// 选择无效，恢复为当前显示的开始时间
									String shownStart = mTvStartTime.getText()
											.toString().trim();
									if (!TextUtils.isEmpty(shownStart)) {
										String[] s = shownStart.split("[:]+");
										startHour = Integer.parseInt(s[0]);
										startMin = Integer.parseInt(s[1]);
									} else {
										startHour = -1;
										startMin = -1;
									}
									ToastUtils.popUpToast(R.string.warn);
								}
							} else {
								// 选择无效，恢复为当前显示的开始时间
								String shownStart = mTvStartTime.getText().toString()
										.trim();
								if (!TextUtils.isEmpty(shownStart)) {
									String[] s = shownStart.split("[:]+");
									startHour = Integer.parseInt(s[0]);
									startMin = Integer.parseInt(s[1]);
								} else {
									startHour = -1;
									startMin = -1;
								}
								ToastUtils.popUpToast(R.string.warn);
							}
							break;
						case END:
							// End mirrors start and must come strictly after it. With start 09:15,
							// picking 09:15 fails endMin > startMin, so the end is restored from
							// its label, or to 23:59 if the label is empty.
							endHour = h;
							endMin = m;
							if (endHour > startHour) {
								mTvEndTime.setText(hour + ":" + min);
							} else if (endHour == startHour) {
								if (endMin > startMin) {
									mTvEndTime.setText(hour + ":" + min);
								} else {
									ToastUtils.popUpToast(R.string.warn);
									// 前面的值没有改动，就取结束时间值
									String end = mTvEndTime.getText()
											.toString().trim();
									if (!TextUtils.isEmpty(end)) {
										String[] s = end.split("[:]+");
										endHour = Integer.parseInt(s[0]);
										endMin = Integer.parseInt(s[1]);
									} else {
										endHour = 23;
										endMin = 59;
									}
								}
							} else {
								ToastUtils.popUpToast(R.string.warn);
								// 前面的值没有改动，就取结束时间值
								String end = mTvEndTime.getText().toString()
										.trim();
								if (!TextUtils.isEmpty(end)) {
									String[] s = end.split("[:]+");
									endHour = Integer.parseInt(s[0]);
									endMin = Integer.parseInt(s[1]);
								} else {
									endHour = 23;
									endMin = 59;
								}
							}
							break;
						}
					}
				});
		// The popup is anchored to the time row's window and placed at the bottom of the screen
		// with no offset.
		popupwindow.showAtLocation(mLlSettingTime, Gravity.BOTTOM, 0, 0);
	}
}
