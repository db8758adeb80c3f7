/*
 * Routes the app at start-up from its saved login state. With no stored cookie it opens
 * LoginActivity after DELAY_MILLIS. With a cookie it logs the app in, then either opens
 * MainActivity after one second or, when auth is not yet initialised, asks the server for the
 * review status and routes by the status code. A failed status request shows a retry/exit dialog
 * through the managed dialog API, where onCreateDialog builds the dialog once and onPrepareDialog
 * refreshes its message. onDestroy cancels the request and drops pending handler callbacks, so no
 * delayed navigation fires after the screen is gone.
 */
package com.jalmelin.anhaodoctor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.AuthActivity.AuthType;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.widget.dialog.BaseDailog;
import com.jalmelin.anhaodoctor.widget.dialog.MessageDialog;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

public class WelcomeActivity extends BaseActivity {
	/**
	 * Delay for the no-cookie path only; the logged-in path uses a literal one-second delay.
	 */
	private final long DELAY_MILLIS = 2000; 
	private NetworkConnector connector;
	private long sessionId;
	/**
	 * The ids below are passed to showDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private final int DIALOG_REQUEST_ERROR = 1;
	private final int DIALOG_DOCTOR_ERROR = 2;
	/**
	 * Built during construction on the UI thread, so the delayed Runnables run on the UI thread;
	 * onDestroy clears them all.
	 */
	private Handler handler = new Handler();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		MobclickAgent.updateOnlineConfig(this);
		connector = NetworkConnector.getInstance(getBaseContext());
		/* 读取cookie并登录 */
		String cookie = app.getParamManager().getCookie();
		// isEmpty is true for both null and "", so either one sends the user to login.
		if(TextUtils.isEmpty(cookie)){
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					goActivity(LoginActivity.class);
				}
			}, DELAY_MILLIS);
		}else{
			// Login comes first because the next line reads the current user's isAuthInited flag.
			app.login();
			if(!app.getCurrentUser().isAuthInited){
				requestReviewAuthStatus();
			} else {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						goActivity(MainActivity.class);
					}
				}, 1000);
			}
		}
	}
	
	/**
	 * 获取审核状态
	 */
	private void requestReviewAuthStatus(){
		try{
			// The id is kept so onDestroy can cancel this request; a retry from the error dialog
			// overwrites it.
			sessionId = connector.sendJsonRequest("/docuser/reviewstatus/", new SessionCallback() {
				
				// A validation error does nothing here, so the splash screen stays up with no
				// dialog.
				@Override
				public void validateError() {
				}
				
				@Override
				public void responseError(final AnhaoException e) {
					/* 请求网络出错进行提示，并给用户选择 */
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Bundle bundle = new Bundle();
							bundle.putString("msg", e.getMessage());
							// The message goes in the bundle because the dialog is created once,
							// and onPrepareDialog reapplies the message on later shows.
							showDialog(DIALOG_REQUEST_ERROR, bundle);
						}
					});
				}
				
				@Override
				public void responseData(String url, RequestResult result) {
					try {
						// The status is parsed on the callback's thread, and a parse failure goes
						// to the catch below; only the routing is moved onto the UI thread.
						final int status = result.json.getInt("status");
						runOnUiThread(new Runnable() {
							public void run() {
								switch(status){
								// Status -1 clears the stored params and restarts at login.
								case -1:
									// 清除cookie
									app.clearParams();
									// 跳转至login
									startActivity(new Intent(getBaseContext(),
											LoginActivity.class));
									WelcomeActivity.this.finish();
									break;
								// Status 0 records review state 0 and opens AuthActivity as a new
								// authentication.
								case 0:{
									app.getUserKeeper().setReview(0);
									Bundle bundle = new Bundle();
									bundle.putSerializable("AUTHTYPE", AuthType.Auth_New);
									goActivity(bundle, AuthActivity.class);
									finish();
								}
								break;
								// Status 1 records the failure and shows a dialog whose button
								// opens AuthActivity in its failure mode.
								case 1:	
									app.getUserKeeper().setReview(1);
									showAuthStatusDialog(R.string.auth_fail, R.string.ok, 1);
									break;
								// Status 2 waits one second before opening AuthKeepActivity. Any
								// status outside -1 to 3 matches no case and leaves the splash
								// screen showing.
								case 2:
									app.getUserKeeper().setReview(2);
									handler.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											goActivity(AuthKeepActivity.class);
											finish();
										}
									}, 1000);
									break;
								// Status 3 records success and either shows a one-time dialog or
								// goes straight to MainActivity.
								case 3: 
									app.getUserKeeper().setReview(3);
									showAuthStatusDialog(R.string.auth_success, R.string.ok, 3);
								}
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						postErrorDialog(getString(R.string.response_error));
					}
				}
				
				@Override
				public void noNetworkError() {
					/* 当网络连接不可用时 */
					postErrorDialog(getString(R.string.offline_warn));
				}
			});
		} catch(AnhaoException e){
			e.printStackTrace();
			postErrorDialog(e.getMessage());
		}
	}
	
	/**
	 * 显示审核状态对话框
	 * @param msgText
	 * @param confirmText
	 * @param type  1代表审核失败，3代表审核成功
	 */
	private void showAuthStatusDialog(int msgText, int confirmText, final int type) {
		// Unlike the error dialogs, this dialog is created fresh on each call and is not managed
		// by showDialog.
		final MessageDialog authDialog = new MessageDialog(this);
		switch(type) {
		case 1:
			authDialog.setMessage(msgText);
			authDialog.setPhoneVisible();	//显示联系电话
			authDialog.setCancelButton(confirmText, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("AUTHTYPE", AuthType.Auth_Fail);
					goActivity(bundle, AuthActivity.class);
					authDialog.dismiss();
					WelcomeActivity.this.finish();
				}
			});
			authDialog.show();
			break;
		case 3:
			/* 第一次进入才弹出对话框 */
			if(!app.getCurrentUser().isAuthInited){
				authDialog.setMessage(msgText);
				authDialog.setCancelButton(confirmText, new OnClickListener() {
					@Override
					public void onClick(View v) {
						app.getUserKeeper().setIsAuthInited(true);
						goActivity(MainActivity.class);
						authDialog.dismiss();
						WelcomeActivity.this.finish();
					}
				});
				authDialog.show();
			}else{
				goActivity(MainActivity.class);
				finish();
			}
			break;
		// Any other type shows nothing and does not navigate.
		default:
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_REQUEST_ERROR: {
			MessageDialog errorDialog = new MessageDialog(this);
			dialog = errorDialog;
			// args comes from the bundle given to showDialog, so the first show already carries
			// the error message.
			errorDialog.setMessage(args.getString("msg"));
			errorDialog.setConfirmButton(R.string.retry, new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the request is resent, so a second failure
					// can show it again.
					WelcomeActivity.this.dismissDialog(DIALOG_REQUEST_ERROR);
					requestReviewAuthStatus();
				}
			});
			errorDialog.setCancelButton(R.string.exit, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Exit finishes this screen and then asks the app to exit.
					WelcomeActivity.this.finish();
					app.exitApp();
				}
			});
			break;
		}
		case DIALOG_DOCTOR_ERROR: {
			MessageDialog errorDialog = new MessageDialog(this);
			dialog = errorDialog;
			errorDialog.setMessage(args.getString("msg"));
			errorDialog.setConfirmButton(R.string.ok, new OnClickListener() {

				@Override
				public void onClick(View v) {
					WelcomeActivity.this.dismissDialog(DIALOG_REQUEST_ERROR);
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// onPrepareDialog runs before every show, the first included, so the message always
		// matches the latest error.
		super.onPrepareDialog(id, dialog, args);
		switch (id) {
		case DIALOG_REQUEST_ERROR: {
			MessageDialog errorDialog = (MessageDialog) dialog;
			errorDialog.setMessage(args.getString("msg"));
			break;
		}
		case DIALOG_DOCTOR_ERROR:{
			MessageDialog errorDialog = (MessageDialog) dialog;
			errorDialog.setMessage(args.getString("msg"));
			errorDialog.setConfirmButton(R.string.retry, new OnClickListener() {

				@Override
				public void onClick(View v) {
					WelcomeActivity.this.dismissDialog(DIALOG_REQUEST_ERROR);
				}
			});
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onCancelDialog(BaseDailog dialog, int id) {
		super.onCancelDialog(dialog, id);
		// Cancelling any managed dialog closes the splash screen instead of leaving it stuck.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		connector.cancel(sessionId);
		// A null token removes every pending Runnable and message posted to this handler.
		handler.removeCallbacksAndMessages(null);
		
	}
}
