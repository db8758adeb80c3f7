/*
 * Shows a patient's case records as two lists, one per radio tab, and opens the add-case screen
 * from the header. The uid, fid and username extras from the launching intent fill the fields, and
 * each list fragment gets a copy of those extras plus an isMe flag that tells the two lists apart.
 * Changing tabs only hides one fragment and shows the other, so both stay added and keep their
 * state. When the add screen returns RESULT_OK with addComplete set, each list that implements
 * onChangeListener is told to refresh.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.fragment.CaseListFragment;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;

import java.io.Serializable;

/**
 * Hosts two CaseListFragment lists in one container and switches between them with the radio tabs.
 * It is not put into the fragments' arguments: they are kept in the saved state, which must
 * parcel, so each fragment takes its host from getActivity().
 */
public class PatientCaseActivity extends BaseFragmentActivity implements Serializable{

	private static final long serialVersionUID = -8457501277448709427L;
	/**
	 * Request code for the add-case screen; onActivityResult matches on it.
	 */
	private static final int ADD_CASE = 0x01;
	
	private int uid;
	private int fid;
	private String username;
	private FragmentManager mFragmentManager = null;
	private RadioGroup mRg_tabs = null;
	private CaseListFragment meFragment = null;
	private CaseListFragment patientFragment = null;
	private RadioButton mRbPatient = null;
	private RadioButton mRbMe = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_case);

		// Without extras, uid and fid stay 0 and username stays null.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			uid = bundle.getInt("uid");
			fid = bundle.getInt("fid");
			username = bundle.getString("username");
		}
		mFragmentManager = getSupportFragmentManager();
		
		// Fresh fragments are built on every create, but they are added only when there is no
		// saved state; otherwise the restored fragments below replace them.
		patientFragment = new CaseListFragment();
		Bundle patient = new Bundle();
		patient.putAll(bundle);
		patient.putBoolean("isMe", false);
		patientFragment.setArguments(patient);
		
		meFragment = new CaseListFragment();
		Bundle me = new Bundle();
		me.putAll(bundle);
		me.putBoolean("isMe", true);
		meFragment.setArguments(me);
		
		// Both lists are added to the same container. The me list starts hidden; after that the
		// hide/show calls in the tab listener decide which one is visible.
		if (savedInstanceState == null) {
			mFragmentManager.beginTransaction().add(R.id.ll_activity_patient_case_container, patientFragment, "patient").commit();
			mFragmentManager.beginTransaction().add(R.id.ll_activity_patient_case_container, meFragment, "me").hide(meFragment).commit();
		} else {
			// After recreation the fragment manager has already restored both fragments under
			// these tags, so the fields are pointed at them and the tab listener hides and shows
			// the attached instances rather than the unattached ones built above.
			patientFragment = (CaseListFragment) mFragmentManager.findFragmentByTag("patient");
			meFragment = (CaseListFragment) mFragmentManager.findFragmentByTag("me");
		}
		
		initView();
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		// An empty username or the literal text "null" gives the plain title; otherwise the title
		// is the name, a dash, then the patient_case string.
		if(!TextUtils.isEmpty(username)  && !"null".equals(username)){
			header.setTitle(username + "-" + getString(R.string.patient_case));
		}else {
			header.setTitle(R.string.patient_case);
		}
		header.setVisibility(Component.RIGHT, View.VISIBLE);
		header.setImage(Component.RIGHT, R.drawable.icon_add);
		header.setText(Component.RIGHT, R.string.add);
		header.setOnHeaderClickedListener(new HeaderEventListener() {
			
			@Override
			public void onEvent(Component c, String... arg) {
				
				switch (c) {
				// Starts the add screen in add mode (isAdd true, append and modify false) for this
				// uid and fid; the result comes back under ADD_CASE.
				case RIGHT:
					Bundle bundle = new Bundle();
					bundle.putInt("uid", uid);
					bundle.putInt("fid", fid);
					bundle.putBoolean("isAdd", true);
					bundle.putBoolean("isAppend", false);
					bundle.putBoolean("isModify", false);
					bundle.putString("title", getString(R.string.add_patient_case));
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(PatientCaseActivity.this, AddPatientCaseActivity.class);
					startActivityForResult(intent, ADD_CASE);
					break;

				default:
					break;
				}
			}
		});
		
		mRg_tabs = (RadioGroup) findViewById(R.id.rg_activity_patient_case_tab);
		mRg_tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				// Shows the chosen list and hides the other; the chosen tab's text turns white and
				// the other tab's turns app_color.
				switch (checkedId) {
				case R.id.rb_activity_patient_case_patient:
					mFragmentManager.beginTransaction().hide(meFragment).show(patientFragment).commit();
					mRbMe.setTextColor(getResources().getColor(R.color.app_color));
					mRbPatient.setTextColor(getResources().getColor(R.color.white));
					break;
				case R.id.rb_activity_patient_case_me:
					mFragmentManager.beginTransaction().hide(patientFragment).show(meFragment).commit();
					mRbPatient.setTextColor(getResources().getColor(R.color.app_color));
					mRbMe.setTextColor(getResources().getColor(R.color.white));
					break;

				default:
					break;
				}
				
			}
		});
		
		// The buttons are looked up after the listener is set; the listener reads them only when a
		// tab is checked later, by which time both are assigned.
		mRbPatient = (RadioButton) findViewById(R.id.rb_activity_patient_case_patient);
		mRbMe = (RadioButton) findViewById(R.id.rb_activity_patient_case_me);
		
	}
	
	/**
	 * Implemented by a list that can reload itself; onActivityResult calls doChange on each
	 * fragment that implements it.
	 */
	public interface onChangeListener{
		public void doChange();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(resultCode == RESULT_OK){
			
			switch (requestCode) {
			case ADD_CASE:
				// addComplete defaults to false, so a result without it refreshes nothing.
				boolean addComplete = data.getBooleanExtra("addComplete", false);
				if(addComplete){
					if(patientFragment instanceof onChangeListener){
						patientFragment.doChange();
					}
					if(meFragment instanceof onChangeListener){
						meFragment.doChange();
					}
					
				}
				break;
				
			default:
				break;
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
}
