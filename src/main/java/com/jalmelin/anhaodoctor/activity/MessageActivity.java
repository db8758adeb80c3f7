package com.jalmelin.anhaodoctor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.ChatWrapper;
import com.jalmelin.anhaodoctor.domain.CounselWrapper;
import com.jalmelin.anhaodoctor.domain.NewsWrapper;
import com.jalmelin.anhaodoctor.domain.RegisterWrapper;
import com.jalmelin.anhaodoctor.domain.SystemWrapper;
import com.jalmelin.anhaodoctor.service.JsonOperator;
import com.jalmelin.anhaodoctor.utils.FileUtils;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.LineCreator;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.ViewHolder;
import com.jalmelin.anhaodoctor.widget.dialog.MessageDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

/**
 * 消息界面
 * 
 */
public class MessageActivity extends BaseActivity implements
		ErrorView.ErrorViewEventListener {

	private ErrorView errorView;

	private ListView messageList;
	private CommonListViewAdapter adapter;

	private LoadDataTask loadDataTask;
	private JsonOperator jsonOperator;

	/**
	 * 聊天列表 请求码
	 */
	private final int REQUEST_CHAT_LIST = 1;

	private final int REQUEST_COUNSEL = 2;

	/**
	 * 缓存的消息
	 */
	private List<Object> messages = Collections
			.synchronizedList(new ArrayList<Object>());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		this.jsonOperator = JsonOperator.getInstance(MessageActivity.this);

		initView();
		loadData();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setVisibility(CommonActivityHeader.Component.RIGHT,
				View.VISIBLE);
		header.setVisibility(CommonActivityHeader.Component.LEFT,
				View.GONE);

		header.setImage(CommonActivityHeader.Component.RIGHT,
						R.drawable.icon_sign);
		header.setText(CommonActivityHeader.Component.RIGHT, R.string.contacts);

		header.setOnHeaderClickedListener(new HeaderEventListener() {

			@Override
			public void onEvent(Component component, String... args) {
				switch (component) {

				case RIGHT:
					goActivity(ContactsActivity.class);
					break;
					
				default:
					break;
				}
			}
			
		}, true);

		messageList = (ListView) findViewById(R.id.activity_message_listview);
		messageList.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

		errorView = (ErrorView) findViewById(R.id.activity_message_errorview);
		errorView.addErrorViewEventListener(this);

		messageList
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Object obj = messages.get(position);
						String clzzName;
						int qid = 0;

						if (obj instanceof NewsWrapper) {

							goActivity(SubscriptionActivity.class);
							clzzName = NewsWrapper.class.getName();
							((NewsWrapper) obj).missCount = 0;
							adapter.notifyDataSetChanged();

						} else if (obj instanceof SystemWrapper) {

							goActivity(SystemMessageActivity.class);
							clzzName = SystemWrapper.class.getName();
							((SystemWrapper) obj).missCount = 0;
							adapter.notifyDataSetChanged();

						} else if (obj instanceof CounselWrapper) {

							CounselWrapper counsel = (CounselWrapper) obj;

							clzzName = CounselWrapper.class.getName();
							qid = counsel.chat.qid;
							counsel.missCount = 0;
							adapter.notifyDataSetChanged();

							Bundle extras = new Bundle();
							extras.putInt("qid", counsel.chat.qid);

							if (counsel.chat.from_type == 2) {
								extras.putInt("uid", counsel.chat.to_uid);
							} else {
								extras.putInt("uid", counsel.chat.from_uid);
							}
							extras
									.putString("username",
											counsel.chat.from_username);

							// 若会话开始信息产生，指定会话开始模式
							if (counsel.chat.method == 3) {
								extras.putSerializable("mode",
										ConsultChatActivity.CounselChatMode.MODE_BEGIN);
								extras.putBoolean("messageBegin", true);
							} else {
								extras.putSerializable("mode",
										ConsultChatActivity.CounselChatMode.MODE_CHAT);
							}
							goActivityForResult(ConsultChatActivity.class,
									REQUEST_COUNSEL, extras);

						} else if (obj instanceof ChatWrapper) {

							goActivityForResult(PeerMessageActivity.class,
									REQUEST_CHAT_LIST);

							clzzName = ChatWrapper.class.getName();
							((ChatWrapper) obj).missCount = 0;
							adapter.notifyDataSetChanged();

						} else {
							clzzName = RegisterWrapper.class.getName();
							goActivity(RegistrationActivity.class);
						}
						ClearUnreadSignTask task = new ClearUnreadSignTask(
								clzzName, qid);
						task.execute();
					}
				});

		messageList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						boolean result = true;

						// 排除非会话情况
						if (position < 4) {
							result = false;
						} else {
							CounselWrapper counselWrapper = (CounselWrapper) messages
									.get(position);
							Bundle args = new Bundle();
							args.putSerializable(
									"counselWrapper",
									counselWrapper);

							showDialog(1,
									args);
						}

						return result;
					}
				});

	}

	private void loadData() {

		if (loadDataTask != null) {
			loadDataTask.cancel(true);
		}
		loadDataTask = new LoadDataTask();
		loadDataTask.execute();
	}

	/**
	 * 重新加载消息
	 */
	public synchronized void refleshNotfication() {
		loadData();
	}

	private boolean inited = false;

	/**
	 * 初始化消息列表
	 */
	private synchronized void initMessages() {

		// 如果adapter对象存在，则直接刷新视图
		if (adapter != null) {

			adapter.notifyDataSetChanged();

		} else {

			// 如果adapter对象不存在，则新建
			adapter = new CommonListViewAdapter(getBaseContext(),
					R.layout.layout_message_listview_item, messages,
					new LineCreator() {

						private MessageViewHolder viewHolder;
						private String subNoMessage;
						private String chatNoMessage;
						private String anhaoNoMessage;
						private String regNoMessage;
						private String counselNoMessage;

						private NewsWrapper news;
						private ChatWrapper chat;
						private SystemWrapper system;
						private RegisterWrapper register;
						private CounselWrapper counsel;

						@Override
						public ViewHolder initView(View container) {
							viewHolder = new MessageViewHolder();
							viewHolder.icon = (SessionImageView) container
									.findViewById(R.id.layout_message_listview_item_icon);
							viewHolder.tip = (TextView) container
									.findViewById(R.id.layout_message_listview_item_tip);
							viewHolder.title = (TextView) container
									.findViewById(R.id.layout_message_listview_item_title);

							viewHolder.datetime = (TextView) container
									.findViewById(R.id.layout_message_listview_item_datetime);

							viewHolder.message = (TextView) container
									.findViewById(R.id.layout_message_listview_item_message);

							subNoMessage = getString(R.string.no_subscription_msg);
							chatNoMessage = getString(R.string.no_chat);
							anhaoNoMessage = getString(R.string.no_system_msg);
							regNoMessage = getString(R.string.no_registration_message);
							counselNoMessage = getString(R.string.no_counsel);

							return viewHolder;
						}

						@Override
						public void initData(int position,
								ViewHolder holder, Object item) {

							viewHolder = (MessageViewHolder) holder;

							if (item instanceof NewsWrapper) {

								news = (NewsWrapper) item;

								viewHolder.icon
										.setImageResource(R.drawable.icon_message_subscription);

								viewHolder.icon.setTag(null);

								if (news.missCount > 0) {
									viewHolder.tip.setVisibility(View.VISIBLE);
									setMessageTipText(viewHolder.tip,
											news.missCount);
								} else {
									viewHolder.tip.setVisibility(View.GONE);
								}

								viewHolder.title
										.setText(R.string.my_subscription);

								viewHolder.datetime
										.setText(
												news.news.dateline == null ? ""
														: SysUtils
																.tranTime((Long
																		.valueOf(news.news.dateline) * 1000)));

								viewHolder.message
										.setText(
												news.news.title == null ? subNoMessage
														: SysUtils
																.trim(news.news.title));

							} else if (item instanceof ChatWrapper) {

								chat = (ChatWrapper) item;

								viewHolder.icon
										.setImageResource(
												R.drawable.icon_message_chat);
								viewHolder.icon
										.setTag(null);

								if (chat.missCount > 0) {
									viewHolder.tip.setVisibility(View.VISIBLE);
									setMessageTipText(viewHolder.tip,
											chat.missCount);
								} else {
									viewHolder.tip.setVisibility(View.GONE);
								}

								viewHolder.title
										.setText(R.string.peer_communication);

								viewHolder.datetime
										.setText(
												chat.chat.date == 0 ? ""
														: SysUtils
																.getStandardDate(chat.chat.date));

								viewHolder.message
										.setText(
												chat.chat.message == null ? chatNoMessage
														: chat.chat.message);

							} else if (item instanceof SystemWrapper) {

								system = (SystemWrapper) item;

								viewHolder.icon
										.setImageResource(
												R.drawable.icon_message_system);
								viewHolder.icon
										.setTag(null);

								if (system.missCount > 0) {
									viewHolder.tip.setVisibility(View.VISIBLE);
									setMessageTipText(viewHolder.tip,
											system.missCount);
								} else {
									viewHolder.tip.setVisibility(View.GONE);
								}

								viewHolder.title
										.setText(R.string.anhao_message);

								viewHolder.datetime
										.setText(
												system.system.dateline == null ? ""
														: SysUtils
																.tranTime((Long
																		.valueOf(system.system.dateline) * 1000)));

								viewHolder.message
										.setText(
												system.system.message == null ? anhaoNoMessage
														: system.system.message);

							} else if (item instanceof RegisterWrapper) {

								register = (RegisterWrapper) item;

								viewHolder.title
										.setText(R.string.register_consultation);
								viewHolder.icon
										.setImageResource(
												R.drawable.icon_message_registration);
								viewHolder.icon
										.setTag(null);

								viewHolder.title
										.setText(
												R.string.register_consultation);

								if (register.missCount > 0) {
									viewHolder.tip.setVisibility(View.VISIBLE);
									setMessageTipText(viewHolder.tip,
											register.missCount);
								} else {
									viewHolder.tip.setVisibility(View.GONE);
								}

								viewHolder.datetime
										.setText(
												register.chat.date == 0 ? ""
														: SysUtils
																.getStandardDate(register.chat.date));

								viewHolder.message
										.setText(
												register.chat.message == null ? regNoMessage
														: register.chat.message);

							} else if (item instanceof CounselWrapper) {

								counsel = (CounselWrapper) item;

								int picUid = 0;
								if (counsel.chat.from_type == 2) {
									picUid = counsel.chat.to_uid;
								} else {
									picUid = counsel.chat.from_uid;
								}

								viewHolder.icon.setImageURL(FileUtils
										.getHeadImageById(picUid));

								if (counsel.missCount > 0) {
									viewHolder.tip.setVisibility(View.VISIBLE);
									setMessageTipText(viewHolder.tip,
											counsel.missCount);
								} else {
									viewHolder.tip.setVisibility(View.GONE);
								}

								viewHolder.title
										.setText(counsel.chat.from_username);

								viewHolder.datetime
										.setText(
												counsel.chat == null ? ""
														: SysUtils
																.getStandardDate(counsel.chat.date));

								viewHolder.message
										.setText(
												counsel.chat == null ? counselNoMessage
														: counsel.chat.message);
							}
						}
					});

			messageList.setAdapter(adapter);

		}
	}

	private class MessageViewHolder extends ViewHolder {

		public SessionImageView icon;
		public TextView tip;
		public TextView title;
		public TextView message;
		public TextView datetime;
	}

	public void setMessageTipText(TextView msgTips, int msgNum) {
		if (msgNum < 100) {
			msgTips.setText(msgNum + "");
		} else {
			msgTips.setText("99+");
		}
	}

	public void restoreFromCache(List<Object> notficationCache) {

		this.messages = new ArrayList<Object>();
		this.messages.addAll(notficationCache);
		initMessages();
	}

	/**
	 * 加载数据线程
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

		private List<Object> queryList;

		private boolean canceled = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!inited) {
				errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean error = false;

			try {
				if (queryList == null) {
					queryList = new ArrayList<Object>();
				}

				List<Object> values = jsonOperator.getNotfications();

				// 前4项为固定的通知类别，其余为按时间排序的咨询会话
				List<Object> stateList = new ArrayList<Object>();
				stateList.addAll(values.subList(0, 4));

				List<Object> sortList = new ArrayList<Object>();
				for (int i = 4; i < values.size(); i++) {
					sortList.add(values.get(i));
				}

				if (sortList.size() > 1) {
					Collections.sort(sortList, new MyComparator());
				}

				queryList.clear();
				queryList.addAll(stateList);
				queryList.addAll(sortList);

			} catch (JSONException e) {
				e.printStackTrace();
				error = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				error = true;
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}

			return error;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// 如果第一次加载，则恢复正常状态
			if (!inited) {
				errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
				inited = true;
			}

			loadDataTask = null;

			// 如果任务没有被取消，并且执行结果正常，则更新数据列表视图
			if (!canceled && !result) {
				messages.clear();
				messages.addAll(queryList);
				if (messages.size() > 0) {
					initMessages();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			this.canceled = true;
		}
	}

	/**
	 * 自定义排序比较器，按时间倒序
	 * 
	 * 
	 */
	private class MyComparator implements Comparator<Object> {

		@Override
		public int compare(Object obj1, Object obj2) {
			long date1 = ((CounselWrapper) obj1).chat.date;
			long date2 = ((CounselWrapper) obj2).chat.date;
			return date2 > date1 ? 1 : (date2 < date1 ? -1 : 0);
		}
	}

	public class ClearUnreadSignTask extends AsyncTask<Void, Void, Void> {

		private int qid;
		private String clzzName;

		ClearUnreadSignTask(String clzzName, int qid) {
			this.clzzName = clzzName;
			this.qid = qid;
		}

		@Override
		protected Void doInBackground(Void... params) {

			jsonOperator.clearUnreadSign(clzzName, qid);

			return null;
		}
	}

	@Override
	public void onRetryRequest() {

		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 重新加载消息
		refleshNotfication();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (loadDataTask != null) {
			loadDataTask.cancel(true);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		switch (id) {
		case 1: {

			CounselWrapper counselWrapper = (CounselWrapper) args
					.getSerializable("counselWrapper");
			MessageDialog dlg = (MessageDialog) dialog;

			dlg.setConfirmButton(R.string.ok, new DeleteListener(dialog,
					counselWrapper));

			break;
		}
		default:
			break;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		Dialog dialog;
		switch (id) {
		case 1: {

			CounselWrapper counselWrapper = (CounselWrapper) args
					.getSerializable("counselWrapper");
			MessageDialog messageDialog = new MessageDialog(this);
			dialog = messageDialog;

			messageDialog.setTitle(R.string.reminder);
			messageDialog.setMessage(R.string.delete_counsel_alert);

			messageDialog.setConfirmButton(R.string.ok, new DeleteListener(
					dialog, counselWrapper));

			messageDialog.setCancelButton(R.string.cancel);

			break;
		}
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}

		return dialog;
	}

	private class DeleteListener implements View.OnClickListener {

		private Dialog dialog;
		private CounselWrapper counselWrapper;

		public DeleteListener(Dialog dialog, CounselWrapper counselWrapper) {
			this.dialog = dialog;
			this.counselWrapper = counselWrapper;
		}

		@Override
		public void onClick(View v) {

			// 删除单条咨询
			messages.remove(counselWrapper);
			jsonOperator.deleteCounsel(counselWrapper);
			adapter.notifyDataSetChanged();
			dialog.dismiss();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case REQUEST_CHAT_LIST: {
				boolean isChange = data.getExtras().getBoolean("isChanged");

				if (isChange) {
					ClearUnreadSignTask task = new ClearUnreadSignTask(
							ChatWrapper.class.getName(), 0);
					task.execute();
					loadData();
				}
				break;
			}

			case REQUEST_COUNSEL:
				boolean isChanged = data.getExtras().getBoolean("isChanged");
				
				if (isChanged) {
					ClearUnreadSignTask task = new ClearUnreadSignTask(
							CounselWrapper.class.getName(),
							data.getIntExtra("qid", 0));
					task.execute();
					loadData();
				}

				break;
			}
		}
	}

}
