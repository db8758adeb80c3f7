/*
 * Shows one patient's profile, fetched from the server. onCreate reads the patient ids and name
 * from the launching intent, binds the views, then sends the detail request through
 * NetworkConnector. The session callback parses the JSON into a PatientDetail and switches to the
 * UI thread, where initData fills the views; failures put ErrorView into error or no-network mode,
 * and its retry button repeats the request. A nonzero patientfid gives a reduced screen: the area,
 * bio and log rows are hidden, and their fields are neither parsed nor shown. Taps open related
 * activities with the patient's ids in a Bundle, and onDestroy cancels the request still tracked
 * by sessionId.
 */
package com.jalmelin.anhaodoctor.activity;

import static com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode.MODE_ERROR;
import static com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode.MODE_LOADING;
import static com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode.MODE_NORMAL;
import static com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode.MODE_NO_NETWORK;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.ReportActivity.ReportType;
import com.jalmelin.anhaodoctor.domain.PatientDetail;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorViewEventListener;
import com.jalmelin.anhaodoctor.widget.ReboundScrollView;
import com.jalmelin.anhaodoctor.widget.SessionImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 病人详情页面
 */
public class PatientDetailActivity extends BaseActivity {
	
	/**连接服务器类*/
	private NetworkConnector connector;
	/**该请求的session id*/
	private long sessionId;
	/**病人的uid*/
	private int patientuid;
	/**病人的fid*/
	private int patientfid;
	/**病人的名字*/
	private String username;
	/**问题的id*/
	private int qid;
	/**病人详情*/
	private PatientDetail detail;
	
