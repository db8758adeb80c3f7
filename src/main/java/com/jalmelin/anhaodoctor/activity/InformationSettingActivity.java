/*
 * Lets the user switch four notification options. Sound and vibration take effect at once locally,
 * through ChatConnector and UserKeeper. Show-detail and do-not-disturb are stored in UserKeeper
 * and are also sent to /setting/message/ as 0/1 flags. The boxes start from the stored user's
 * values and get their listeners only afterwards, so filling them in sends nothing.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.UserKeeper;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.service.ChatConnector;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.ErrorView;

import java.util.HashMap;
import java.util.Map;

/***
 * 
 * 说明：消息提醒设置
 **/

public class InformationSettingActivity extends BaseActivity implements ErrorView.ErrorViewEventListener,CompoundButton.OnCheckedChangeListener{

	private CheckBox mCbInfoVioce = null;
	private CheckBox mCbInfoVibrate = null;
	private CheckBox mCbInfoShowDetail = null;
	private CheckBox mCbInfoNoDisturb = null;
	
	private LinearLayout mLlContainer = null;
	
	
	private ErrorView errorView = null;
	private NetworkConnector connector = null;
	private long sessionId;
	private UserKeeper userKeeper = null;
	
	/**
	 * 0/1 form of the show-detail box, recomputed on every toggle.
	 */
	private int showdetail;
	/**
	 * 0/1 form of the do-not-disturb box, recomputed on every toggle.
	 */
	private int avoid;
	
	/**
	 * Set when a server-side option changes and cleared only in responseData. Until a reply
	 * arrives, toggling sound or vibration also submits the two flags.
	 */
	boolean isSubmit = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information_setting);
		this.connector = NetworkConnector.getInstance(getBaseContext());
		this.userKeeper = app.getUserKeeper();
		initView();
		// The user cannot dismiss the loading dialog while a submit is running.
		setLoadingDialogCancelable(false);
	}

	private void initView() {
		this.header = (CommonActivityHeader) this.findViewById(R.id.common_activity_header);
		mLlContainer = (LinearLayout) findViewById(R.id.ll_activity_info_setting_container);
		//声音按钮
		mCbInfoVioce = (CheckBox) findViewById(R.id.cb_avtivity_info_setting_vioce);
		//震动按钮
		mCbInfoVibrate = (CheckBox) findViewById(R.id.cb_avtivity_info_setting_vibrate);
		//显示内容
		mCbInfoShowDetail = (CheckBox) findViewById(R.id.cb_avtivity_info_setting_show_detail);
		//免打扰
		mCbInfoNoDisturb = (CheckBox) findViewById(R.id.cb_avtivity_info_setting_no_disturb);
		
		mCbInfoVioce.setChecked(userKeeper.getUser().isVoice);
		mCbInfoVibrate.setChecked(userKeeper.getUser().isVibe);
		mCbInfoShowDetail.setChecked(userKeeper.getUser().isShowDetail);
		mCbInfoNoDisturb.setChecked(userKeeper.getUser().nodisturb);
		
		//错误提示
		errorView = (ErrorView) this.findViewById(R.id.activity_info_setting_errorview);
		errorView.addErrorViewEventListener(this);
		errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
		// Listeners are attached after the initial setChecked calls so that loading the stored
		// values does not trigger a submit.
		setListener();
		mLlContainer.setVisibility(View.VISIBLE);
	}
	

	private void setListener() {
		mCbInfoVibrate.setOnCheckedChangeListener(this);
		mCbInfoVioce.setOnCheckedChangeListener(this);
		mCbInfoShowDetail.setOnCheckedChangeListener(this);
		mCbInfoNoDisturb.setOnCheckedChangeListener(this);
		
	}

	
	
	
	/**
	 * 提交消息设置
	 */
	private void submitMessage(final int showdetailInfo, final int avoidInfo) {
		showLoadingDialog(R.string.submiting);
		try {
			Map<String, String> params = new HashMap<String, String>();
			// Both flags are always sent together, whatever box changed.
			params.put("people", "2");
			params.put("showdetail", showdetailInfo + "");
			params.put("avoid", avoidInfo + "");
			sessionId = connector.sendJsonRequest("/setting/message/", params,
					new SessionCallback() {
						@Override
						public void responseError(AnhaoException e) {
							postDismissDialog(DIALOG_LOADING_CODE);
							postToast(e.getMessage());
						}

						@Override
						public void responseData(String url, RequestResult result) {
							isSubmit = false;
							// On success the stored flags are rewritten from the values that were
							// submitted.
							if (avoidInfo == 1) {
								userKeeper.setNoDisturbTime(true);
								
							}
							else{
								userKeeper.setNoDisturbTime(false);
							
							}
							if (showdetailInfo == 1) {
								userKeeper.setIsShowDetail(true);
								
							} else {
								userKeeper.setIsShowDetail(false);
							
							}
								postDismissDialog(DIALOG_LOADING_CODE);
								postToast(R.string.finish);
						}

						@Override
						public void validateError() {
							// A validation error only closes the dialog, with no toast.
							postDismissDialog(DIALOG_LOADING_CODE);
						}

						@Override
						public void noNetworkError() {
							postToast(R.string.offline_warn);
							postDismissDialog(DIALOG_LOADING_CODE);
						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			postDismissDialog(DIALOG_LOADING_CODE);
			ToastUtils.popUpToast(e.getMessage());
		}
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		connector.cancel(sessionId);
	}
	/**
	 * Retry from the error view does nothing on this screen.
	 */
	@Override
	public void onRetryRequest() {
		
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		switch (buttonView.getId()) {
		case R.id.cb_avtivity_info_setting_vioce:
			mCbInfoVioce.setChecked(isChecked);
			ChatConnector.setPlaySound(isChecked);
			userKeeper.setIsVoice(isChecked);
			break;
		case R.id.cb_avtivity_info_setting_vibrate:
			mCbInfoVibrate.setChecked(isChecked);
			ChatConnector.setVibration(isChecked);
			userKeeper.setIsVibe(isChecked);
			break;
		case R.id.cb_avtivity_info_setting_show_detail:
			isSubmit = true;
			mCbInfoShowDetail.setChecked(isChecked);
			userKeeper.setIsShowDetail(isChecked);
			break;
		case R.id.cb_avtivity_info_setting_no_disturb:
			isSubmit = true;
			mCbInfoNoDisturb.setChecked(isChecked);
			userKeeper.setNoDisturbTime(isChecked);
			break;
		}
		// Both flags are read from the boxes, not only from the one that changed, so each submit
		// carries the full current state.
		if(mCbInfoShowDetail.isChecked()){
			showdetail = 1;
		}
		else{
			showdetail = 0;
		}
		if(mCbInfoNoDisturb.isChecked()){
			avoid = 1;
		}
		else{
			avoid = 0;
		}
		// For example, turning do-not-disturb on while show-detail is off sends showdetail=0 and
		// avoid=1.
		if (isSubmit) {
			submitMessage(showdetail, avoid);
		}
	}





}
