/*
 * Shows a paged list of appointments with pull-to-refresh at the top and load-more at the bottom,
 * and opens RegistrationDetailActivity for a tapped row. Every load goes through
 * requestRegistrations, which asks for the current page. On success it replaces or extends the
 * shared registrations list, depending on the append flag, and then builds or refreshes the
 * adapter. The inited flag decides how errors appear: before the first successful load they fill
 * the ErrorView, afterwards they show as toasts. The refresh listener and the retry handler set
 * page, append and inited before each request, and onRefreshComplete steps page back after a
 * failed bottom pull.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.Registration;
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

/**
 * 查看挂号
 *
 */
public class RegistrationActivity extends BaseActivity {
	private ErrorView errorView;
	private PullListView registrationView;
	/**
	 * Created on the first successful load and never replaced after that; it is changed only
	 * inside runOnUiThread blocks.
	 */
	private List<Object> registrations;
	private CommonListViewAdapter adapter;
	private NetworkConnector connector;
	/**
	 * 1-based page number sent with the next request.
	 */
	private int page = 1;
	/**
	 * False until one response has been parsed; while false, errors replace the list with the
	 * ErrorView.
	 */
	private boolean inited = false;
	/**
	 * True for a bottom pull, whose rows are added to the list; false for a first load or top
	 * refresh, whose rows replace it.
	 */
	private boolean append = false;
	/**
	 * Id of the latest list request, cancelled in onDestroy.
	 */
	private long sessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		connector = NetworkConnector.getInstance(this);
		initView();
		requestRegistrations();
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		errorView = (ErrorView) findViewById(R.id.activity_registration_errorview);
		errorView.addErrorViewEventListener(new ErrorView.ErrorViewEventListener() {

			@Override
			public void onRetryRequest() {
				// Retry starts over as a first load: page 1, rows replaced, loading screen shown.
				inited = false;
				append = false;
				page = 1;
				requestRegistrations();
			}
		});
		registrationView = (PullListView) findViewById(R.id.registration_ListView);
		registrationView.setOnRefreshListener(new PullListView.OnRefreshListener() {

			@Override
			public void onRefresh(boolean isTop) {
				// A top pull reloads page 1 and turns load-more back on, since a short page may
				// have turned it off. A bottom pull asks for the next page, for example from 2 to
				// 3, and appends the rows.
				if (isTop) {
					page = 1;
					append = false;
					registrationView.enableAppendData(true);
				} else {
					append = true;
					page++;
				}
				requestRegistrations();
			}
		});
		registrationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The index is position - 1, so list position 1 maps to registrations.get(0).
				if (registrations != null && registrations.size() >= 1) {
					Registration registration = (Registration) registrations
							.get(position - 1);
					Bundle bundle = new Bundle();
					bundle.putInt("jid", registration.jid);
					bundle.putInt("uid", registration.uid);
					goActivity(bundle, RegistrationDetailActivity.class);
				}
			}
		});
	}

	private void requestRegistrations() {
		// 如果还未初始化成功，显示加载中页面
		if (!inited) {
			errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
		}

		try {
			Map<String, String> params = new HashMap<String, String>();
			// The page number is sent as a decimal string, for example "3".
			params.put("page", "" + page);
			sessionId = connector.sendJsonRequest("GET", "/jiahao/list/",
					params, new SessionCallback() {

						@Override
						public void validateError() {
							// A validation error opens LoginActivity.
							goActivity(LoginActivity.class);
						}

						@Override
						public void responseError(AnhaoException e) {
							onRefreshComplete();
							if (inited) {
								postToast(e.getMessage());
							} else {
								runOnUiThread(new ErrorViewController(
										ErrorView.ErrorMode.MODE_ERROR, e
												.getMessage()));
							}
						}

						@Override
						public void responseData(String url,
								RequestResult result) {
							try {
								// Rows are parsed into a local list so the shared list is only
								// changed later, on the UI thread.
								final List<Object> items = new ArrayList<Object>();
								final JSONArray jsonArray = result.json
										.getJSONArray("data");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray
											.getJSONObject(i);
									Registration registration = new Registration();
									registration.jid = convertJsonInt(
											jsonObject, "jid");
									registration.status = convertJsonInt(
											jsonObject, "status");
									registration.fid = convertJsonInt(
											jsonObject, "fid");
									registration.uid = convertJsonInt(
											jsonObject, "uid");
									registration.gender = convertJsonInt(
											jsonObject, "gender");
									registration.appointmenttime = jsonObject
											.getString("appointmenttime");
									registration.inputtime = jsonObject
											.getString("inputtime");
									registration.patient = jsonObject
											.getString("patient");
									registration.age = jsonObject
											.getString("age");
									registration.avatar = jsonObject
											.getString("avatar");
									items.add(registration);
								}
								// Set before the UI update runs, so any error from here on shows
								// as a toast.
								inited = true;
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// The first successful load creates a synchronized list.
										if (registrations == null) {
											registrations = Collections
													.synchronizedList(new ArrayList<Object>());
										}
										if (!append) {
											registrations.clear();
										}
										registrations.addAll(items);
										errorView
												.setMode(ErrorView.ErrorMode.MODE_NORMAL);
										// 不足一页时不再加载更多
										if (jsonArray.length() < 20) {
											// Fewer than 20 rows in a response turns load-more
											// off; for example, 13 rows on page 3 end bottom pulls
											// until the next top refresh.
											registrationView
													.enableAppendData(false);
										}
										// If the list is still empty after merging, the no-data
										// screen is shown; otherwise initRegistration shows the
										// rows and ends the refresh animation.
										if (registrations.size() < 1) {
											errorView
													.setMode(ErrorView.ErrorMode.MODE_NO_DATA);
										} else {
											initRegistration();
										}
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
								// Parsing failed: onRefreshComplete undoes the page step of a
								// bottom pull, and the error shows as a toast or on the error
								// screen.
								onRefreshComplete();
								if (inited) {
									postToast(R.string.response_error);
								} else {
									runOnUiThread(new ErrorViewController(
											ErrorView.ErrorMode.MODE_ERROR,
											getString(R.string.response_error)));
								}
							}
						}

						@Override
						public void noNetworkError() {
							onRefreshComplete();
							if (inited) {
								postToast(R.string.offline_warn);
							} else {
								runOnUiThread(new ErrorViewController(
										ErrorView.ErrorMode.MODE_NO_NETWORK, null));
							}
						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			onRefreshComplete();
			if (inited) {
				ToastUtils.popUpToast(e.getMessage());
			} else {
				// A send failure is caught on the calling thread, so the ErrorView is set
				// directly, without runOnUiThread.
				errorView
						.setMode(com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode.MODE_ERROR,
								e.getMessage());
			}
		}
	}

	/**
	 * Ends the pull animation, then creates the adapter on the first call with the shared list;
	 * later calls only tell it the data has changed.
	 */
	private void initRegistration() {
		registrationView.onRefreshComplete();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new CommonListViewAdapter(getBaseContext(),
					R.layout.layout_registration_item, registrations,
					new CommonListViewAdapter.LineCreator() {
						// Label strings and drawables are loaded in initView each time a row view
						// is created, and initData reuses them for that row.
						private String registration_time;
						private String accept;
						private String deal;
						private String cancel;
						private Drawable drawable_accept;
						private Drawable drawable_deal;
						private Drawable drawable_cancel;
						private Drawable drawable_man;
						private Drawable drawable_woman;
						private Drawable drawable_no_sex;
						private String age;

						private RegistrationViewHolder viewHolder;
						private Registration registration;

						@Override
						public CommonListViewAdapter.ViewHolder initView(View convertView) {
							viewHolder = new RegistrationViewHolder();
							viewHolder.siv_header = (SessionImageView) convertView
									.findViewById(R.id.layout_registration_header);
							viewHolder.tv_name = (TextView) convertView
									.findViewById(R.id.layout_registration_username);
							viewHolder.tv_age = (TextView) convertView
									.findViewById(R.id.layout_registration_age);
							viewHolder.iv_gender = (ImageView) convertView
									.findViewById(R.id.layout_registration_gender);
							viewHolder.tv_message = (TextView) convertView
									.findViewById(R.id.layout_registration_message);
							viewHolder.tv_time = (TextView) convertView
									.findViewById(R.id.layout_registration_time);
							viewHolder.tv_accept = (TextView) convertView
									.findViewById(R.id.layout_registration_accept);
							registration_time = getString(R.string.registration_time);
							accept = getString(R.string.registration_accept);
							deal = getString(R.string.registration_deal);
							cancel = getString(R.string.registration_cancle);
							Resources resources = getResources();
							drawable_accept = resources
									.getDrawable(R.drawable.icon_assign);
							drawable_deal = resources
									.getDrawable(R.drawable.yellow_button_default);
							drawable_cancel = resources
									.getDrawable(R.drawable.grey_button_default_bg);
							drawable_man = resources
									.getDrawable(R.drawable.icon_specify_head_boy);
							drawable_woman = resources
									.getDrawable(R.drawable.icon_specify_head_girl);
							drawable_no_sex = resources
									.getDrawable(R.drawable.icon_specify_head_no_sex);
							age = getString(R.string.age);
							return viewHolder;
						}

						@Override
						public void initData(int position,
								CommonListViewAdapter.ViewHolder data_holder, Object data_item) {
							// The adapter passes back the holder made in initView and the list
							// item for this position.
							viewHolder = (RegistrationViewHolder) data_holder;
							registration = (Registration) data_item;

							viewHolder.siv_header
									.setImageURL(registration.avatar);
							viewHolder.tv_name.setText(registration.patient
									.trim());
							viewHolder.tv_age.setText(registration.age.trim()
									+ age);
							// Gender 1 shows the male icon, 2 the female icon, and any other value
							// the neutral icon.
							switch (registration.gender) {
							case 1:
								viewHolder.iv_gender
										.setImageDrawable(drawable_man);
								break;
							case 2:
								viewHolder.iv_gender
										.setImageDrawable(drawable_woman);
								break;
							default:
								viewHolder.iv_gender
										.setImageDrawable(drawable_no_sex);
								break;
							}
							viewHolder.tv_message
									.setText(registration_time.trim()
											+ registration.appointmenttime);
							viewHolder.tv_time
									.setText(registration.inputtime.trim());

							// Status 0 shows the deal label on yellow, 1 the accept label with its
							// icon, and 2 the cancel label on grey. Any other value leaves the
							// label's text and background as they were.
							switch (registration.status) {
							case 0:
								viewHolder.tv_accept
										.setBackgroundDrawable(drawable_deal);
								viewHolder.tv_accept.setText(deal);
								break;
							case 1:
								viewHolder.tv_accept
										.setBackgroundDrawable(drawable_accept);
								viewHolder.tv_accept.setText(accept);
								break;
							case 2:
								viewHolder.tv_accept
										.setBackgroundDrawable(drawable_cancel);
								viewHolder.tv_accept.setText(cancel);
								break;
							default:
								break;
							}
						}
					});
			registrationView.setAdapter(adapter);
		}
	}

	private void onRefreshComplete() {
		// Posted to the UI thread so that page and the list view change there, whichever thread
		// the callback runs on.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A bottom pull that did not load gives its page number back so it is asked for
				// again.
				if (append) {
					page--;
				}
				// Stops the pull animation whether or not the load succeeded.
				registrationView.onRefreshComplete();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the latest list request when the screen is destroyed.
		connector.cancel(sessionId);
	}

	/**
	 * Carries an error mode and message so the ErrorView update can be posted with runOnUiThread;
	 * the no-network case passes a null message.
	 */
	private class ErrorViewController implements Runnable {
		private ErrorView.ErrorMode mode;
		private String msg;

		public ErrorViewController(ErrorView.ErrorMode mode, String msg) {
			this.mode = mode;
			this.msg = msg;
		}

		@Override
		public void run() {
			errorView.setMode(mode, msg);
		}
	}

	/**
	 * Holds the row views found once in initView, so initData can fill a row without looking them
	 * up again.
	 */
	private class RegistrationViewHolder extends CommonListViewAdapter.ViewHolder {

		private SessionImageView siv_header;
		private TextView tv_name;
		private TextView tv_age;
		private ImageView iv_gender;
		private TextView tv_message;
		private TextView tv_time;
		private TextView tv_accept;

	}
}
