/*
 * Shows and edits the user's personal bio and sends it to the server. If the intent extras carry
 * "profile", the text is shown read-only with an Edit button, and the first right-header tap
 * unlocks it; otherwise the screen opens ready to submit. While isSubmit is set, the right button
 * posts the trimmed text to "/docuser/updbio/". On success the bio is stored in the user keeper
 * and returned to the caller as "profile_content" with RESULT_OK, and the screen closes.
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
 * @类描述:个人简介页面
 */
public class ProfileActivity extends BaseActivity {
	
	private String content;
	private EditText contentText;
	private NetworkConnector connector = null;
	private long sessionId;
	private UserKeeper userKeeper;
	/**
	 * False means the right button unlocks editing; true means it submits. It only ever changes
	 * from false to true.
	 */
	private boolean isSubmit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_profile);
		connector = NetworkConnector.getInstance(getBaseContext());
		// Must run before the extras are read, since it assigns header and contentText, which the
		// branch below uses.
		initView();
		setLoadingDialogCancelable(false);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle.containsKey("profile")) {
			String profile = bundle.getString("profile");
			contentText.setText(profile);
			// Places the cursor after the last character of the loaded bio.
			contentText.setSelection(profile.length());
			contentText.setEnabled(false);
			header.setImage(CommonActivityHeader.Component.RIGHT, R.drawable.header_button_bg);
			header.setText(CommonActivityHeader.Component.RIGHT, R.string.edit);
		} else {
			header.setImage(CommonActivityHeader.Component.RIGHT, R.drawable.header_button_bg);
			header.setText(CommonActivityHeader.Component.RIGHT, R.string.finish);
			contentText.setFocusable(true);
			isSubmit = true;
		}
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setVisibility(CommonActivityHeader.Component.RIGHT, View.VISIBLE);
		header.setText(CommonActivityHeader.Component.RIGHT, R.string.finish);
		header.setImage(CommonActivityHeader.Component.RIGHT, R.drawable.header_button_bg);
		contentText = (EditText) findViewById(R.id.tv_profile_edit_text);
		userKeeper = app.getUserKeeper();

		// Left closes the screen without sending anything.
		header.setOnHeaderClickedListener(new CommonActivityHeader.HeaderEventListener() {

			@Override
			public void onEvent(CommonActivityHeader.Component c, String... arg) {
				switch (c) {
				case LEFT:
					finish();
					break;
				case RIGHT:
					// 提交个人简介到服务器，或切换到编辑状态
					if (isSubmit) {
						content = contentText.getText().toString().trim();
						// Blank text and the literal string "null" are refused with a toast
						// instead of being sent.
						if (!"null".equals(content) && !TextUtils.isEmpty(content)) {
							sendProfileContent(content);
						} else {
							postToast(R.string.no_about_message);
						}
					} else {
						// Switches to edit mode without sending; the next tap submits.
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
	 * Sends the bio as the "bio" field of a POST. Every callback dismisses the loading dialog, and
	 * only responseData changes stored state or ends the screen.
	 */
	private void sendProfileContent(final String content) {
		showLoadingDialog(R.string.submiting);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("bio", content);
			sessionId = connector.sendJsonRequest("POST",
					"/docuser/updbio/", params, new SessionCallback() {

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
							try {
								// The rest runs on the UI thread because it touches the dialog,
								// the activity result and finish().
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										dismissDialog(DIALOG_LOADING_CODE);
										userKeeper.setProfileContent(content);
										// This intent only carries the result data back to the
										// caller through setResult.
										Intent intent = new Intent(getApplication(), SettingActivity.class);
										intent.putExtra("profile_content", content);
										setResult(RESULT_OK, intent);
										postToast(R.string.send_message_success);
										finish();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								postDismissDialog(DIALOG_LOADING_CODE);
								postToast(R.string.response_error);
							}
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
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels only the most recent bio request when the screen is destroyed.
		connector.cancel(sessionId);
	}
}
