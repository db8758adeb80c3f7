/*
 * Shows two lists on one screen, the prove list and the appraise-me list, switched by a two-button
 * tab group. Both fragments are looked up by tag before being created, so a recreated activity
 * reuses those the fragment manager restored. A tab change hides one fragment, shows the other and
 * swaps the tab text colours.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.fragment.PatientAppraiseMeFragment;
import com.jalmelin.anhaodoctor.activity.fragment.PatientProveMeFragment;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;

/** 
 * @类描述:为对方证实，对方评价我
 */
public class ProveMePatientActivity extends BaseFragmentActivity{
	private RadioGroup mRg_tabs = null;
	private RadioButton mRb_prove = null;
	private RadioButton mRb_appraise = null;
	private FragmentManager mFragmentManager = null;
	private Fragment proveMeFragment = null;
	private Fragment appraiseMeFragment = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prove_me_list);
		initFragment();
		initView();
	}
	
	/**
	 * Looking up by tag before creating keeps a recreated activity from adding a second copy of
	 * each fragment.
	 */
	private void initFragment() {
		mFragmentManager = getSupportFragmentManager();
		proveMeFragment = mFragmentManager.findFragmentByTag("proveMeFragment");
		appraiseMeFragment = mFragmentManager.findFragmentByTag("appraiseMeFragment");
		// Both fragments share one container; the appraise list starts hidden. After that they
		// are hidden and shown, never replaced, so each keeps its state.
		if (proveMeFragment == null) {
			proveMeFragment = new PatientProveMeFragment();
			mFragmentManager
					.beginTransaction()
					.add(R.id.ll_activity_prove_me_container,
							proveMeFragment, "proveMeFragment").commit();
		}
		if (appraiseMeFragment == null) {
			appraiseMeFragment = new PatientAppraiseMeFragment();
			mFragmentManager
					.beginTransaction()
					.add(R.id.ll_activity_prove_me_container,
							appraiseMeFragment, "appraiseMeFragment")
					.hide(appraiseMeFragment).commit();
		}
	}
	
	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		mRg_tabs = (RadioGroup) findViewById(R.id.rg_activity_prove_me_tab);
		// The listener reads mRb_prove and mRb_appraise, which are assigned only below. They must
		// be set before the first check change.
		mRg_tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_activity_prove_me_prove://为对方证实
					mFragmentManager
							.beginTransaction()
							.hide(appraiseMeFragment)
							.show(proveMeFragment).commit();
					// The selected tab gets white text and the other tab the app colour.
					mRb_appraise.setTextColor(getResources().getColor(
							R.color.app_color));
					mRb_prove.setTextColor(getResources().getColor(
							R.color.white));
					break;
				case R.id.rb_activity_prove_me_appraise://对方评价我
					mFragmentManager
							.beginTransaction()
							.hide(proveMeFragment)
							.show(appraiseMeFragment).commit();
					mRb_prove.setTextColor(getResources().getColor(
							R.color.app_color));
					mRb_appraise.setTextColor(getResources().getColor(
							R.color.white));
					break;
				default:
					break;
				}
			}
		});
		mRb_prove = (RadioButton) findViewById(R.id.rb_activity_prove_me_prove);
		mRb_appraise = (RadioButton) findViewById(R.id.rb_activity_prove_me_appraise);
	}
	
}
