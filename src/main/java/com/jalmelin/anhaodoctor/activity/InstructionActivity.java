/*
 * Menu screen with two rows, guide and agreement. Each row opens WebActivity with a title and a
 * url read from string resources.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;

public class InstructionActivity extends BaseActivity implements View.OnClickListener{
	private LinearLayout layout_instruction_agreement;
	private LinearLayout layout_instruction_guide;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instruction);
		initView();
		initListener();
	}
	
	/** 初始化点击事件监听器 **/
	private void initListener() {
		layout_instruction_agreement.setOnClickListener(this);
		layout_instruction_guide.setOnClickListener(this);
	}

	private void initView() {
		this.header = (CommonActivityHeader) this.findViewById(R.id.common_activity_header);
		layout_instruction_guide = (LinearLayout) findViewById(R.id.layout_instruction_guide);
		layout_instruction_agreement =  (LinearLayout) findViewById(R.id.layout_instruction_agreement);
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		// Only the two rows register this listener, so one of the cases always fills the title and
		// url before WebActivity starts.
		switch (v.getId()) {
		case R.id.layout_instruction_guide:
			bundle.putString("title", getString(R.string.instruction_guide));
			bundle.putString("url", getString(R.string.instruction_guide_url));
			break;
			case R.id.layout_instruction_agreement:
				bundle.putString("title", getString(R.string.instruction_agreement));
				bundle.putString("url", getString(R.string.instruction_agreement_url));
				break;
		}
		goActivity(bundle, WebActivity.class);
	}
}
