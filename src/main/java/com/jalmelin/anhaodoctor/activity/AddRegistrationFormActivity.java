/*
 * Builds a registration form for the qid passed in the launch extras. On create it loads the
 * doctor's name and hospital from GET /jiahao/addview/ while the ErrorView shows its loading
 * state; a retry re-runs that load. The user fills the appointment time through a date popup and
 * the price through AuthInputActivity. The header's finish button checks both fields, then posts
 * to /jiahao/add/. On success a delayed handler message returns the entered values and the new id
 * to the caller. Network callbacks reach the views only through runOnUiThread or the post* dialog
 * helpers.
 */
package com.jalmelin.anhaodoctor.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.Doctor;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorViewEventListener;
import com.jalmelin.anhaodoctor.widget.ReboundScrollView;
import com.jalmelin.anhaodoctor.widget.dialog.ChoiceDatePopupwindow;
import com.jalmelin.anhaodoctor.widget.dialog.ChoiceDatePopupwindow.OnDateChoosedListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**添加挂号单
 */
public class AddRegistrationFormActivity extends BaseActivity {
	/**
	 * Matched in onActivityResult to pick up the price typed in AuthInputActivity.
	 */
	private final int REQUSET_INPUT_PRICE_CODE = 6;
	private TextView tv_doctorname,tv_hospital,tv_appointtime,tv_price;
	private ErrorView errorView;
	private ReboundScrollView layout_content;
	private NetworkConnector connector;
	/**
	 * Each send overwrites this, so onDestroy cancels only the most recent request.
	 */
	private long sessionId;
	private int qid;
	/**
	 * Date in the popup's posting format, sent as appointmenttime; tv_appointtime holds the
	 * display form. It stays null until a date is chosen, and the header check on tv_appointtime
	 * blocks submitting before then.
	 */
	private String datePost;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_registration_form);
		connector = NetworkConnector.getInstance(this);
		// The launching intent must carry extras holding an int under "qid".
		qid = getIntent().getExtras().getInt("qid");
		initView();
		requestRegistrationData();
		// Keeps the submit dialog from being dismissed while the add request is running.
		setLoadingDialogCancelable(false);
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setVisibility(Component.RIGHT, View.VISIBLE);
		header.setText(Component.RIGHT, R.string.finish);
		header.setImage(Component.RIGHT, R.drawable.header_button_bg);
		header.setOnHeaderClickedListener(new HeaderEventListener() {
			@Override
			public void onEvent(Component c, String... arg) {
				switch (c) {
				case RIGHT:
					// Both the time and the price must show text before anything is sent;
					// otherwise only a toast appears.
					if(TextUtils.isEmpty(tv_appointtime.getText())||TextUtils.isEmpty(tv_price.getText())){
						ToastUtils.popUpToast(R.string.input_appoint_null_warning);
					}else{
						addRegistration();
					}
					break;
				default:
					break;
				}
			}
		});
		errorView = (ErrorView) findViewById(R.id.activity_add_registration_form_errorview);
		errorView.addErrorViewEventListener(new ErrorViewEventListener() {
			@Override
			public void onRetryRequest() {
				requestRegistrationData();
			}
		});
		layout_content = (ReboundScrollView) findViewById(R.id.layout_add_registration_form_content);
		tv_doctorname = (TextView) findViewById(R.id.layout_tv_doctorname);
		tv_hospital = (TextView) findViewById(R.id.layout_tv_hospital);
		tv_appointtime = (TextView)findViewById(R.id.layout_tv_appointmenttime);
		tv_price = (TextView) findViewById(R.id.layout_tv_price);
	}
	
	private void requestRegistrationData(){
		errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
		try {
			sessionId = connector.sendJsonRequest("GET", "/jiahao/addview/", new SessionCallback() {
				@Override
				public void validateError() {
				}

				@Override
				public void responseError(AnhaoException e) {
					// The error message goes to the ErrorView on the UI thread, where its retry
					// listener can reload.
					runOnUiThread(new ErrorViewController(ErrorMode.MODE_ERROR, e.getMessage()));
				}

				@Override
				public void responseData(String url, RequestResult result) {
					try {
						// Only username and hospitalname are displayed; the parsed hospitalid is
						// stored but not shown.
						JSONObject jsonObject = result.json.getJSONObject("data");
						final Doctor doctor = new Doctor();
						doctor.username = jsonObject.getString("username");
						doctor.hospitalname = jsonObject.getString("hospitalname");
						doctor.hoslevelid = convertJsonInt(jsonObject, "hospitalid");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								errorView.setMode(ErrorMode.MODE_NORMAL);
								layout_content.setVisibility(View.VISIBLE);
								tv_doctorname.setText(doctor.username);
								tv_hospital.setText(doctor.hospitalname);
							}
						});

					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed response ends in the same error mode as a server error, so
						// retry stays available.
						runOnUiThread(new ErrorViewController(ErrorMode.MODE_ERROR, e.getMessage()));
					}
				}

				@Override
				public void noNetworkError() {
					runOnUiThread(new ErrorViewController(ErrorMode.MODE_NO_NETWORK, getString(R.string.offline_warn)));
				}
			});
		} catch (AnhaoException e) {
			e.printStackTrace();
			// A synchronous failure is still on the calling UI thread (onCreate or the retry
			// listener), so the view is set directly.
			errorView.setMode(ErrorMode.MODE_ERROR, e.getMessage());
		}
	}
	
	/**
	 * The no-argument Handler binds to the thread that builds this activity, the UI thread.
	 * Message 1002 puts ifsuccess, hospiatl (key spelled as written), time and price as displayed
	 * text, and jid from arg1 into the result, then closes the screen.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1002:
				Intent intent = new Intent();
				intent.putExtra("ifsuccess", true);
				intent.putExtra("hospiatl", tv_hospital.getText());
				intent.putExtra("time", tv_appointtime.getText());
				intent.putExtra("price", tv_price.getText());
				intent.putExtra("jid", msg.arg1);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
		};
	};
	
	private void addRegistration(){
		showLoadingDialog(R.string.submiting);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("qid", qid + "");
			params.put("appointmenttime", datePost);
			// Sent as displayed, including the suffix added in onActivityResult: an input of 50 is
			// sent as 50 followed by the revenue_money string.
			params.put("price", tv_price.getText().toString());
			sessionId = connector.sendJsonRequest("/jiahao/add/", params, new SessionCallback() {
				@Override
				public void validateError() {
					// A validation error only closes the loading dialog and shows no message.
					postDismissDialog(DIALOG_LOADING_CODE);
				}
				
				@Override
				public void responseError(AnhaoException e) {
						postDismissDialog(DIALOG_LOADING_CODE);
						postErrorDialog(e.getMessage());
				}
				
				@Override
				public void responseData(String url, RequestResult result) {
					try {
						JSONObject jsonObject = result.json.getJSONObject("data");
						int jid = convertJsonInt(jsonObject,"id");
						postDismissDialog(DIALOG_LOADING_CODE);				
						postMessageDialog(R.string.bank_card_add_success);
						Message msg = Message.obtain();
						msg.what = 1002;
						msg.arg1 = jid;
						// The 1000 ms delay keeps the success message on screen before the handler
						// returns the result and finishes.
						handler.sendMessageDelayed(msg, 1000);	
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void noNetworkError() {
					postDismissDialog(DIALOG_LOADING_CODE);
					postErrorDialog(R.string.offline_warn);
				}
			});
		} catch (AnhaoException e) {
			e.printStackTrace();
			// This path runs on the UI thread, so the direct dialog methods are used instead of
			// the post* variants.
			dismissDialog(DIALOG_LOADING_CODE);
			showErrorDialog(e.getMessage());
		}
	}
	
	public void onAppointmentTimeClick(View v) {
		ChoiceDatePopupwindow datePopupwindow = new ChoiceDatePopupwindow(AddRegistrationFormActivity.this);
		datePopupwindow.setDateDialogChooseListener(new OnDateChoosedListener() {
			@Override
			public void onChoosedFinish(String dateView, String datePost) {
				tv_appointtime.setText(dateView);
				AddRegistrationFormActivity.this.datePost = datePost;
			}
		});
		// Anchored to the bottom of the window's content root.
		datePopupwindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
	}
	
	public void onPriceClick(View v) {
		Bundle bundle = new Bundle();
		// AuthInputActivity receives a hint, a title and type 2, and sends the entered text back
		// under "content".
		bundle.putString("key", getString(R.string.please_input_registration_price));
		bundle.putString("title", getString(R.string.registration_price));
		bundle.putInt("type", 2);
		goActivityForResult(AuthInputActivity.class, REQUSET_INPUT_PRICE_CODE, bundle);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the last request so its callbacks do not touch views after destruction.
		connector.cancel(sessionId);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUSET_INPUT_PRICE_CODE:
				// On RESULT_OK the returned intent must have extras.
				String price = data.getExtras().getString("content");
				if(!TextUtils.isEmpty(price)){
					// An empty entry leaves the previous price unchanged.
					tv_price.setText(new StringBuilder(price).append(getString(R.string.revenue_money)));
				}
				break;
			}
		}
	}
	
	/**
	 * Carries a mode and a message into a Runnable so network callbacks can switch the ErrorView
	 * on the UI thread.
	 */
	private class ErrorViewController implements Runnable {
		private ErrorMode mode;
		private String msg;
		public ErrorViewController(ErrorMode mode, String msg) {
			this.mode = mode;
			this.msg = msg;
		}
		@Override
		public void run() {
			errorView.setMode(mode, msg);
		}
	}

}
