/*
 * Shows the details of one appointment. onCreate reads the jid and uid extras, builds the views,
 * then requests the record from /jiahao/detail/ with a JSON GET keyed by jid. The response
 * callback parses the data object into a RegistrationDetail and hands all view work to the UI
 * thread with runOnUiThread. On success it switches the ErrorView to normal and fills the text
 * views through setData; on failure it switches to an error or no-network mode through
 * ErrorViewController. registrationDetail is shared by the callback, setData and
 * onPatientCaseClick, and the stored sessionId lets onDestroy cancel the pending request.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.RegistrationDetail;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.ReboundScrollView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationDetailActivity extends BaseActivity {

	private NetworkConnector connector;
	/**
	 * Handle returned by sendJsonRequest and later passed to connector.cancel. Each call to
	 * requestDetail overwrites it, and it stays 0 if the first send throws.
	 */
	private long sessionId;

	/**
	 * Both values come from the intent extras: jid is sent as the request parameter, and uid is
	 * forwarded to the patient case page.
	 */
	private int jid;
	private int uid;
	private RegistrationDetail registrationDetail;

	private ErrorView errorView;
	private ReboundScrollView layout_content;
	private TextView tv_name;
	private TextView tv_age;
	private TextView tv_gender;
	private TextView tv_mobile;
	private TextView tv_department;
	private TextView tv_appointment_time;
	private TextView tv_makesure_code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_detail);
		connector = NetworkConnector.getInstance(this);

		// Bundle.getInt yields 0 for a missing key; a jid of 0 still triggers the first request
		// below, but retries skip it.
		jid = getIntent().getExtras().getInt("jid");
		uid = getIntent().getExtras().getInt("uid");// 获取患者id
		initView();
		requestDetail();
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		errorView = (ErrorView) findViewById(R.id.error_activity_registration_detail);
		errorView.addErrorViewEventListener(new ErrorView.ErrorViewEventListener() {

			@Override
			public void onRetryRequest() {
				// Retry only when a jid was supplied; with 0 the retry does nothing and the error
				// view keeps its current mode.
				if (jid != 0) {
					requestDetail();
				}
			}
		});

		layout_content = (ReboundScrollView) findViewById(R.id.activity_registration_detail_content);
		tv_name = (TextView) findViewById(R.id.activity_registration_detail_username);
		tv_age = (TextView) findViewById(R.id.activity_registration_detail_age);
		tv_gender = (TextView) findViewById(R.id.activity_registration_detail_gender);
		tv_mobile = (TextView) findViewById(R.id.activity_registration_detail_mobile);
		tv_department = (TextView) findViewById(R.id.activity_registration_detail_department);
		tv_appointment_time = (TextView) findViewById(R.id.activity_registration_detail_appointment_time);
		tv_makesure_code = (TextView) findViewById(R.id.activity_registration_detail_makesure_code);
	}

	/**
	 * 进入患者病历页面
	 * 
	 * @param v
	 */
	public void onPatientCaseClick(View v) {
		// registrationDetail stays null until a response reaches the parsing code, so taps before
		// then do nothing; fid is always sent as 0.
		if (registrationDetail != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("uid", uid);
			bundle.putInt("fid", 0);
			goActivity(bundle, PatientCaseActivity.class);
		}
	}

	private void requestDetail() {
		// Shows the loading state while the request is outstanding; the callbacks below replace it
		// with another mode.
		errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("jid", jid + "");
			sessionId = connector.sendJsonRequest("GET", "/jiahao/detail/",
					params, new SessionCallback() {

						@Override
						public void responseError(AnhaoException e) {
							runOnUiThread(new ErrorViewController(ErrorView.ErrorMode.MODE_ERROR, e
									.getMessage()));
						}

						@Override
						public void responseData(String route,
								RequestResult result) {
							JSONObject json;
							try {
								// A missing key makes getJSONObject or getString throw
								// JSONException, which falls into the catch below and shows
								// MODE_ERROR. qid, gender and departmentid go through
								// convertJsonInt; the other fields are read as strings.
								json = result.json.getJSONObject("data");
								registrationDetail = new RegistrationDetail();
								registrationDetail.qid = convertJsonInt(json,
										"qid");
								registrationDetail.gender = convertJsonInt(
										json, "gender");
								registrationDetail.departmentid = convertJsonInt(
										json, "departmentid");
								registrationDetail.appointmenttime = json
										.getString("appointmenttime");
								registrationDetail.price = json
										.getString("price");
								registrationDetail.appointmentcode = json
										.getString("appointmentcode");
								registrationDetail.departmentname = json
										.getString("departmentname");
								registrationDetail.patient = json
										.getString("patient");
								registrationDetail.age = json.getString("age");
								registrationDetail.mobile = json
										.getString("mobile");

								// The mode change, making the content visible and setData must run
								// on the UI thread, so they are posted together in one Runnable.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
										layout_content
												.setVisibility(View.VISIBLE);
										setData();
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
								runOnUiThread(new ErrorViewController(ErrorView.ErrorMode.MODE_ERROR, e.getMessage()));
							}

						}

						@Override
						public void noNetworkError() {
							runOnUiThread(new ErrorViewController(
									ErrorView.ErrorMode.MODE_NO_NETWORK,
									getString(R.string.offline_warn)));
						}

						@Override
						public void validateError() {
						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			runOnUiThread(new ErrorViewController(ErrorView.ErrorMode.MODE_ERROR, e.getMessage()));
		}
	}

	/**
	 * Copies the parsed strings into the views; the R.string.age text is appended to the age, so
	 * an age of "30" shows as 30 followed by that string.
	 */
	private void setData() {
		tv_name.setText(registrationDetail.patient);
		tv_age.setText(registrationDetail.age+getString(R.string.age));
		tv_mobile.setText(registrationDetail.mobile);
		tv_department.setText(registrationDetail.departmentname);
		tv_appointment_time.setText(registrationDetail.appointmenttime);
		tv_makesure_code.setText(registrationDetail.appointmentcode);
		// Gender code 1 maps to man and 2 to woman; any other value, including 0, shows no_sex.
		switch (registrationDetail.gender) {
		case 1:
			tv_gender.setText(getString(R.string.man));
			break;
		case 2:
			tv_gender.setText(getString(R.string.woman));
			break;
		default:
			tv_gender.setText(getString(R.string.no_sex));
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passes the last request handle to the connector when the screen is destroyed.
		connector.cancel(sessionId);
	}

	/**
	 * Carries a mode and a message so a network callback can post an ErrorView change to the UI
	 * thread through runOnUiThread.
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
}
