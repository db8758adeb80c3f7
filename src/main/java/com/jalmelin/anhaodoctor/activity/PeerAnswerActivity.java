/*
 * Shows a paged, pull-to-refresh list of peer answers loaded from "/docuser/sametradelist/", and
 * opens a consult detail screen for a tapped row. onCreate, each pull and each retry call
 * requestPeerAnswerList, which sends the current page number. Its callback parses the rows and
 * then, on the UI thread, replaces or extends peerAnswerList before building or refreshing the
 * adapter. The fields page, append and inited are shared between the refresh listener and the
 * callbacks. Before the first successful load, failures go to the full-screen error view; after
 * it, they pop a toast, stop the refresh indicator and undo the page step of a failed append.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.PeerAnswer;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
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

public class PeerAnswerActivity extends BaseActivity implements ErrorView.ErrorViewEventListener{
	
	private NetworkConnector connector;
	/**
	 * Stays null until the first successful response creates it, which the click listener checks.
	 * The adapter is built over this same instance, so later loads change it in place rather than
	 * replacing it.
	 */
	private List<Object> peerAnswerList;
	
	private ErrorView errorView;//响应出错时用来提示用户
	private PullListView peerAnswerListView;
	
	private CommonListViewAdapter adapter;
	/**
	 * True when the request fetches the next page and its rows go after the existing ones; false
	 * when a top refresh replaces them.
	 */
	private boolean append;
	/**
	 * Id of the latest request, cancelled in onDestroy; each new request overwrites it.
	 */
	private long sessionId;
	/**
	 * Page number sent as the "page" parameter, starting at 1.
	 */
	private int page = 1;
	/**
	 * A response shorter than this is taken as the last page, e.g. 13 rows turn appending off.
	 */
	private final int PAGESIZE = 20;
	/**
	 * Set once a response parses fully and never reset; it decides whether failures use errorView
	 * or toasts.
	 */
	private boolean inited = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_peer_answer_list);
		this.connector = NetworkConnector.getInstance(getBaseContext());
		initView();
		initListener();
		
		requestPeerAnswerList();
		
	}

	
	private void initView()
	{
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		peerAnswerListView = (PullListView) findViewById(R.id.peer_answer_list);
		errorView = (ErrorView) findViewById(R.id.activity_peer_answer_errorview);
	}
	
	private void initListener()
	{
		peerAnswerListView.setOnRefreshListener(new PullListView.OnRefreshListener() {
			
			@Override
			public void onRefresh(boolean top) {
				// A top pull restarts at page 1 and re-enables appending that a short page may
				// have turned off; a bottom pull moves to the next page.
				if (top)
				{
					page = 1;
					append = false;
					peerAnswerListView.enableAppendData(true);
				}
				else
				{
					page++;
					append = true;
				}
				
				requestPeerAnswerList();
			}
		});
		
		peerAnswerListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (peerAnswerList != null)
				{
					// The position is shifted by one before indexing, so data row 0 is read for
					// position 1.
					PeerAnswer p = (PeerAnswer)peerAnswerList.get(position - 1);
					Bundle bundle = new Bundle();
					bundle.putInt("qid", p.qid);
					goActivity(bundle, ConsultDetailAcitvity.class);
				}
			}});
		
		errorView.addErrorViewEventListener(this);
	}
	
	@Override
	public void onRetryRequest() {
		requestPeerAnswerList();
	}
	
	private void initPeerAnswerItem()
	{
		// The adapter already holds peerAnswerList, so later loads only need a notify.
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		else
		{
			int layout = R.layout.layout_peer_answer_item;
			adapter = new CommonListViewAdapter(getBaseContext(), layout, peerAnswerList,new CommonListViewAdapter.LineCreator() {
				
				// Both are reassigned on every initView or initData call and carry nothing between
				// rows.
				private PeerItemViewHolder viewHolder;
				private PeerAnswer peer;

				@Override
				public CommonListViewAdapter.ViewHolder initView(View container) 
				{
					viewHolder = new PeerItemViewHolder();
					viewHolder.siv_peerPic = (SessionImageView)container.findViewById(R.id.siv_pic);
					viewHolder.tv_peer_name = (TextView)container.findViewById(R.id.tv_peer_name);
					viewHolder.tv_hospital_name = (TextView)container.findViewById(R.id.tv_hospital_name);
					viewHolder.tv_patient_answer_content = (TextView)container.findViewById(R.id.tv_patient_answer_content);
					viewHolder.tv_peer_answer_time = (TextView)container.findViewById(R.id.tv_peer_answer_time);
					return viewHolder;
				}
				
				@Override
				public void initData(int position, CommonListViewAdapter.ViewHolder holder, Object data) {
					viewHolder = (PeerItemViewHolder)holder;
					peer = (PeerAnswer)data;
					
					viewHolder.siv_peerPic.setImageURL(peer.avatar);
					viewHolder.tv_peer_name.setText(peer.doctorname.trim());
					// Hides the hospital when it is empty or the text "null", which getString
					// yields for a JSON null value.
					if(TextUtils.isEmpty(peer.hospitalname)||"null".equals(peer.hospitalname))
					{
						viewHolder.tv_hospital_name.setText("");
					}else
					{
						viewHolder.tv_hospital_name.setText(peer.hospitalname);
					}
					viewHolder.tv_patient_answer_content.setText(peer.message);
					viewHolder.tv_peer_answer_time.setText(peer.dateline);
					
				}
			});
			peerAnswerListView.setAdapter(adapter);
			peerAnswerListView.setVisibility(AdapterView.VISIBLE);
		}
		
	}
	
	private void requestPeerAnswerList() {
		// The full-screen loading state is shown only before the first success; later loads rely
		// on the list's own refresh indicator.
		if (!inited)
			errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
		try {
			Map<String, String> param = new HashMap<String, String>();
			param.put("page", page + "");
			// Every callback routes its UI work through runOnUiThread.
			sessionId = connector.sendJsonRequest("GET", "/docuser/sametradelist/", param, new SessionCallback() {
				
				@Override
				public void validateError() {
				}
				
				@Override
				public void responseError(final AnhaoException e) {
					if (inited)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Undoes the page++ of a bottom pull, so the next pull asks for
								// the same page again.
								if (append) page--;
								peerAnswerListView.onRefreshComplete();
								ToastUtils.popUpToast(e.getMessage());
							}
						});
					}
					else
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
							}
						});
					}
				}
				
				@Override
				public void responseData(String apiurl, RequestResult result) {
					try {
						// Rows are parsed into a local list here and moved into peerAnswerList on
						// the UI thread, where the adapter reads it.
						final List<Object> rows = new ArrayList<Object>();
						// A missing or mistyped "data" key, or any bad field below, throws
						// JSONException and drops the whole page.
						JSONArray peerAnswerArray = result.json.getJSONArray("data");
	                    // Captured here for the last-page check inside the UI runnable.
	                    final int len = peerAnswerArray.length();
	                    
						for(int i=0; i<peerAnswerArray.length(); i++)
						{
							PeerAnswer peer = new PeerAnswer();
							JSONObject obj = peerAnswerArray.getJSONObject(i);
							peer.qid = convertJsonInt(obj, "qid");
							peer.message = obj.getString("message");
							peer.doctoruid = convertJsonInt(obj, "doctoruid");
							peer.doctorname = obj.getString("doctorname");
							peer.dateline = obj.getString("dateline");
							
							peer.avatar = obj.getString("avatar");
							peer.hospitalname = obj.getString("hospitalname");
							peer.hospitalid = convertJsonInt(obj, "hospitalid");
							rows.add(peer);
						}
						// From here on, failures become toasts instead of the error view.
						inited = true;
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if (peerAnswerList == null)
								{
									peerAnswerList = Collections.synchronizedList(new ArrayList<Object>());
								}
								// A top refresh replaces the old rows; an append keeps them.
								if (!append)
								{
									peerAnswerList.clear();
								}
								peerAnswerList.addAll(rows);
								// E.g. 20 rows keep appending on; 7 rows turn it off until the
								// next top pull.
								if(len<PAGESIZE)
								{
									peerAnswerListView.enableAppendData(false);
								}
								peerAnswerListView.onRefreshComplete();
								errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
								// Runs after the list is updated, so the adapter shows the new
								// rows.
								initPeerAnswerItem();
							}
						});
						
					} catch (JSONException e) {
						e.printStackTrace();
						if (inited)
						{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Same rollback as for a response error, so a failed append
									// can be retried.
									if (append) page--;
									ToastUtils.popUpToast(R.string.response_error);
									peerAnswerListView.onRefreshComplete();
								}
							});
						}
						else
						{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, getString(R.string.response_error));
								}
							});
						}
					}
				}
				
				@Override
				public void noNetworkError() {
					if (inited)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (append) page--;
								ToastUtils.popUpToast(R.string.offline_warn);
								peerAnswerListView.onRefreshComplete();
							}
						});
					}
					else
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() {
								errorView.setMode(ErrorView.ErrorMode.MODE_NO_NETWORK);
							}
						});
					}
				}
			});
			
		} catch (AnhaoException e) 
		{
			e.printStackTrace();
			if (inited)
			{
				if (append) page--;
				ToastUtils.popUpToast(e.getMessage());
				peerAnswerListView.onRefreshComplete();
			}
			else
			{
				errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
			}
		}
	}
	
	/**
	 * Filled in the creator's initView and read back in initData.
	 */
	private class PeerItemViewHolder extends CommonListViewAdapter.ViewHolder
	{
		SessionImageView siv_peerPic;
		TextView tv_peer_name;
		TextView tv_hospital_name;
		TextView tv_patient_answer_content;
		TextView tv_peer_answer_time;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels only the most recent request, the one whose id is held in sessionId.
		connector.cancel(sessionId);
	}
	
}
