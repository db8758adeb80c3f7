/*
 * Lets the user pick a location-visibility privacy level with three checkboxes and saves it to the
 * server. On start the current user's stored privacy code (1 to 4) is turned into checkbox states.
 * Listeners are attached only after that, so restoring the states sends nothing. Each later toggle
 * turns the three boxes back into a code and posts it to "/user/lnglatsystem/". Only a successful
 * response writes the code into the user keeper.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.ErrorView;

import java.util.HashMap;
import java.util.Map;

public class PrivacySettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{
	private LinearLayout mLlPrivacyContainer = null;
	private LinearLayout mLlNearContainer = null;
	/**
	 * Holds the code read at start-up. The parameter of submintSetting and the local in
	 * onCheckedChanged share its name but are separate variables.
	 */
	private int status = -1;
	private CheckBox mCbNear = null;
	private CheckBox mCbNearAn = null;
	private CheckBox mCbNearDoc = null;
	private NetworkConnector connector = null;
	private ErrorView errorView;
	/**
	 * Id of the latest request only; each submit overwrites it, and onDestroy cancels that one.
	 */
	private long sessionId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_setting);
		connector = NetworkConnector.getInstance(getBaseContext());
		initView();
		setLoadingDialogCancelable(false);
	}
	
	/**
	 * Shows a blocking loading dialog, then sends the status as a string parameter. Every callback
	 * dismisses the dialog. On any error the checkboxes keep the user's change while the saved
	 * code stays as it was.
	 */
	private void submintSetting(final int status) {
		showLoadingDialog(R.string.submiting);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("status", "" + status); 
			sessionId = connector.sendJsonRequest(
					"/user/lnglatsystem/",
					params,
					new SessionCallback() {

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
						public void responseData(String url,
								RequestResult result) {
							postDismissDialog(DIALOG_LOADING_CODE);
							postToast(R.string.send_message_success);
							// The captured status is the value just sent, e.g. 2 when only the
							// doctor box was on.
							app.getUserKeeper().setPrivacyCode(status);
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

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		mLlNearContainer = (LinearLayout) findViewById(R.id.ll_activity_privacy_setting_near_container);
		mLlPrivacyContainer = (LinearLayout) findViewById(R.id.ll_activity_privacy_setting_container);
		errorView = (ErrorView) findViewById(R.id.activity_privacy_setting_errorview);
		mCbNear = (CheckBox) findViewById(R.id.cb_activity_privacy_setting_near);
		mCbNearAn = (CheckBox) findViewById(R.id.cb_activity_privacy_setting_near_an);
		mCbNearDoc = (CheckBox) findViewById(R.id.cb_activity_privacy_setting_near_doc);
		errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
		// Codes: 1 means master and An on, 2 master and Doc on, 3 all on, 4 all off. Any other
		// value leaves the boxes as the layout defines them.
		status = app.getCurrentUser().privacyCode;
		switch (status) {
		case 1:
			mCbNear.setChecked(true);  
			mCbNearAn.setChecked(true);
			mCbNearDoc.setChecked(false);
			break;
		case 2:
			mCbNear.setChecked(true);
			mCbNearDoc.setChecked(true);
			mCbNearAn.setChecked(false);
			break;
		case 3:
			mCbNear.setChecked(true);
			mCbNearDoc.setChecked(true);
			mCbNearAn.setChecked(true);
			break;
		case 4:
			mCbNear.setChecked(false);
			mCbNearDoc.setChecked(false);
			mCbNearAn.setChecked(false);
			break;
		default:
			break;
		}
		// The sub-option container is shown only while the master box is on.
		if (mCbNear.isChecked()) {
			mLlNearContainer.setVisibility(View.VISIBLE);
		}else {
			mLlNearContainer.setVisibility(View.GONE);
		}
		mLlPrivacyContainer.setVisibility(View.VISIBLE);
		// Registered after the states above are set, so loading the saved code triggers no submit.
		mCbNear.setOnCheckedChangeListener(this);
		mCbNearAn.setOnCheckedChangeListener(this);
		mCbNearDoc.setOnCheckedChangeListener(this);
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		connector.cancel(sessionId);
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.cb_activity_privacy_setting_near://隐私保护设置
			// Re-applies the state the box already has, so no second change event fires.
			mCbNear.setChecked(isChecked);
			if (mCbNear.isChecked()) {
				mLlNearContainer.setVisibility(View.VISIBLE);
				
			}else {
				mLlNearContainer.setVisibility(View.GONE);
				
			}
			break;
		case R.id.cb_activity_privacy_setting_near_an://安好互动
			mCbNearAn.setChecked(isChecked);
			break;
		case R.id.cb_activity_privacy_setting_near_doc://医生互动
			mCbNearDoc.setChecked(isChecked);
			break;
		default:
			break;
		}
		// Example: master on, An on, Doc off gives 1; master off gives 4 whatever the sub-boxes
		// show.
		int status;
		if (mCbNear.isChecked()) {
			if (mCbNearAn.isChecked() && mCbNearDoc.isChecked()) {
				status = 3;
			} else if(mCbNearAn.isChecked() && !mCbNearDoc.isChecked()){
				status = 1;
			}else if (!mCbNearAn.isChecked() && mCbNearDoc.isChecked())
				status = 2;
			else {
				// Master on with both sub-options off is refused: a warning is shown, nothing is
				// sent, and the boxes stay as they are.
				ToastUtils.popUpToast(R.string.visible_warning);
				return;
			}
		}else {
			status = 4;
		}
		submintSetting(status);
	}
}
