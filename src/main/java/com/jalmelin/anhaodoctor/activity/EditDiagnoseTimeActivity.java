/*
 * Lets a doctor edit weekly consultation hours: three daily time ranges (morning, afternoon,
 * night), each with an enable flag, plus a seven-day by three-period grid of check boxes. onCreate
 * builds the views and, unless the caller marks this as the first setup, fills them from a
 * serialized TimeQuantum and Week list. Tapping a period row opens SettingDiagnoseTimeActivity for
 * a result, and onActivityResult writes the returned range and enable flag back into the shared
 * text views and flag fields. The header's right button reads that state, packs it into two JSON
 * strings and posts them to the server. A successful reply closes the screen with RESULT_OK, and
 * onDestroy cancels the request by its stored session id.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.TimeQuantum;
import com.jalmelin.anhaodoctor.domain.Week;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置出诊时间段(修改出诊修改信息界面)
 * 
 */
public class EditDiagnoseTimeActivity extends BaseActivity {

	/** 出诊时间段上午标识 **/
	private static final int AM = 1;
	/** 出诊时间段下午标识 **/
	private static final int PM = 2;
	/** 出诊时间段晚上标识 **/
	private static final int NIGHT = 3;

	/**
	 * 是否完成提交
	 */
	private boolean submitted = false;

	/**
	 * Shared connector obtained in onCreate; it sends the submit request and cancels it in
	 * onDestroy.
	 */
	private NetworkConnector connector;
	/**
	 * Id returned by sendJsonRequest; it stays 0 if no submit was sent before onDestroy cancels
	 * it.
	 */
	private long sessionId;

	/** 上午出诊时间 **/
	private TextView mTvTimeAm = null;
	/** 下午出诊时间 **/
	private TextView mTvTimePm = null;
	/** 晚上出诊时间 **/
	private TextView mTvTimeNight = null;

	/** 是否启用上午的时间段（1－启用，0－不启用） **/
	private String amEnable = null;
	/** 是否启用下午的时间段（1－启用，0－不启用） **/
	private String pmEnable = null;
	/** 是否启用晚上的时间段（1－启用，0－不启用） **/
	private String nightEnable = null;

	/** 出诊时间段对象 **/
	private TimeQuantum quantum = null;
	/** 出诊周对象集合 **/
	private ArrayList<Week> weeks = null;
	
	/** 跳转带过来的数据 **/
	private Bundle bundle = null;

	/** 周一 **/
	private CheckBox mCbMonAm;
	private CheckBox mCbMonPm;
	private CheckBox mCbMonNight;

	/** 周二 **/
	private CheckBox mCbTueAm;
	private CheckBox mCbTuePm;
	private CheckBox mCbTueNight;

	/** 周三 **/
	private CheckBox mCbWedAm;
	private CheckBox mCbWedPm;
	private CheckBox mCbWedNight;

	/** 周四 **/
	private CheckBox mCbThuAm;
	private CheckBox mCbThuPm;
	private CheckBox mCbThuNight;

	/** 周五 **/
	private CheckBox mCbFriAm;
	private CheckBox mCbFriPm;
	private CheckBox mCbFriNight;

	/** 周六 **/
	private CheckBox mCbStaAm;
	private CheckBox mCbStaPm;
	private CheckBox mCbStaNight;

	/** 周日 **/
	private CheckBox mCbWeekAm;
	private CheckBox mCbWeekPm;
	private CheckBox mCbWeekNight;
	
	/** 设置CheckBox的选中状态参数,分别对应 7天 * 三个时间段 **/
	private CheckBox[][] mCbs =null;

