/*
 * Shows the user's answers as two tabs backed by two MyAnswerFragment instances in one container,
 * tagged "ok" and "no" and set apart only by the "isOk" argument. onCreate reuses both fragments
 * when the FragmentManager already holds them under those tags, and otherwise creates and adds
 * both, with "no" hidden. The radio group then switches tabs by hiding one fragment and showing
 * the other, so both stay attached. The header's right button opens StatisticActivity, and
 * onActivityResult refreshes one or both fragments according to the returned extras.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.fragment.MyAnswerFragment;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;

/**
 * 我的回复列表
 */
public class MyAnswerListActivity extends BaseFragmentActivity{
	
	private final int REQUEST_CHAT_BEGIN = 1;
	
	private RadioGroup mRg_tabs = null;						// 回复tab切换
	private RadioButton mRbOk = null;
	private RadioButton mRbNo = null;
	private FragmentManager mFragmentManager = null;		// Fragment管理器
	private MyAnswerFragment okFragment = null;
	private MyAnswerFragment noFragment = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_answer_list);
		initView();
		mFragmentManager = getSupportFragmentManager();
		// Fragments the FragmentManager restored after the activity was recreated are found here
		// by tag, which avoids adding a second copy of each.
		okFragment = (MyAnswerFragment) mFragmentManager.findFragmentByTag("ok");
		noFragment = (MyAnswerFragment) mFragmentManager.findFragmentByTag("no");
		// The early return happens only when both tags are found; if either is missing, both
		// fragments are created and added below.
		if (okFragment != null && noFragment != null) {
			return;
		}
		okFragment = new MyAnswerFragment();
		Bundle ok = new Bundle();
		ok.putBoolean("isOk", true);
		okFragment.setArguments(ok);
		
		noFragment = new MyAnswerFragment();
		Bundle no = new Bundle();
		no.putBoolean("isOk", false);
		noFragment.setArguments(no);
		
		mFragmentManager.beginTransaction().add(R.id.ll_my_answer_fragment_container, okFragment, "ok").commit();
		// Adding "no" already hidden leaves "ok" as the only visible tab at start, which matches
		// the hide/show pairs in the tab listener.
		mFragmentManager.beginTransaction().add(R.id.ll_my_answer_fragment_container, noFragment, "no").hide(noFragment).commit();
	}
	
	/**
	 * 初始化View
	 */
	private void initView(){
		
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		// The right header slot starts hidden by default here is made visible and given a
		// background and text, since it is the statistics entry point.
		header.setVisibility(Component.RIGHT, View.VISIBLE);
		header.setImage(Component.RIGHT, R.drawable.header_button_bg);
		header.setText(Component.RIGHT, R.string.statistic);
		
		
		header.setOnHeaderClickedListener(new HeaderEventListener() {
			
			@Override
			public void onEvent(Component c, String... args) {
				switch (c) {
				case RIGHT:
					startActivity(new Intent(getApplication(), StatisticActivity.class));
					break;

				default:
					break;
				}
			}
		});
		
		mRbOk = (RadioButton) findViewById(R.id.rb_my_answer_ok);
		mRbNo = (RadioButton) findViewById(R.id.rb_my_answer_no);
		mRg_tabs = (RadioGroup) findViewById(R.id.rg_my_answer_tab);
		
		mRg_tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_my_answer_ok:
					// Each tab case hides the other fragment and swaps text colours: the selected
					// button turns white and the other button uses app_color.
					mFragmentManager.beginTransaction().hide(noFragment).show(okFragment).commit();
					mRbNo.setTextColor(getResources().getColor(R.color.app_color));
					mRbOk.setTextColor(getResources().getColor(R.color.white));
					break;
				case R.id.rb_my_answer_no:
					mFragmentManager.beginTransaction().hide(okFragment).show(noFragment).commit();
					mRbOk.setTextColor(getResources().getColor(R.color.app_color));
					mRbNo.setTextColor(getResources().getColor(R.color.white));
					break;
				default:
					break;
				}
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK results are handled, and the two extras are checked separately, so a
		// single result can refresh both fragments.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CHAT_BEGIN:
				if (data.getBooleanExtra("isRefresh", false)) {
					// 开始讨论返回后刷新
					noFragment.refresh();
				}
				if (data.getBooleanExtra("refreshMyAnswer", false)) 
				{
					okFragment.refreshMyAnswer();
				}
				break;
			}
		}
	}
}
