/*
 * Shows a paged list of a user's past consultations, loaded 20 rows at a time from
 * /question/history/ with the uid and fid passed in the intent. requestHistory sends the request,
 * and the callback parses the rows. It then merges them on the UI thread into the shared histories
 * list, which initHistories binds to a single adapter. The page, append and inited fields carry
 * the state between pull-to-refresh, retry and the callbacks. A failed load fills the error view
 * before the first success and only raises a toast after it. Tapping a row opens the chat when the
 * current doctor owns that question, and the question detail otherwise.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.Question;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.PullListView;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryCounselActivity extends BaseActivity {
	/**
	 * Page number sent to the server, starting at 1. It is raised before a bottom pull and lowered
	 * again by onRefreshComplete when that pull fails.
	 */
	private int page = 1;
	private PullListView historyView;
	/**
	 * Created on the first successful response and afterwards only cleared or appended to, never
	 * replaced, so the adapter built over it in initHistories keeps seeing the current rows.
	 */
	private List<Object> histories;
	private NetworkConnector connector;
	private ErrorView errorView;
	/**
	 * Only the latest request's session is kept, and onDestroy cancels that one.
	 */
	private long sessionId;
	private CommonListViewAdapter adapter;
	private int uid;
	private String username;
	private int fid;
	/**
	 * False until a response has been shown. While false, failures fill the full-screen error
	 * view; afterwards they only raise a toast.
	 */
	private boolean inited = false;
	/**
	 * True while the pending request is a bottom pull whose rows go after the current ones instead
	 * of replacing them.
	 */
	private boolean append = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_counsel);
		uid = getIntent().getIntExtra("uid", 0);
		fid = getIntent().getIntExtra("fid", 0);
		username = getIntent().getStringExtra("username");
		connector = NetworkConnector.getInstance(this);
		initView();
		requestHistory();
	}

	private void initView() {
		this.header = (CommonActivityHeader) this
				.findViewById(R.id.common_activity_header);
		errorView = (ErrorView) findViewById(R.id.activity_counsel_history_errorview);
		errorView
				.addErrorViewEventListener(new ErrorView.ErrorViewEventListener() {

					@Override
					public void onRetryRequest() {
						// A retry behaves like a first load: page 1, the full-screen loading view
						// and a replacing load.
						page = 1;
						inited = false;
						append = false;
						requestHistory();
					}
				});
		historyView = (PullListView) findViewById(R.id.plv_history);
		historyView.setOnRefreshListener(new PullListView.OnRefreshListener() {

			@Override
			public void onRefresh(boolean fromStart) {
				if (fromStart) {
					page = 1;
					append = false;
					// A pull from the top turns appending back on, since an earlier short page may
					// have switched it off.
					historyView.enableAppendData(true);
				} else {
					append = true;
					// For example, with pages 1 and 2 shown, a bottom pull asks for page 3.
					++page;
				}
				requestHistory();
			}
		});

		historyView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (histories != null) {
							// Rows are offset by one, so list position 1 maps to histories index
							// 0.
							Question question = (Question) histories
									.get(position - 1);
							Bundle bundle = new Bundle();
							//当前医生就是该问题的医生时进入聊天，否则查看问题详情
							if(app.getCurrentUser().uid == question.doctoruid){
								bundle.putInt("qid", question.qid);
								bundle.putInt("uid", uid);
								bundle.putString("username", username);
								bundle.putSerializable("mode",
										ConsultChatActivity.CounselChatMode.MODE_CHAT);
								goActivity(bundle, ConsultChatActivity.class);
							}else{
								bundle.putInt("qid", question.qid);
								goActivity(bundle, ConsultDetailAcitvity.class);
							}
						}
					}
				});
	}

	/** 获取历史咨询记录列表 **/
	private void requestHistory() {
		// The loading view is shown only before the first success; later refreshes rely on the
		// list's own pull indicator.
		if (!inited) {
			errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
		}
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("page", page + "");
			// The page size of 20 is also the threshold below which responseData treats a page as
			// the last one.
			params.put("pagesize", 20 + "");
			params.put("uid", uid + "");
			params.put("fid", fid + "");
			sessionId = connector.sendJsonRequest("/question/history/", params,
					new SessionCallback() {

						@Override
						public void responseData(String action,
								RequestResult result) {
							try {
								// append is read when the response arrives, so it reflects the
								// most recent refresh action.
								final boolean appendData = append;
								// Rows are parsed into a separate list first and merged into
								// histories only inside the UI-thread runnable.
								final List<Object> loaded = new ArrayList<Object>();
								final JSONArray jsonArray = result.json
										.getJSONArray("data");
								for (int i = 0; i < jsonArray.length(); ++i) {
									JSONObject object = jsonArray
											.getJSONObject(i);
									Question question = new Question();
									question.qid = convertJsonInt(object,
											"qid");
									question.doctoruid = convertJsonInt(object,
											"doctoruid");
									question.over = convertJsonInt(object,
											"over");
									question.message = object
											.getString("message");
									question.dateline = object
											.getString("dateline");
									loaded.add(question);
								}
								HistoryCounselActivity.this
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (histories == null) {
													histories = Collections
															.synchronizedList(new ArrayList<Object>());
												}
												if (!appendData) {
													histories.clear();
												}
												histories.addAll(loaded);
												inited = true;
												errorView
														.setMode(ErrorView.ErrorMode.MODE_NORMAL);
												// A short page, e.g. 13 rows, means there are no
												// further pages, so bottom pulls stay off until the
												// next pull from the top.
												if (jsonArray.length() < 20) {
													historyView
															.enableAppendData(false);
												}
												// An empty result shows the no-data view. The
												// adapter is notified first so that rows just
												// cleared disappear from the list.
												if (histories.size() < 1) {
													if (adapter != null) {
														adapter.notifyDataSetChanged();
													}
													historyView.onRefreshComplete();
													errorView
															.setMode(ErrorView.ErrorMode.MODE_NO_DATA);
												} else {
													initHistories();
												}
											}
										});
							} catch (JSONException e) {
								e.printStackTrace();
								// If this was a bottom pull, onRefreshComplete steps page back so
								// the same page is asked for next time.
								onRefreshComplete();
								if (!inited) {
									// Callbacks change the error view through ErrorViewControl
									// posted to the UI thread rather than touching the view
									// directly.
									runOnUiThread(new ErrorViewControl(
											ErrorView.ErrorMode.MODE_ERROR, e
													.getMessage()));
								} else {
									postToast(e.getMessage());
								}
							}
						}

						@Override
						public void responseError(AnhaoException e) {
							onRefreshComplete();
							if (!inited) {
								runOnUiThread(new ErrorViewControl(
										ErrorView.ErrorMode.MODE_ERROR, e
												.getMessage()));
							} else {
								postToast(e.getMessage());
							}
						}

						@Override
						public void noNetworkError() {
							onRefreshComplete();
							if (!inited) {
								runOnUiThread(new ErrorViewControl(
										ErrorView.ErrorMode.MODE_NO_NETWORK,
										null));
							} else {
								postToast(R.string.offline_warn);
							}
						}

						@Override
						public void validateError() {

						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			// Here sendJsonRequest itself threw, on the caller's thread, so the error view and
			// toast are set directly without posting.
			if (!inited) {
				errorView.setMode(ErrorView.ErrorMode.MODE_ERROR,
						e.getMessage());
			} else {
				ToastUtils.popUpToast(e.getMessage());
			}
		}
	}

	/** 初始化历史咨询记录ListView **/
	private void initHistories() {
		// Stops the pull indicator after both top and bottom refreshes.
		historyView.onRefreshComplete();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			// The adapter is built only once, over the shared histories list; later loads just
			// notify it.
			adapter = new CommonListViewAdapter(HistoryCounselActivity.this,
					R.layout.layout_historycounsel_listview_item, histories,
					new CommonListViewAdapter.LineCreator() {
						private String counsel_going;
						private String counsel_end;
						private int app_color;
						private int yellow_color;
						private String latest_counsel;
						private HistoryViewHolder viewHolder;
						private Question question;

						@Override
						public CommonListViewAdapter.ViewHolder initView(View container) {
							viewHolder = new HistoryViewHolder();
							viewHolder.tv_message = (TextView) container
									.findViewById(R.id.layout_historycounsel_tv_message);
							viewHolder.tv_date = (TextView) container
									.findViewById(R.id.layout_historycounsel_tv_date);
							viewHolder.tv_over = (TextView) container
									.findViewById(R.id.layout_historycounsel_tv_over);
							counsel_going = getString(R.string.counsel_going);
							counsel_end = getString(R.string.counsel_end);
							latest_counsel = getString(R.string.latest_counsel);
							app_color = getResources().getColor(
									R.color.app_color);
							yellow_color = getResources().getColor(
									R.color.textcolor_yellow);
							return viewHolder;
						}

						@Override
						public void initData(int position, CommonListViewAdapter.ViewHolder holder,
								Object obj) {
							viewHolder = (HistoryViewHolder) holder;
							question = (Question) obj;
							viewHolder.tv_message.setText(question.message);
							// latest_counsel is a format string that receives the question's
							// dateline.
							viewHolder.tv_date.setText(String.format(
									latest_counsel, question.dateline));
							// over == 1 marks a finished consultation, shown in the app color; any
							// other value is shown as ongoing in yellow.
							if (question.over == 1) {
								viewHolder.tv_over.setText(counsel_end);
								viewHolder.tv_over.setTextColor(app_color);
							} else {
								viewHolder.tv_over.setText(counsel_going);
								viewHolder.tv_over.setTextColor(yellow_color);
							}
						}
					});
			historyView.setAdapter(adapter);
		}
	}

	private class HistoryViewHolder extends CommonListViewAdapter.ViewHolder {
		public TextView tv_message;
		public TextView tv_date;
		public TextView tv_over;
	}

	private void onRefreshComplete() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Called on failures only: a bottom pull that did not load gives its page number
				// back so it is asked for again.
				if (append) {
					--page;
				}
				historyView.onRefreshComplete();
			}
		});
	}

	/**
	 * Wraps an error-view mode change so the network callbacks can run it on the UI thread.
	 */
	private class ErrorViewControl implements Runnable {
		private ErrorView.ErrorMode errorMode;
		private String msg;

		private ErrorViewControl(ErrorView.ErrorMode errorMode, String msg) {
			this.errorMode = errorMode;
			this.msg = msg;
		}

		@Override
		public void run() {
			errorView.setMode(errorMode, msg);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		connector.cancel(sessionId);
	}
}
