/*
 * Shows a paged, pull-to-refresh list of PeerRecognize entries fetched by posting a page number to
 * "/docuser/agreeMyAnswerList/", and opens ChatActivity for the tapped entry's doctor. onCreate
 * wires the views and listeners and then sends the first request. Pulls, taps on the error view
 * and the first load all go through requestPeerRecognizeList. The fields page, append and inited
 * are shared between the refresh listener and the response callbacks. The callbacks hand all view
 * and list changes to the UI thread through runOnUiThread.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.PeerRecognize;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorViewEventListener;
import com.jalmelin.anhaodoctor.widget.PullListView;
import com.jalmelin.anhaodoctor.widget.PullListView.OnRefreshListener;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ErrorViewEventListener so that a retry on the full-screen error view repeats the
 * request for the current page.
 */
public class PeerRecognizeActivity extends BaseActivity implements
		ErrorViewEventListener {

	private PullListView peerRecognizeListView;
	private ErrorView errorView;
	private List<Object> peerRecognizeList;

	private CommonListViewAdapter adapter;

	private NetworkConnector connector;

	/**
	 * Each request overwrites this, so onDestroy can cancel only the most recent request.
	 */
	private long sessionId;

	/**
	 * A page shorter than this is taken as the last page, and appending is switched off.
	 */
	private final int PAGESIZE = 20;
	private int page = 1;
	/**
	 * Becomes true after the first successful parse. From then on, errors show as a toast instead
	 * of the full-screen ErrorView.
	 */
	private boolean inited = false;
	/**
	 * Tells the response whether to add the page to the list or replace the list with it.
	 */
	private boolean append = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_peer_recognize_list);
		connector = NetworkConnector.getInstance(getBaseContext());
		initView();
		initListener();
		requestPeerRecognizeList();
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		peerRecognizeListView = (PullListView) findViewById(R.id.peer_recognize_listview);
		errorView = (ErrorView) findViewById(R.id.activity_peer_recognize_errorview);
	}

	private void initListener() {
		peerRecognizeListView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh(boolean isTop) {
				// A pull at the top restarts at page 1 and turns appending back on, since a short
				// page may have switched it off.
				if (isTop) {
					page = 1;
					append = false;
					peerRecognizeListView.enableAppendData(true);
				} else {
					// The page is advanced before the request. Every error path undoes this with
					// page-- while append is true, so the next pull asks for the same page again.
					page++;
					append = true;
				}
				requestPeerRecognizeList();
			}

		});
		peerRecognizeListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (peerRecognizeList != null) {
							// The data index is one less than the clicked position, so the first
							// data row sits at position 1.
							PeerRecognize peer = (PeerRecognize) peerRecognizeList
									.get(position - 1);
							Intent intent = new Intent(PeerRecognizeActivity.this,ChatActivity.class);
							intent.putExtra("username", peer.agreedoctorname);
							intent.putExtra("uid", Integer.parseInt(peer.agreedoctorid));
							startActivity(intent);
						}
					}

				});
		errorView.addErrorViewEventListener(this);
	}

	@Override
	public void onRetryRequest() {
		requestPeerRecognizeList();
	}

	private class PeerRecognizeViewHolder extends
			CommonListViewAdapter.ViewHolder {
		private SessionImageView siv_peerPic;
		TextView tv_peer_doctor_name;
		TextView tv_peer_question;
	}

	/**
	 * The adapter keeps the peerRecognizeList instance, which is only cleared and refilled in
	 * place. So after the first call, notifyDataSetChanged is enough to show new data.
	 */
	private void initPeerRecognizeItem() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			if (!inited) {
				errorView.setMode(ErrorMode.MODE_LOADING);
			}
			adapter = new CommonListViewAdapter(getBaseContext(),
					R.layout.layout_peer_recognize_item, peerRecognizeList,
					new CommonListViewAdapter.LineCreator() {

						// The creator keeps one holder and one item in fields. initData overwrites
						// both on every call, so they hold no state between rows.
						private PeerRecognizeViewHolder viewHolder;
						private PeerRecognize peer;

						@Override
						public ViewHolder initView(View container) {
							viewHolder = new PeerRecognizeViewHolder();
							viewHolder.siv_peerPic = (SessionImageView) container
									.findViewById(R.id.siv_pic);

							viewHolder.tv_peer_doctor_name = (TextView) container
									.findViewById(R.id.tv_peer_doctor_name);
							viewHolder.tv_peer_question = (TextView) container
									.findViewById(R.id.tv_peer_question);

							return viewHolder;
						}

						@Override
						public void initData(int position, ViewHolder holder,
								Object item) {
							viewHolder = (PeerRecognizeViewHolder) holder;
							peer = (PeerRecognize) item;
							viewHolder.siv_peerPic.setImageURL(peer.avatar);
							viewHolder.tv_peer_doctor_name
									.setText(peer.agreedoctorname + "");
							viewHolder.tv_peer_question
									.setText(peer.question + "");
						}
					});
			peerRecognizeListView.setAdapter(adapter);
			peerRecognizeListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts the current page as a string parameter. Results arrive through SessionCallback, and
	 * each branch reports failure in one of two ways, depending on inited.
	 */
	private void requestPeerRecognizeList() {
		if (!inited) {
			errorView.setMode(ErrorMode.MODE_LOADING);
		}

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("page", page + "");

			sessionId = connector.sendJsonRequest("POST",
					"/docuser/agreeMyAnswerList/", params,
					new SessionCallback() {
						
						@Override
						public void validateError() {
						}

						@Override
						public void responseError(final AnhaoException e) {
							// Before the first success, the ErrorView shows the message. After it,
							// a toast appears, the refresh spinner stops and an advanced page is
							// rolled back.
							if (inited) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (append) {
											page--;
										}
										peerRecognizeListView.onRefreshComplete();
										ToastUtils.popUpToast(e.getMessage());
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										errorView.setMode(ErrorMode.MODE_ERROR, e.getMessage());
									}
								});
							}
						}

						@Override
						public void responseData(String url,
								RequestResult result) {
							try {
								// Items are parsed into a local list first. A JSONException
								// partway through the array therefore leaves the shown list
								// unchanged.
								final List<Object> pageItems = new ArrayList<Object>();
								JSONArray jsonArray = result.json
										.getJSONArray("data");
								for (int i = 0; i < jsonArray.length(); i++) {
									PeerRecognize peer = new PeerRecognize();
									JSONObject jsonObj = jsonArray
											.getJSONObject(i);
									peer.avatar = jsonObj.getString("avatar");
									peer.agreedoctorname = jsonObj
											.getString("agreedoctorname");
									peer.question = jsonObj
											.getString("question");
									peer.agreedoctorid = jsonObj
											.getString("agreedoctorid");

									pageItems.add(peer);
								}

								inited = true;

								// Copied into finals so the runnable uses this response's count
								// and mode, even if a new pull changes append before the runnable
								// runs.
								final int length = jsonArray.length();
								final boolean appending = append;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (peerRecognizeList == null) {
											// The list is changed only here on the UI thread,
											// where the adapter also reads it.
											peerRecognizeList = Collections
													.synchronizedList(new ArrayList<Object>());
										}
										// A top refresh replaces the old rows, while a bottom pull
										// keeps them and adds the new page after them.
										if (!appending) {
											peerRecognizeList.clear();
										}
										peerRecognizeList.addAll(pageItems);
										// For example, a page of 20 items keeps appending on,
										// while a page of 7 switches it off until the next pull at
										// the top.
										if (length < PAGESIZE) {
											peerRecognizeListView.enableAppendData(false);
										}
										errorView.setMode(ErrorMode.MODE_NORMAL);
										peerRecognizeListView.onRefreshComplete();
										initPeerRecognizeItem();
									}
								});

								// Leaves on success. The error reporting below runs only when
								// parsing threw.
								return;
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// A malformed response is reported with the response_error string,
							// split by inited in the same way as the other errors.
							if (inited) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (append) {
											page--;
										}
										ToastUtils
												.popUpToast(R.string.response_error);
										peerRecognizeListView
												.onRefreshComplete();
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										errorView.setMode(ErrorMode.MODE_ERROR,
												getString(R.string.response_error));
									}
								});
							}
						}

						@Override
						public void noNetworkError() {
							if (inited) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (append) {
											page--;
										}
										ToastUtils
												.popUpToast(R.string.offline_warn);
										peerRecognizeListView
												.onRefreshComplete();
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Before the first success, the no-network state gets its
										// own ErrorView mode instead of an error message.
										errorView.setMode(ErrorMode.MODE_NO_NETWORK);
									}
								});
							}
						}
					});
		} catch (AnhaoException e) {
			// sendJsonRequest failed before any callback, so this is handled directly on the
			// calling thread without runOnUiThread.
			e.printStackTrace();
			if (inited) {
				if (append) {
					page--;
				}
				ToastUtils.popUpToast(e.getMessage());
				peerRecognizeListView.onRefreshComplete();
			} else {
				errorView.setMode(ErrorMode.MODE_ERROR, e.getMessage());
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the request tracked by sessionId when the activity is destroyed.
		connector.cancel(sessionId);
	}

}
