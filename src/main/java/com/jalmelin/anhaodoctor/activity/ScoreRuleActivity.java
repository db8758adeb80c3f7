/*
 * Shows the score rule screen from the activity_score_rule layout and binds the shared header
 * view; it has no other behaviour.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;

/**
 * 得分规则
 * 
 */
public class ScoreRuleActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score_rule);
		initView();
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
	}
}