	/**
	 * Order matters: initView must run before initData, because initData writes into the text
	 * views and the mCbs grid that initView creates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_consult_time);
		connector = NetworkConnector.getInstance(this);
		initView();
		setLoadingDialogCancelable(false);
		//获取跳转过来的参数
		bundle=getIntent().getExtras();
		// 根据是否是第一次设置出诊信息,来设置控件是否显示已经设置的信息
		if (!bundle.getBoolean("isFrist")) {
			// The "isFrist" key is read as written; when it is absent, getBoolean returns false
			// and the saved data is loaded.
			initData();
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		
		// Both extras may be missing; each is null-checked below, and a missing one leaves the
		// defaults from initView in place.
		quantum = (TimeQuantum) bundle.getSerializable("timeQuantum");
		weeks = (ArrayList<Week>) bundle.getSerializable("week");
		if (quantum != null) {
			// The saved enable flags are kept, so saving without opening a period leaves it as it was.
			amEnable = quantum.am_open;
			pmEnable = quantum.pm_open;
			nightEnable = quantum.night_open;
			if (!TextUtils.isEmpty(quantum.am)) {
				//设置上午出诊时间
				mTvTimeAm.setText(quantum.am);
			}
			if (!TextUtils.isEmpty(quantum.pm)) {
				//设置下午出诊时间
				mTvTimePm.setText(quantum.pm);
			}
			if (!TextUtils.isEmpty(quantum.night)) {
				//设置晚上出诊时间
				mTvTimeNight.setText(quantum.night);
			}
		}
		// Row i of mCbs is the i-th Week, so list order decides the day: index 0 is Monday, index
		// 6 is Sunday.
		if (weeks != null) {
			// 循环出诊信息里面的一周的时间段来判断
			for (int i = 0; i < weeks.size(); i++) {
				Week week = weeks.get(i);
				// 获取出诊信息中的每天的上午时间段，并与每天的上午控件绑定
				if (week.am == 1) {
					mCbs[i][0].setChecked(true);
				} else {
					mCbs[i][0].setChecked(false);
				}
				// 获取出诊信息中的每天的下午时间段，并与每天的下午控件绑定
				if (week.pm == 1) {
					mCbs[i][1].setChecked(true);
				} else {
					mCbs[i][1].setChecked(false);
				}
				// 获取出诊信息中每天的晚上时间段，并与还有的晚上控件绑定
				if (week.night == 1) {
					mCbs[i][2].setChecked(true);
				} else {
					mCbs[i][2].setChecked(false);
				}
			}
		}
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// 初始值：默认为不启用状态
		amEnable = "0";
		// The flags start at "0", so on first setup a period whose setting screen never returns a
		// result is sent as not enabled.
		pmEnable = "0";
		nightEnable = "0";
		header=(CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setVisibility(Component.RIGHT, View.VISIBLE);
		header.setImage(Component.RIGHT, R.drawable.header_button_bg);
		header.setText(Component.RIGHT, R.string.finish);
		header.setOnHeaderClickedListener(new HeaderEventListener() {
			
			@Override
			public void onEvent(Component c, String... arg) {
				// LEFT closes without saving; RIGHT validates and submits; other components are
				// ignored.
				switch (c) {
				case LEFT:
					EditDiagnoseTimeActivity.this.finish();
					break;
				case RIGHT:
					//提交修改数据
					final String am = mTvTimeAm.getText().toString().trim();
					final String pm =  mTvTimePm.getText().toString().trim();
					final String night = mTvTimeNight.getText().toString().trim();
					// All three ranges are required even when a period's enable flag is "0", so a
					// disabled period still needs a time text.
					if(TextUtils.isEmpty(am) || 
							TextUtils.isEmpty(pm) || 
							TextUtils.isEmpty(night)){
						ToastUtils.popUpToast(R.string.time_warning);
						return ;
					}
					// The loading dialog is shown before the JSON is built, so every failure path
					// below must dismiss it.
					showLoadingDialog(R.string.submiting);
					// 提交选择完的2个参数
					try {
						Map<String, String> params = new HashMap<String, String>();

						// Example: a morning of 8:00 to 12:00 that is enabled gives
						// {"am":"8:00-12:00","am_open":"1",...}; the open flags go out as the
						// strings "1" or "0".
						JSONObject objectTime = new JSONObject();
						objectTime.put("am",am);
						objectTime.put("am_open",
								amEnable);
						objectTime.put("pm",pm);
						objectTime.put("pm_open",
								pmEnable);
						objectTime.put("night",
								night);
						objectTime.put("night_open",
								nightEnable);
						params.put("timequantum", objectTime
								.toString());

						// Keys "1" to "7" run Monday to Sunday, each holding integer 1 or 0 per
						// period, e.g. "1":{"am":1,"pm":0,"night":0} for a Monday morning only.
						JSONObject objectWeek = new JSONObject();
						JSONObject objectOne = new JSONObject();
						objectOne.put("am",
								mCbMonAm.isChecked() ? 1 : 0);
						objectOne.put("pm",
								mCbMonPm.isChecked() ? 1 : 0);
						objectOne.put("night",
								mCbMonNight.isChecked() ? 1 : 0);
						objectWeek.put("1", objectOne);
						JSONObject objectTwo = new JSONObject();
						objectTwo.put("am",
								mCbTueAm.isChecked() ? 1 : 0);
						objectTwo.put("pm",
								mCbTuePm.isChecked() ? 1 : 0);
						objectTwo.put("night",
								mCbTueNight.isChecked() ? 1 : 0);
						objectWeek.put("2", objectTwo);
						JSONObject objectThree = new JSONObject();
						objectThree.put("am",
								mCbWedAm.isChecked() ? 1 : 0);
						objectThree.put("pm",
								mCbWedPm.isChecked() ? 1 : 0);
						objectThree.put("night",
								mCbWedNight.isChecked() ? 1 : 0);
						objectWeek.put("3", objectThree);
						JSONObject objectFour = new JSONObject();
						objectFour.put("am",
								mCbThuAm.isChecked() ? 1 : 0);
						objectFour.put("pm",
								mCbThuPm.isChecked() ? 1 : 0);
						objectFour.put("night",
								mCbThuNight.isChecked() ? 1 : 0);
						objectWeek.put("4", objectFour);
						JSONObject objectFive = new JSONObject();
						objectFive.put("am",
								mCbFriAm.isChecked() ? 1 : 0);
						objectFive.put("pm",
								mCbFriPm.isChecked() ? 1 : 0);
						objectFive.put("night",
								mCbFriNight.isChecked() ? 1 : 0);
						objectWeek.put("5", objectFive);
						JSONObject objectSix = new JSONObject();
						objectSix.put("am",
								mCbStaAm.isChecked() ? 1 : 0);
						objectSix.put("pm",
								mCbStaPm.isChecked() ? 1 : 0);
						objectSix.put("night",
								mCbStaNight.isChecked() ? 1 : 0);
						objectWeek.put("6", objectSix);
						JSONObject objectSeven = new JSONObject();

						objectSeven.put("am",
								mCbWeekAm.isChecked() ? 1 : 0);
						objectSeven.put("pm",
								mCbWeekPm.isChecked() ? 1 : 0);
						objectSeven.put("night",
								mCbWeekNight.isChecked() ? 1 : 0);
						objectWeek.put("7", objectSeven);
						params.put("weeknumber", objectWeek
								.toString());

						// The returned id is kept so onDestroy can cancel a request that is still
						// pending.
						sessionId = connector.sendJsonRequest(
								"/docuser/setoutpatientservice/", params,
								new SessionCallback() {

									@Override
									public void validateError() {
										postDismissDialog(DIALOG_LOADING_CODE);
									}

									@Override
									public void responseError(
											AnhaoException e) {
										postToast(e.getMessage());
										postDismissDialog(DIALOG_LOADING_CODE);

									}

									@Override
									public void responseData(
											String url,
											RequestResult result) {

										// Setting the result, showing the toast and finishing all
										// run on the UI thread, and setResult comes before finish
										// so the caller receives it.
										runOnUiThread(new Runnable() {
											public void run() {
												submitted = true;
												// The "flag" extra is always true here because
												// submitted was just set.
												setResult(RESULT_OK,new Intent().putExtra("flag", submitted));
												ToastUtils.popUpToast(R.string.send_message_success);
												dismissDialog(DIALOG_LOADING_CODE);
												EditDiagnoseTimeActivity.this.finish();
											}
										});
									}

									@Override
									public void noNetworkError() {
										postDismissDialog(DIALOG_LOADING_CODE);
										postToast(R.string.offline_warn);
									}
								});

					} catch (JSONException e) {
						e.printStackTrace();
						dismissDialog(DIALOG_LOADING_CODE);
						ToastUtils.popUpToast(e.getMessage());
					} catch (AnhaoException e) {
						e.printStackTrace();
						dismissDialog(DIALOG_LOADING_CODE);
						ToastUtils.popUpToast(e.getMessage());
					}
					break;

				default:
					break;
				}
			}
		}, true);

		// 时间
		mTvTimeAm = (TextView) findViewById(R.id.tv_time_am);
		mTvTimePm = (TextView) findViewById(R.id.tv_time_pm);
		mTvTimeNight = (TextView) findViewById(R.id.tv_time_night);
		
		// Seven rows, Monday to Sunday, by three columns: 0 morning, 1 afternoon, 2 night.
		mCbs = new CheckBox[7][3];
		
		// 周一
		mCbMonAm = (CheckBox) findViewById(R.id.cb_mon_am);
		mCbMonPm = (CheckBox) findViewById(R.id.cb_mon_pm);
		mCbMonNight = (CheckBox) findViewById(R.id.cb_mon_night);
		mCbs[0][0] = mCbMonAm;
		mCbs[0][1] = mCbMonPm;
		mCbs[0][2] = mCbMonNight;
		
		// 周二
		mCbTueAm = (CheckBox) findViewById(R.id.cb_tue_am);
		mCbTuePm = (CheckBox) findViewById(R.id.cb_tue_pm);
		mCbTueNight = (CheckBox) findViewById(R.id.cb_tue_night);
		mCbs[1][0] = mCbTueAm;
		mCbs[1][1] = mCbTuePm;
		mCbs[1][2] = mCbTueNight;

		// 周三
		mCbWedAm = (CheckBox) findViewById(R.id.cb_wed_am);
		mCbWedPm = (CheckBox) findViewById(R.id.cb_wed_pm);
		mCbWedNight = (CheckBox) findViewById(R.id.cb_wed_night);
		mCbs[2][0] = mCbWedAm;
		mCbs[2][1] = mCbWedPm;
		mCbs[2][2] = mCbWedNight;

		// 周四
		mCbThuAm = (CheckBox) findViewById(R.id.cb_thu_am);
		mCbThuPm = (CheckBox) findViewById(R.id.cb_thu_pm);
		mCbThuNight = (CheckBox) findViewById(R.id.cb_thu_night);
		mCbs[3][0] = mCbThuAm;
		mCbs[3][1] = mCbThuPm;
		mCbs[3][2] = mCbThuNight;

		// 周五
		mCbFriAm = (CheckBox) findViewById(R.id.cb_fri_am);
		mCbFriPm = (CheckBox) findViewById(R.id.cb_fri_pm);
		mCbFriNight = (CheckBox) findViewById(R.id.cb_fri_night);
		mCbs[4][0] = mCbFriAm;
		mCbs[4][1] = mCbFriPm;
		mCbs[4][2] = mCbFriNight;

		// 周六
		mCbStaAm = (CheckBox) findViewById(R.id.cb_sat_am);
		mCbStaPm = (CheckBox) findViewById(R.id.cb_sat_pm);
		mCbStaNight = (CheckBox) findViewById(R.id.cb_sat_night);
		mCbs[5][0] = mCbStaAm;
		mCbs[5][1] = mCbStaPm;
		mCbs[5][2] = mCbStaNight;

		// 周日
		mCbWeekAm = (CheckBox) findViewById(R.id.cb_week_am);
		mCbWeekPm = (CheckBox) findViewById(R.id.cb_week_pm);
		mCbWeekNight = (CheckBox) findViewById(R.id.cb_week_night);
		mCbs[6][0] = mCbWeekAm;
		mCbs[6][1] = mCbWeekPm;
		mCbs[6][2] = mCbWeekNight;
	}

	/**
	 * 修改时间按钮的处理事件
	 * @param v
	 */
	public void click(View v) {
		// This local bundle hides the field of the same name; it carries only the "time" and
		// "TimeType" extras for the setting screen.
		Bundle bundle = null;
		switch (v.getId()) {
		// The request code routes the result back to the matching period in onActivityResult.
		// TimeType carries the same value, and "time" passes the current text so the
		// setting screen can start from it.
		case R.id.rl_edit_time_am:
			bundle = new Bundle();
			bundle.putString("time", mTvTimeAm
					.getText().toString().trim());
			bundle.putInt("TimeType", AM);
			goActivityForResult(SettingDiagnoseTimeActivity.class,
					EditDiagnoseTimeActivity.AM, bundle);
			break;
		case R.id.rl_edit_time_pm:
			bundle = new Bundle();
			bundle.putString("time", mTvTimePm
					.getText().toString().trim());
			bundle.putInt("TimeType", PM);
			goActivityForResult(SettingDiagnoseTimeActivity.class,
					EditDiagnoseTimeActivity.PM, bundle);
			break;
		case R.id.rl_edit_time_night:
			bundle = new Bundle();
			bundle.putString("time", mTvTimeNight
					.getText().toString().trim());
			bundle.putInt("TimeType", NIGHT);
			goActivityForResult(SettingDiagnoseTimeActivity.class,
					EditDiagnoseTimeActivity.NIGHT, bundle);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are dropped, so the text and enable flag keep their previous
		// values.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case AM:
				Bundle amBundle = data.getExtras();
				// The returned range is shown as start + "-" + end; e.g. startTime "8:00" and
				// endTime "12:00" show "8:00-12:00", the same format submit sends.
				String amStartTime = amBundle.getString("startTime");
				String amEndTime = amBundle.getString("endTime");
				// An empty start time keeps the old text, but the enable flag below is still
				// updated from this result.
				if (!TextUtils.isEmpty(amStartTime)) {
					mTvTimeAm.setText(amStartTime + "-" + amEndTime);
				}
				// If "isEnable" is absent, getBoolean returns false and the period becomes "0".
				amEnable = amBundle.getBoolean("isEnable") ? "1" : "0";
				break;
			case PM:
				Bundle pmBundle = data.getExtras();
				String pmStartTime = pmBundle.getString("startTime");
				String pmEndTime = pmBundle.getString("endTime");
				if (!TextUtils.isEmpty(pmStartTime)) {
					mTvTimePm.setText(pmStartTime + "-" + pmEndTime);
				}
				pmEnable = pmBundle.getBoolean("isEnable") ? "1" : "0";
				break;
			case NIGHT:
				Bundle nightBundle = data.getExtras();
				String nightStartTime = nightBundle.getString("startTime");
				String nightEndTime = nightBundle.getString("endTime");
				if (!TextUtils.isEmpty(nightStartTime)) {
					mTvTimeNight.setText(nightStartTime
							+ "-" + nightEndTime);
				}
				nightEnable = nightBundle.getBoolean("isEnable") ? "1" : "0";
				break;
			}
			// super is called only for RESULT_OK results, since it sits inside this check.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs even when nothing was submitted, in which case sessionId is still 0.
		connector.cancel(sessionId);
	}
}
