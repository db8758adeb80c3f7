/*
 * Single-choice picker over five positional-title checkboxes. onCreate preselects the box at the
 * passed "position" index. Tapping a row clears every box and checks that row's box. The header's
 * finish button returns the checked index, 1-based, as the activity result.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;

/**
 * 选择职称
 */
public class ChoosePositionalTitleActivity extends BaseActivity {

	/* 条目的勾选框 */
	private CheckBox checkBoxs[] = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_choose_positionaltitle);
		initView();

		// getInt gives 0 when the key is absent, so a caller that sends extras without "position"
		// preselects the first box, as -1 also does; any other value indexes the five boxes
		// directly.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			int position = extras.getInt("position");
			if (position != -1) {
				checkBoxs[position].setChecked(true);
			} else {
				checkBoxs[0].setChecked(true);
			}
		}

	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setVisibility(Component.RIGHT, View.VISIBLE);
		header.setText(Component.RIGHT, R.string.finish);
		header.setImage(Component.RIGHT, R.drawable.header_button_bg);
		header.setOnHeaderClickedListener(new HeaderEventListener() {

			@Override
			public void onEvent(Component c, String... arg) {
				switch (c) {
				case RIGHT:
					// The result is 1-based: checking the third box gives index 2 and
					// "positionaltitle" = 3. With no box checked the screen stays open and sets no
					// result.
					int index = getCheckIndex();
					if (index != -1) {
						Intent data = new Intent();
						data.putExtra("positionaltitle", index + 1);
						setResult(RESULT_OK, data);
						finish();
					}
					break;
				default:
					break;
				}
			}
		});

		// Array order is the 0-based index used by onCreate, onViewClick and getCheckIndex, so
		// reordering these lines changes which title each index means.
		checkBoxs = new CheckBox[5];
		checkBoxs[0] = (CheckBox) findViewById(R.id.cb_item_choose_positional_title_one);
		checkBoxs[1] = (CheckBox) findViewById(R.id.cb_item_choose_positional_title_two);
		checkBoxs[2] = (CheckBox) findViewById(R.id.cb_item_choose_positional_title_three);
		checkBoxs[3] = (CheckBox) findViewById(R.id.cb_item_choose_positional_title_four);
		checkBoxs[4] = (CheckBox) findViewById(R.id.cb_item_choose_positional_title_five);

	}

	/**
	 * 点击回调
	 */
	public void onViewClick(View v) {
		// 重置选项
		for (int i = 0; i < checkBoxs.length; i++) {
			// Clearing every box first makes the boxes act as one choice; a view id matching no
			// row leaves all of them unchecked.
			checkBoxs[i].setChecked(false);
		}

		switch (v.getId()) {
		case R.id.rl_activity_choose_positional_title_one:
			checkBoxs[0].setChecked(true);
			break;
		case R.id.rl_activity_choose_positional_title_two:
			checkBoxs[1].setChecked(true);
			break;
		case R.id.rl_activity_choose_positional_title_three:
			checkBoxs[2].setChecked(true);
			break;
		case R.id.rl_activity_choose_positional_title_four:
			checkBoxs[3].setChecked(true);
			break;
		case R.id.rl_activity_choose_positional_title_five:
			checkBoxs[4].setChecked(true);
			break;
		}

	}

	/**
	 * 获取勾选的信息
	 */
	private int getCheckIndex() {
		// Scans in order and returns the first checked box, or -1 when none is checked.
		int index = -1;
		for (int i = 0; i < checkBoxs.length; i++) {
			if (checkBoxs[i].isChecked()) {
				index = i;
				break;
			}
		}
		return index;
	}

}
