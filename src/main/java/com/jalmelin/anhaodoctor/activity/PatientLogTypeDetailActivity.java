/*
 * Shows every detail of one PatientLog passed in the launching bundle: type title, measured value
 * text, time, source, input type and normal-state text. initView reads the bundle and fills each
 * TextView, with dealMsg, dealDateline and dealIsUserInput turning the record into display text.
 * The bundle keys type, title, type_title and patientLog must match those that the list screen
 * puts in.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.PatientLog;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 某一项指标数据的详细信息界面。
 * 
 */
public class PatientLogTypeDetailActivity extends BaseActivity {
	private PatientLog patientLog;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_log_type_detail);
		initView();
	}

	private void initView() {
		Bundle bundle = getIntent().getExtras();
		// Type defaults to 2, as on the list screen; it selects which PatientLog fields dealMsg
		// reads.
		type = bundle.getInt("type", 2);
		patientLog = (PatientLog) bundle.getSerializable("patientLog");
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		String title = bundle.getString("title");
		// An empty or literal "null" title leaves the header title unchanged.
		if (!TextUtils.isEmpty(title) && !"null".equals(title)) {
			header.setTitle(title);
		}
		((TextView) findViewById(R.id.layout_log_type_detail_title)).setText(bundle.getString("type_title"));
		((TextView) findViewById(R.id.layout_log_type_detail_msg)).setText(dealMsg());
		((TextView) findViewById(R.id.layout_log_type_detail_time)).setText(dealDateline(patientLog.dateline));
		((TextView) findViewById(R.id.layout_log_type_detail_come_from)).setText(patientLog.source);
		((TextView) findViewById(R.id.layout_log_type_detail_user_input)).setText(dealIsUserInput());
		((TextView) findViewById(R.id.layout_log_type_detail_exponent_state)).setText(patientLog.normal_state);
	}

	/**
	 * Input type 0 gives the no text, 1 the smaple_hospital text, and any other value an empty
	 * string.
	 */
	private String dealIsUserInput() {
		String text = "";
		switch (patientLog.input_type) {
		case 0:
			text = getString(R.string.no);
			break;
		case 1:
			text = getString(R.string.smaple_hospital);
			break;
		default:
			break;
		}
		return text;
	}

	/**
	 * Converts seconds to milliseconds and formats the time with a 00-23 hour.
	 */
	private String dealDateline(long dateline) {
		// A new formatter per call is enough, since this runs once per screen.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd HH:mm", Locale.getDefault());
		Date formatDate = new Date(dateline * 1000);
		return dateFormat.format(formatDate);
	}

	/**
	 * Uses the same type-to-template mapping as the list rows: codes 9 and 15 share a template,
	 * and unknown codes give an empty string.
	 */
	private String dealMsg() {
		String msg = "";
		switch (type) {
		case 2:
			msg = String.format(getString(R.string.vision_result), patientLog.left_vision,
					patientLog.right_vision);
			break;
		case 3:
			msg = String.format(getString(R.string.heartrate_result), patientLog.heartrate);
			break;
		case 4:
			msg = String.format(getString(R.string.pedometer_result), patientLog.pedometer);
			break;
		case 5:
			msg = String.format(getString(R.string.colorvision_result), patientLog.colorvision);
			break;
		case 6:
			msg = String.format(getString(R.string.respiration_result), patientLog.respiration);
			break;
		case 7:
			msg = String.format(getString(R.string.temperature_result), patientLog.temperature);
			break;
		case 8:
			msg = String.format(getString(R.string.bloodPressure_result),
					patientLog.systolic_pressure, patientLog.diastolic_pressure);
			break;
		case 9:
			msg = String.format(getString(R.string.ppbg_ppbs_result), patientLog.ppbg);
			break;
		case 10:
			msg = String.format(getString(R.string.shake_fist_result), patientLog.shake_fist);
			break;
		case 11:
			msg = String.format(getString(R.string.flexility_result), patientLog.flexility);
			break;
		case 12:
			msg = String.format(getString(R.string.height_result), patientLog.height);
			break;
		case 13:
			msg = String.format(getString(R.string.weight_result), patientLog.weight);
			break;
		case 14:
			msg = String.format(getString(R.string.bmi_result), patientLog.bmi);
			break;
		case 15:
			msg = String.format(getString(R.string.ppbg_ppbs_result), patientLog.ppbs);
			break;
		default:
			break;
		}
		return msg;
	}

}
