/*
 * Shows a paged, pull-to-refresh list of one measurement type's records for a patient and day, and
 * opens a detail screen when a row is tapped. onCreate reads uid, type, daytime and username from
 * the launching intent, builds the views, then calls requestTypeLog, which posts uid, type,
 * daytime and page to /user/log/. On success the callback parses each row into a PatientLog. Then,
 * on the UI thread, it replaces or extends logDetails, sorts it by dateline and hands it to the
 * adapter that initLogDetail builds once. The listeners and callbacks share the fields page,
 * append and inited: these decide which page is asked for, whether old rows are kept, and whether
 * a failure fills the screen or only shows a toast.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.PatientLog;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.PullListView;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 某个时间段的某一项数据详情。
 * 
 */
public class PatientLogTypeActivity extends BaseActivity {
	/**
	 * Next page to request, starting at 1. A load-more increments it before asking, and a failed
	 * load-more decrements it again, so the next pull-up asks for the same page.
	 */
	private int page = 1;
	/**
	 * Measurement code that picks the title, the JSON fields parsed and the row text; codes 2 to
	 * 15 are handled.
	 */
	private int type;
	private String title;
	private String type_title;
	private int uid;
	private String username;
	private String daytime;
	/**
	 * False until a response has been parsed. While false, failures take over the screen through
	 * errorView; afterwards they only show a toast and the rows stay.
	 */
	private boolean inited = false;
	/**
	 * True while the current request is a load-more, so its rows are added to logDetails instead
	 * of replacing them.
	 */
	private boolean append = false;
	private PullListView logDetailView = null;
	private CommonListViewAdapter adapter;
	/**
	 * Rows shown by the adapter; null until the first successful response creates it on the UI
	 * thread, and never replaced after that.
	 */
	private List<Object> logDetails;
	private ErrorView errorView = null;

