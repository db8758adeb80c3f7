/*
 * Collects a phone number and password, checks them locally, then sends them with device, platform
 * and app-version fields through NetworkConnector's encrypted JSON request. A successful response
 * is copied into UserKeeper, and LoginControler, run on the UI thread, picks the next screen from
 * the review value. For review 1 and 3 that choice goes through showAuthStatusDialog. The
 * sessionId returned by the request is shared with onDestroy and onCancelDialog, which use it to
 * cancel the pending login.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.User;
import com.jalmelin.anhaodoctor.UserKeeper;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.widget.adapter.TextWatcherAdapter;
import com.jalmelin.anhaodoctor.widget.dialog.BaseDailog;
import com.jalmelin.anhaodoctor.widget.dialog.MessageDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity
{
	private EditText phonenumEdit;
	private EditText passEdit;
	private ImageView clearPhonenum;
	private ImageView clearPass;
	private NetworkConnector connector;
	/**
	 * Holds the session returned by the latest sendEncryptJsonRequest call and stays 0 until a
	 * request is sent; both cancel paths pass this value to connector.cancel.
	 */
	private long sessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// ADJUST_PAN shifts the window so the focused field stays above the keyboard without
		// resizing the layout, and STATE_HIDDEN keeps the keyboard closed when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		connector = NetworkConnector.getInstance(getBaseContext());

		initView();
	}

	private void initView()
	{
		phonenumEdit = (EditText) findViewById(R.id.activity_login_phonenum);
		passEdit = (EditText) findViewById(R.id.activity_login_password);
		clearPhonenum = (ImageView) findViewById(R.id.activity_login_clear_phonenum);
		clearPass = (ImageView) findViewById(R.id.activity_login_clear_password);

		// Each clear icon is visible only while its field has text: typing the first character
		// shows it and deleting the last one hides it.
		phonenumEdit.addTextChangedListener(new TextWatcherAdapter()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (s.length() > 0)
				{
					clearPhonenum.setVisibility(View.VISIBLE);
				}
				else
				{
					clearPhonenum.setVisibility(View.GONE);
				}
			}
		});

		passEdit.addTextChangedListener(new TextWatcherAdapter()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (s.length() > 0)
				{
					clearPass.setVisibility(View.VISIBLE);
				}
				else
				{
					clearPass.setVisibility(View.GONE);
				}
			}
		});

		// Runs after both watchers are added, so stored values that are not null also make the
		// clear icons appear; append leaves the cursor at the end of the text.
		User user = AnhaoApplication.getApp().getCurrentUser();
		String mobile = user.mobile;
		if (mobile != null)
		{
			phonenumEdit.append(mobile);
		}
		String password = user.password;
		if (password != null)
		{
			passEdit.append(password);
		}

	}

	/**
	 * Emptying the field also hides its clear icon through the text watcher.
	 */
	public void onClearPhonenumClicked(View v)
	{
		phonenumEdit.setText("");
	}

	public void onClearPasswordClicked(View v)
	{
		passEdit.setText("");
	}

	public void onForgetPasswordClicked(View v)
	{
		Intent intent = new Intent(getBaseContext(), ForgetPasswordActivity.class);
		startActivity(intent);
	}

	/**
	 * Both values are trimmed before checking, so a password of only spaces counts as empty. The
	 * phone number is checked first, so each click shows at most one error dialog.
	 */
	public void onLoginClicked(View v)
	{
		String phonenum = phonenumEdit.getText().toString().trim();
		if (checkPhonenum(phonenum))
		{
			String password = passEdit.getText().toString().trim();
			if (TextUtils.isEmpty(password))
			{
				showErrorDialog(getString(R.string.password_null_error));
			}
			else
			{
				requestLogin(phonenum, password);
			}
		}
	}

	/**
	 * Only length is tested: any 11 characters pass, while a 10-character entry such as
	 * "1380013800" gets the format error.
	 */
	private boolean checkPhonenum(String phonenum)
	{
		boolean valid = false;
		if (TextUtils.isEmpty(phonenum))
		{
			showErrorDialog(getString(R.string.phonenum_null_error));
		}
		else if (phonenum.length() != 11)
		{
			showErrorDialog(getString(R.string.phonenum_format_error));
		}
		else
		{
			valid = true;
		}
		return valid;
	}

	public void onRegisteClicked(View v)
	{
		Intent intent = new Intent(getBaseContext(), RegisteActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// If no request was ever sent, sessionId is still 0 when it is passed here.
		connector.cancel(sessionId);

	}

	private void requestLogin(final String phonenum, final String password)
	{
		// The loading dialog uses DIALOG_LOADING_CODE. Every exit path dismisses it with that id, and cancelling
		// it aborts the request in onCancelDialog.
		showLoadingDialog(getString(R.string.logining));
		try
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", phonenum);
			params.put("password", password);
			params.put("deviceid", SysUtils.getDeviceId());
			params.put("platform", "android");
			params.put("version", SysUtils.getAppVersion());
			// Location is always sent as the fixed string "0" for both coordinates.
			params.put("lat", "0");
			params.put("lng", "0");

			// The callbacks use the post* helpers and runOnUiThread instead of touching views
			// directly, so they do not depend on running on the UI thread.
			sessionId = connector.sendEncryptJsonRequest(
					NetworkConnector.ActionType.RegisteOrLogin, "/docuser/login/", params,
					new SessionCallback()
					{

						@Override
						public void validateError()
						{

						}

						@Override
						public void responseError(AnhaoException e)
						{
							postDismissDialog(DIALOG_LOADING_CODE);
							postErrorDialog(e.getMessage());
						}

						@Override
						public void responseData(String url, RequestResult result)
						{
							try
							{
								JSONObject data = result.json
										.getJSONObject("data");
								// uid and the other integer fields are read through
								// convertJsonInt, while text fields use getString, which throws
								// JSONException when the key is missing and sends control to the
								// catch below.
								int uid = convertJsonInt(data, "uid");
								app.getParamManager().setLastUser(uid);
								UserKeeper keeper = app.getUserKeeper();
								keeper.login();
								app.stopXgPushService();
								keeper.setUid(uid);
								keeper.setMobile(phonenum);
								keeper.setPassword(password);
								keeper.setAvatar(data.getString("avatar"));
								keeper.setUsername(data.getString("username"));
								keeper.setHospitalname(data
										.getString("hospitalname"));
								keeper.setDepartmentname(data
										.getString("departmentname"));
								keeper.setReview(convertJsonInt(data, "review"));
								keeper.setGender(convertJsonInt(data, "gender"));
								// The loading dialog is dismissed before routing is queued on the
								// UI thread, so the next screen or the status dialog does not open
								// over it.
								postDismissDialog(DIALOG_LOADING_CODE);
								runOnUiThread(new LoginControler());
							}
							catch (JSONException e)
							{
								e.printStackTrace();
								postDismissDialog(DIALOG_LOADING_CODE);
								postErrorDialog(getString(R.string.response_error));
							}
						}

						@Override
						public void noNetworkError()
						{
							postDismissDialog(DIALOG_LOADING_CODE);
							postErrorDialog(getString(R.string.offline_warn));
						}
					});
		}
		catch (AnhaoException e)
		{
			// This path handles a failure thrown synchronously while sending, so it is already on
			// the UI thread and can show the error dialog directly; sessionId keeps its previous
			// value.
			e.printStackTrace();
			postDismissDialog(DIALOG_LOADING_CODE);
			showErrorDialog(e.getMessage());
		}
	}

	/** Routes the logged-in user according to the review (auth) state. */
	private class LoginControler implements Runnable
	{

		@Override
		public void run()
		{
			// review is read back from the current user after the keeper was updated: 0 opens
			// AuthActivity as a new authentication, 1 shows the failure dialog, 2 opens
			// AuthKeepActivity and 3 shows the success path. Any other value leaves the login
			// screen open with nothing shown.
			User user = app.getCurrentUser();
			switch (user.review)
			{
				case 0:
					app.getUserKeeper().setReview(0);
					Bundle bundle = new Bundle();
					bundle.putSerializable("AUTHTYPE", AuthActivity.AuthType.Auth_New);
					goActivity(bundle, AuthActivity.class);
					finish();
					break;
				case 1:
					app.getUserKeeper().setReview(1);
					showAuthStatusDialog(R.string.auth_fail, R.string.ok, 1);
					break;
				case 2:
					app.getUserKeeper().setReview(2);
					goActivity(AuthKeepActivity.class);
					finish();
					break;

				case 3:
					app.getUserKeeper().setReview(3);
					showAuthStatusDialog(R.string.auth_success, R.string.ok, 3);
			}
		}
	}

	/**
	 * Only type 1 and type 3 do anything. In both, this screen finishes only when the dialog's
	 * button is tapped, or right away when type 3 skips the dialog.
	 */
	private void showAuthStatusDialog(int msgId, int okId, final int type)
	{
		final MessageDialog dialog = new MessageDialog(this);
		switch (type)
		{
			case 1:
				dialog.setMessage(msgId);
				dialog.setPhoneVisible();
				dialog.setCancelButton(okId, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Bundle bundle = new Bundle();
						bundle.putSerializable("AUTHTYPE", AuthActivity.AuthType.Auth_Fail);
						goActivity(bundle, AuthActivity.class);
						dialog.dismiss();
						finish();
					}
				});
				dialog.show();
				break;

			case 3:

				// The success message appears only while isAuthInited is false. Tapping OK sets it
				// to true, so later logins with review 3 go straight to MainActivity.
				boolean authInited = app.getCurrentUser().isAuthInited;
				if (!authInited)
				{
					dialog.setMessage(msgId);
					dialog.setCancelButton(okId, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							app.getUserKeeper().setIsAuthInited(true);
							goActivity(MainActivity.class);
							dialog.dismiss();
							finish();
						}
					});
					dialog.show();
				}
				else
				{
					goActivity(MainActivity.class);
					finish();
				}
		}
	}

	@Override
	public void onBackPressed()
	{
		// After the default back handling, the whole app is exited, not just this screen.
		super.onBackPressed();
		app.exitApp();
	}

	@Override
	public void onCancelDialog(BaseDailog dialog, int id)
	{
		// The base class handles the dialog first.
		super.onCancelDialog(dialog, id);
		// Only cancelling the loading dialog (DIALOG_LOADING_CODE) aborts the pending login request.
		if (id == DIALOG_LOADING_CODE)
		{
			connector.cancel(sessionId);
		}
	}

}
