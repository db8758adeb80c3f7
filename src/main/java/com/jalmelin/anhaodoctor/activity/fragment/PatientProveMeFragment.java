/*
 * Shows a paged, pull-to-refresh list of patients who endorsed the doctor's answers, fetched with
 * GET from "/docuser/goodmyanswerlist/". onCreateView requests page 1 and then wires the
 * listeners. A header pull reloads from page 1 and replaces the rows; a footer pull fetches the
 * next page and appends. Each response is parsed into PatientProveMe rows, and the merge into
 * patientList happens on the UI thread before initPatient builds or refreshes the adapter. The
 * inited flag sends failures to the full-screen ErrorView before anything has loaded, and to a
 * toast afterward.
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
import com.jalmelin.anhaodoctor.domain.PatientProveMe;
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
 * 病友赞同我的回答的列表
 */
public class PatientProveMeFragment extends BaseFragment implements
		ErrorView.ErrorViewEventListener {
	/**
	 * Host activity, set in onAttach; it supplies runOnUiThread, the start of the chat screen, and
	 * the convertJsonInt and convertJsonLong helpers used in parsing.
	 */
	private BaseFragmentActivity activity;	
	/**
	 * Only the latest request id is kept, and it is the one onDestroy cancels.
	 */
	private long sessionId;
	/**
	 * A page shorter than this turns off footer loading. For example, 7 rows means no further page
	 * is requested.
	 */
	private final int PAGESIZE = 20;
	private PullListView mPatientListView = null; //病友列表
	private ErrorView errorView = null;
	
	private NetworkConnector connector = null;
	private List<Object> patientList; // 服务器返回数据集
	/**
	 * One-based page number, raised for a footer pull and lowered again when that pull fails.
	 */
	private int page = 1; // 当前请求页
	/**
	 * False until a page has parsed; it chooses between ErrorView and a toast for failures.
	 */
	private boolean inited = false; // 数据请求状态
	/**
	 * Tells the response whether to keep the existing rows (footer pull) or replace them.
	 */
	private boolean append = false; // 上拉加载标志
	private CommonListViewAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a BaseFragmentActivity, or this cast throws.
		this.activity = (BaseFragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		
		// errorView is already found here, which requestData needs for its loading view on the
		// first load.
		requestData();
		initListener();
		
		return view;
	}
	
	private void initListener() {
		mPatientListView
				.setOnRefreshListener(new PullListView.OnRefreshListener() {
					@Override
					public void onRefresh(boolean fromHeader) {
						// A header pull returns to page 1 and turns appending back on after a
						// short page turned it off.
						if (fromHeader) {
							PatientProveMeFragment.this.page = 1;
							mPatientListView.enableAppendData(true);
							PatientProveMeFragment.this.append = false;
						} else {
							PatientProveMeFragment.this.page += 1;
							PatientProveMeFragment.this.append = true;
						}
						requestData();
					}
				});
		mPatientListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// No rows exist until the first response, so a tap before then is ignored.
				if( PatientProveMeFragment.this.patientList != null ){
					// Subtracts one from the clicked position before indexing into patientList.
					PatientProveMe patient = (PatientProveMe) PatientProveMeFragment.this.patientList.get( position - 1 );
					Intent intent = new Intent(PatientProveMeFragment.this.activity,ConsultChatActivity.class);
					intent.putExtra("username", patient.patientname);
					// patientuid and qid were already converted to numbers while parsing, so they
					// are passed through unchanged.
					intent.putExtra("uid", patient.patientuid);
					intent.putExtra("qid", patient.qid);
					intent.putExtra("mode", ConsultChatActivity.CounselChatMode.MODE_CHAT);
					PatientProveMeFragment.this.startActivity(intent);
				}
			}});
		errorView.addErrorViewEventListener(this);
	}

	private void requestData() {
		if (!this.inited) {
			// Only the first load uses the full-screen loading view.
			this.errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
		}
		try {
			// 构建http_get请求参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("page", this.page + "");
			// The id of this request replaces the stored one, so only this request can be
			// cancelled later.
			this.sessionId = this.connector.sendJsonRequest("GET","/docuser/goodmyanswerlist/", params,new SessionCallback() {

					@Override
					public void validateError() {
						// do nothing
					}

					@Override
					public void responseError(
							final AnhaoException exception) {
						// With data on screen, an error shows a toast and rolls back a failed
						// footer page; without data, ErrorView shows the message.
						if (PatientProveMeFragment.this.inited) {
							PatientProveMeFragment.this.activity
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ToastUtils.popUpToast(exception.getMessage());
											if (PatientProveMeFragment.this.append) {
												PatientProveMeFragment.this.page -= 1;
											}
											PatientProveMeFragment.this.mPatientListView.onRefreshComplete();
										}
									});
						} else {
							PatientProveMeFragment.this.activity
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											PatientProveMeFragment.this.errorView.setMode(ErrorView.ErrorMode.MODE_ERROR,exception.getMessage());
										}
									});
						}
					}

					@Override
					public void responseData(String url, RequestResult requestResult) {
						try {
							// Reads the append flag once, when the response arrives, so the UI
							// runnable uses that value even if a later pull changes the field.
							final boolean appendRows = PatientProveMeFragment.this.append;
							final List<Object> rows = new ArrayList<Object>();

							JSONArray jsonArray = requestResult.json.getJSONArray("data");
							PatientProveMe patient;
							JSONObject jsonObj;
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonObj = jsonArray.getJSONObject(i);
								patient = new PatientProveMe();
								patient.avatar = jsonObj.getString("avatar");
								// These three numeric fields go through the activity's converters;
								// the string fields use getString, which throws if a key is
								// missing.
								patient.dateline = activity.convertJsonLong(jsonObj, "dateline");
								patient.patientname = jsonObj.getString("patientname");
								patient.date = jsonObj.getString("date");
								patient.patientuid = activity.convertJsonInt(jsonObj, "patientuid");
								patient.qid = activity.convertJsonInt(jsonObj, "qid");
								patient.question = jsonObj.getString("question");
								
								rows.add(patient);
							}
							
							final int length = jsonArray.length();
							// Marked before the UI hand-off, so any later failure takes the toast
							// path.
							PatientProveMeFragment.this.inited = true;
							PatientProveMeFragment.this.activity
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The list is created on the UI thread the first time
											// a page arrives, before the merge and before
											// initPatient passes it to the adapter.
											if (PatientProveMeFragment.this.patientList == null) {
												PatientProveMeFragment.this.patientList = Collections.synchronizedList(new ArrayList<Object>());
											}
											if (!appendRows) {
												PatientProveMeFragment.this.patientList.clear();
											}
											PatientProveMeFragment.this.patientList.addAll(rows);
											PatientProveMeFragment.this.mPatientListView
													.onRefreshComplete();
											// Example: a full page of 20 rows leaves footer
											// loading on, while 19 rows turns it off.
											if (length < PatientProveMeFragment.this.PAGESIZE) {
												PatientProveMeFragment.this.mPatientListView
														.enableAppendData(false);
											}
											PatientProveMeFragment.this.errorView
													.setMode(ErrorView.ErrorMode.MODE_NORMAL);
											initPatient();
										}
									});
						} catch (JSONException e) {
							e.printStackTrace();
							// A parse failure takes the same two paths as a server error, using
							// the response_error string.
							if (PatientProveMeFragment.this.inited) {
								PatientProveMeFragment.this.activity
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												ToastUtils.popUpToast(R.string.response_error);
												if (PatientProveMeFragment.this.append) {
													PatientProveMeFragment.this.page -= 1;
												}
												PatientProveMeFragment.this.mPatientListView.onRefreshComplete();
											}
										});
							} else {
								PatientProveMeFragment.this.activity
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												PatientProveMeFragment.this.errorView.setMode(ErrorView.ErrorMode.MODE_ERROR,PatientProveMeFragment.this.getString(R.string.response_error));
											}
										});
							}
						}
					}

					@Override
					public void noNetworkError() {
						// Without a network, a screen that already has data keeps its rows and
						// shows the offline toast; otherwise the no-network view is shown.
						if (PatientProveMeFragment.this.inited) {
							PatientProveMeFragment.this.activity
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ToastUtils.popUpToast(R.string.offline_warn);
											if (PatientProveMeFragment.this.append) {
												PatientProveMeFragment.this.page -= 1;
											}
											PatientProveMeFragment.this.mPatientListView.onRefreshComplete();
										}
									});
						} else {
							PatientProveMeFragment.this.activity
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											PatientProveMeFragment.this.errorView.setMode(ErrorView.ErrorMode.MODE_NO_NETWORK);
										}
									});
						}
					}
				});

		} catch (AnhaoException e) {
			// sendJsonRequest threw before sending; handled directly here, without runOnUiThread,
			// using the same inited and append rules.
			e.printStackTrace();
			if (PatientProveMeFragment.this.inited) {
				ToastUtils.popUpToast(e.getMessage());
				if (PatientProveMeFragment.this.append) {
					PatientProveMeFragment.this.page -= 1;
				}
				PatientProveMeFragment.this.mPatientListView.onRefreshComplete();
			} else {
				PatientProveMeFragment.this.errorView.setMode(ErrorView.ErrorMode.MODE_ERROR,e.getMessage());
			}
		}
	}
	
	private void initPatient() {
		// The adapter holds the patientList object itself, so later changes only need a
		// notification.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			int layout = R.layout.layout_prove_me_item;
			adapter = new CommonListViewAdapter(activity, layout,
					patientList, new CommonListViewAdapter.LineCreator() {
						// Working fields for the row currently being built or filled.
						private PatientViewHolder viewHolder;
						private PatientProveMe patient;
						@Override
						public CommonListViewAdapter.ViewHolder initView(View contentView) {
							this.viewHolder = new PatientViewHolder();
							this.viewHolder.siv_patientPic = (SessionImageView) contentView.findViewById(R.id.siv_pic);
							this.viewHolder.tv_patientName = (TextView) contentView.findViewById(R.id.tv_patient_name);
							this.viewHolder.tv_patientQuestion = (TextView) contentView.findViewById(R.id.tv_patient_question);
							this.viewHolder.tv_patientDate = (TextView) contentView.findViewById(R.id.tv_patient_date);
							
							return viewHolder;
						}

						@Override
						public void initData(int position,
								CommonListViewAdapter.ViewHolder holder, Object curItem) {
							this.viewHolder = (PatientViewHolder) holder;
							this.patient = (PatientProveMe) curItem;
							// Each row shows the patient name, the question, the date string and
							// the avatar URL.
							this.viewHolder.tv_patientName.setText(this.patient.patientname);
							this.viewHolder.tv_patientQuestion.setText(this.patient.question);
							this.viewHolder.tv_patientDate.setText(this.patient.date);
							this.viewHolder.siv_patientPic.setImageURL(this.patient.avatar);
						}
					});
			
			mPatientListView.setAdapter(this.adapter);
			// The list becomes visible once its adapter is set.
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
		// Cancels the latest request so its callbacks do not update a destroyed fragment.
		connector.cancel(sessionId);
	}
	
	/**
	 * Holds one row's child views, which are found once and reused when that row view shows
	 * another item.
	 */
	private class PatientViewHolder extends CommonListViewAdapter.ViewHolder {
		SessionImageView siv_patientPic; //病友头像
		TextView tv_patientName;	//病友姓名标题
		TextView tv_patientQuestion; // 病友提问
		TextView tv_patientDate; //日期
	}
}
