/*
 * Lets the user enter a phone number as area code, local number and an optional extension, and
 * returns it to the calling activity. Focus moves forward as the fields fill. The header's right
 * button checks the input and either finishes with RESULT_OK and the joined number under
 * "content", or shows a toast and stays open.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;

public class AuthInputPhoneActivity extends BaseActivity{

	private EditText mEtZone = null;
	private EditText mEtPhone = null;
	private EditText mEtExtension = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_auth_input_phone);
		getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_ADJUST_RESIZE | LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		initView();
		// Must run after initView, because the watchers are attached to fields that initView looks
		// up.
		initListener();
	}

	private void initListener() {

		mEtZone.addTextChangedListener(new MyTextWatcher(true));
		mEtPhone.addTextChangedListener(new MyTextWatcher(false));
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setVisibility(Component.RIGHT, View.VISIBLE);
		header.setText(Component.RIGHT, R.string.save_button);
		header.setImage(Component.RIGHT, R.drawable.header_button_bg);
		header.setOnHeaderClickedListener(new HeaderEventListener() {
			@Override
			public void onEvent(Component which, String... args) {
				switch (which) {
				case RIGHT:
					String zone = mEtZone.getText().toString().trim();
					String phone = mEtPhone.getText().toString().trim();
					
					String extension = mEtExtension.getText().toString().trim();
					// Area code and number are both required; the extension may be left empty.
					if(!"".equals(zone) && !"".equals(phone)){
						if(checkPhone(zone, phone)){
							Intent intent = new Intent();
							if(TextUtils.isEmpty(extension)){
								intent.putExtra("content", zone + "—" + phone);
							}else{
								// The extension must be one to four digits: "12" passes, "12a" and
								// "12345" fail. On failure the break leaves the switch before any
								// result is set, so the screen stays open.
								if(extension.matches("^[0-9]{1,4}")){
									intent.putExtra("content", zone + "-" + phone+"-"+extension);
								}else{
									ToastUtils.popUpToast(R.string.hint_input_warning);									
									break;
								}
							}
							SysUtils.showSoftKeyboard(mEtZone, false);
							setResult(RESULT_OK, intent);
							finish();
						}else{
							ToastUtils.popUpToast(R.string.hint_input_warning);
						}
					}else{
						ToastUtils.popUpToast(String.format(getString(R.string.input_warning_text), getString(R.string.technical_office_phone)));
					}
					break;
				default:
					break;
				}

			}
		});
		// These lookups come after the listener is set, which works because the listener reads the
		// fields only when the button is clicked.
		mEtZone = (EditText) findViewById(R.id.et_auth_input_phone_activity_zone);
		mEtPhone = (EditText) findViewById(R.id.et_auth_input_phone_activity_phone);
		mEtExtension = (EditText) findViewById(R.id.et_auth_input_phone_activity_extension);
	}

	/**
	 * String.matches tests the whole string. The area code is 0, then a digit 1-9, then one or two
	 * digits, giving 3 or 4 characters such as "010" or "0755". The number is 7 or 8 digits not
	 * starting with 0, such as "12345678".
	 */
	public boolean checkPhone(String zone,String phone){
		if(zone.matches("^0[1-9][0-9]{1,2}")&&phone.matches("^[1-9][0-9]{6,7}")){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Moves focus forward as fields fill: watchesZone true watches the zone, false watches the number.
	 */
	private class MyTextWatcher implements TextWatcher{
		
		//true为前者，false为后者
		private boolean watchesZone;
		public MyTextWatcher(boolean watchesZone)
		{
			this.watchesZone=watchesZone;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			if(watchesZone){
				// A three-digit area code never reaches this length, so focus stays in that field
				// until the user moves it.
				if(s.length()>=4){
					mEtZone.clearFocus();
					mEtExtension.clearFocus();
					mEtPhone.requestFocus();
				}
			}else{
				if(s.length()>=8){
					mEtZone.clearFocus();
					mEtPhone.clearFocus();
					mEtExtension.requestFocus();
				}
			}
		}
		
	}
}
