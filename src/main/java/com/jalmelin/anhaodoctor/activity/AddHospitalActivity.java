/*
 * Collects a hospital name, a department and a department phone, each filled in by a separate
 * input screen started for a result, and returns them to the caller as a serialized Hospital under
 * the key "hospital". When started with a Hospital under that same key, it prefills the three
 * fields and turns a field's tip text red when that field's pass flag is 0. Tapping a row in
 * onViewClick launches an input screen with a request code. onActivityResult writes the returned
 * "content" into the matching field. The header's right button checks that all three fields are
 * filled before finishing with RESULT_OK.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.Hospital;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;

public class AddHospitalActivity extends BaseActivity {

	private TextView mTvHospitalName = null;
	private TextView mTvHospitalOffice = null;
	private TextView mTvHospitalOfficePhone = null;
	private TextView hospitai_name_tips;
	private TextView department_tips;
	private TextView department_phone_tips;

	/**
	 * Request codes that route each returned value to its own field in onActivityResult, so the
	 * three must stay distinct.
	 */
	private static final int HOSPITAL_NAME = 1;
	private static final int HOSPITAL_OFFICE = 2;
	private static final int HOSPITAL_OFFICE_PHONE = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_hospital);
		// Views have to be looked up before the prefill below sets text on them.
		initView();

		Hospital hos = (Hospital) this.getIntent().getSerializableExtra("hospital");
		if(hos != null){
			// Red is applied only to tips whose pass flag equals 0. Any other value leaves the tip
			// in the layout's color.
			ColorStateList csl=getResources().getColorStateList(R.color.red);
			mTvHospitalName.setText(hos.hospitalname);
			if(hos.hospitalname_pass == 0){
				hospitai_name_tips.setTextColor(csl);
			}
			mTvHospitalOffice.setText(hos.departmentname);
			if(hos.departmentname_pass == 0){
				department_tips.setTextColor(csl);
			}
			mTvHospitalOfficePhone.setText(hos.departmentphone);
			if(hos.departmentphone_pass == 0){
				department_phone_tips.setTextColor(csl);
			}
		}
	}


	private void initView() {
		header = (CommonActivityHeader)findViewById(R.id.common_activity_header);
		header.setVisibility(CommonActivityHeader.Component.RIGHT, View.VISIBLE);
		header.setText(CommonActivityHeader.Component.RIGHT, R.string.finish);
		header.setImage(CommonActivityHeader.Component.RIGHT, R.drawable.header_button_bg);
		// The listener reads the three fields only when the button is clicked, so it sees any
		// values written later by onActivityResult.
		header.setOnHeaderClickedListener(new CommonActivityHeader.HeaderEventListener() {

			@Override
			public void onEvent(CommonActivityHeader.Component component, String... args) {
				switch(component) {
				case RIGHT:
					String hospitalName = mTvHospitalName.getText().toString().trim();
					String hospitalOffice = mTvHospitalOffice.getText().toString().trim();
					String hospitalOfficePhone = mTvHospitalOfficePhone.getText().toString().trim();

					// Each value is trimmed first, so a field holding only spaces counts as empty
					// and blocks the result.
					if (!TextUtils.isEmpty(hospitalName) && !TextUtils.isEmpty(hospitalOffice) && !TextUtils.isEmpty(hospitalOfficePhone)) {
						Hospital hospital = new Hospital(hospitalName, hospitalOffice, hospitalOfficePhone);
						
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putSerializable("hospital", hospital);
						intent.putExtras(bundle);
						
						setResult(RESULT_OK, intent);
						finish();
					} else {
						// Only the first empty field, checked in the order name, department,
						// phone, is reported. For example, with the name filled and both the
						// department and phone empty, the toast names the department only.
						String msg = null;
						if (TextUtils.isEmpty(hospitalName)) {
							msg = String.format(getString(R.string.hint_input_warning_add), getString(R.string.hospital_name));
						}
	                    else if (TextUtils.isEmpty(hospitalOffice)) {
	                    	msg = String.format(getString(R.string.hint_input_warning_add), getString(R.string.in_technical_office));
						}
						else if (TextUtils.isEmpty(hospitalOfficePhone)) {
							msg = String.format(getString(R.string.hint_input_warning_add),getString(R.string.technical_office_phone));
						}
	                    
	                    ToastUtils.popUpToast(msg);
					}
					break;
				default:
					break;
				}
			}
		
		});

		mTvHospitalName = (TextView) findViewById(R.id.tv_hospital_activity_hospital_name);
		mTvHospitalOffice = (TextView) findViewById(R.id.tv_hospital_activity_hospital_office);
		mTvHospitalOfficePhone = (TextView) findViewById(R.id.tv_hospital_activity_hospital_office_phone);
		
		hospitai_name_tips = (TextView) findViewById(R.id.tv_hospital_activity_hospital_name_tips);
		department_tips = (TextView) findViewById(R.id.tv_hospital_activity_hospital_office_tips);
		department_phone_tips = (TextView) findViewById(R.id.tv_hospital_activity_hospital_office_phone_tips);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code leaves the fields as they were, and request codes outside the
		// three constants are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case HOSPITAL_NAME:
				mTvHospitalName.setText(data.getStringExtra("content"));
				break;
			case HOSPITAL_OFFICE:
				mTvHospitalOffice.setText(data.getStringExtra("content"));
				break;
			case HOSPITAL_OFFICE_PHONE:
				mTvHospitalOfficePhone.setText(data.getStringExtra("content"));
				break;

			default:
				break;
			}
		}
	}

	public void onViewClick(View v) {
		Bundle bundle;
		switch (v.getId()) {
		case R.id.ll_hospital_activity_hospital_name:
			bundle = new Bundle();
			// The input screen receives its hint under "key" and its screen title under "title".
			bundle.putString("key",
					getResources().getString(R.string.hint_hospital_name));
			bundle.putString("title", getResources()
					.getString(R.string.hospital_name));
			goActivityForResult(AuthInputActivity.class, HOSPITAL_NAME, bundle);
			break;
		case R.id.ll_hospital_activity_hospital_office:
			bundle = new Bundle();
			bundle.putString("key", getResources().getString(
					R.string.hint_in_technical_office));
			bundle.putString("title", getResources().getString(
					R.string.in_technical_office));
			goActivityForResult(AuthInputActivity.class, HOSPITAL_OFFICE,
					bundle);
			break;
		case R.id.ll_hospital_activity_hospital_office_phone:
			// The phone input screen gets an empty bundle, so unlike the other two rows it is
			// passed no hint or title here.
			goActivityForResult(AuthInputPhoneActivity.class,
					HOSPITAL_OFFICE_PHONE, new Bundle());
			break;
		}
	}
}
