/*
 * Lets the user switch a do-not-disturb mode on or off with a checkbox and sends each change to
 * the server. The starting state comes from the current user held by UserKeeper. Each toggle
 * updates isNoDisturb and the keeper, then posts "open" as "1" or "0" while a non-cancelable
 * loading dialog is shown. The id of the most recent request is kept so onDestroy can cancel it.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.UserKeeper;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;

import java.util.HashMap;
import java.util.Map;

/**
 * 免打扰模式
 */
public class NotDisturbActivity extends BaseActivity {
	
	private long sessionId;
	private NetworkConnector connector;
	
	private CheckBox activity_no_disturb_time;
	
	private boolean isNoDisturb = false;
	private UserKeeper userKeeper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_disturb);
		connector = NetworkConnector.getInstance(this);
		userKeeper = app.getUserKeeper();
		isNoDisturb = userKeeper.getUser().nodisturb;
		initView();
		// The loading dialog cannot be dismissed by the user, so it stays until one of the request
		// callbacks or the catch block closes it.
		setLoadingDialogCancelable(false);
	}

	/**
	 * 初始化view
	 */
	private void initView(){
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		activity_no_disturb_time = (CheckBox) findViewById(R.id.activity_no_disturb_time);
		// The stored state is applied before the listener is attached, so setting the initial
		// value does not send a request.
		activity_no_disturb_time.setChecked(isNoDisturb);
		activity_no_disturb_time.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (isChecked)
				{
					isNoDisturb = true;
				}
				else
				{
					isNoDisturb = false;
				}
				// The local setting is saved before the request is sent, and none of the callbacks
				// below change it again.
				userKeeper.setNoDisturbTime(isChecked);
				setNoDisturbTime();
			}
		});
	}
	
	/**
	 * 设置免打扰模式
	 */
	private void setNoDisturbTime()
	{
		showLoadingDialog(R.string.submiting);
		try {
			Map<String, String> params = new HashMap<String, String>();
			if (isNoDisturb)
			{
				// 开启免打扰时间
				params.put("open", "1");
			}
			else
			{
				params.put("open", "0");
			}
			// Every callback dismisses the dialog. Success, a server error and no network each
			// show a toast, while validateError only closes the dialog. Each toggle overwrites
			// sessionId.
			sessionId = connector.sendJsonRequest("POST", "/docuser/setavoidinterferencetime/",
					params, new SessionCallback() {

						@Override
						public void validateError() {
							postDismissDialog(DIALOG_LOADING_CODE);
							
						}

						@Override
						public void responseError(AnhaoException e) {
							postDismissDialog(DIALOG_LOADING_CODE);
							postToast(e.getMessage());
						}

						@Override
						public void responseData(String url, RequestResult result) {
							postDismissDialog(DIALOG_LOADING_CODE);
							postToast(R.string.setting_success);
						}

						@Override
						public void noNetworkError() {
							postDismissDialog(DIALOG_LOADING_CODE);
							postToast(R.string.offline_warn);
						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			ToastUtils.popUpToast(e.getMessage());
			// A synchronous failure from sendJsonRequest lands here, so the dialog is closed
			// directly rather than through a callback.
			dismissDialog(DIALOG_LOADING_CODE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the last request sent can be cancelled here, because sessionId holds just the most
		// recent id.
		connector.cancel(sessionId);
	}
}
