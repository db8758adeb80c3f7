/*
 * Screen where the user types a certificate code and hands it back to the caller as the "content"
 * extra with RESULT_OK. A code passed in as "certificateCode" is pre-filled. The header's right
 * button saves only after checking that the trimmed code is non-empty and is 24 or 27 characters
 * long.
 */
package com.jalmelin.anhaodoctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;

public class InputCertificateCodeActivity extends BaseActivity {

	private EditText mEtCode = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_certificate_code);
		// The keyboard opens on entry, and the window resizes to stay above it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		initView();
		// The extras are used without a null check, so callers must start this screen with an
		// extras bundle.
		Bundle bundle = getIntent().getExtras();
		if(bundle.containsKey("certificateCode")){
			mEtCode.setText(bundle.getString("certificateCode"));
		}
	}

	private void initView() {
		this.header = (CommonActivityHeader) this.findViewById(R.id.common_activity_header);
		this.header.setVisibility(CommonActivityHeader.Component.RIGHT, View.VISIBLE);
		this.header.setText(CommonActivityHeader.Component.RIGHT, R.string.save_button);
		this.header.setImage(CommonActivityHeader.Component.RIGHT, R.drawable.header_button_bg);
		header.setOnHeaderClickedListener(new CommonActivityHeader.HeaderEventListener() {
			@Override
			public void onEvent(CommonActivityHeader.Component c, String... arg) {
				switch (c) {
				case RIGHT:
					String code = mEtCode.getText().toString().trim();
					if ("".equals(code)) {
						ToastUtils.popUpToast(String.format(getString(R.string.hint_input_warning_add), getString(R.string.certificate_code)));
						return;
					}
					// For example, a 25-character code is rejected, while codes of 24 or 27
					// characters pass.
					if(code.length()!=24&&code.length()!=27){
						ToastUtils.popUpToast(R.string.input_warning_code);
						return;
					}
					// Hides the keyboard before returning the result and closing.
					SysUtils.showSoftKeyboard(mEtCode, false);
					Intent intent = new Intent();
					intent.putExtra("content", code);
					setResult(Activity.RESULT_OK, intent);
					finish();
					break;
				}
			}
		});
		// The listener above reads mEtCode only when clicked, so it is set by then.
		mEtCode = (EditText) findViewById(R.id.et_activity_input_certificate_code);
	}
	
	@Override
	public void onBackPressed() {
		// The keyboard is hidden on back as well, before the screen closes.
		SysUtils.showSoftKeyboard(mEtCode, false);
		super.onBackPressed();
	}
}
