/*
 * Runs account sign-up: the user enters an 11-character phone number, asks for an SMS code, types
 * the code and a password, and submits. Asking for a code registers an SMS content observer whose
 * callback fills the code field, sends the code request, and starts a 30-second countdown by
 * posting this activity as a Runnable on the shared Handler. Submitting sends an encrypted
 * registration request; on success the returned uid, mobile and avatar go to the app's user keeper
 * and control passes to AuthActivity. Both requests write the same sessionId, which onDestroy and
 * cancelling the loading dialog use to cancel the latest request.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.UserKeeper;
import com.jalmelin.anhaodoctor.dao.SmsContent;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.adapter.TextWatcherAdapter;
import com.jalmelin.anhaodoctor.widget.dialog.BaseDailog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册
 *
 */
public class RegisteActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener, Runnable {
	/**
	 * Serves two jobs: it is passed to the SMS observer, and it carries the one-second countdown
	 * ticks that onDestroy removes.
	 */
	private final Handler handler = new Handler();
	/**
	 * Created on the first valid code request and registered only then; it stays null otherwise,
	 * so onDestroy unregisters only an observer that was actually registered.
	 */
	private SmsContent smsContent;
	private NetworkConnector connector;
	/**
	 * A format string; each tick calls String.format with secondsCount as its one argument to
	 * build the button label.
	 */
	private String waitStr;
	/**
	 * Seconds left in the code countdown; set to 30 when a code is requested and lowered by one
	 * per tick.
	 */
	private int secondsCount;

	private CheckBox protocolBox;
	private EditText phonenumEdit;
	private EditText captchaEdit;
	private EditText passEdit;
	private ImageView clearPhonenum;
	private ImageView clearPass;