	private NetworkConnector connector;
	/**
	 * Id of the most recent request, cancelled in onDestroy.
	 */
	private long sessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_log_type);
		connector = NetworkConnector.getInstance(this);

		Intent intent = getIntent();
		uid = intent.getIntExtra("uid", 0);
		// With no type extra the screen falls back to code 2, the vision entry in convertTitle.
		type = intent.getIntExtra("type", 2);
		daytime = intent.getStringExtra("daytime");
		username = intent.getStringExtra("username");

		initView();
		requestTypeLog();
	}

	/**
	 * Maps the type code to its title string; any code outside 2 to 15 gives null.
	 */
	private String convertTitle() {
		switch (type) {
		case 2:
			return getString(R.string.vision);
		case 3:
			return getString(R.string.heartrate);
		case 4:
			return getString(R.string.pedometer);
		case 5:
			return getString(R.string.colorvision);
		case 6:
			return getString(R.string.respiration);
		case 7:
			return getString(R.string.temperature);
		case 8:
			return getString(R.string.bloodPressure);
		case 9:
			return getString(R.string.ppbg);
		case 10:
			return getString(R.string.shake_fist);
		case 11:
			return getString(R.string.flexility);
		case 12:
			return getString(R.string.height);
		case 13:
			return getString(R.string.weight);
		case 14:
			return getString(R.string.bmi);
		case 15:
			return getString(R.string.ppbs);
		default:
			return null;
		}
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);

		type_title = convertTitle();
		// A username that is empty or the literal text "null" is ignored, so the header shows only
		// the type title; otherwise the title reads username, a dash, then the type title.
		if (TextUtils.isEmpty(username) || "null".equals(username)) {
			header.setTitle(type_title);
			title = type_title;
		} else {
			title = new StringBuilder(username).append("-").append(type_title).toString();
			header.setTitle(title);
		}

		// 定位listview,errorview
		logDetailView = (PullListView) findViewById(R.id.lv_activity_patient_log_detail);
		errorView = (ErrorView) findViewById(R.id.activity_patient_log_detail_errorview);
		errorView.addErrorViewEventListener(new ErrorView.ErrorViewEventListener() {

			@Override
			public void onRetryRequest() {
				// Retry restarts from page 1 with inited false, so the loading view shows again
				// and the result replaces any rows.
				page = 1;
				inited = false;
				append = false;
				requestTypeLog();
			}
		});
		logDetailView.setOnRefreshListener(new PullListView.OnRefreshListener() {

			@Override
			public void onRefresh(boolean refresh) {
				// Pull-down reloads page 1 and turns load-more back on, since a short page may
				// have turned it off; pull-up asks for the next page and keeps the current rows.
				if (refresh) {
					page = 1;
					append = false;
					logDetailView.enableAppendData(true);
				} else {
					append = true;
					page++;
				}

				requestTypeLog();
			}
		});
		logDetailView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (null != logDetails) {
					// The position is shifted by one, so position 1 opens logDetails element 0.
					PatientLog patientLog = (PatientLog) logDetails.get(position - 1);
					Bundle bundle = new Bundle();
					// The detail screen reads these four keys back from the bundle.
					bundle.putInt("type", type);
					bundle.putString("title", title);
					bundle.putString("type_title", type_title);
					bundle.putSerializable("patientLog", patientLog);
					goActivity(bundle, PatientLogTypeDetailActivity.class);
				}
			}
		});
	}

	private void requestTypeLog() {
		// The loading view appears only before the first success; later requests rely on the
		// list's own refresh indicator.
		if (!inited) {
			errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
		}

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", String.valueOf(uid));
			params.put("type", String.valueOf(type));
			params.put("daytime", daytime);
			params.put("page", String.valueOf(page));

			// From these callbacks, views are changed only through runOnUiThread or
			// onRefreshComolete, and messages go out through postToast.
			sessionId = connector.sendJsonRequest("/user/log/", params, new SessionCallback() {

				@Override
				public void validateError() {
				}

				@Override
				public void responseError(AnhaoException excp) {
					// A failed load-more steps page back, so the next pull-up asks for the same
					// page again.
					if (append) {
						page--;
					}
					onRefreshComolete();

					// Before the first success the error fills the screen through
					// ErrorViewController; afterwards the existing rows stay and only a toast is
					// shown.
					if (inited) {
						postToast(excp.getMessage());
					} else {
						runOnUiThread(new ErrorViewController(ErrorView.ErrorMode.MODE_ERROR, excp.getMessage()));
					}
				}

				@Override
				public void responseData(String url, RequestResult result) {
					try {
						// The rows of this page are parsed into a local list first; logDetails is
						// changed only on the UI thread, where the adapter reads it.
						final List<Object> pageLogs = new ArrayList<Object>();
						// append is copied now because the UI-thread block runs later, when a
						// newer refresh or load-more may already have changed the field.
						final boolean keepRows = append;

						// A response without a data array throws JSONException and is handled by
						// the catch block below.
						final JSONArray jsonArray = result.json.getJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject item = jsonArray.getJSONObject(i);
							PatientLog patientLog = new PatientLog();
							patientLog.dateline = convertJsonLong(item, "dateline");
							patientLog.source = item.getString("source");
							patientLog.input_type = convertJsonInt(item, "inputtype");
							patientLog.normal_state = item.getString("medical_res");

							// Only the fields for the current type are read. getString throws
							// JSONException for a missing key, which drops the whole page into the
							// catch block.
							switch (type) {
							case 2:
								patientLog.left_vision = item.getString("left_vision");
								patientLog.right_vision = item.getString("right_vision");
								break;
							case 3:
								patientLog.heartrate = item.getString("heartrate");
								break;
							case 4:
								patientLog.pedometer = item.getString("pedometer");
								break;
							case 5:
								patientLog.colorvision = item.getString("colorvision");
								break;
							case 6:
								patientLog.respiration = item.getString("respiration");
								break;
							case 7:
								patientLog.temperature = item.getString("temperature");
								break;
							case 8:
								patientLog.systolic_pressure = item.getString("systolic_pressure");
								patientLog.diastolic_pressure = item.getString("diastolic_pressure");
								break;
							case 9:
								patientLog.ppbg = item.getString("ppbg");
								break;
							case 10:
								patientLog.shake_fist = item.getString("shake_fist");
								break;
							case 11:
								patientLog.flexility = item.getString("flexility");
								break;
							case 12:
								patientLog.height = item.getString("height");
								break;
							case 13:
								patientLog.weight = item.getString("weight");
								break;
							case 14:
								patientLog.bmi = item.getString("bmi");
								break;
							case 15:
								patientLog.ppbs = item.getString("ppbs");
								break;
							default:
								break;
							}

							pageLogs.add(patientLog);
						}

						// Set before the UI block runs, so any failure reported after this point
						// is shown as a toast.
						inited = true;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (null == logDetails) {
									// The list is created once and then only cleared, added to and
									// sorted, so the adapter built over it stays current through
									// notifyDataSetChanged.
									logDetails = Collections.synchronizedList(new ArrayList<Object>());
								}
								// A refresh or retry (keepRows false) clears the old rows; a
								// load-more adds to them.
								if (!keepRows) {
									logDetails.clear();
								}
								logDetails.addAll(pageLogs);
								// The whole list is re-sorted by ascending dateline after every
								// page, so appended rows merge into time order with the earlier
								// ones.
								Collections.sort(logDetails, new MyComparator());
								errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);

								// A full page is taken as 20 rows. A page of, say, 13 rows turns
								// load-more off until the next pull-down turns it on again.
								if (jsonArray.length() < 20) {// a short page means there is no more data
									logDetailView.enableAppendData(false);
								}
								// An empty result still notifies an existing adapter, so cleared
								// rows vanish from the list, then the no-data view is shown.
								if (logDetails.size() < 1) {
									logDetailView.onRefreshComplete();
									if (null != adapter) {
										adapter.notifyDataSetChanged();
									}
									errorView.setMode(ErrorView.ErrorMode.MODE_NO_DATA);
								} else {
									initLogDetail();
								}
							}
						});

					} catch (JSONException excp) {
						// A malformed response is handled like a server error, with the generic
						// response_error text.
						excp.printStackTrace();
						if (append) {
							page--;
						}
						onRefreshComolete();

						if (inited) {
							postToast(R.string.response_error);
						} else {
							runOnUiThread(new ErrorViewController(ErrorView.ErrorMode.MODE_ERROR,
									getString(R.string.response_error)));
						}
					}
				}

				@Override
				public void noNetworkError() {
					if (append) {
						page--;
					}
					onRefreshComolete();

					if (inited) {
						postToast(R.string.offline_warn);
					} else {
						// No network before the first success shows the no-network view without a
						// message.
						runOnUiThread(new ErrorViewController(ErrorView.ErrorMode.MODE_NO_NETWORK, null));
					}
				}
			});

		} catch (AnhaoException excp) {
			// sendJsonRequest threw before any callback could run; here the views are changed
			// directly rather than through runOnUiThread.
			excp.printStackTrace();
			if (append) {
				page--;
			}
			logDetailView.onRefreshComplete();

			if (inited) {
				ToastUtils.popUpToast(excp.getMessage());
			} else {
				errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, excp.getMessage());
			}
		}
	}

	/**
	 * Ends the refresh indicator, then either notifies the existing adapter or, on the first call,
	 * builds one over logDetails and attaches it to the list.
	 */
	private void initLogDetail() {
		logDetailView.onRefreshComplete();

		if (null != adapter) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new CommonListViewAdapter(getBaseContext(), R.layout.layout_patient_log_type_listview_item,
					logDetails, new CommonListViewAdapter.LineCreator() {
						// These fields are shared by all rows; initData reassigns viewHolder and
						// patientLog for each row it fills.
						private PatientLogDetailViewHolder viewHolder;
						private PatientLog patientLog;
						private SimpleDateFormat dateFormat;
						private String vision_result;
						private String heartrate_result;
						private String pedometer_result;
						private String colorvision_result;
						private String respiration_result;
						private String temperature_result;
						private String bloodPressure_result;
						private String ppbg_ppbs_result;
						private String shake_fist_result;
						private String flexility_result;
						private String height_result;
						private String weight_result;
						private String bmi_result;

						@Override
						public CommonListViewAdapter.ViewHolder initView(View convertView) {
							viewHolder = new PatientLogDetailViewHolder();
							viewHolder.tv_msg = (TextView) convertView.findViewById(R.id.layout_log_type_msg);
							viewHolder.tv_time = (TextView) convertView.findViewById(R.id.layout_log_type_time);
							viewHolder.tv_new_line_time = (TextView) convertView.findViewById(R.id.layout_log_type_new_line_time);
							viewHolder.tv_normal = (TextView) convertView.findViewById(R.id.layout_log_type_new_line_normal);
							viewHolder.layout_break_line_time = (LinearLayout) convertView.findViewById(R.id.layout_break_line_time);

							// The format strings are read here, so dealMsg needs initView to have
							// run at least once before initData.
							vision_result = getString(R.string.vision_result);
							heartrate_result = getString(R.string.heartrate_result);
							pedometer_result = getString(R.string.pedometer_result);
							colorvision_result = getString(R.string.colorvision_result);
							respiration_result = getString(R.string.respiration_result);
							temperature_result = getString(R.string.temperature_result);
							bloodPressure_result = getString(R.string.bloodPressure_result);
							ppbg_ppbs_result = getString(R.string.ppbg_ppbs_result);
							shake_fist_result = getString(R.string.shake_fist_result);
							flexility_result = getString(R.string.flexility_result);
							height_result = getString(R.string.height_result);
							weight_result = getString(R.string.weight_result);
							bmi_result = getString(R.string.bmi_result);

							return viewHolder;
						}

						@Override
						public void initData(int position, CommonListViewAdapter.ViewHolder holder, Object obj) {
							viewHolder = (PatientLogDetailViewHolder) holder;
							patientLog = (PatientLog) obj;
							viewHolder.tv_msg.setText(dealMsg(patientLog));

							// vision and blood pressure show the time on its own line
							if (2 == type || 8 == type) {
								viewHolder.layout_break_line_time.setVisibility(View.VISIBLE);

								// Here the normal-state label is hidden when empty, while the
								// separate time line is always shown.
								if (TextUtils.isEmpty(patientLog.normal_state)) {
									viewHolder.tv_normal.setVisibility(View.GONE);
								} else {
									viewHolder.tv_normal.setVisibility(View.VISIBLE);
									viewHolder.tv_normal.setText(patientLog.normal_state);
								}

								viewHolder.tv_new_line_time.setVisibility(View.VISIBLE);
								viewHolder.tv_new_line_time.setText(dealDate(patientLog.dateline));
							} else {
								// For other types the second line appears only when there is a
								// normal state; the time always goes into tv_time.
								if (TextUtils.isEmpty(patientLog.normal_state)) {
									viewHolder.layout_break_line_time.setVisibility(View.GONE);
									viewHolder.tv_time.setText(dealDate(patientLog.dateline));
								} else {
									viewHolder.layout_break_line_time.setVisibility(View.VISIBLE);
									viewHolder.tv_normal.setVisibility(View.VISIBLE);
									viewHolder.tv_normal.setText(patientLog.normal_state);
									viewHolder.tv_time.setText(dealDate(patientLog.dateline));
								}
							}
						}

						// Fills the type's format string with the record's values. Codes 9 and 15
						// share one template, and an unknown code gives an empty string.
						private String dealMsg(PatientLog patientLog) {
							String msg = "";
							switch (type) {
							case 2:
								msg = String.format(vision_result, patientLog.left_vision,
										patientLog.right_vision);
								break;
							case 3:
								msg = String.format(heartrate_result, patientLog.heartrate);
								break;
							case 4:
								msg = String.format(pedometer_result, patientLog.pedometer);
								break;
							case 5:
								msg = String.format(colorvision_result, patientLog.colorvision);
								break;
							case 6:
								msg = String.format(respiration_result, patientLog.respiration);
								break;
							case 7:
								msg = String.format(temperature_result, patientLog.temperature);
								break;
							case 8:
								msg = String.format(bloodPressure_result, patientLog.systolic_pressure,
										patientLog.diastolic_pressure);
								break;
							case 9:
								msg = String.format(ppbg_ppbs_result, patientLog.ppbg);
								break;
							case 10:
								msg = String.format(shake_fist_result, patientLog.shake_fist);
								break;
							case 11:
								msg = String.format(flexility_result, patientLog.flexility);
								break;
							case 12:
								msg = String.format(height_result, patientLog.height);
								break;
							case 13:
								msg = String.format(weight_result, patientLog.weight);
								break;
							case 14:
								msg = String.format(bmi_result, patientLog.bmi);
								break;
							case 15:
								msg = String.format(ppbg_ppbs_result, patientLog.ppbs);
								break;
							default:
								break;
							}
							return msg;
						}

						// dateline is in seconds: 86400 becomes 86400000 ms, one day after the
						// epoch, shown in the default time zone, with a 00-23 hour.
						public String dealDate(long date) {
							// The formatter is created on first use and reused for every row.
							if (null == dateFormat) {
								dateFormat = new SimpleDateFormat("yyyy年MM月dd HH:mm", Locale.getDefault());
							}
							Date formatDate = new Date(date * 1000);
							return dateFormat.format(formatDate);
						}
					});
			logDetailView.setAdapter(adapter);
		}
	}

	/**
	 * Posts onRefreshComplete to the UI thread so the network callbacks can end the refresh
	 * indicator.
	 */
	private void onRefreshComolete() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				logDetailView.onRefreshComplete();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the most recent request, the one whose id is held in sessionId.
		connector.cancel(sessionId);
	}

	private class MyComparator implements Comparator<Object> {

		@Override
		public int compare(Object lhs, Object rhs) {
			// Orders rows by ascending dateline: with 100 and 160 the result is -60, so the row at
			// 100 comes first.
			return (int) (((PatientLog) lhs).dateline - ((PatientLog) rhs).dateline);
		}
	}

	/**
	 * Runnable that applies an error mode and message to errorView, so the network callbacks can
	 * change it on the UI thread.
	 */
	private class ErrorViewController implements Runnable {
		private ErrorView.ErrorMode mode;
		private String msg;

		public ErrorViewController(ErrorView.ErrorMode mode, String msg) {
			this.mode = mode;
			this.msg = msg;
		}

		@Override
		public void run() {
			errorView.setMode(mode, msg);
		}
	}

	/**
	 * Views of one row, found once per row view in initView and filled again by initData.
	 */
	private class PatientLogDetailViewHolder extends CommonListViewAdapter.ViewHolder {
		TextView tv_msg;
		TextView tv_time;
		TextView tv_new_line_time;
		TextView tv_normal;
		LinearLayout layout_break_line_time;
	}

}
