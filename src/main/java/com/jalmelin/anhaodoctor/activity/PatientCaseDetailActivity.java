/*
 * Loads every visit of one patient case from the /case/check/ endpoint and shows each visit as a
 * collapsible item under a header with the case title and the doctor's avatar, name and
 * department. Parsed visits go into caseDetails, and initCaseDetail builds one item per visit,
 * filling the parallel lists titles, titleRights and contents so that a view's integer tag is its
 * index in all four. onClick expands one item at a time and, when the case's doctor is the current
 * user, turns that item's title text into an edit action. Append, modify and retry each clear the
 * four lists and the item views before requesting again.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.CaseDetail;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorViewEventListener;
import com.jalmelin.anhaodoctor.widget.SessionImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientCaseDetailActivity extends BaseActivity implements ErrorViewEventListener, OnClickListener {

	/**
	 * Request codes for AddPatientCaseActivity; both results trigger the same reload.
	 */
	private static final int APPEND_CASE = 0x01;
	private static final int MODIFY_CASE = 0x02;
	private int uid;
	private int fid;
	private String caseid;
	private String casetitle;
	private String doctoruid;
	private String doctorname;
	private String departmentname;
	private String avatar;
	private NetworkConnector connector = null;
	/**
	 * Set from the return value of sendJsonRequest; onDestroy passes it to cancel.
	 */
	private long sessionId;
	private ErrorView errorView = null;
	private LinearLayout mLlContainer = null;
	/**
	 * Kept index-aligned with titles, titleRights and contents: entry i of each belongs to the
	 * visit at position i.
	 */
	private List<CaseDetail> caseDetails = null;
	private List<View> titles = null;
	private List<TextView> titleRights = null;
	private List<View> contents = null;
	private LinearLayout mLlCaseContainer = null;
	private TextView mTvTitle = null;
	private SessionImageView docHeader = null;
	private TextView mDocName = null;
	private TextView mDepName = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_case_detail);
		connector = NetworkConnector.getInstance(getBaseContext());

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			uid = bundle.getInt("uid");
			fid = bundle.getInt("fid");
			caseid = bundle.getString("caseid");
			casetitle = bundle.getString("casetitle");
			doctoruid = bundle.getString("doctoruid");
			doctorname = bundle.getString("doctorname");
			departmentname = bundle.getString("departmentname");
			avatar = bundle.getString("avatar");
		}
		
		// The lists must exist before requestCaseDetails, whose callback adds to caseDetails, and
		// initView must run first because the request sets errorView's mode.
		caseDetails = new ArrayList<CaseDetail>();
		titles = new ArrayList<View>();
		contents = new ArrayList<View>();
		titleRights = new ArrayList<TextView>();
		initView();
		initData();
		requestCaseDetails();
	}

	private void requestCaseDetails() {

		// The error view shows loading until a callback switches it to normal, error or
		// no-network.
		errorView.setMode(ErrorMode.MODE_LOADING);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("caseid", caseid + "");
			sessionId = connector.sendJsonRequest("GET", "/case/check/", params, new SessionCallback() {
				
				@Override
				public void validateError() {
					
				}
				
				@Override
				public void responseError(final AnhaoException e) {
					// Every view change from a callback goes through runOnUiThread, so it runs on
					// the UI thread whichever thread delivers the response.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							errorView.setMode(ErrorMode.MODE_ERROR, e.getMessage());
							mLlContainer.setVisibility(View.GONE);
							
						}
					});
					
				}
				
				@Override
				public void responseData(String url, RequestResult result) {
					try {
						// Each element of data must carry clinicid, clinictime, description,
						// diagnose and a pic array; a missing key throws JSONException and the
						// screen shows the error instead of the list. Visits parsed before the
						// failure stay in caseDetails until the next reload clears them.
						JSONArray jsonArray = result.json.getJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject caseObject = jsonArray.getJSONObject(i);
							CaseDetail caseDetail = new CaseDetail();
							caseDetail.clinicid = caseObject.getString("clinicid");
							caseDetail.clinictime = caseObject.getString("clinictime");
							caseDetail.description = caseObject.getString("description");
							caseDetail.diagnose = caseObject.getString("diagnose");

							JSONArray picArray = caseObject.getJSONArray("pic");
							for (int j = 0; j < picArray.length(); j++) {
								// pics is filled in place, so a new CaseDetail must already hold a
								// list.
								caseDetail.pics.add(picArray.getString(j));
							}

							caseDetails.add(caseDetail);

						}
						// initCaseDetail is posted only after the whole array has parsed, so it
						// builds items from a complete list.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								initCaseDetail();
							}
						});

					} catch (final JSONException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								errorView.setMode(ErrorMode.MODE_ERROR, e.getMessage());
								mLlContainer.setVisibility(View.GONE);
								
							}
						});
					}
				}
				
				@Override
				public void noNetworkError() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							errorView.setMode(ErrorMode.MODE_NO_NETWORK);
							mLlContainer.setVisibility(View.GONE);
							
						}
					});
					
				}
			});
		} catch (AnhaoException e) {
			// The request could not be sent, so this runs on the calling thread and updates the
			// views directly.
			e.printStackTrace();
			errorView.setMode(ErrorMode.MODE_ERROR, e.getMessage());
			mLlContainer.setVisibility(View.GONE);
		}

	}

	@SuppressWarnings("deprecation")
	private void initCaseDetail() {

		for (int i = 0; i < caseDetails.size(); i++) {
			CaseDetail caseDetail = caseDetails.get(i);
			View view = View.inflate(getBaseContext(), R.layout.layout_patient_case_detail_item, null);
			// Items after the first are pulled up 2 dp so that neighbouring items overlap by that
			// much.
			if (i != 0) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, (int) SysUtils.convertDpToPixel(-2), 0, 0);
				view.setLayoutParams(params);
			}
			// The same index i is stored as the tag of the item, its title, its title text and its
			// content, so onClick and the edit listener find the visit by tag.
			view.setTag(i);

			View title = view.findViewById(R.id.ll_layout_patient_case_detail_item_title);
			title.setTag(i);
			titles.add(title);
			title.setOnClickListener(this);
			TextView firstVis = (TextView) title.findViewById(R.id.tv_layout_patient_case_detail_item_first_vis);
			// The first visit in the list is labelled as the first visit and every later one as a
			// return visit.
			if (i == 0) {
				firstVis.setText(R.string.first_visit);
			} else {
				firstVis.setText(R.string.return_visit);
			}
			// The right-hand title text that onClick switches between clinictime and the edit label.
			TextView titleRight = (TextView) title.findViewById(R.id.tv_layout_patient_case_detail_item_title);
			titleRight.setTag(i);
			titleRights.add(titleRight);
			
			View content = view.findViewById(R.id.ll_layout_patient_case_detail_item_content);
			// Every item starts collapsed; onClick opens one at a time.
			content.setVisibility(View.GONE);
			content.setTag(i);
			contents.add(content);

			// This id is the same one looked up as titleRight, so the title text starts as the
			// clinic time, which onClick puts back on collapse.
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_layout_patient_case_detail_item_title);
			tvTitle.setText(caseDetail.clinictime);

			TextView tvDate = (TextView) view.findViewById(R.id.tv_layout_patient_case_detail_item_date);
			tvDate.setText(caseDetail.clinictime);

			TextView tvDescription = (TextView) view.findViewById(R.id.tv_layout_patient_case_detail_item_description);
			tvDescription.setText(caseDetail.description);
			TextView tvDiagnose = (TextView) view.findViewById(R.id.tv_layout_patient_case_detail_item_diagnose);
			tvDiagnose.setText(caseDetail.diagnose);

			SessionImageView[] imgs = { (SessionImageView) view.findViewById(R.id.iv_layout_patient_case_detail_item_1),
					(SessionImageView) view.findViewById(R.id.iv_layout_patient_case_detail_item_2),
					(SessionImageView) view.findViewById(R.id.iv_layout_patient_case_detail_item_3),
					(SessionImageView) view.findViewById(R.id.iv_layout_patient_case_detail_item_4) };
			// Picture j goes into slot j of the four image views; slots from pics.size() onward
			// are left as they are.
			for (int j = 0; j < caseDetail.pics.size(); j++) {
				imgs[j].setVisibility(View.VISIBLE);
				imgs[j].setImageURL(caseDetail.pics.get(j));

			}

			mLlCaseContainer.addView(view);

		}

		// The containers are shown and the error view is set to normal only after all items are
		// added.
		mLlCaseContainer.setVisibility(View.VISIBLE);
		mLlContainer.setVisibility(View.VISIBLE);
		errorView.setMode(ErrorMode.MODE_NORMAL);
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		// An empty casetitle or the literal text "null" leaves the header title as the layout sets
		// it.
		if (!TextUtils.isEmpty(casetitle) && !"null".equals(casetitle)) {
			header.setTitle(casetitle);
		}
		header.setVisibility(Component.RIGHT, View.VISIBLE);
		header.setImage(Component.RIGHT, R.drawable.header_button_bg);
		header.setText(Component.RIGHT, R.string.append);
		header.setOnHeaderClickedListener(new HeaderEventListener() {

			@Override
			public void onEvent(Component c, String... arg) {

				switch (c) {
				// Opens the add screen in append mode for this caseid, passing the title shown on
				// screen as name; a completed append reloads the list through APPEND_CASE.
				case RIGHT:
					Bundle bundle = new Bundle();
					bundle.putInt("uid", uid);
					bundle.putInt("fid", fid);
					bundle.putString("name", mTvTitle.getText().toString().trim());
					bundle.putBoolean("isAdd", false);
					bundle.putBoolean("isAppend", true);
					bundle.putBoolean("isModify", false);
					bundle.putString("caseid", caseid);
					bundle.putString("title", getString(R.string.append_patient_case));
					goActivityForResult(AddPatientCaseActivity.class, APPEND_CASE, bundle);
					break;

				default:
					break;
				}
			}
		});
		
		errorView = (ErrorView) findViewById(R.id.errorview_activity_patient_detail);
		errorView.addErrorViewEventListener(this);
		
		mLlContainer = (LinearLayout) findViewById(R.id.layout_activity_patient_case_detail_content);
				
		mLlCaseContainer = (LinearLayout) findViewById(R.id.ll_activity_patient_case_detail_container);
		mTvTitle = (TextView) findViewById(R.id.tv_activity_patient_case_detail_title);
		docHeader = (SessionImageView) findViewById(R.id.siv_activity_patient_case_detail_docHeader);
		mDocName = (TextView) findViewById(R.id.tv_activity_patient_case_detail_doc_name);
		mDepName = (TextView) findViewById(R.id.tv_activity_patient_case_detail_dep_name);
		
	}
	
	private void initData(){
		mTvTitle.setText(casetitle);
		docHeader.setImageURL(avatar);
		mDocName.setText(doctorname);
		mDepName.setText(departmentname);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case APPEND_CASE:
				// Only an addComplete extra of true reloads; the modify branch reads the same key.
				boolean addComplete = data.getBooleanExtra("addComplete", false);
				if (addComplete) {
					// The views and all four lists are cleared together so that tags and indices
					// stay aligned with the fresh response.
					mLlCaseContainer.removeAllViews();
					caseDetails.clear();
					titles.clear();
					titleRights.clear();
					contents.clear();
					mLlContainer.setVisibility(View.GONE);
					requestCaseDetails();
				}
				break;

			case MODIFY_CASE:
				boolean modifyComplete = data.getBooleanExtra("addComplete", false);
				if (modifyComplete) {
					mLlCaseContainer.removeAllViews();
					caseDetails.clear();
					titles.clear();
					titleRights.clear();
					contents.clear();
					mLlContainer.setVisibility(View.GONE);
					requestCaseDetails();
				}
				break;

			default:
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onDocDetail(View v){
		Bundle bundle = new Bundle();
        bundle.putString("from", PatientCaseActivity.class.getName());
        // doctoruid must be a decimal integer string, or parseInt throws NumberFormatException.
        bundle.putInt("doctoruid", Integer.parseInt(doctoruid));
        goActivity(bundle, PeerDetailActivity.class);
	}

	// Toggles the tapped visit; when the current user wrote the case, the expanded title offers an edit action
	@Override
	public void onClick(View v) {

		// The tag is the item index; for a title it selects the matching content, title text and
		// visit.
		int tag = (Integer) v.getTag();
		View view = contents.get(tag);
		for (int i = 0; i < titles.size(); i++) {
			View title = titles.get(i);
			// Every title gets the selector background back, then the tapped one is marked grey.
			title.setBackgroundResource(R.drawable.common_item_select_color);
		}
		titles.get(tag).setBackgroundColor(Color.parseColor("#e5e5e5"));
		// isShown also requires the item's ancestors to be visible, so the tapped item collapses
		// only when it is actually on screen.
		if (view.isShown() && view.getVisibility() == View.VISIBLE) {

			view.setVisibility(View.GONE);
			// Collapsing makes every title text inert and puts the clinic time back in place of
			// the edit label on the tapped item.
			for (int i = 0; i < titleRights.size(); i++) {
				TextView textView = titleRights.get(i);
				textView.setClickable(false);
			}
			
			titleRights.get(tag).setText(caseDetails.get(tag).clinictime);
			titles.get(tag).setBackgroundResource(R.drawable.common_item_select_color);

		} else {
			// Expanding closes every item first. For example, tapping item 1 while item 0 is open
			// hides item 0, restores its clinic time and then shows item 1.
			for (int i = 0; i < contents.size(); i++) {
				View content = contents.get(i);
				titleRights.get(i).setText(caseDetails.get(i).clinictime);
				titleRights.get(i).setClickable(false);
				content.setVisibility(View.GONE);
			}
			view.setVisibility(View.VISIBLE);
			// Only the case's doctor gets the edit action: doctoruid is parsed on each tap and
			// compared with the signed-in user's uid. For anyone else the tapped title text is
			// cleared.
			if(Integer.parseInt(doctoruid) == app.getCurrentUser().uid){
				TextView textView = titleRights.get(tag);
				textView.setText(getString(R.string.edit));
				textView.setClickable(true);
				textView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the index from the title text's own tag, set in initCaseDetail,
						// and sends that visit's CaseDetail to the modify screen.
						int tag = ((Integer) v.getTag()).intValue();
						Bundle bundle = new Bundle();
						bundle.putInt("uid", uid);
						bundle.putInt("fid", fid);
						bundle.putString("title", getString(R.string.modify_patient_case));
						bundle.putBoolean("isAdd", false);
						bundle.putBoolean("isAppend", false);
						bundle.putBoolean("isModify", true);
						bundle.putString("caseid", caseid);
						bundle.putString("name", mTvTitle.getText().toString().trim());
						bundle.putSerializable("caseDetail", caseDetails.get(tag));
						goActivityForResult(AddPatientCaseActivity.class, MODIFY_CASE, bundle);
					}
				});
			}else{
				titleRights.get(tag).setText("");
			}
			
		}

	}

	@Override
	public void onRetryRequest() {
		// This is the same reset as after append or modify, so the reload starts from empty lists.
		mLlCaseContainer.removeAllViews();
		caseDetails.clear();
		titles.clear();
		titleRights.clear();
		contents.clear();
		mLlContainer.setVisibility(View.GONE);
		requestCaseDetails();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passes the last request's session id to the connector's cancel.
		connector.cancel(sessionId);
	}

}