	private Button getCaptcha;
	private Button registe;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registe);
		// Keeps the keyboard hidden when the screen opens and pans the window, instead of resizing
		// it, when the keyboard appears.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		waitStr = getString(R.string.wait_time);
		connector = NetworkConnector.getInstance(getBaseContext());
		initView();
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		phonenumEdit = (EditText) findViewById(R.id.activity_registe_phonenum);
		captchaEdit = (EditText) findViewById(R.id.activity_registe_captcha);
		passEdit = (EditText) findViewById(R.id.activity_registe_password);
		clearPhonenum = (ImageView) findViewById(R.id.activity_registe_clear_phonenum);
		clearPass = (ImageView) findViewById(R.id.activity_registe_clear_password);
		protocolBox = (CheckBox) findViewById(R.id.activity_registe_confirm_user_protocol);
		getCaptcha = (Button) findViewById(R.id.activity_registe_get_captcha);
		registe = (Button) findViewById(R.id.activity_registe_registe);
		// 手机号改变监听
		phonenumEdit.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear icon is shown only while the field holds text, so emptying the field,
				// by typing or through the icon, hides it again.
				if (s.length() > 0) {
					clearPhonenum.setVisibility(View.VISIBLE);
				} else {
					clearPhonenum.setVisibility(View.GONE);
				}
			}
		});
		// 密码改变监听
		passEdit.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					clearPass.setVisibility(View.VISIBLE);
				} else {
					clearPass.setVisibility(View.GONE);
				}
			}
		});
		// 是否同意用户协议
		protocolBox.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The register button's enabled state follows the protocol box on every change.
		registe.setEnabled(isChecked);
	}

	/**
	 * 清空手机号
	 */
	public void onClearPhonenumClicked(View v) {
		phonenumEdit.setText("");
	}

	/**
	 * 清空密码
	 */
	public void onClearPasswordClicked(View v) {
		passEdit.setText("");
	}

	/**
	 * Only emptiness and length are checked, not the characters themselves: "1380013800" (10
	 * characters) gets the format error, and any 11 characters pass; each failure shows its own
	 * error dialog and returns false.
	 */
	private boolean checkPhonenum(String phonenum) {
		boolean flag = false;
		if (TextUtils.isEmpty(phonenum)) {
			showErrorDialog(getString(R.string.phonenum_null_error));
		} else if (phonenum.length() != 11) {
			showErrorDialog(getString(R.string.phonenum_format_error));
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * 获取验证码
	 */
	public void onCaptchaClicked(View v) {
		String phonenum = phonenumEdit.getText().toString().trim();
		if (checkPhonenum(phonenum)) {
			// Later clicks reuse the existing observer, so it is registered at most once for the
			// life of the activity.
			if (smsContent == null) {
				smsContent = new SmsContent(RegisteActivity.this, handler);
				smsContent.setMsgCallBack(new SmsContent.onMsgCallBack() {
					@Override
					public void callback(String auth_code) {
						captchaEdit.setText(auth_code);
					}
				});
				getContentResolver().registerContentObserver(
						Uri.parse("content://sms/"), true, smsContent);
			}
			requestCaptcha(phonenum);
			// The button is disabled whether or not the request could be sent, and it stays
			// disabled until the countdown reaches zero.
			v.setEnabled(false);
			secondsCount = 30;
			getCaptcha.setText(String.format(waitStr, secondsCount));
			handler.postDelayed(this, 1000L);
		}
	}

	/**
	 * 注册
	 */
	public void onRegisteClicked(View v) {
		// Checks run in order (phone, code, password); the first failure shows its dialog and
		// nothing is sent.
		String phonenum = phonenumEdit.getText().toString().trim();
		if (checkPhonenum(phonenum)) {
			String captcha = captchaEdit.getText().toString().trim();
			if (TextUtils.isEmpty(captcha)) {
				showErrorDialog(getString(R.string.captcha_null_error));
			} else {
				String password = passEdit.getText().toString().trim();
				if (TextUtils.isEmpty(password)) {
					showErrorDialog(getString(R.string.password_null_error));
				} else {
					requestRegisteAccount(phonenum, password, captcha);
				}
			}
		}
	}

	/**
	 * 查看用户协议
	 */
	public void onUserProtocolClicked(View v) {
		Intent intent = new Intent(getBaseContext(), WebActivity.class);
		intent.putExtra("title", getString(R.string.user_protocol_title));
		// The agreement page address is built from the configured server URL and port, joined by a
		// colon, plus a fixed path.
		intent.putExtra("url", app.getConfiguration().serverUrl + ":"
				+ app.getConfiguration().port + "/h/systom/agreement/");
		startActivity(intent);
	}

	@Override
	public void run() {
		// Each tick lowers the count and redraws the label. Starting from 30, the 30th tick
		// reaches 0, re-enables the button and restores its normal text; any earlier tick posts
		// the next one a second later.
		secondsCount--;
		getCaptcha.setText(String.format(waitStr, secondsCount));
		if (secondsCount == 0) {
			secondsCount = 30;
			getCaptcha.setEnabled(true);
			getCaptcha.setText(R.string.get_captcha);
		} else {
			handler.postDelayed(this, 1000L);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending tick so run() cannot touch the button after the activity is destroyed.
		handler.removeCallbacks(this);
		connector.cancel(sessionId);
		if (smsContent != null) {
			getContentResolver().unregisterContentObserver(smsContent);
		}
	}

	/**
	 * Holds the id of whichever request was sent last; a code request and a registration request
	 * overwrite each other here.
	 */
	private long sessionId;

	private void requestRegisteAccount(String phonenum, final String pass,
			String captcha) {
		// The loading dialog is shown before sending, and each failure path below dismisses it.
		showLoadingDialog(getString(R.string.registing));
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", phonenum);
			params.put("password", pass);
			params.put("vercode", captcha);
			params.put("deviceid", SysUtils.getDeviceId());
			params.put("platform", "android");
			params.put("version", SysUtils.getAppVersion());
			// View work in these callbacks goes through the post helpers and runOnUiThread, unlike
			// the catch block at the end, which calls the dialog methods directly.
			sessionId = connector.sendEncryptJsonRequest(
					NetworkConnector.ActionType.RegisteOrLogin, "/docuser/register/", params,
					new SessionCallback() {

						@Override
						public void validateError() {
						}

						@Override
						public void responseError(AnhaoException e) {
							postDismissDialog(DIALOG_LOADING_CODE);
							postErrorDialog(e.getMessage());
						}

						@Override
						public void responseData(String url,
								RequestResult result) {
							try {
								JSONObject json = result.json
										.getJSONObject("data");
								// The uid is recorded as the last user before the keeper is
								// updated.
								int uid = convertJsonInt(json, "uid");
								app.getParamManager().setLastUser(uid);
								String mobile = json.getString("mobile");
								String avatar = json.getString("avatar");
								UserKeeper keeper = app.getUserKeeper();
								// login() and stopXgPushService() run before uid, mobile, password and
								// avatar are stored on the keeper.
								keeper.login();
								app.stopXgPushService();
								keeper.setUid(uid);
								keeper.setMobile(mobile);
								keeper.setPassword(pass);
								keeper.setAvatar(avatar);
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										int dialogId = RegisteActivity.this
												.getExistDialogId();
										// DIALOG_LOADING_CODE is dismissed only when it is the one currently
										// shown.
										if (dialogId == DIALOG_LOADING_CODE) {
											RegisteActivity.this
													.dismissDialog(DIALOG_LOADING_CODE);
										}
										Bundle bundle = new Bundle();
										bundle.putSerializable(
												"AUTHTYPE",
												AuthActivity.AuthType.Auth_New);
										// Opens AuthActivity marked as a new authentication, then
										// calls app.clearActivities() and finishes this screen.
										goActivity(bundle, AuthActivity.class);
										app.clearActivities();
										finish();
									}
								});
							} catch (JSONException e) {
								// A missing or mistyped field in data ends here with the generic
								// response error; the steps that ran before the failing read are
								// not undone.
								e.printStackTrace();
								postDismissDialog(DIALOG_LOADING_CODE);
								postErrorDialog(getString(R.string.response_error));
							}
						}

						@Override
						public void noNetworkError() {
							postDismissDialog(DIALOG_LOADING_CODE);
							postErrorDialog(getString(R.string.offline_warn));
						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			// This catch covers only failures raised while sending; the loading dialog is
			// dismissed only if it is the one showing.
			int dialogId = getExistDialogId();
			if (dialogId == DIALOG_LOADING_CODE) {
				dismissDialog(DIALOG_LOADING_CODE);
			}
			showErrorDialog(e.getMessage());
		}
	}

	/**
	 * 获取验证码
	 */
	private void requestCaptcha(String phonenum) {
		// The response body is ignored: the code reaches the form through the SMS observer or by
		// hand, and only errors are reported. A failure does not stop the countdown.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("phone", phonenum);
			params.put("action", "doctor");
			sessionId = connector.sendJsonRequest(
					"/docuser/sms/", params, new SessionCallback() {

						@Override
						public void validateError() {
						}

						@Override
						public void responseError(AnhaoException e) {
							postErrorDialog(e.getMessage());
						}

						@Override
						public void responseData(String url,
								RequestResult result) {

						}

						@Override
						public void noNetworkError() {
							postErrorDialog(getString(R.string.offline_warn));
						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			// A send failure here is shown as a toast rather than a dialog.
			ToastUtils.popUpToast(e.getMessage());
		}
	}

	@Override
	public void onCancelDialog(BaseDailog dialog, int dialogId) {
		super.onCancelDialog(dialog, dialogId);
		if (dialogId == DIALOG_LOADING_CODE) {
			// Cancelling DIALOG_LOADING_CODE also cancels the request held in sessionId.
			connector.cancel(sessionId);
		}
	}
}
