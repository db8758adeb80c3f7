/*
 * Offers three ways to add a peer (recommendations, phone book, nearby), each opened for a result
 * with one shared request code. A RESULT_OK from any of them marks the list as changed. Leaving
 * through the header's left button or the back key then reports RESULT_OK to the caller.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;

public class AddPeerActivity extends BaseActivity {
	/**
	 * Shared by all three launchers, so onActivityResult cannot tell which screen returned; any
	 * success counts the same.
	 */
	private static final int REQUEST_ADD_PEER_CODE = 1;
	/**
	 * Once set to true it stays true for the life of this screen.
	 */
	private boolean isChanged = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_peer);
		initView();
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setOnHeaderClickedListener(new HeaderEventListener() {

			@Override
			public void onEvent(Component c, String... arg) {
				switch (c) {
				case LEFT:
					// Without this call the caller gets Android's default RESULT_CANCELED.
					if (isChanged) {
						setResult(RESULT_OK);
					}
					finish();
					break;

				default:
					break;
				}
			}
		}, true);
	}

	public void onSuggestionClicked(View v) {
		goActivityForResult(RecommendedPeerActivity.class,
				REQUEST_ADD_PEER_CODE);
	}

	public void onPhoneBookClicked(View v) {
		goActivityForResult(PhoneBookActivity.class, REQUEST_ADD_PEER_CODE);
	}

	public void onPeerClicked(View v) {
		goActivityForResult(NearbyPeerActivity.class, REQUEST_ADD_PEER_CODE);
	}
	
	@Override
	public void onBackPressed() {
		// Same rule as the header's left button, so both exits report a change the same way.
		if (isChanged) {
			setResult(RESULT_OK);
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_ADD_PEER_CODE:
				isChanged = true;
				break;
			default:
				break;
			}
		}
	}
}
