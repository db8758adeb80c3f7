/*
 * Collects feedback text plus an email and a nickname, and posts them as one JSON request when the
 * header's right button is tapped. onCreate gets the shared connector, binds the fields and
 * header, and registers the header listener. The listener blocks an empty feedback field;
 * otherwise sendSuggestion shows a loading dialog and sends. Each callback path closes that
 * dialog. The request's session id is kept so onDestroy can cancel it.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;

import java.util.HashMap;
import java.util.Map;

public class SuggestionActivity extends BaseActivity{
	private EditText tv_suggestion,tv_email,tv_nick;
	private NetworkConnector connector;
	private long sessionId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestion);
		connector = NetworkConnector.getInstance(getBaseContext());
		initView();
		initListener();
		setLoadingDialogCancelable(false);
	}

	private void initView() {
		tv_suggestion = (EditText) findViewById(R.id.tv_suggestion);
		tv_email = (EditText) findViewById(R.id.tv_email);
		tv_nick = (EditText) findViewById(R.id.tv_nick);
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setVisibility(Component.RIGHT,View.VISIBLE);
		header.setImage(Component.RIGHT, R.drawable.header_button_bg);
		header.setText(Component.RIGHT, R.string.send);
	}
	
	private void initListener(){
		header.setOnHeaderClickedListener(new HeaderEventListener() {
			@Override
			public void onEvent(Component c, String... arg) {
				switch (c) {
				case RIGHT: {
					// Only an empty feedback field stops sending; whitespace-only text passes, and
					// the email and nickname fields are never checked.
					if(tv_suggestion.getText().toString()==null||tv_suggestion.getText().toString().equals("")){
						postToast("你还没有填写任何意见或建议");
					} else {
						sendSuggestion();
					}
					break;
				}
				}
			}
		});
	}
	
	private void sendSuggestion(){
		showLoadingDialog(R.string.submiting);
		try{
			// All four values go as strings, so an untouched email or nickname field is sent as an
			// empty string.
			Map<String,String> params = new HashMap<String, String>();
			params.put("type", "2");
			params.put("feedback", tv_suggestion.getText().toString());
			params.put("email", tv_email.getText().toString());
			params.put("nickname", tv_nick.getText().toString());
			// The id is kept for onDestroy; every send overwrites it, so only the latest request
			// can be cancelled there.
			sessionId = connector.sendJsonRequest("POST", "/user/feedback/", params, new SessionCallback() {
				
				@Override
				public void validateError() {
					postDismissDialog(DIALOG_LOADING_CODE);
				}
				
				@Override
				public void responseError(AnhaoException e) {
					postToast(e.getMessage());
					postDismissDialog(DIALOG_LOADING_CODE);
				}
				
				@Override
				public void responseData(String url, RequestResult result) {
					postDismissDialog(DIALOG_LOADING_CODE);
					postToast(R.string.send_message_success);
				}
				
				@Override
				public void noNetworkError() {
					postToast(R.string.offline_warn);
					postDismissDialog(DIALOG_LOADING_CODE);
				}
			});
		}catch(AnhaoException e){
			// This catch runs on the thread that called sendSuggestion, so it uses the direct
			// toast and dismissDialog instead of the post variants that the callbacks use.
			e.printStackTrace();
			ToastUtils.popUpToast(e.getMessage());
			dismissDialog(DIALOG_LOADING_CODE);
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
		// If nothing was ever sent, sessionId is still 0 when cancel is called.
		connector.cancel(sessionId);
	}
}
