/*
 * Resets a doctor's password using a phone number, an SMS captcha and a new password. Asking for a
 * captcha validates the number, registers an SMS observer once so a received code fills the
 * captcha field, sends the SMS request and starts a 30-second countdown on the button. Finishing
 * validates all three fields and sends an encrypted reset request. On success it stores the new
 * credentials, may open the login screen, and closes. onDestroy stops the countdown, cancels the
 * latest request and unregisters the observer.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.UserKeeper;
import com.jalmelin.anhaodoctor.dao.SmsContent;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.NetworkConnector.ActionType;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.adapter.TextWatcherAdapter;

import java.util.HashMap;
import java.util.Map;

public class ForgetPasswordActivity extends BaseActivity implements Runnable {
	
	private EditText phonenumEdit;
	private EditText newPassEdit;
	private EditText captchaEdit;
	private ImageView clearPhonenum;
	private ImageView clearNewPass;
	private Button getCaptcha;
	
	/**
	 * Created with the activity, so it posts to the main thread. It drives the countdown and is
	 * also handed to SmsContent.
	 */
	private Handler handler = new Handler();
	private int secondsCount;
	/**
	 * A format pattern filled with the seconds left and shown on the captcha button while it is
	 * disabled.
	 */
	private String waitStr;
	
	private NetworkConnector connector;
	/**
	 * Holds only the latest request's id, because both requests overwrite it.
	 */
	private long sessionId;
	
	/**
	 * Created on the first captcha request and unregistered in onDestroy.
	 */
	private SmsContent smsContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_forget_password);
		connector = NetworkConnector.getInstance(getBaseContext());
		
		waitStr = getString(R.string.wait_time);
		initView();
		
	}
	
	private void initView() {
		
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		
		phonenumEdit = (EditText) findViewById(R.id.activity_forget_password_phonenum);
		newPassEdit = (EditText) findViewById(R.id.activity_forget_password_newpass);
		captchaEdit = (EditText) findViewById(R.id.activity_forget_password_captcha);
		
		clearPhonenum = (ImageView) findViewById(R.id.activity_forget_password_clear_phonenum);
		clearNewPass = (ImageView) findViewById(R.id.activity_forget_password_clear_password);
		getCaptcha = (Button) findViewById(R.id.activity_forget_password_get_captcha);
		
		// The clear icon is visible only while the field has text.
		phonenumEdit.addTextChangedListener(new TextWatcherAdapter() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					clearPhonenum.setVisibility(View.VISIBLE);
				} else {
					clearPhonenum.setVisibility(View.GONE);
				}
			};
			
		});
		
		newPassEdit.addTextChangedListener(new TextWatcherAdapter() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					clearNewPass.setVisibility(View.VISIBLE);
				} else {
					clearNewPass.setVisibility(View.GONE);
				}
			};
			
		});
		
		// append leaves the cursor after the number, and it fires the watcher above, so the clear
		// icon appears for a prefilled number.
		String mobile = AnhaoApplication.getApp().getCurrentUser().mobile;
		if (mobile != null) {
			phonenumEdit.append(mobile);
		}
		
	}
	
	/**
	 * The public method(View) signature is the one required by an XML android:onClick attribute.
	 */
	public void onClearPhonenumClicked(View view) {
		phonenumEdit.setText("");
	}
	
	public void onClearPasswordClicked(View view) {
		newPassEdit.setText("");
	}
	
	/**
	 * 获取验证码
	 * */
	public void onCaptchaClicked(final View view) {
		final String phonenum = phonenumEdit.getText().toString().trim();
		if (checkPhonenum(phonenum)) {

			// The observer is registered only once, so repeated taps do not stack observers on the
			// SMS content URI.
			if (smsContent == null) {
				smsContent = new SmsContent(this, handler);
				smsContent.setMsgCallBack(new SmsContent.onMsgCallBack() {

					@Override
					public void callback(String auth_code) {
						captchaEdit.setText(auth_code);

					}
				});
				ContentResolver resolver = getContentResolver();
				resolver.registerContentObserver(Uri.parse("content://sms/"),
						true, smsContent);
			}

			requestCaptcha(phonenum);

			// The button is disabled and the countdown starts even though the SMS request's result
			// is not yet known.
			view.setEnabled(false);
			secondsCount = 30;
			getCaptcha.setText(String.format(waitStr, secondsCount));
			handler.postDelayed(this, 1000);
		}
	}
	
	/**
	 * Checks run in order: phone, captcha, then password. The first failure shows a dialog and
	 * nothing is sent.
	 */
	public void onFinishClicked(View view) {
		final String phonenum = phonenumEdit.getText().toString().trim();
		if (checkPhonenum(phonenum)) {
			final String captcha = captchaEdit.getText().toString().trim();
			if (TextUtils.isEmpty(captcha)) {
				showErrorDialog(getString(R.string.captcha_null_error));
			} else {
				final String password = newPassEdit.getText().toString().trim();
				if (TextUtils.isEmpty(password)) {
					showErrorDialog(getString(R.string.password_null_error));
				} else {
					requestResetPassword(phonenum, captcha, password);
				}
			}
		}
	}
	
	/**
	 * Only emptiness and an exact length of 11 characters are checked, not whether the characters
	 * are digits.
	 */
	private boolean checkPhonenum(String phonenum) {
		boolean validated = false;
		if (TextUtils.isEmpty(phonenum)) {
			showErrorDialog(getString(R.string.phonenum_null_error));
		}  else if (phonenum.length() != 11) {
			showErrorDialog(getString(R.string.phonenum_format_error));
		} else {
			validated = true;
		}
		
		return validated;
	}

	/**
	 * One countdown tick per second. Starting from 30, the first tick shows 29, and the thirtieth
	 * tick reaches 0, re-enables the button and restores its label instead of posting again.
	 */
	public void run() {
		secondsCount--;
		getCaptcha.setText(String.format(waitStr, secondsCount));
		if (secondsCount == 0) {
			secondsCount = 30;
			getCaptcha.setEnabled(true);
			getCaptcha.setText(R.string.get_captcha);
		} else {
			handler.postDelayed(this, 1000); // 秒获取短信验证码
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The pending tick must be removed here, or it would keep updating a destroyed activity's
		// button.
		handler.removeCallbacks(this);
		connector.cancel(sessionId);
		if (smsContent != null) {
			getContentResolver().unregisterContentObserver(smsContent);
		}
		
	}

	private void requestResetPassword(final String phonenum, String captcha, final String password) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", phonenum);
			params.put("vercode", captcha);
			params.put("password", password);
			params.put("deviceid", SysUtils.getDeviceId());
			params.put("platform", "android");
			
			params.put("version", SysUtils.getAppVersion());
			
			// Unlike the captcha request, this is sent encrypted with ActionType.RegisteOrLogin,
			// and it carries the device id, platform and app version.
			sessionId = connector.sendEncryptJsonRequest(ActionType.RegisteOrLogin,
					"/docuser/resetpw/", params, new SessionCallback() {

						@Override
						public void validateError() {}

						@Override
						public void responseError(AnhaoException e) {
							postErrorDialog(e.getMessage());
						}

						@Override
						public void responseData(String url, RequestResult result) {
							
							// The stored mobile and password are replaced with the values just
							// used, so later logins use the new password.
							UserKeeper userKeeper = AnhaoApplication.getApp().getUserKeeper();
							userKeeper.setMobile(phonenum);
							userKeeper.setPassword(password);
							
							if (getIntent() != null) {
								Bundle bundle = getIntent().getExtras();
								// The login screen opens only when the launching intent carries a
								// "force_offline" extra. The activity finishes either way.
								if (bundle != null && bundle.containsKey("force_offline")) {
									goActivity(LoginActivity.class);
								}
							}
							
							finish();
							
						}

						@Override
						public void noNetworkError() {
							postErrorDialog(R.string.offline_warn);
						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			showErrorDialog(e.getMessage());
		}
		
	}
	
	private void requestCaptcha(String phonenum) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("phone", phonenum);
			params.put("action", "doctor");
			// "resetpw" set to 1 separates this request from a plain doctor SMS request to the
			// same endpoint.
			params.put("resetpw", "1");
			sessionId = connector.sendJsonRequest("/docuser/sms/",
					params, new SessionCallback() {

						@Override
						public void validateError() {}

						@Override
						public void responseError(AnhaoException e) {
							postErrorDialog(e.getMessage());
						}

						@Override
						public void responseData(String url, RequestResult result) {}

						@Override
						public void noNetworkError() {
							postErrorDialog(getString(R.string.offline_warn));
						}
					});
		} catch (AnhaoException e) {
			// A synchronous send failure shows a toast here, while failures in the callbacks show
			// an error dialog.
			e.printStackTrace();
			ToastUtils.popUpToast(e.getMessage());
		}
		
	}

}