	/**ui*/
	private ErrorView errorView;
	private ReboundScrollView layout_patient_detail_content;
	private SessionImageView siv_header;
	private TextView tv_realname;
	private TextView tv_age;
	private TextView tv_gender;
	private TextView tv_area;
	private TextView tv_bio;
	private TextView tv_history;
	private TextView tv_patient_log;
	private ImageView iv_area_line, iv_bio_line, iv_log_line;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_detail);
		
		connector = NetworkConnector.getInstance(this);
		// Missing extras default to 0, and a patientfid of 0 selects the full profile layout.
		qid = getIntent().getIntExtra("qid", 0);
		patientuid = getIntent().getIntExtra("patientuid", 0);
		patientfid = getIntent().getIntExtra("patientfid", 0);
		username = getIntent().getStringExtra("username");
		
		initView();
		requestPatientDetail();
	}
	
	private void initView(){
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		// The complaint button shows only when the launcher passed no "fromClass" extra; initData
		// checks the same condition before wiring its click.
		if(!getIntent().getExtras().containsKey("fromClass")){
			header.setVisibility(Component.RIGHT, View.VISIBLE);
			header.setImage(Component.RIGHT, R.drawable.header_button_bg);
			header.setText(Component.RIGHT, R.string.complain);
		}
		
		errorView = (ErrorView) findViewById(R.id.activity_patient_detail_errorview);
		errorView.addErrorViewEventListener(new ErrorViewEventListener() {
			@Override
			public void onRetryRequest() {
				// Retry reuses the ids read in onCreate and resets the error view to loading
				// before resending.
				requestPatientDetail();
			}
		});
		
		layout_patient_detail_content = (ReboundScrollView) findViewById(R.id.layout_patient_detail_content);
		siv_header = (SessionImageView) findViewById(R.id.siv_header);
		tv_realname = (TextView) findViewById(R.id.tv_realname);
		tv_area = (TextView) findViewById(R.id.tv_area);
		tv_bio = (TextView) findViewById(R.id.tv_bio);
		tv_gender = (TextView) findViewById(R.id.tv_gender);
		tv_age = (TextView) findViewById(R.id.tv_age);
		tv_history = (TextView) findViewById(R.id.tv_counsel_history);
		tv_patient_log = (TextView) findViewById(R.id.tv_patient_log);
		tv_history.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("uid", patientuid);
				bundle.putInt("fid", patientfid);
				bundle.putString("username", username);
				goActivity(bundle, HistoryCounselActivity.class);
			}
		});
		
		iv_area_line = (ImageView) findViewById(R.id.iv_area_line);
		iv_bio_line = (ImageView) findViewById(R.id.iv_bio_line);
		iv_log_line = (ImageView) findViewById(R.id.iv_log_line);
		
		// With a nonzero fid, for example 5, these rows stay hidden, and initData never sets their
		// text because the same fid check skips it.
		if(patientfid != 0){
			tv_area.setVisibility(View.GONE);
			iv_area_line.setVisibility(View.GONE);
			tv_bio.setVisibility(View.GONE);
			iv_bio_line.setVisibility(View.GONE);
			tv_patient_log.setVisibility(View.GONE);
			iv_log_line.setVisibility(View.GONE);
		}
	}
	
	private void requestPatientDetail(){
		// Loading mode is set before sending, so the view stays in that state until one of the
		// callbacks changes it.
		errorView.setMode(MODE_LOADING);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("patientuid", patientuid + "");
			params.put("fid", patientfid +"");
			// The ids go as strings, so a missing patientfid is sent as "0".
			sessionId = connector.sendJsonRequest("GET",
					"/docuser/patientdetailinfo/", params, new SessionCallback() {
				
				@Override
				public void validateError() {
					
				}
				
				@Override
				public void responseError(final AnhaoException e) {
					// View changes from the callbacks are posted with runOnUiThread, so they reach
					// the views on the UI thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							errorView.setMode(MODE_ERROR, e.getMessage());
						}
					});
				}
				
				@Override
				public void responseData(String url, RequestResult result) {
					try {
						// A missing "data" object or key throws JSONException and lands in the
						// error branch below, so detail may be left partly filled.
						JSONObject jsonObject = result.json.getJSONObject("data");
						detail = new PatientDetail();
						detail.age = convertJsonInt(jsonObject, "age");
						detail.gender = convertJsonInt(jsonObject, "gender");
						// bio, city and province are read only for the full profile; with a
						// nonzero fid they stay unset, matching the rows hidden in initView.
						if(patientfid == 0){
							detail.bio = jsonObject.getString("bio");
							detail.city = jsonObject.getString("city");
							detail.province = jsonObject.getString("province");
						}
						detail.avatar = jsonObject.getString("avatar");
						detail.realname = jsonObject.getString("realname");
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// initData runs only after detail has been assigned above, since
								// it dereferences detail.
								errorView.setMode(MODE_NORMAL);
								initData();
							}
						});
						
					} catch (final JSONException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								errorView.setMode(MODE_ERROR, e.getMessage());
							}
						});
					}
				}
				
				@Override
				public void noNetworkError() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							errorView.setMode(MODE_NO_NETWORK);
						}
					});					
				}
			});
		} catch (AnhaoException e) {
			e.printStackTrace();
			// A send failure thrown synchronously is shown at once, without runOnUiThread, because
			// requestPatientDetail is called from onCreate and the retry handler.
			errorView.setMode(MODE_ERROR, e.getMessage());
		}
	}
	
	private void initData(){
		if(!getIntent().getExtras().containsKey("fromClass")){
			// The complaint listener is attached only after data loads, so a tap before that has
			// no handler here.
			header.setOnHeaderClickedListener(new HeaderEventListener() {
				
				@Override
				public void onEvent(Component component, String... params) {
					switch (component) {
					case RIGHT:
						Bundle bundle = new Bundle();
						bundle.putInt("uid", patientuid);
						bundle.putInt("qid", qid);
						bundle.putString("username", username);
						bundle.putSerializable("reportType", ReportType.Report_Patient);
						goActivity(bundle, ReportActivity.class);
						break;
					default:
						break;
					}
				}
			});
		}
		
		layout_patient_detail_content.setVisibility(View.VISIBLE);
		siv_header.setImageURL(detail.avatar);
		tv_realname.setText(detail.realname);
		if(patientfid == 0){
			// The province and city fill the two placeholders of the patient_area format string in
			// that order.
			tv_area.setText(String.format(getString(R.string.patient_area), detail.province, detail.city));
			tv_bio.setText(String.format(getString(R.string.patient_bio), detail.bio));
		}
		tv_age.setText(String.format(getString(R.string.patient_age), detail.age));
		String gender = getString(R.string.no_sex);
		// Codes 1 and 2 select the man and woman strings; 0 and any other value, such as 3, fall
		// back to no_sex from the default above.
		switch (detail.gender) {
		case 0:
			gender = getString(R.string.no_sex);
			break;
		case 1:
			gender = getString(R.string.man);
			break;
		case 2:
			gender = getString(R.string.woman);
			break;
		}
		tv_gender.setText(String.format(getString(R.string.patient_gender), gender));
	}
	
	/**
	 * Click handler for views with these ids, which goActivity opens with the patient's uid and
	 * username.
	 */
	public void onViewClick(View view){
		switch (view.getId()) {
		case R.id.tv_patient_case:
			Bundle bundle = new Bundle();
			bundle.putInt("uid", patientuid);
			bundle.putString("username", username);
            // Only the case screen also gets the fid; the log screen does not, since its row is
            // hidden whenever the fid is nonzero.
            bundle.putInt("fid", patientfid);
			goActivity(bundle, PatientCaseActivity.class);
			break;
		case R.id.tv_patient_log:
			Bundle bundle1 = new Bundle();
			bundle1.putInt("uid", patientuid);
			bundle1.putString("username", username);
			goActivity(bundle1, PatientLogActivity.class);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the request by its session id so that no callback touches views after the
		// activity is gone.
		connector.cancel(sessionId);
	}
}
