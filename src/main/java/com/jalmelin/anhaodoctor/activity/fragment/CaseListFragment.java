/*
 * Shows a patient's cases fetched from "/case/list/" and opens a detail screen for a tapped case.
 * onCreate reads uid, fid and isMe from the arguments, and these become request parameters.
 * onCreateView wires the views and then starts the request. Network callbacks post every view
 * change through runOnUiThread, including the parsed rows appended to the shared list. The adapter
 * is built once over that same list, and ErrorView shows the loading, error and no-network states.
 * doChange and onDestroy clear the list, and a retry from ErrorView sends the request again.
 */
package com.jalmelin.anhaodoctor.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.BaseFragmentActivity;
import com.jalmelin.anhaodoctor.activity.PatientCaseActivity;
import com.jalmelin.anhaodoctor.activity.PatientCaseDetailActivity;
import com.jalmelin.anhaodoctor.domain.PatientCase;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.FileUtils;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseListFragment extends BaseFragment implements ErrorView.ErrorViewEventListener, PatientCaseActivity.onChangeListener {

	/**
	 * Backing data for the adapter, holding PatientCase objects; item clicks index it by row
	 * position, so its order is the order shown.
	 */
	private List<Object> list = null;

	private NetworkConnector connector = null;

	private CommonListViewAdapter adapter;
	
	private ListView mCaseListView = null;

	private ErrorView errorView = null;

	/**
	 * Id returned by the latest sendJsonRequest; each new request overwrites it, and onDestroy
	 * cancels by it.
	 */
	private long sessionId;

	/**
	 * Set in onAttach, with getActivity() as a fallback in onCreate; callbacks use it to reach the
	 * UI thread.
	 */
	private BaseFragmentActivity activity;
	
	private int uid;
	private int fid;
	// 判断该fragment是属于"我的病例"还是"好友的病例"
	private boolean isMe;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a BaseFragmentActivity; any other host throws
		// ClassCastException.
		this.activity = (BaseFragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments uid and fid stay 0 and isMe stays false, so the request sends uid=0,
		// fid=0, owner=0.
		Bundle bundle = getArguments();
		if(bundle != null) {
			uid = bundle.getInt("uid");
			fid = bundle.getInt("fid");
			isMe = bundle.getBoolean("isMe");
		}
		if (activity == null) {
			activity = (BaseFragmentActivity) getActivity();
		}
		
		list = new ArrayList<Object>();
		connector = NetworkConnector.getInstance(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_fragment_patient_case, null);
		
		mCaseListView = (ListView) view.findViewById(R.id.fragment_patient_case_listview);
		mCaseListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		errorView = (ErrorView) view.findViewById(R.id.activity_patient_case_errorview);
		errorView.addErrorViewEventListener(this);
		initListener();
		// The request starts only after errorView and mCaseListView are found, because its
		// callbacks write to both.
		requestCaseList();
		return view;
	}

	private void requestCaseList() {
		errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", uid+"");
			params.put("fid", fid+"");
			// owner is "1" for the current user's own cases and "0" for a friend's.
			if(isMe) {
				params.put("owner", "1");
			}else{
				params.put("owner", "0");
			}
			// sendJsonRequest returns at once with a session id; the callbacks below may run on
			// another thread, so each view change is posted with runOnUiThread.
			sessionId = connector.sendJsonRequest(
					"GET", 
					"/case/list/", 
					params, 
					new SessionCallback() {

						// Nothing is done here, so errorView stays in loading mode.
						@Override
						public void validateError() {
						}

						@Override
						public void responseError(final AnhaoException e) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
								}
							});
						}

						@Override
						public void responseData(String url, RequestResult result) {
							// Every field is read with getString, which throws JSONException for a
							// missing key; one bad row sends the whole load to the error branch
							// and no rows are added.
							try {
								JSONArray jsonArray = result.json.getJSONArray("data");
								// Rows are built off the UI thread into a separate list and only
								// added to the shared list on the UI thread, so the adapter never
								// sees a half-filled list.
								final List<Object> rows = new ArrayList<Object>();
								for(int i = 0; i < jsonArray.length(); i++) {
									JSONObject caseObject = jsonArray.getJSONObject(i);
									PatientCase patientCase = new PatientCase();
									patientCase.caseid = caseObject.getString("caseid");
									patientCase.title = caseObject.getString("title");
									patientCase.doctoruid = caseObject.getString("doctoruid");
									patientCase.lastdiagnose = caseObject.getString("lastdiagnose");
									patientCase.firstflag = caseObject.getString("firstflag");
									patientCase.picflag = caseObject.getString("picflag");
									patientCase.date = caseObject.getString("date");
									patientCase.doctorname = caseObject.getString("doctorname");
									patientCase.departmentname = caseObject.getString("departmentname");
									patientCase.avatar = caseObject.getString("avatar");
									rows.add(patientCase);
								}
							
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
										// addAll appends rather than replaces; doChange clears the
										// list before refetching to avoid stacking results.
										list.addAll(rows);
										initPatientCase();
									}
								});
							} catch (final JSONException e) {
								e.printStackTrace();
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
									}
								});
							}
						}

						@Override
						public void noNetworkError() {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									errorView.setMode(ErrorView.ErrorMode.MODE_NO_NETWORK);
								}
							});
						}
					});
			
		} catch (final AnhaoException e) {
			e.printStackTrace();
			errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
		}
	}

	private void initPatientCase() {
		// The adapter is built once per list view over this same list object. Later loads only need
		// notifyDataSetChanged.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			int resId = R.layout.layout_patient_case_listview_item;
			adapter = new CommonListViewAdapter(
					activity, 
					resId, 
					list, 
					new CommonListViewAdapter.LineCreator() {
						// Scratch fields reused by every row: initData overwrites both on each
						// call, so they only hold the row being bound.
						private PatientCaseViewHolder viewHolder;
						private PatientCase patientCase;
						
						@Override
						public CommonListViewAdapter.ViewHolder initView(View container) {
							viewHolder = new PatientCaseViewHolder();
							viewHolder.docHeader = (SessionImageView) container.findViewById(R.id.iv_patient_case_listview_item_doc_img);
							viewHolder.title = (TextView) container.findViewById(R.id.tv_patient_case_listview_item_title);
							viewHolder.picflag = (TextView) container.findViewById(R.id.tv_patient_case_listview_item_picflag);
							viewHolder.firstflag = (TextView) container.findViewById(R.id.tv_patient_case_listview_item_firstflag);
							viewHolder.lastDiagnose = (TextView) container.findViewById(R.id.tv_patient_case_listview_item_lastdiagnose);
							viewHolder.date = (TextView) container.findViewById(R.id.tv_patient_case_listview_item_date);
							return viewHolder;
						}

						@Override
						public void initData(final int position, CommonListViewAdapter.ViewHolder holder, final Object item) {
							viewHolder = (PatientCaseViewHolder)holder;
							patientCase = (PatientCase) item;
							
							// doctoruid must be numeric; Integer.parseInt throws
							// NumberFormatException otherwise.
							viewHolder.docHeader.setImageURL(FileUtils.getDoctorHeadImageById(Integer.parseInt(patientCase.doctoruid)));
							viewHolder.title.setText(patientCase.title);
							// Only "0" means no picture; any other value, including null or empty,
							// shows is_pic. firstflag below works the same way, with "0" meaning a
							// return visit.
							if("0".equals(patientCase.picflag)) {
								viewHolder.picflag.setText(R.string.no_pic);
							}else{
								viewHolder.picflag.setText(R.string.is_pic);
							}
							
							if("0".equals(patientCase.firstflag)) {
								viewHolder.firstflag.setText(R.string.return_visit);
							}else{
								viewHolder.firstflag.setText(R.string.first_visit);
							}
							viewHolder.date.setText(patientCase.date);
							viewHolder.lastDiagnose.setText(patientCase.lastdiagnose);
						}
					});
			// The list view is shown only once it has an adapter, and the error view is switched
			// back to normal.
			mCaseListView.setAdapter(adapter);
			mCaseListView.setVisibility(View.VISIBLE);
			errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
		}
	}
	
	private class PatientCaseViewHolder extends CommonListViewAdapter.ViewHolder {
		SessionImageView docHeader;
		TextView title;
		TextView picflag;
		TextView firstflag;
		TextView lastDiagnose;
		TextView date;
	}

	private void initListener() {
		mCaseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putInt("uid", uid);
				bundle.putInt("fid", fid);
				bundle.putString("casetitle", ((PatientCase) list.get(position)).title);
				bundle.putString("doctoruid", ((PatientCase) list.get(position)).doctoruid);
				bundle.putString("doctorname", ((PatientCase) list.get(position)).doctorname);
				bundle.putString("departmentname", ((PatientCase) list.get(position)).departmentname);
				bundle.putString("avatar", ((PatientCase) list.get(position)).avatar);
				bundle.putString("caseid", ((PatientCase) list.get(position)).caseid);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(activity, PatientCaseDetailActivity.class);
				startActivity(intent);
			}
		});
		errorView.addErrorViewEventListener(this);
	}

	@Override
	public void onRetryRequest() {
		requestCaseList();
	}

	@Override
	public void onDestroy() {
		// Clears the data and asks the connector to cancel the request last sent, identified by
		// sessionId.
		super.onDestroy();
		list.clear();
		connector.cancel(sessionId);
	}

	@Override
	public void doChange() {
		// 收到通知后刷新页面
		list.clear();
		requestCaseList();
	}
}
