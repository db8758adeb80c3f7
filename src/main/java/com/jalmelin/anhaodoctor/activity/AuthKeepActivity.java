/*
 * Shows a fixed screen with a call button whose label joins the call text and the authentication
 * phone number. The header's left image is replaced with a fully transparent drawable, so nothing
 * shows there.
 */
package com.jalmelin.anhaodoctor.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Button;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;

public class AuthKeepActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_keep);
		initView();
	}
	
	private void initView(){
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setImage(Component.LEFT, new ColorDrawable(0));
		Button btn_call = (Button) findViewById(R.id.button_call);
		btn_call.setText(getString(R.string.call)+"  "+ getString(R.string.phonenumber_auth));
	}
	

}
