/*
 * Loads the user's subscription categories from the server and lets the user manage them in two
 * grids: suggested ones they can toggle on or off, and custom ones they can add or delete.
 * requestSubscriptions fills myList and sysList from one response. It then calls setAdapter on the
 * UI thread, which binds both grids to those same list objects. Every toggle, add or delete sends
 * its own request and sets isChanged. When the screen is left through back, the header or the done
 * button, handlerBack reports that flag to the caller as the activity result.
 */
package com.jalmelin.anhaodoctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.Category;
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
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditSubscriptionActivity extends BaseActivity implements
		OnClickListener, ErrorViewEventListener {

	private GridView gridview_suggestion;
	private GridView gridview_custom;
	private EditText layout_subscription_input;
	private Button btn_add_custom;
	private Button btn_done;

	private CommonListViewAdapter sugAdapter;
	private CommonListViewAdapter cusAdapter;
	/**
	 * Both lists hold Category objects; they are typed Object because the adapter takes
	 * List<Object>. Each successful load replaces them with new lists.
	 */
	private List<Object> sysList;
	private List<Object> myList;

	private ErrorView errorView;
	private RelativeLayout layout_edit_subscription_data;

	private NetworkConnector connector;
	/**
	 * Every send overwrites this, so it holds the id of the most recently sent request, which
	 * onDestroy cancels.
	 */
	private long sessionId;
	/**
	 * Set by any add, delete or toggle and never cleared; handlerBack sets a result only when it
	 * is true.
	 */
	private boolean isChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_subscription);
		connector = NetworkConnector.getInstance(this);
		initView();
		requestSubscriptions();

	}

	private void initView() {

		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		// Any header event runs the back handling first, so the result is set before finish.
		header.setOnHeaderClickedListener(new HeaderEventListener() {
			@Override
			public void onEvent(Component c, String... arg) {
				handlerBack();
				finish();
			}
		}, true);

		gridview_suggestion = (GridView) findViewById(R.id.gridview_suggestion);
		gridview_custom = (GridView) findViewById(R.id.gridview_custom);
		layout_subscription_input = (EditText) findViewById(R.id.layout_subscription_input);
		layout_edit_subscription_data = (RelativeLayout) findViewById(R.id.layout_edit_subscription_data);
		btn_add_custom = (Button) findViewById(R.id.btn_add_custom);
		btn_done = (Button) findViewById(R.id.btn_done);

		errorView = (ErrorView) findViewById(R.id.activity_editsubscription_errorview);
		errorView.addErrorViewEventListener(this);

		btn_add_custom.setOnClickListener(this);
		btn_done.setOnClickListener(this);
		
		// 默认隐藏软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	/**
	 * Puts the error view into loading mode, then sends the request. Every view change in the
	 * callbacks goes through runOnUiThread.
	 */
	private void requestSubscriptions() {

		errorView.setMode(ErrorMode.MODE_LOADING);

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("people", "1");
			sessionId = connector.sendJsonRequest("/news/category/", params,
					new SessionCallback() {

						@Override
						public void validateError() {
						}

						@Override
						public void responseError(final AnhaoException e) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									errorView.setMode(ErrorMode.MODE_ERROR,
											e.getMessage());
								}
							});
						}

						@Override
						public void responseData(String url,
								RequestResult result) {
							try {

								// The payload must be a "data" object holding the arrays "my" and
								// "sys". A missing key throws JSONException, which the catch below
								// turns into error mode.
								JSONObject jsonObject = result.json
										.getJSONObject("data");

								// 从网络获取自定义关注列表数据，并保存到ArrayList中，为Adapater填充资源做准备
								myList = new ArrayList<Object>();
								JSONArray myArray = jsonObject
										.getJSONArray("my");
								for (int i = 0; i < myArray.length(); i++) {
									JSONObject object = myArray.getJSONObject(i);
									Category myCategory = new Category();
									myCategory.cid = convertJsonInt(object,
											"cid");
									myCategory.people = convertJsonInt(object,
											"people");
									myCategory.catname = object
											.getString("catname");
									myList.add(myCategory);
								}

								// 从网络获取推荐关注列表数据，并保存到ArrayList中，为Adapater填充资源做准备
								sysList = new ArrayList<Object>();
								JSONArray sysArray = jsonObject
										.getJSONArray("sys");
								for (int i = 0; i < sysArray.length(); i++) {
									JSONObject object = sysArray.getJSONObject(i);
									Category sysCategory = new Category();
									// Only suggested entries read "status"; setAdapter treats 0 as
									// not subscribed and any other value as subscribed.
									sysCategory.status = convertJsonInt(object,
											"status");
									sysCategory.cid = convertJsonInt(object,
											"cid");
									sysCategory.people = convertJsonInt(object,
											"people");
									sysCategory.catname = object
											.getString("catname");
									sysList.add(sysCategory);
								}

								// The lists are built on the callback's thread, but the data
								// layout is shown and the adapters are created on the UI thread.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										layout_edit_subscription_data
												.setVisibility(View.VISIBLE);
										errorView.setMode(ErrorMode.MODE_NORMAL);
										// 设置关注列表数组adapter
										setAdapter();

									}
								});

							} catch (JSONException e) {
								e.printStackTrace();
								// A parse failure shows the exception message in error mode. The
								// error view's retry calls onRetryRequest, which sends the request
								// again.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										errorView.setMode(ErrorMode.MODE_ERROR,
												e.getMessage());

									}
								});
							}
						}

						@Override
						public void noNetworkError() {

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									errorView
											.setMode(ErrorMode.MODE_NO_NETWORK);

								}
							});
						}
					});
		} catch (AnhaoException e) {
			// This failure is thrown synchronously on the calling thread, so the error view is
			// updated directly.
			e.printStackTrace();
			errorView.setMode(ErrorMode.MODE_ERROR, e.getMessage());
		}

	}

	/**
	 * Each call creates new adapters. The adapters use sysList and myList by reference, so later
	 * adds and removes on myList show up after notifyDataSetChanged.
	 */
	private void setAdapter() {

		// 推荐关注列表
		sugAdapter = new CommonListViewAdapter(getBaseContext(),
				R.layout.layout_subscription_suggestion_item, sysList,
				new CommonListViewAdapter.LineCreator() {

					// These fields are shared by every row this creator binds. They only hold the
					// most recently created or bound row.
					private SubscriptionViewHolder viewHolder;
					private Category sysCategory;

					@Override
					public ViewHolder initView(View container) {
						viewHolder = new SubscriptionViewHolder();
						viewHolder.tb_suggestion = (ToggleButton) container
								.findViewById(R.id.layout_subscription_suggestion_tb);
						return viewHolder;
					}

					@Override
					public void initData(int position, ViewHolder holder,
										 Object item) {
						viewHolder = (SubscriptionViewHolder) holder;
						sysCategory = (Category) item;
						viewHolder.tb_suggestion.setText(sysCategory.catname);
						viewHolder.tb_suggestion
								.setTextOff(sysCategory.catname);
						viewHolder.tb_suggestion.setTextOn(sysCategory.catname);

						// The old listener is removed first because setChecked would otherwise
						// fire it. On a reused row view, restoring this item's state would then
						// flip another item's status and send a request.
						viewHolder.tb_suggestion.setOnCheckedChangeListener(null);
						if (sysCategory.status == 0) {
							viewHolder.tb_suggestion.setChecked(false);
						} else {
							viewHolder.tb_suggestion.setChecked(true);
						}

						// Each bind attaches a listener for this row's position, replacing the one
						// cleared above.
						viewHolder.tb_suggestion
								.setOnCheckedChangeListener(new SelectChangeListener(
										position));

					}
				});
		gridview_suggestion.setAdapter(sugAdapter);

		// 自定义关注列表
		cusAdapter = new CommonListViewAdapter(getBaseContext(),
				R.layout.layout_subscription_custom_item, myList,
				new CommonListViewAdapter.LineCreator() {

					private SubscriptionViewHolder viewHolder;
					private Category myCategory;

					@Override
					public ViewHolder initView(View container) {
						viewHolder = new SubscriptionViewHolder();
						viewHolder.tv_custom = (TextView) container
								.findViewById(R.id.layout_subscription_custom_tv);
						viewHolder.iv_delete = (ImageView) container
								.findViewById(R.id.layout_subscription_custom_iv_delete);

						return viewHolder;
					}

					@Override
					public void initData(int position, ViewHolder holder,
										 Object item) {
						viewHolder = (SubscriptionViewHolder) holder;
						myCategory = (Category) item;
						viewHolder.tv_custom.setText(myCategory.catname);
						// Each bind attaches a delete listener tied to the current position, so
						// the positions stay correct after a removal triggers a rebind.
						viewHolder.iv_delete
								.setOnClickListener(new DeleteListener(position));
					}
				});
		gridview_custom.setAdapter(cusAdapter);

	}

	/**
	 * 添加或取消关注
	 * */
	private void addOrCancel_Suggestion_Subscription(int cid, final boolean isAdd) {
		// "action" is 1 to subscribe and 0 to unsubscribe. The outcome appears only as a toast,
		// because SelectChangeListener has already updated the local status.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("cid", cid + "");
			params.put("people", "1");
			if (isAdd) {
				params.put("action", "1");
			} else {
				params.put("action", "0");
			}
			sessionId = connector.sendJsonRequest("/news/userSysCategoryDo/",
					params, new SessionCallback() {

						@Override
						public void validateError() {

						}

						@Override
						public void responseError(AnhaoException e) {
							postToast(e.getMessage());

						}

						@Override
						public void responseData(String url, RequestResult result) {
							if (isAdd) {
								postToast(R.string.subscription_success);
							} else {
								postToast(R.string.subscription_cancle);
							}
						}

						@Override
						public void noNetworkError() {
							postToast(getString(R.string.offline_warn));

						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			postToast(e.getMessage());
		}

	}

	/**
	 * 添加或删除自定义关注
	 * */
	private void addOrCancel_Custom_Subscription(final boolean isAdd, int cid,
			String catname) {
		// Adding sends the typed name to the add endpoint. Deleting sends the cid to the delete
		// endpoint, so catname is unused on that path and cid is unused when adding.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("people", "1");


			String url;
			if (isAdd) {
				url = "/news/addmycategory/";
				params.put("catname", catname);
			} else {
				url = "/news/delmycategory/";
				params.put("cid", cid + "");
			}
			sessionId = connector.sendJsonRequest(url, params,
					new SessionCallback() {

						@Override
						public void validateError() {

						}

						@Override
						public void responseError(AnhaoException e) {
							postToast(e.getMessage());

						}

						@Override
						public void responseData(String url, RequestResult result) {
							// Only add responses are processed. For a delete, DeleteListener has
							// already removed the row locally.
							if (isAdd) {
								try {
									// The new entry is built from the server's reply rather than
									// the typed text, so it carries the server-assigned cid that a
									// later delete needs.
									JSONObject jsonObject = result.json
											.getJSONObject("data");
									Category category = new Category();
									category.people = convertJsonInt(jsonObject,
											"people");
									category.cid = convertJsonInt(jsonObject,
											"cid");
									category.catname = jsonObject
											.getString("catname");
									String msg = result.json.getString("msg");

									// The list change, the adapter refresh and the clearing of the
									// input all run on the UI thread, where the grid reads myList.
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											myList.add(category);
											ToastUtils.popUpToast(msg);
											cusAdapter.notifyDataSetChanged();
											layout_subscription_input.setText("");

										}
									});

								} catch (JSONException e) {
									e.printStackTrace();
									postToast(e.getMessage());
								}

							}

						}

						@Override
						public void noNetworkError() {
							postToast(getString(R.string.offline_warn));

						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			postToast(e.getMessage());
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_custom:
			String catname = layout_subscription_input.getText().toString();
			// A name must be non-empty and shorter than 4 characters: "abc" is sent, while "" and
			// "abcd" get the limit toast. isChanged is set before the request, so it stays set
			// even if the add fails.
			if (!TextUtils.isEmpty(catname) && (catname.length() < 4)) {
				isChanged = true;
				addOrCancel_Custom_Subscription(true, 0, catname);
			} else {
				ToastUtils.popUpToast(getString(R.string.custom_subscription_text_limit));
			}

			break;
		// Done behaves like the header's back action: it reports the result, then closes the
		// screen.
		case R.id.btn_done:
			handlerBack();
			finish();

			break;

		default:
			break;
		}

	}

	/**
	 * Sends a subscribe or unsubscribe request when a suggested category's toggle changes. The
	 * item's status is written first, so a later rebind of this row shows the new state.
	 */
	private class SelectChangeListener implements OnCheckedChangeListener {

		private int position;

		public SelectChangeListener(int position) {
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
									 boolean isChecked) {
			isChanged = true;
			// The captured position indexes sysList, and the row is bound by the suggestion
			// adapter.
			int cid = ((Category) sysList.get(position)).cid;
			((Category) sysList.get(position)).status = isChecked ? 1 : 0;
			if (isChecked) {
				addOrCancel_Suggestion_Subscription(cid, true);
			} else {
				addOrCancel_Suggestion_Subscription(cid, false);
			}
		}
	}

	@Override
	public void onRetryRequest() {
		requestSubscriptions();
	}

	@Override
	public void onBackPressed() {
		// handlerBack runs before super, because super finishes the activity, and setResult must
		// happen before finishing for the caller to receive the result.
		handlerBack();
		super.onBackPressed();
	}

	private void handlerBack() {
		if (SysUtils.isSoftKeyboardShow()) {
			SysUtils.showSoftKeyboard(layout_subscription_input, false);
		}

		// With no changes no result is set, so the caller gets the default RESULT_CANCELED.
		if (isChanged) {
			Intent data = new Intent();
			data.putExtra("isChanged", isChanged);
			setResult(Activity.RESULT_OK, data);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		connector.cancel(sessionId);
	}

	/**
	 * Handles tapping a custom category's delete icon. It captures the row position at bind time.
	 */
	private class DeleteListener implements OnClickListener {

		private int position;

		DeleteListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			isChanged = true;
			Category myCategory = (Category) myList.get(position);

			// 删除去请求
			addOrCancel_Custom_Subscription(false, myCategory.cid,
					myCategory.catname);
			// The row is removed right after the request is sent, without waiting for the reply.
			// The adapter refresh rebinds the rows, so the remaining listeners receive their
			// shifted positions.
			myList.remove(position);
			cusAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * One holder type serves both grids: the suggestion grid fills only tb_suggestion, and the
	 * custom grid fills only tv_custom and iv_delete.
	 */
	private class SubscriptionViewHolder extends CommonListViewAdapter.ViewHolder {
		ToggleButton tb_suggestion;
		TextView tv_custom;
		ImageView iv_delete;
	}

}
