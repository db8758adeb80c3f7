/*
 * Shows a paged, pull-to-refresh list of patients' ratings of the doctor's answers, fetched with
 * GET from "/docuser/commentmyanswerlist/". onCreateView sends the first request and then wires
 * the listeners. Pulling the header resets to page 1 and replaces the rows; pulling the footer
 * moves to the next page and appends. The NetworkConnector callbacks pass their UI work to the
 * activity's UI thread, where rows are merged into patientList and initPatient either builds the
 * adapter or notifies it. The inited flag decides whether a failure fills the screen through
 * ErrorView (nothing loaded yet) or shows a toast that keeps the rows already shown.
 */
package com.jalmelin.anhaodoctor.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.BaseFragmentActivity;
import com.jalmelin.anhaodoctor.activity.ConsultChatActivity;
import com.jalmelin.anhaodoctor.domain.PatientAppraiseMe;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.PullListView;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 病友对我的回答的评价列表
 */
public class PatientAppraiseMeFragment extends BaseFragment implements
		ErrorView.ErrorViewEventListener {
	/**
	 * Host activity, set in onAttach; it gives the connector its context, runs callback work
	 * through runOnUiThread and starts the chat screen.
	 */
	private BaseFragmentActivity activity;	
	/**
	 * Id of the most recent request only; onDestroy cancels this one, so an earlier request that
	 * is still running is not tracked.
	 */
	private long sessionId;
	/**
	 * A response with fewer rows than this is taken as the last page. For example, 12 rows turns
	 * off footer loading, while exactly 20 leaves it on.
	 */
	private final int PAGESIZE = 20;
	private PullListView mPatientListView = null; //病友列表
	private ErrorView errorView = null;
	
	private NetworkConnector connector = null;
	private List<Object> patientList; // 服务器返回数据集
	/**
	 * One-based page number. It is raised before a footer request and lowered again if that
	 * request fails, so it always names the last page that loaded.
	 */
	private int page = 1; // 当前请求页
	/**
	 * Stays false until the first page parses. While false, failures replace the screen through
	 * ErrorView instead of showing a toast.
	 */
	private boolean inited = false; // 数据请求状态
	/**
	 * Set by the refresh listener before each request; a response clears the list first only when
	 * this is false.
	 */
	private boolean append = false; // 上拉加载标志
	private CommonListViewAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a BaseFragmentActivity, or this cast throws ClassCastException.
		this.activity = (BaseFragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after onAttach, so the activity is already set for getInstance.
		this.connector = NetworkConnector.getInstance(this.activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.layout_fragment_my_answer, null);
		mPatientListView = (PullListView) view
				.findViewById(R.id.my_answer_listview);
		errorView = (ErrorView) view.findViewById(R.id.activity_my_answer_errorview);
		
		// errorView must be found before this call, because requestData sets it to loading when
		// nothing has loaded yet.
		requestData();
		initListener();
		
		return view;
	}
	
	private void initListener() {
		mPatientListView
				.setOnRefreshListener(new PullListView.OnRefreshListener() {
					@Override
					public void onRefresh(boolean fromHeader) {
						// A header pull restarts at page 1 and turns footer loading back on, since
						// a short page may have turned it off earlier.
						if (fromHeader) {
							PatientAppraiseMeFragment.this.page = 1;
							mPatientListView.enableAppendData(true);
							PatientAppraiseMeFragment.this.append = false;
						} else {
							// Example: with pages 1 to 3 shown, a footer pull requests page 4 with
							// append true; if it fails, page returns to 3.
							PatientAppraiseMeFragment.this.page += 1;
							PatientAppraiseMeFragment.this.append = true;
						}
						requestData();
					}
				});
		mPatientListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// patientList stays null until the first response arrives, so a tap before then
				// does nothing.
				if( PatientAppraiseMeFragment.this.patientList != null ){
					// Subtracts one from the clicked position before indexing, so list row 1 maps
					// to element 0.
					PatientAppraiseMe patient = (PatientAppraiseMe) PatientAppraiseMeFragment.this.patientList.get( position - 1 );
					Intent intent = new Intent(PatientAppraiseMeFragment.this.activity,ConsultChatActivity.class);
					intent.putExtra("username", patient.patient);
					// uid and qid are kept as strings in this model and converted to int here for
					// the chat screen.
					intent.putExtra("uid", Integer.parseInt( patient.uid ) );
					intent.putExtra("qid", Integer.parseInt(patient.qid));
					intent.putExtra("mode", ConsultChatActivity.CounselChatMode.MODE_CHAT);
					PatientAppraiseMeFragment.this.startActivity(intent);
				}
			}});
		errorView.addErrorViewEventListener(this);
	}

	private void requestData() {
		if (!this.inited) {
			// The full loading view appears only before the first successful load; later requests
			// rely on the list's own refresh indicator.
			this.errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
		}
		try {
			//building request param
			Map<String, String> params = new HashMap<String, String>();
			params.put("page", this.page + "");
			// The returned id replaces the previous one, and the callbacks below report the
			// outcome of this request.
			this.sessionId = this.connector.sendJsonRequest("GET","/docuser/commentmyanswerlist/", params,new SessionCallback() {

					@Override
					public void validateError() {
						// do nothing
					}

					@Override
					public void responseError(
							final AnhaoException exception) {
						// After data is on screen, an error shows a toast and rolls back a footer
						// page, keeping the current rows; before that, ErrorView shows the
						// message.
						if (PatientAppraiseMeFragment.this.inited) {
							PatientAppraiseMeFragment.this.activity
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ToastUtils.popUpToast(exception.getMessage());
											if (PatientAppraiseMeFragment.this.append) {
												PatientAppraiseMeFragment.this.page -= 1;
											}
											PatientAppraiseMeFragment.this.mPatientListView.onRefreshComplete();
										}
									});
						} else {
							PatientAppraiseMeFragment.this.activity
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											PatientAppraiseMeFragment.this.errorView.setMode(ErrorView.ErrorMode.MODE_ERROR,exception.getMessage());
										}
									});
						}
					}

					@Override
					public void responseData(String url, RequestResult requestResult) {
						try {
							if (PatientAppraiseMeFragment.this.patientList == null) {
								// Created inside the callback before the hand-off to the UI
								// thread, and wrapped as synchronized; the adapter later gets this
								// same list object.
								PatientAppraiseMeFragment.this.patientList = Collections.synchronizedList(new ArrayList<Object>());
							}

							// Every row must have all nine keys as values getString can read; one
							// missing key throws JSONException and drops the whole page.
							JSONArray jsonArray = requestResult.json.getJSONArray("data");
							final List<Object> rows = new ArrayList<Object>();
							PatientAppraiseMe patient;
							JSONObject jsonObj;
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonObj = jsonArray.getJSONObject(i);
								patient = new PatientAppraiseMe();
								patient.qid = jsonObj.getString("qid");
								patient.message = jsonObj.getString("message");
								patient.comment = jsonObj.getString("comment");
								patient.uid = jsonObj.getString("uid");
								patient.patient = jsonObj.getString("patient");
								patient.overall = jsonObj.getString("overall");
								patient.dateline = jsonObj.getString("dateline");
								patient.date = jsonObj.getString("date");
								patient.avatar = jsonObj.getString("avatar");
								
								rows.add(patient);
							}
							
							final int length = jsonArray.length();
							// Set before the UI runnable is posted, so any later failure already
							// takes the toast path.
							PatientAppraiseMeFragment.this.inited = true;
							PatientAppraiseMeFragment.this.activity
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// When not appending (first load or header pull), old
											// rows are removed so the new page replaces them.
											if (!PatientAppraiseMeFragment.this.append) {
												PatientAppraiseMeFragment.this.patientList.clear();
											}
											PatientAppraiseMeFragment.this.patientList.addAll(rows);
											PatientAppraiseMeFragment.this.mPatientListView
													.onRefreshComplete();
											if (length < PatientAppraiseMeFragment.this.PAGESIZE) {
												PatientAppraiseMeFragment.this.mPatientListView
														.enableAppendData(false);
											}
											PatientAppraiseMeFragment.this.errorView
													.setMode(ErrorView.ErrorMode.MODE_NORMAL);
											// Called only after patientList holds the new rows, so
											// the adapter is built or refreshed with the current
											// data.
											initPatient();
										}
									});
						} catch (JSONException e) {
							e.printStackTrace();
							// A page that cannot be parsed is handled like a server error, but
							// with the response_error string as the message.
							if (PatientAppraiseMeFragment.this.inited) {
								PatientAppraiseMeFragment.this.activity
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												ToastUtils.popUpToast(R.string.response_error);
												if (PatientAppraiseMeFragment.this.append) {
													PatientAppraiseMeFragment.this.page -= 1;
												}
												PatientAppraiseMeFragment.this.mPatientListView.onRefreshComplete();
											}
										});
							} else {
								PatientAppraiseMeFragment.this.activity
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												PatientAppraiseMeFragment.this.errorView.setMode(ErrorView.ErrorMode.MODE_ERROR,PatientAppraiseMeFragment.this.getString(R.string.response_error));
											}
										});
							}
						}
					}

					@Override
					public void noNetworkError() {
						// Without a network, a screen that already has data keeps its rows and
						// shows the offline toast; an empty screen switches to the no-network
						// view.
						if (PatientAppraiseMeFragment.this.inited) {
							PatientAppraiseMeFragment.this.activity
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ToastUtils.popUpToast(R.string.offline_warn);
											if (PatientAppraiseMeFragment.this.append) {
												PatientAppraiseMeFragment.this.page -= 1;
											}
											PatientAppraiseMeFragment.this.mPatientListView.onRefreshComplete();
										}
									});
						} else {
							PatientAppraiseMeFragment.this.activity
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											PatientAppraiseMeFragment.this.errorView.setMode(ErrorView.ErrorMode.MODE_NO_NETWORK);
										}
									});
						}
					}
				});

		} catch (AnhaoException e) {
			// The connector threw before the request went out. This is handled directly here,
			// without runOnUiThread, using the same inited and append rules as the callbacks.
			e.printStackTrace();
			if (PatientAppraiseMeFragment.this.inited) {
				ToastUtils.popUpToast(e.getMessage());
				if (PatientAppraiseMeFragment.this.append) {
					PatientAppraiseMeFragment.this.page -= 1;
				}
				PatientAppraiseMeFragment.this.mPatientListView.onRefreshComplete();
			} else {
				PatientAppraiseMeFragment.this.errorView.setMode(ErrorView.ErrorMode.MODE_ERROR,e.getMessage());
			}
		}
	}
	
	private void initPatient() {
		// Once built, the adapter holds this same patientList object, so clear and addAll only
		// need a notification to appear.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			int layout = R.layout.layout_appraise_me_item;
			adapter = new CommonListViewAdapter(activity, layout,
					patientList, new CommonListViewAdapter.LineCreator() {
						// Working fields that hold the current row's holder and item while
						// initView or initData runs.
						private PatientViewHolder viewHolder;
						private PatientAppraiseMe patient;
						@Override
						public CommonListViewAdapter.ViewHolder initView(View contentView) {
							// initView finds the child views once for each new row view; initData
							// then fills them again for each item shown.
							this.viewHolder = new PatientViewHolder();
							this.viewHolder.siv_patientPic = (SessionImageView) contentView.findViewById(R.id.siv_pic);
							this.viewHolder.tv_patientTitle = (TextView) contentView.findViewById(R.id.tv_patient_appraise_me_title);
							this.viewHolder.tv_patientComment = (TextView) contentView.findViewById(R.id.tv_patient_appraise_me_comment);
							this.viewHolder.tv_patientQuestion = (TextView) contentView.findViewById(R.id.tv_patient_appraise_me_question);
							this.viewHolder.tv_patientDate = (TextView) contentView.findViewById(R.id.tv_patient_appraise_me_date);
							
							return viewHolder;
						}

						@Override
						public void initData(int position,
								CommonListViewAdapter.ViewHolder holder, Object curItem) {
							this.viewHolder = (PatientViewHolder) holder;
							this.patient = (PatientAppraiseMe) curItem;
							// The title is filled from the appraise_me_content format string with
							// the patient name and the overall rating.
							this.viewHolder.tv_patientTitle.setText(String
									.format(PatientAppraiseMeFragment.this
											.getString(R.string.appraise_me_content),
											this.patient.patient,
											this.patient.overall));
							this.viewHolder.tv_patientComment
									.setText(this.patient.comment);
							this.viewHolder.tv_patientQuestion
									.setText(this.patient.message);
							this.viewHolder.tv_patientDate
									.setText(this.patient.date);
							this.viewHolder.siv_patientPic.setImageURL(this.patient.avatar);
						}
					});
			
			mPatientListView.setAdapter(this.adapter);
			// The list is shown only once it has an adapter.
			mPatientListView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onRetryRequest() {
		// A retry from ErrorView resends the current page with the current append flag.
		requestData();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the last request so its callbacks do not reach a destroyed fragment.
		connector.cancel(sessionId);
	}
	
	/**
	 * Keeps the found child views of one row so initData can fill them without searching again.
	 */
	private class PatientViewHolder extends CommonListViewAdapter.ViewHolder {
		SessionImageView siv_patientPic; //病友头像
		TextView tv_patientTitle;	//病友姓名标题
		TextView tv_patientComment; //评价内容
		TextView tv_patientQuestion; // 病友提问
		TextView tv_patientDate; //日期
	}
}
