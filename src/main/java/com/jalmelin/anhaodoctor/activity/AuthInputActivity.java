/*
 * Asks for one line of text and returns it to the caller. The intent's title, key and optional
 * type extras set the header title, the field's hint and its input type. Pressing the right header
 * button with non-blank input finishes with RESULT_OK and puts the trimmed text under "content".
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;

public class AuthInputActivity extends BaseActivity {

	
	private EditText mEtContent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_input);
		
		// Shows the keyboard as soon as the screen opens, and the window resizes around it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		initView();
	}
	
	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setVisibility(Component.RIGHT, View.VISIBLE);
		header.setText(Component.RIGHT, R.string.save_button);
		header.setImage(Component.RIGHT, R.drawable.header_button_bg);
		
		String title = getIntent().getStringExtra("title");
		// The literal string "null" is treated like a missing title, so the header keeps its own
		// title.
		if(!TextUtils.isEmpty(title) && !"null".equals(title)) {
			header.setTitle(title);
		}
		
		header.setOnHeaderClickedListener(new HeaderEventListener() {
			@Override
			public void onEvent(Component c, String... arg) {
				switch (c) {
				case RIGHT:
					// mEtContent is assigned below, after the listener is set, but is only read
					// when the button is clicked.
					String content = mEtContent.getText().toString().trim();
					if(TextUtils.isEmpty(content)) {
						// Blank or whitespace-only input keeps the screen open and shows a warning
						// that includes the title.
						ToastUtils.popUpToast(String.format(getString(R.string.input_warning_text), title));
					} else {
						SysUtils.showSoftKeyboard(mEtContent, false);
						Intent intent = new Intent();
						intent.putExtra("content", content);
						setResult(RESULT_OK, intent);
						finish();
					}
					
					break;
				default:
					break;
				}
			}
		});
		
		mEtContent = (EditText) findViewById(R.id.et_auth_input_activity_edit_name);
		String key = getIntent().getStringExtra("key");
		mEtContent.setHint(key);
		
		if(getIntent().hasExtra("type")) {
			// type is an int passed straight to setInputType.
			mEtContent.setInputType(getIntent().getExtras().getInt("type"));
		}
	}

}
