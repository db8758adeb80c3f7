/*
 * Shows a paged list of questions for the responder, loaded from "/question/responderlist/", and
 * opens a chat screen for a tapped question. Every load goes through requestQuestions, which sends
 * the current page number. Its callback parses the JSON into a local list and posts the update
 * with runOnUiThread, where the rows replace or extend the shared questions list and the adapter
 * is built or refreshed. The fields page, append and inited are shared state: refresh paths reset
 * them before a request, and error paths roll page back so a failed load-more can be retried.
 * inited decides whether a failure shows as a toast or in the full-screen error view.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.ConsultChatActivity.CounselChatMode;
import com.jalmelin.anhaodoctor.domain.Question;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorViewEventListener;
import com.jalmelin.anhaodoctor.widget.PullListView;
import com.jalmelin.anhaodoctor.widget.PullListView.OnRefreshListener;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.LineCreator;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerActivity extends BaseActivity implements ErrorViewEventListener {
	private NetworkConnector connector;
	private CommonListViewAdapter adapter;
	
	private PullListView questionListView;
	/**
	 * 1-based page number sent as the "page" parameter; it goes up by one for each load-more and
	 * back to 1 on any top refresh.
	 */
	private int page;
	/**
	 * Used to detect the last page: a response with fewer rows than this turns load-more off.
	 */
	private final int PAGE_SIZE = 20;
	private ErrorView errorView;
	/**
	 * Right header button; it spins with rotateAnim while a request is pending, and each response
	 * path clears the animation.
	 */
	private View refreshView;
	private Animation rotateAnim;
	private LinearLayout layout_noquestion;
	private FrameLayout layout_data;
	
	/**
	 * Created lazily as a synchronized list when the first data arrives and handed to the adapter,
	 * so it is changed in place rather than replaced.
	 */
	private List<Object> questions;
	/**
	 * Id of the latest request, cancelled in onDestroy; earlier request ids are overwritten.
	 */
	private long sessionId;
	/**
	 * False until a page has parsed; before that, errors fill the error view, and afterwards they
	 * show as toasts.
	 */
	private boolean inited = false;
	/**
	 * True when the pending request is a load-more, so its rows are added at the end and a failure
	 * undoes the page++.
	 */
	private boolean append = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer);
		
		// page must be set before requestQuestions, which reads it.
		page = 1;
		connector = NetworkConnector.getInstance(this);
		rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
		
		initView();
		requestQuestions();
	}
	
	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		refreshView = header.getView(Component.RIGHT);
		
		questionListView = (PullListView) findViewById(R.id.activity_answer_pulllistview);
		
		layout_data = (FrameLayout) findViewById(R.id.layout_data);
		layout_noquestion = (LinearLayout) findViewById(R.id.layout_noquestion);
		errorView = (ErrorView) findViewById(R.id.activity_answer_errorview);
		errorView.addErrorViewEventListener(this);
		
		header.setVisibility(Component.LEFT, View.GONE);
		header.setVisibility(Component.RIGHT, View.VISIBLE);
		header.setImage(Component.RIGHT, R.drawable.icon_reflush);
		header.setText(Component.RIGHT, R.string.refresh);
		
		header.setOnHeaderClickedListener(new HeaderEventListener() {
			@Override
			public void onEvent(Component c, String... arg) {
				switch (c) {
				case RIGHT:
					
					// Header refresh also clears inited, so the loading view shows again, and it
					// re-enables load-more in case the last page had turned it off.
					inited = false;
					append = false;
					page = 1;
					questionListView.enableAppendData(true);
					requestQuestions();
					break;
				default:
					break;
				}
			}
		}, true);
		
		questionListView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(boolean isTop) {
				if(isTop) {
					page = 1;
					append = false;
					questionListView.enableAppendData(true);
				} else {
					append = true;
					page++;
				}
				requestQuestions();
			}
		});
		
		questionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Ignores taps while there is no data.
				if(questions == null || questions.size() < 1) return;
				
				// The row position is one above the list index, so position 1 opens
				// questions.get(0).
				Question question = (Question) questions.get(position - 1);
				Bundle b = new Bundle();
				b.putInt("qid", question.qid);
				b.putInt("uid", question.uid);
				b.putString("username", question.username);
				// Extras read by ConsultChatActivity: question and user ids, the name, the begin
				// mode and the isAnswer flag.
				b.putSerializable("mode", CounselChatMode.MODE_BEGIN);
				b.putBoolean("isAnswer", true);
				goActivity(b, ConsultChatActivity.class);
			}
		});
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloading from page 1 replaces the list; inited is left as it is, so errors here show as
		// toasts once data has loaded.
		page = 1;
		append = false;
		questionListView.enableAppendData(true);
		requestQuestions();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		connector.cancel(sessionId);
	}
	
	@Override
	public void onRetryRequest() {
		requestQuestions();
	}
	
	/**
	 * Posted to the UI thread to stop the refresh icon from callback code.
	 */
	private class RefreshViewControler implements Runnable {
		@Override
		public void run() {
			refreshView.clearAnimation();
		}
	}
	
	/**
	 * Carries an error mode and message to the UI thread for the error view.
	 */
	private class ErrorViewController implements Runnable {
		private ErrorMode mode;
		private String msg;
		
		public ErrorViewController(ErrorMode mode, String msg) {
			this.mode = mode;
			this.msg = msg;
		}
		
		@Override
		public void run() {
			errorView.setMode(mode, msg);
		}
	}

	/**
	 * Runs on the UI thread after questions has changed. The first call creates the adapter over
	 * the questions list and attaches it to the list view; later calls only notify the adapter.
	 */
	private synchronized void initQuestions() {
		questionListView.onRefreshComplete();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			// Row binder whose fields are shared by all rows; initView reloads the label strings
			// and the thumbnail width each time a row view is created.
			adapter = new CommonListViewAdapter(getBaseContext(), R.layout.layout_answer_question_listview_item, questions, new LineCreator() {
				private Question question;
				private AnswerViewHolder viewHolder;
				private int width;
				private String man;
				private String woman;
				private String no_sex;
				private String age;
				
				@Override
				public ViewHolder initView(View layout) {
					viewHolder = new AnswerViewHolder();
					viewHolder.tv_gender = (TextView) layout.findViewById(R.id.answer_tv_gender);
					viewHolder.tv_age = (TextView) layout.findViewById(R.id.answer_tv_age);
					viewHolder.tv_dateline = (TextView) layout.findViewById(R.id.answer_tv_dateline);
					viewHolder.tv_description = (TextView) layout.findViewById(R.id.answer_tv_description);
					viewHolder.layout_pic = (LinearLayout) layout.findViewById(R.id.answer_layout_picture);
					viewHolder.siv_pic1 = (SessionImageView) layout.findViewById(R.id.layout_answer_siv1);
					viewHolder.siv_pic2 = (SessionImageView) layout.findViewById(R.id.layout_answer_siv2);
					viewHolder.siv_pic3 = (SessionImageView) layout.findViewById(R.id.layout_answer_siv3);
					viewHolder.siv_pic4 = (SessionImageView) layout.findViewById(R.id.layout_answer_siv4);
					
					man = getString(R.string.man);
					woman = getString(R.string.woman);
					no_sex = getString(R.string.no_sex);
					age = getString(R.string.age);
					// Thumbnail width is a fifth of the first value from getScreenSize; for 1080
					// this gives 216.
					width = SysUtils.getScreenSize(AnswerActivity.this)[0] / 5;
					return viewHolder;
				}

				@Override
				public void initData(int position, ViewHolder baseHolder, Object dataHolder) {
					viewHolder = (AnswerViewHolder)baseHolder;
					question = (Question) dataHolder;
					
					// gender 1 picks the man label and 2 the woman label; 0 or any other value
					// shows the no-sex label.
					switch(question.gender) {
					case 1:
						viewHolder.tv_gender.setText(man);
						break;
					case 2:
						viewHolder.tv_gender.setText(woman);
						break;
					default:
						viewHolder.tv_gender.setText(no_sex);
						break;
					}
					
					// The age string is followed by the age label, so "35" becomes "35" plus that
					// label.
					viewHolder.tv_age.setText(new StringBuilder(String.valueOf(question.age)).append(age).toString());
					viewHolder.tv_dateline.setText(question.dateline);
					viewHolder.tv_description.setText(question.message);
					// Parsing sets pic in both of its branches; an empty array hides the whole
					// picture row.
					if(question.pic.length == 0) {
						viewHolder.layout_pic.setVisibility(View.GONE);
					} else {
						viewHolder.layout_pic.setVisibility(View.VISIBLE);
						initSessionImageView(viewHolder, question.pic);
					}
				}
				
				private void initSessionImageView(AnswerViewHolder viewHolder, String[] pictureUrls) {
					// Shows the first n thumbnails and hides the rest as INVISIBLE, so they keep
					// their space. Only lengths 1 to 4 are handled; any other length leaves the
					// slots as the reused row had them.
					switch(pictureUrls.length) {
					case 1:
						viewHolder.siv_pic1.setVisibility(View.VISIBLE);
						viewHolder.siv_pic1.setImageURL(width, pictureUrls[0]);
						viewHolder.siv_pic2.setVisibility(View.INVISIBLE);
						viewHolder.siv_pic3.setVisibility(View.INVISIBLE);
						viewHolder.siv_pic4.setVisibility(View.INVISIBLE);
						break;
					case 2:
						viewHolder.siv_pic1.setVisibility(View.VISIBLE);
						viewHolder.siv_pic1.setImageURL(width, pictureUrls[0]);
						viewHolder.siv_pic2.setVisibility(View.VISIBLE);
						viewHolder.siv_pic2.setImageURL(width, pictureUrls[1]);
						viewHolder.siv_pic3.setVisibility(View.INVISIBLE);
						viewHolder.siv_pic4.setVisibility(View.INVISIBLE);
						break;
					case 3:
						viewHolder.siv_pic1.setVisibility(View.VISIBLE);
						viewHolder.siv_pic1.setImageURL(width, pictureUrls[0]);
						viewHolder.siv_pic2.setVisibility(View.VISIBLE);
						viewHolder.siv_pic2.setImageURL(width, pictureUrls[1]);
						viewHolder.siv_pic3.setVisibility(View.VISIBLE);
						viewHolder.siv_pic3.setImageURL(width, pictureUrls[2]);
						viewHolder.siv_pic4.setVisibility(View.INVISIBLE);
						break;
					case 4:
						viewHolder.siv_pic1.setVisibility(View.VISIBLE);
						viewHolder.siv_pic1.setImageURL(width,pictureUrls[0]);
						viewHolder.siv_pic2.setVisibility(View.VISIBLE);
						viewHolder.siv_pic2.setImageURL(width, pictureUrls[1]);
						viewHolder.siv_pic3.setVisibility(View.VISIBLE);
						viewHolder.siv_pic3.setImageURL(width, pictureUrls[2]);
						viewHolder.siv_pic4.setVisibility(View.VISIBLE);
						viewHolder.siv_pic4.setImageURL(width, pictureUrls[3]);
					}
				}
			});
			
			// Made visible here because noNetworkError hides the list before the first load.
			questionListView.setVisibility(View.VISIBLE);
			questionListView.setAdapter(adapter);
		}
	}

	private void requestQuestions() {
		// The full-screen loading view only shows before the first successful load; later loads
		// rely on the pull header and the spinning icon.
		if(!inited) errorView.setMode(ErrorMode.MODE_LOADING);
		
		refreshView.startAnimation(rotateAnim);
		
		try {
			Map<String, String> paramMap = new HashMap<String,String>();
			paramMap.put("page", String.valueOf(page));
			
			// The id is kept so onDestroy can cancel this request.
			sessionId = connector.sendJsonRequest("/question/responderlist/", paramMap, new SessionCallback() {
				
				@Override
				public void validateError() {
					goActivity(LoginActivity.class);
				}
				
				@Override
				public void responseError(AnhaoException e) {
					runOnUiThread(new RefreshViewControler());
					// A failed page-1 load shows the no-question layout instead of an error,
					// whether or not data was shown before.
					if(page == 1) {
						onRefreshComolete();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								layout_data.setVisibility(View.GONE);
								layout_noquestion.setVisibility(View.VISIBLE);
							}
						});
					} else {
						onRefreshComolete();
						// Undoes the page++ of a load-more, so the next pull retries the same
						// page.
						if(append) page--;
						if(inited) {
							postToast(e.getMessage());
						} else {
							runOnUiThread(new ErrorViewController(ErrorMode.MODE_ERROR, e.getMessage()));
						}
					}
				}

				@Override
				public void responseData(String url, RequestResult res) {
					try {
						if(questions == null) {
							questions = Collections.synchronizedList(new ArrayList<Object>());
						}
						// Captured before posting to the UI thread, so a later change to append
						// cannot switch this update between replace and add.
						final boolean replace = !append;
						final List<Object> parsed = new ArrayList<Object>();
						
						// Rows are parsed into a local list first, so a JSONException leaves
						// questions unchanged.
						final JSONArray jsonArray = res.json.getJSONArray("data");
						for(int i = 0;i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							Question question = new Question();
							question.uid = convertJsonInt(obj,"uid");
							question.message = obj.getString("message");
							question.qid = convertJsonInt(obj,"qid");
							question.gender = convertJsonInt(obj,"gender");
							question.age = obj.getString("age");
							// The name falls back from patient to username, then to an empty
							// string.
							if(obj.has("patient")) {
								question.username = obj.getString("patient");
							} else if(obj.has("username")) {
								question.username = obj.getString("username");
							} else {
								question.username = "";
							}
							
							question.dateline = obj.getString("dateline");
							// A pic value whose string form is two characters, such as "[]",
							// counts as empty; otherwise it is read as a JSON array of URLs.
							if(obj.getString("pic").length() == 2) {
								question.pic = new String[0];
							} else {
								JSONArray array = obj.getJSONArray("pic");
								question.pic = new String[array.length()];
								for(int j = 0;j < array.length(); j++) {
									question.pic[j] = array.getString(j);
								}
							}
							parsed.add(question);
						}
						
						// Set before the UI update is posted, so any error after this shows as a
						// toast.
						inited = true;
						runOnUiThread(new Runnable() {
							public void run() {
								refreshView.clearAnimation();
								// replace drops the old rows; a load-more keeps them, so 20 rows
								// plus 7 gives 27.
								if(replace) {
									questions.clear();
								}
								questions.addAll(parsed);
								
								// init view
								errorView.setMode(ErrorMode.MODE_NORMAL);
								layout_data.setVisibility(View.VISIBLE);
								layout_noquestion.setVisibility(View.GONE);
								
								// Fewer than 20 rows marks the last page, so bottom pulls stop
								// loading until a top refresh re-enables them.
								if(jsonArray.length() < PAGE_SIZE) {
									questionListView.enableAppendData(false);
								}
								
								// An empty result still notifies an existing adapter so old rows
								// disappear, then shows the no-data view.
								if(questions.size() < 1) {
									if(adapter != null) adapter.notifyDataSetChanged();
									errorView.setMode(ErrorMode.MODE_NO_DATA);
								} else {
									initQuestions();
								}
							}
						});
						
					} catch (JSONException e) {
						// Questions parsed before the failure are not added to the list.
						e.printStackTrace();
						runOnUiThread(new RefreshViewControler());
						onRefreshComolete();
						if(append) page--;
						if(inited) {
							postToast(R.string.response_error);
						} else {
							runOnUiThread(new ErrorViewController(ErrorMode.MODE_ERROR,getString(R.string.response_error)));
						}
					}
				}

				@Override
				public void noNetworkError() {
					runOnUiThread(new RefreshViewControler());
					onRefreshComolete();
					if(append) page--;
					
					if(inited) {
						postToast(R.string.offline_warn);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Before the first load the list is hidden, so only the no-network
								// view shows.
								questionListView.setVisibility(View.INVISIBLE);
							}
						});
						runOnUiThread(new ErrorViewController(ErrorMode.MODE_NO_NETWORK, null));
					}
				}
			});
		} catch (AnhaoException e) {
			// sendJsonRequest threw before any callback ran. requestQuestions is called from
			// lifecycle and view listeners, so this path updates views directly.
			e.printStackTrace();
			runOnUiThread(new RefreshViewControler());
			questionListView.onRefreshComplete();
			if(append) page--;
			
			if(inited) {
				ToastUtils.popUpToast(e.getMessage());
			} else {
				errorView.setMode(ErrorMode.MODE_ERROR, e.getMessage());
			}
		}
	}
	
	/**
	 * Posts onRefreshComplete to the UI thread so the callbacks can use it.
	 */
	private void onRefreshComolete() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				questionListView.onRefreshComplete();
			}
		});
	}
	
	/**
	 * Row view references, filled once by initView and reused by initData.
	 */
	private class AnswerViewHolder extends ViewHolder{
		TextView tv_gender;
		TextView tv_age;
		TextView tv_dateline;
		TextView tv_description;
		LinearLayout layout_pic;
		SessionImageView siv_pic1;
		SessionImageView siv_pic2;
		SessionImageView siv_pic3;
		SessionImageView siv_pic4;
		
	}
}
