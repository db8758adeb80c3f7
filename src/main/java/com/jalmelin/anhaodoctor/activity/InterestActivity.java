/*
 * Lets the doctor view and edit a free-text interests and expertise entry and save it to the
 * server. When the launching intent carries an "interest" extra, the text starts read-only and the
 * right header button offers Edit; otherwise the field starts editable and the button offers
 * Finish. Tapping Finish validates the trimmed text, posts it through NetworkConnector, and on
 * success stores it in UserKeeper. It then returns it to the caller as a RESULT_OK extra and
 * closes the screen.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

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
 * 兴趣和特长界面
 */
public class InterestActivity extends BaseActivity{
	
	/**
	 * Taken from app in initView and used on success to keep the saved text locally.
	 */
	private UserKeeper userKeeper;
	private NetworkConnector connector;
	/**
	 * Id returned by sendJsonRequest, kept so onDestroy can cancel the request.
	 */
	private long sessionId;
	
	/**
	 * Mode flag for the right header button: false means it only unlocks the field and switches to
	 * submit mode, true means it submits.
	 */
	private boolean isSubmit;
	private EditText contentText;
	private String content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interest);
		
		connector = NetworkConnector.getInstance(getBaseContext());
		
		initView();
		setLoadingDialogCancelable(false);
		
		Bundle bundle = getIntent().getExtras();
		// An existing interest opens read-only with the cursor at its end, so the first
		// right-button tap only turns on editing.
		if (bundle != null && bundle.containsKey("interest")){
			String interest = bundle.getString("interest");
			contentText.setText(interest);
			contentText.setSelection(interest.length());
			contentText.setEnabled(false);
			
			header.setImage(CommonActivityHeader.Component.RIGHT, R.drawable.header_button_bg);
			header.setText(CommonActivityHeader.Component.RIGHT, R.string.edit);
		}else {
			header.setImage(CommonActivityHeader.Component.RIGHT, R.drawable.header_button_bg);
			header.setText(CommonActivityHeader.Component.RIGHT, R.string.finish);
			contentText.setFocusable(true);
			isSubmit = true;
		}
	}


	private void initView() {
		
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setVisibility(CommonActivityHeader.Component.RIGHT, View.VISIBLE);
		contentText = (EditText) findViewById(R.id.tv_interest_edit_text);
		
		userKeeper = app.getUserKeeper();
		
		header.setOnHeaderClickedListener(new CommonActivityHeader.HeaderEventListener() {
			@Override
			public void onEvent(CommonActivityHeader.Component component, String... params) {
				switch (component) {
				case LEFT:
					finish();
					break;
				case RIGHT:
					if (isSubmit){
						content = contentText.getText().toString().trim();
						// The trimmed text is rejected when it is empty or the literal string
						// "null"; a toast is shown and no request is sent.
						if ("null".equals(content) || TextUtils.isEmpty(content)){
							postToast(R.string.no_about_message);
						}else {
							sendInterestContent(content);
						}
					}else {
						header.setText(CommonActivityHeader.Component.RIGHT, R.string.finish);
						contentText.setEnabled(true);
						contentText.setFocusable(true);
						isSubmit = true;
					}
					break;
				default:
					break;
				}
			}
		}, true);
	}
	
	/**
	 * Shows the loading dialog, which onCreate made non-cancelable, and each callback below,
	 * success or error, dismisses it.
	 */
	private void sendInterestContent(final String content) {
		showLoadingDialog(R.string.submiting);
		
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("expertise", content);
			
			sessionId = connector.sendJsonRequest("POST", "/docuser/updexpetise/", params, new SessionCallback() {
				
				@Override
				public void validateError() {
					postDismissDialog(DIALOG_LOADING_CODE);
				}
				
				@Override
				public void responseError(AnhaoException exception) {
					postToast(exception.getMessage());
					postDismissDialog(DIALOG_LOADING_CODE);
				}
				
				@Override
				public void responseData(String url, RequestResult result) {
					try {
						
						// The Activity work runs through runOnUiThread: dismissing the dialog,
						// setting the result and finishing.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissDialog(DIALOG_LOADING_CODE);
								// The text is stored and the result set before finish(), so the
								// caller gets "interest_content" together with RESULT_OK.
								userKeeper.setInterestContent(content);
								Intent intent = new Intent(getApplication(), SettingActivity.class);
								intent.putExtra("interest_content", content);
								setResult(RESULT_OK, intent);
								postToast(R.string.send_message_success);
								finish();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						postToast(R.string.response_error);
						postDismissDialog(DIALOG_LOADING_CODE);
					}
				}
				
				@Override
				public void noNetworkError() {
					postToast(R.string.offline_warn);
					postDismissDialog(DIALOG_LOADING_CODE);
				}
			});
		} catch (AnhaoException e) {
			// If the request fails to start, this runs on the calling thread, so the dialog is
			// dismissed directly instead of posted.
			e.printStackTrace();
			dismissDialog(DIALOG_LOADING_CODE);
			ToastUtils.popUpToast(e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the request tracked by sessionId when the screen goes away.
		connector.cancel(sessionId);
	}
}
