/*
 * Shows one consultation question's chat between the signed-in doctor and a patient, and lets the
 * doctor reply, transfer the question, attach pictures, voice and registrations, or pick messages
 * to return. onCreate reads the intent extras and initView calls requestQuestions; the question
 * detail that comes back drives initIntroduction, which sets the layout for the current
 * CounselChatMode and starts the first QueryChatsTask. That task pages chats out of the local
 * database backwards by maxId. On a first load that finds nothing it falls back to
 * requestHistoryChat, which fetches the history from the server and stores it. After the first
 * page the activity binds MessageService and registers with its ChatConnector, whose onMessage and
 * onMessageSended callbacks append to the shared chats list. handleBackEvent turns the collected
 * state into the activity result for each mode.
 */
package com.jalmelin.anhaodoctor.activity;

import static com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode.MODE_ERROR;
import static com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode.MODE_LOADING;
import static com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode.MODE_NORMAL;
import static com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode.MODE_NO_NETWORK;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.User;
import com.jalmelin.anhaodoctor.activity.model.ChatWrapper;
import com.jalmelin.anhaodoctor.dao.impl.ChatDbOperator;
import com.jalmelin.anhaodoctor.dao.model.Chat;
import com.jalmelin.anhaodoctor.domain.CounselWrapper;
import com.jalmelin.anhaodoctor.domain.Question;
import com.jalmelin.anhaodoctor.domain.Section;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.service.ChatConnector;
import com.jalmelin.anhaodoctor.service.ChatMessageCallback;
import com.jalmelin.anhaodoctor.service.JsonOperator;
import com.jalmelin.anhaodoctor.service.MessageService;
import com.jalmelin.anhaodoctor.service.MessageService.MessageBiner;
import com.jalmelin.anhaodoctor.utils.FileUtils;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import com.jalmelin.anhaodoctor.widget.ChatEditView;
import com.jalmelin.anhaodoctor.widget.ChatEditView.ChatClickCallback;
import com.jalmelin.anhaodoctor.widget.ChatEditView.ChatEditTextOnClickCallBack;
import com.jalmelin.anhaodoctor.widget.ChatEditView.ChatUploadCallback;
import com.jalmelin.anhaodoctor.widget.ChatEditView.SendType;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorViewEventListener;
import com.jalmelin.anhaodoctor.widget.PullListView;
import com.jalmelin.anhaodoctor.widget.PullListView.OnRefreshListener;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.adapter.ChatAdapter;
import com.jalmelin.anhaodoctor.widget.dialog.ChooseSectionPopupwindow;
import com.jalmelin.anhaodoctor.widget.dialog.ChooseSectionPopupwindow.OnSectionSelectedListener;
import com.jalmelin.anhaodoctor.widget.dialog.MessageDialog;
import com.jalmelin.anhaodoctor.widget.dialog.RecordVoiceDialog;
import com.jalmelin.anhaodoctor.widget.dialog.RecordVoiceDialog.Mode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the error view's retry listener, as the ChatConnector's message callback and as the
 * ChatEditView's text, attachment and voice-record callback.
 */
public class ConsultChatActivity extends BaseActivity implements
		ErrorViewEventListener, ChatMessageCallback, ChatClickCallback {
	/**
	 * MODE_BEGIN shows the reply and transfer buttons and hides the editor, MODE_CHAT opens the
	 * editor at once, and MODE_SELECT hides the editor, shows the adapter in mode 1 and turns the
	 * header's right button into "finish", which returns the selected messages.
	 */
	public enum CounselChatMode {
		MODE_BEGIN, MODE_CHAT, MODE_SELECT
	}

	/**
	 * Request code for AddRegistrationFormActivity; the camera and the gallery use the literal
	 * codes 3 and 4.
	 */
	private final int REQUEST_ADD_REGISTATION_CODE = 6;
	/**
	 * A local page shorter than this marks the last page, and the next pull-to-refresh then shows
	 * the last-page toast.
	 */
	private final int PAGESIZE = 20;// page size for query

	/**
	 * Read from the "mode" extra and never changed afterwards.
	 */
	private CounselChatMode MODE;// current mode

	private ErrorView errorView;// error view

	private ChatEditView editView;// editview
	private ChatAdapter adapter;// adapter
	private PullListView chatView;// chat list
	private LinearLayout layout_counsel_choose,
			layout_replay_transfer;// choose operation layout,replay or transfer

	/**
	 * Synchronized because both worker threads (QueryChatsTask, the history callback) and the UI
	 * thread add to it; iteration still needs an explicit lock on the list, as in handleBackEvent.
	 */
	private List<ChatWrapper> chats;// list for store chats

	/**
	 * Question id sent with every request here and used to filter incoming and sent chats.
	 */
	private int qid;// current question id
	/**
	 * The patient's uid; it is the recipient of outgoing chats and the sender of type-1 history
	 * chats.
	 */
	private int uid;// current chat user id

	private String username;

	/**
	 * Null until the patient-detail response is parsed; the patient and case buttons do nothing
	 * while it is null.
	 */
	private Question question;// question entity for coming question

	private Section[] sectionArray;

	/**
	 * Replaced on every load because an AsyncTask can run only once; onDestroy cancels the latest
	 * one.
	 */
	private QueryChatsTask chatsTask = null;

	private RecordVoiceDialog recordVoiceDialog;// voice dialog

	private NetworkConnector connector;

	private ChatDbOperator chatDbOperator;

	/**
	 * Holds only the id of the most recently sent request, which is the one that onDestroy
	 * cancels.
	 */
	private long sessionId;

	/**
	 * Camera output file; each upload outcome deletes the file and clears this path.
	 */
	private String cacheImagePath;

	private boolean isBind = false;

	/**
	 * True until the first QueryChatsTask finishes; only that first run may fall back to the
	 * network and binds the service, and it suppresses the last-page toast.
	 */
	private boolean initFlag = true;

	/**
	 * Set when a chat of this question is received or sent; on exit it clears the unread sign and
	 * is reported back in the result.
	 */
	private boolean isChanged = false;

	/**
	 * Set by an incoming method-4 chat; the doctor's next sent chat then asks the server to reopen
	 * the question, and a successful reply clears it.
	 */
	private boolean isOver = false;

	/**
	 * Set by createChat for a method-9 chat; it stops first-reply and reopen requests and makes
	 * refreshMyAnswer false.
	 */
	private boolean isTranfer;

	// service
	private ChatConnector chatConnector;


	// current user
	private User user;

	/**
	 * Upper id bound for the next local page; Long.MAX_VALUE means nothing has been loaded yet,
	 * otherwise it holds the id of the first chat of the last loaded page.
	 */
	private long maxId = Long.MAX_VALUE;// maxid for query chat page,

	/**
	 * When true the editor stays hidden; it is set from the local database, the history, an
	 * incoming method-9 chat or a successful transfer.
	 */
	private boolean hasTranfer = false;// has transfer sign

	/**
	 * Tells onPostExecute that the network path took over, so postHistoryChats does the UI update
	 * instead.
	 */
	private boolean requestNetChat = false;// chat from net sign

	/**
	 * When false, a successful transfer also sends a method-9 transfer chat to the patient.
	 */
	private boolean isAnswer = false;// hasAnswered

	/**
	 * When true, the reply button opens the editor without asking the server first.
	 */
	private boolean messageBegin = false; // chatbegin activity

	private ChooseSectionPopupwindow popupwindow;

	/**
	 * chats and the connectors are created before initView because initView starts the request
	 * chain whose callbacks and tasks use them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consult_chat);
		setMsgDialogCancelable(false);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		Bundle bundle = getIntent().getExtras();
		qid = bundle.getInt("qid");
		uid = bundle.getInt("uid");
		username = bundle.getString("username");
		MODE = (CounselChatMode) bundle.getSerializable("mode");
		isAnswer = bundle.getBoolean("isAnswer");
		messageBegin = bundle.getBoolean("messageBegin");
		user = app.getCurrentUser();
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		chatDbOperator = new ChatDbOperator(getBaseContext());
		connector = NetworkConnector.getInstance(this);
		chats = Collections.synchronizedList(new ArrayList<ChatWrapper>());
		initView();
	}

	/**
	 * Sets up the header and looks up the views; the final requestQuestions call starts everything
	 * else, since the list content and the editor depend on the question detail.
	 */
	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		if (!TextUtils.isEmpty(username)) {
			header.setText(CommonActivityHeader.Component.TITLE, username);
		}
		header.setVisibility(CommonActivityHeader.Component.RIGHT,
				View.VISIBLE);
		if (MODE == CounselChatMode.MODE_SELECT) {
			header.setImage(CommonActivityHeader.Component.RIGHT,
					R.drawable.header_button_bg);
			header.setText(CommonActivityHeader.Component.RIGHT,
					R.string.finish);
		} else {
			header.setImage(CommonActivityHeader.Component.RIGHT,
					R.drawable.icon_people);
			header.setText(CommonActivityHeader.Component.RIGHT,
					R.string.patient);
		}
		header.setOnHeaderClickedListener(new HeaderEventListener() {

			@Override
			public void onEvent(Component c, String... arg) {
				switch (c) {
				case LEFT:
					// handleBackEvent runs before finish so the result for the calling screen is
					// already set.
					handleBackEvent();
					finish();
					break;
				case RIGHT:
					if (MODE == CounselChatMode.MODE_SELECT) {
						handleBackEvent();
						finish();
					} else {
						// The patient-detail screen needs the question's fid, so the button does
						// nothing until the detail has loaded.
						if (question != null) {
							Bundle bundle = new Bundle();
							bundle.putInt("patientuid", uid);
							bundle.putInt("qid", qid);
							bundle.putInt("patientfid", question.fid);
							bundle.putString("username", username);
							goActivity(bundle, PatientDetailActivity.class);
						}
					}
					break;
				}
			}
		}, true);

		layout_counsel_choose = (LinearLayout) findViewById(R.id.layout_counsel_choose);

		layout_replay_transfer = (LinearLayout) findViewById(R.id.layout_replay_transfer);
		errorView = (ErrorView) findViewById(R.id.activity_counselchat_errorview);
		errorView.addErrorViewEventListener(this);
		editView = (ChatEditView) findViewById(R.id.chatEditView);
		chatView = (PullListView) findViewById(R.id.counsel_chat_plv);
		requestQuestions();
	}

	/**
	 * Wires the editor and the pull-to-refresh list; the voice callbacks use recordVoiceDialog,
	 * which is created only here, in the same call that registers this activity with the editor.
	 */
	private void initSwitch() {
		editView.registeChatCallback(this);
		editView.setEditTextClickCallBack(new ChatEditTextOnClickCallBack() {

			@Override
			public void onEditTextClickListener() {
				// Opening the keyboard hides the attachment menu so the two do not stack.
				if (SysUtils.isSoftKeyboardShow()) {
					if (layout_counsel_choose.getVisibility() == View.VISIBLE) {
						layout_counsel_choose.setVisibility(View.GONE);
					}
				}
			}
		});
		recordVoiceDialog = new RecordVoiceDialog(this);
		chatView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh(boolean isTop) {
				// Only a pull at the top loads an older page.
				if (isTop) {
					loadData();
				}
			}
		});
	}

	@Override
	public void onRetryRequest() {
		requestQuestions();
	}

	private void loadData() {
		chatsTask = new QueryChatsTask();
		chatsTask.execute();
	}

	/**
	 * request question
	 * */
	public void requestQuestions() {
		// GETs /question/patientdetail/ for qid and fills question from the "data" object; the
		// callbacks reach the UI only through runOnUiThread, with failures routed to the error
		// view through ErrorViewController.
		errorView.setMode(MODE_LOADING);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("qid", qid + "");
			sessionId = connector.sendJsonRequest("GET",
					"/question/patientdetail/", params, new SessionCallback() {

						@Override
						public void validateError() {

						}

						@Override
						public void responseError(AnhaoException error) {
							runOnUiThread(new ErrorViewController(MODE_ERROR,
									error.getMessage()));

						}

						@Override
						public void responseData(String url, RequestResult data) {
							try {
								JSONObject jo = data.json.getJSONObject("data");
								question = new Question();
								question.qid = convertJsonInt(jo, "qid");
								question.departmentid = convertJsonInt(jo,
										"departmentid");
								question.departmentname = jo
										.getString("departmentname");
								question.message = jo.getString("message");
								question.doctorname = jo.getString("doctorname");
								question.over = convertJsonInt(jo, "over");
								question.doctoruid = convertJsonInt(jo,
										"doctoruid");
								question.doctorid = convertJsonInt(jo,
										"doctorid");
								question.date = jo.getString("date");
								question.age = jo.getString("age");
								question.gender = convertJsonInt(jo, "gender");
								question.fid = convertJsonInt(jo, "fid");
								question.docdateline = convertJsonLong(jo,
										"docdateline");
								// jo.getString on an array returns its JSON text, so a
								// two-character value such as "[]" counts as no pictures; any
								// other value must parse as an array, or the JSONException puts
								// the error view into error mode.
								if (jo.getString("pic").length() != 2) {
									JSONArray pics = jo.getJSONArray("pic");
									String[] picsArray = new String[pics
											.length()];
									for (int i = 0; i < pics.length(); i++)
										picsArray[i] = pics.getString(i);
									question.pic = picsArray;
								} else
									question.pic = new String[] {};
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										initIntroduction();
									}
									
								});
							} catch (JSONException e) {
								e.printStackTrace();
								runOnUiThread(new ErrorViewController(MODE_ERROR,
										e.getMessage()));
							}

						}

						@Override
						public void noNetworkError() {
							runOnUiThread(new ErrorViewController(
									MODE_NO_NETWORK, null));

						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			errorView.setMode(MODE_ERROR, e.getMessage());
		}
	}

	/**
	 * Runs on the UI thread once question is set. MODE_BEGIN skips initSwitch, so no editor
	 * callbacks are registered until a reply is allowed; MODE_SELECT sets only the refresh
	 * listener because it never calls initSwitch.
	 */
	private void initIntroduction() {
		switch (MODE) {
		case MODE_BEGIN:
			layout_replay_transfer.setVisibility(View.VISIBLE);
			editView.setVisibility(View.GONE);
			break;
		case MODE_CHAT:
			layout_replay_transfer.setVisibility(View.GONE);
			initSwitch();
			break;
		case MODE_SELECT:
			layout_replay_transfer.setVisibility(View.GONE);
			editView.setVisibility(View.GONE);
			chatView.setOnRefreshListener(new OnRefreshListener() {

				@Override
				public void onRefresh(boolean isTop) {
					if (isTop) {
						loadData();
					}
				}
			});
			break;
		}

		// The question summary is added as a list header above the chats, so it scrolls with them.
		View header = LayoutInflater.from(ConsultChatActivity.this).inflate(
				R.layout.layout_counsel_question_introduction, null);
		TextView tv_section = (TextView) header
				.findViewById(R.id.layout_intro_section);
		TextView tv_describtion = (TextView) header
				.findViewById(R.id.layout_intro_describtion);
		TextView tv_gender = (TextView) header
				.findViewById(R.id.layout_intro_gender);
		TextView tv_age = (TextView) header.findViewById(R.id.layout_intro_age);
		TextView tv_date = (TextView) header
				.findViewById(R.id.layout_intro_date);

		LinearLayout layout_picture = (LinearLayout) header
				.findViewById(R.id.layout_picture);
		SessionImageView siv1 = (SessionImageView) header
				.findViewById(R.id.layout_counsel_intro_siv1);
		SessionImageView siv2 = (SessionImageView) header
				.findViewById(R.id.layout_counsel_intro_siv2);
		SessionImageView siv3 = (SessionImageView) header
				.findViewById(R.id.layout_counsel_intro_siv3);
		SessionImageView siv4 = (SessionImageView) header
				.findViewById(R.id.layout_counsel_intro_siv4);
		// Gender 1 shows man, 2 shows woman, and any other value shows the no-sex text.
		switch (question.gender) {
		case 1:
			tv_gender.setText(R.string.man);
			break;
		case 2:
			tv_gender.setText(R.string.woman);
			break;
		default:
			tv_gender.setText(R.string.no_sex);
			break;
		}
		tv_age.setText(question.age + getString(R.string.age));
		tv_date.setText(question.date);
		tv_section.setText(getString(R.string.intro_section,
				question.departmentname));
		tv_describtion.setText(getString(R.string.intro_describtion,
				question.message));
		if (question.pic.length > 0) {
			layout_picture.setVisibility(View.VISIBLE);
			initSessionImageView(question.pic, siv1, siv2, siv3, siv4);
		} else
			layout_picture.setVisibility(View.GONE);
		chatView.addHeaderView(header);
		// Starts the first local page; the task's onPostExecute then binds the message service.
		loadData();
	}

	/**
	 * Thumbnails load from the full strings, while the picture viewer gets each string cut at its
	 * first "@", so "x@y" becomes "x".
	 */
	private void initSessionImageView(String[] picArray, SessionImageView... siv) {
		String[] paramsArray = new String[picArray.length];
		for (int i = 0; i < picArray.length; i++) {
			paramsArray[i] = picArray[i].substring(0, picArray[i].indexOf("@"));
		}
		// Each thumbnail is a fifth of the screen width.
		int width = SysUtils.getScreenSize(this)[0] / 5;
		// The cases fall through, so n pictures fill slots n-1 down to 0; for example 2 pictures
		// run case 2 and case 1, which set siv[1] and siv[0].
		switch (picArray.length) {
		case 4:
			siv[3].setVisibility(View.VISIBLE);
			siv[3].setImageURL(width, picArray[3]);
			siv[3].setOnClickListener(new PictureClickListener(paramsArray, 3));
		case 3:
			siv[2].setVisibility(View.VISIBLE);
			siv[2].setImageURL(width, picArray[2]);
			siv[2].setOnClickListener(new PictureClickListener(paramsArray, 2));
		case 2:
			siv[1].setVisibility(View.VISIBLE);
			siv[1].setImageURL(width, picArray[1]);
			siv[1].setOnClickListener(new PictureClickListener(paramsArray, 1));
		case 1:
			siv[0].setVisibility(View.VISIBLE);
			siv[0].setImageURL(width, picArray[0]);
			siv[0].setOnClickListener(new PictureClickListener(paramsArray, 0));
		}
	}

	/**
	 * The first call creates the adapter over the shared chats list and scrolls to the newest
	 * chat; later calls only refresh it, leaving the scroll position to the caller.
	 */
	private void initChats() {
		chatView.enableAppendData(false);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new ChatAdapter(this, chats);
			if (MODE == CounselChatMode.MODE_SELECT) {
				// Mode 1 is used in MODE_SELECT and mode 0 everywhere else.
				adapter.setMode(1);
			} else {
				adapter.setMode(0);
			}
			chatView.setAdapter(adapter);
			chatView.setSelection(chats.size() - 1);
		}
	}

	/**
	 * Opens the picture viewer on the whole cut-down array, starting at the tapped index.
	 */
	private class PictureClickListener implements OnClickListener {

		private int index;
		private String[] picArray;

		public PictureClickListener(String[] picArray, int index) {
			this.index = index;
			this.picArray = picArray;
		}

		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putStringArray("pics", picArray);
			bundle.putInt("index", index);
			goActivity(bundle, PictureViewerActivity.class);
		}

	}

	/**
	 * query chats from local database
	 * */
	private class QueryChatsTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * True when the query returned fewer than PAGESIZE rows, so no older rows remain.
		 */
		private boolean isLast = false;

		/**
		 * Runs on a worker thread. The loop walks the result from its end and inserts each item at
		 * index 0, so the page lands in front of the chats already shown, in the order the query
		 * returned it. Its first item's id becomes maxId for the next page; for example ids 41..60
		 * returned as 41 first set maxId to 41.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			hasTranfer = chatDbOperator.queryChatHasTransfer(qid);
			List<Chat> result = chatDbOperator.queryPageChatByQid(qid, maxId,
					PAGESIZE);
			if (result.size() < PAGESIZE)
				isLast = true;
			// Only the first load, when nothing is stored locally, fetches from the server;
			// MODE_BEGIN never does.
			if (result.size() == 0 && initFlag
					&& MODE != CounselChatMode.MODE_BEGIN) {
				requestNetChat = true;
				// Called from this worker thread, but it only starts an asynchronous request; its
				// callback later adds the chats and calls postHistoryChats.
				requestHistoryChat();
			} else
				runOnUiThread(new ErrorViewController(MODE_NORMAL, null));
			if (result.size() > 0) {
				maxId = result.get(0).id;
				for (int i = result.size() - 1; i >= 0; i--) {
					chats.add(0, new ChatWrapper(result.get(i)));
				}
			}
			return true;
		}

		/**
		 * On the UI thread. The first run binds the service, and later runs warn when the page was
		 * the last one. When the network path took over, the list and editor are left for
		 * postHistoryChats.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!initFlag) {
				if (isLast) {
					ToastUtils.popUpToast(getString(R.string.chat_last_page_warn));
				}
			} else {
				bindMessageService();
				initFlag = false;
			}
			if (!requestNetChat) {
				if (hasTranfer) {
					editView.setVisibility(View.GONE);
				} else if (MODE == CounselChatMode.MODE_CHAT) {
					editView.setVisibility(View.VISIBLE);
				}
				chatView.onRefreshComplete();
				initChats();
			}
			requestNetChat = false;
		}
	}

	/**
	 * connect the {@link MessageService}
	 * */
	private void bindMessageService() {
		// isBind turns true once bindService succeeds, so a second call does not bind again.
		if (!isBind) {
			Intent intent = new Intent(this, MessageService.class);
			// BIND_AUTO_CREATE starts the service if it is not running; the boolean returned says
			// whether the binding was requested.
			isBind = bindService(intent, conn, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * disconnect the service
	 * */
	private void unbindMessageService() {
		if (isBind)
			unbindService(conn);
	}

	/**
	 * chatConnector stays null until onServiceConnected runs; transfer checks for that before
	 * sending its chat.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			isBind = true;
			MessageBiner biner = (MessageBiner) service;
			chatConnector = biner.getMessageService().getChatConnector();
			chatConnector.addChatMessageCallback(ConsultChatActivity.this);
		}
	};

	/**
	 * take a new photos
	 * */
	protected void takePhotos() {
		// The camera writes into a file on external storage named by the current time; with
		// EXTRA_OUTPUT the image goes to that file rather than into the result, so
		// onActivityResult case 3 uploads from cacheImagePath.
		try {
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			cacheImagePath = Environment
					.getExternalStorageDirectory()
					+ File.separator
					+ System.currentTimeMillis() + ".jpg";
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(cacheImagePath)));
			startActivityForResult(intent, 3);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * choose an image from local database
	 * */
	private void chooseFromLocal() {
		// The picked image's Uri comes back in onActivityResult under request code 4.
		final Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 4);
	}

	/**
	 * handle when click replay button
	 * */
	public void onReplay(View v) {
		// With messageBegin the editor opens at once; otherwise the server is asked whether this
		// doctor may answer.
		if (messageBegin) {
			layout_replay_transfer.setVisibility(View.GONE);
			editView.setVisibility(View.VISIBLE);
			initSwitch();
		} else {
			requestIfAnswer();
		}
	}

	/**
	 * Sends qid to /question/responder/; a response with status 1 hides the reply and transfer bar
	 * and opens the editor, any other status shows its "msg" text in an error dialog.
	 */
	private void requestIfAnswer() {
		// Every callback below dismisses the loading dialog, DIALOG_LOADING_CODE.
		showLoadingDialog(R.string.loading_tip);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("qid", qid + "");
			sessionId = connector.sendJsonRequest("/question/responder/",
					params, new SessionCallback() {

						@Override
						public void validateError() {
							postDismissDialog(DIALOG_LOADING_CODE);
						}

						@Override
						public void responseError(AnhaoException error) {
							postDismissDialog(DIALOG_LOADING_CODE);
							postErrorDialog(error.getMessage());
						}

						@Override
						public void responseData(String url, RequestResult data) {
							postDismissDialog(DIALOG_LOADING_CODE);
							try {
								final JSONObject jsonObject = data.json;
								if (jsonObject.getInt("status") == 1) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											layout_replay_transfer
													.setVisibility(View.GONE);
											editView.setVisibility(View.VISIBLE);
											initSwitch();
										}
									});
								} else {
									postErrorDialog(jsonObject.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								postErrorDialog(e.getMessage());
							}
						}

						@Override
						public void noNetworkError() {
							postDismissDialog(DIALOG_LOADING_CODE);
							postErrorDialog(R.string.offline_warn);
						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			dismissDialog(DIALOG_LOADING_CODE);
			showErrorDialog(e.getMessage());
		}
	}

	/**
	 * isReplay true reports the first reply time and false asks for the question to be reopened;
	 * any successful response clears isOver.
	 */
	private void replayOrOpenQuestion(final boolean isReplay) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("qid", qid + "");
			String action;
			if (isReplay)
				action = "/question/firstreplytime/";
			else
				action = "/question/questionopen/";
			sessionId = connector.sendJsonRequest(action, params,
					new SessionCallback() {

						@Override
						public void validateError() {

						}

						@Override
						public void responseError(final AnhaoException error) {
							// A failed first-reply report shows a dialog on the top activity whose
							// OK sets the result and closes this screen; a failed reopen only
							// shows an error dialog.
							if (isReplay) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										int id = getExistDialogId();
										if (id != DIALOG_NO_CODE) {
											dismissDialog(id);
										}
										final MessageDialog errorDialog = new MessageDialog(
												AnhaoApplication.getApp()
														.getTopActivity());
										errorDialog.setMessage(error
												.getMessage());
										errorDialog.setConfirmButton(
												R.string.ok,
												new OnClickListener() {
													@Override
													public void onClick(
															View v) {
														errorDialog.dismiss();
														handleBackEvent();
														finish();
													}
												});
										errorDialog.show();
									}
								});
							} else {
								postErrorDialog(error.getMessage());
							}
						}

						@Override
						public void responseData(String url, RequestResult data) {
							isOver = false;
						}

						@Override
						public void noNetworkError() {
							postToast(R.string.offline_warn);
						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			postErrorDialog(e.getMessage());
		}
	}

	/**
	 * handle when click transfer button
	 * */

	public void onTransfer(View v) {
		// The first tap loads the sections and builds the popup; later taps reuse it, shown above
		// the reply and transfer bar.
		if (popupwindow == null) {
			requestSections();
		} else {
			popupwindow.showAtLocation(
					(View) findViewById(android.R.id.content),
					Gravity.BOTTOM, 0, layout_replay_transfer.getHeight());
		}

	}

	/**
	 * GETs /wiki/department/ with returnType 2 and builds sectionArray from the "data" array; the
	 * popup is built on the UI thread and a selection calls transfer.
	 */
	private void requestSections() {
		showLoadingDialog(R.string.loading_tip);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("returnType", "2");
			sessionId = connector.sendJsonRequest("GET",
					"/wiki/department/", params, new SessionCallback() {

						@Override
						public void validateError() {

						}

						@Override
						public void responseError(AnhaoException error) {
							postDismissDialog(DIALOG_LOADING_CODE);
							postToast(error.getMessage());
						}

						@Override
						public void responseData(String url, RequestResult data) {
							try {
								JSONArray ja = data.json.getJSONArray("data");
								sectionArray = new Section[ja.length()];
								for (int i = 0; i < ja.length(); i++) {
									JSONObject jo = ja.getJSONObject(i);
									Section section = new Section();
									section.departmentid = jo
											.getString("departmentid");
									section.departmentname = jo
											.getString("departmentname");
									sectionArray[i] = section;
								}
								postDismissDialog(DIALOG_LOADING_CODE);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										popupwindow = new ChooseSectionPopupwindow(getBaseContext());
										popupwindow.initPopupwindow(sectionArray);// 初始化下拉框
										popupwindow.setOnSectionSelectedListener(new OnSectionSelectedListener() {

											@Override
											public void onSectionSelected(
													Section section) {
												transfer(qid, section);
											}
										});
										if (!popupwindow.isShowing()) {
											popupwindow.showAtLocation(
													(View) findViewById(android.R.id.content),
													Gravity.BOTTOM, 0, layout_replay_transfer.getHeight());
										}
									}
								});

							} catch (JSONException e) {
								e.printStackTrace();
								postDismissDialog(DIALOG_LOADING_CODE);
								postToast(e.getMessage());
							}
						}

						@Override
						public void noNetworkError() {
							postDismissDialog(DIALOG_LOADING_CODE);
							postToast(R.string.offline_warn);
						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			postDismissDialog(DIALOG_LOADING_CODE);
			postToast(e.getMessage());
		}
	}

	/**
	 * POSTs the new department for qid to /question/referral/. On success it shows the tip dialog,
	 * sends a transfer chat when isAnswer is false and the service is connected, marks hasTranfer
	 * and schedules the handler to close the screen after 2000 ms.
	 */
	private void transfer(int qid, final Section section) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("qid", qid + "");
			params.put("departmentid", section.departmentid);
			params.put("departmentname", section.departmentname);
			sessionId = connector.sendJsonRequest("/question/referral/",
					params, new SessionCallback() {

						@Override
						public void validateError() {

						}

						@Override
						public void responseError(AnhaoException error) {
							postErrorDialog(error.getMessage());
						}

						@Override
						public void responseData(String url, RequestResult data) {
							String msg = getString(R.string.transfer_success_tips);
							msg = String.format(msg, section.departmentname);
							postMessageDialog(msg);
							if (!isAnswer) {
								if (chatConnector != null) {
									// Method 9 marks the chat as a transfer, and createChat also
									// sets isTranfer for it.
									sendMessage(createChat(
											getString(R.string.question_transfer),
											"", "", 0, true, 9));
								}
							}
							hasTranfer = true;
							handler.sendEmptyMessageDelayed(
									REQUEST_HANDLE_POSTDELAY, 2000);
						}

						@Override
						public void noNetworkError() {
							postToast(R.string.offline_warn);
						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			postErrorDialog(e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity, so the result has to be set first.
		handleBackEvent();
		super.onBackPressed();
	}

	/**
	 * Clears the question's unread sign when anything changed, then sets the result for the
	 * current mode.
	 */
	private void handleBackEvent() {
		if (isChanged) {
			JsonOperator.getInstance(getBaseContext()).clearUnreadSign(
					CounselWrapper.class.getName(), qid);
		}
		switch (MODE) {
		case MODE_BEGIN:
			Intent dataBegin = new Intent();
			dataBegin.putExtra("qid", qid);
			dataBegin.putExtra("isChanged", isChanged);
			setResult(RESULT_OK, dataBegin);
			break;
		case MODE_CHAT:
			Intent dataChat = new Intent();
			dataChat.putExtra("qid", qid);
			if (chats.size() > 0) {
				synchronized (chats) {
					for (ChatWrapper chatWrap : chats) {
						// isRefresh is set if any chat has from_type 2, the type createChat gives
						// the doctor's own chats.
						if (chatWrap.chat.from_type == 2) {
							dataChat.putExtra("isRefresh", true);
							break;
						}
					}
				}
			}
			// refreshMyAnswer is true only when chats exist and no transfer chat was created here.
			dataChat.putExtra("refreshMyAnswer", isTranfer || chats.size() <= 0 ? false
					: true);
			dataChat.putExtra("isChanged", isChanged);
			setResult(RESULT_OK, dataChat);
			break;
		// Returns the text of each selected chat; voice and picture chats become placeholder
		// strings, and a chat with none of the three is skipped.
		case MODE_SELECT:
			if (chats != null) {
				Intent intent = new Intent();
				ArrayList<CharSequence> msgList = new ArrayList<CharSequence>();
				synchronized (chats) {
					for (ChatWrapper w : chats) {
						if (w.isSelected) {
							if (!TextUtils.isEmpty(w.chat.message)) {
								msgList.add(w.chat.message);
							} else if (!TextUtils.isEmpty(w.chat.voice)) {
								msgList.add(getString(R.string.message_voice));
							} else if (!TextUtils.isEmpty(w.chat.pic)) {
								msgList.add(getString(R.string.message_image));
							}
						}
					}
				}
				intent.putCharSequenceArrayListExtra("chats", msgList);
				setResult(RESULT_OK, intent);
			}
			break;
		}
	}

	/**
	 * Releases the player, editor and service hooks, cancels the running page task and the most
	 * recent request.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null && adapter.isVoicePlaying()) {
			adapter.releaseVoicePlayer();
		}
		editView.close();
		if (chatConnector != null) {
			chatConnector.removeChatMessageCallback(this);
		}
		unbindMessageService();
		if (chatsTask != null) {
			chatsTask.cancel(true);
			chatsTask = null;
		}
		connector.cancel(sessionId);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3:
				// need upload picture to anhao server
				if (cacheImagePath != null) {
					editView.startUpload(
							new UploadFileCallback(SendType.IMAGE),
							SendType.IMAGE, cacheImagePath);
				}
				break;
			case 4:
				// When the Uri path is not a real file, the file path is read from the MediaStore
				// DATA column instead.
				Uri uri = data.getData();
				String img_path = uri.getPath();
				File file = new File(img_path);
				if (!file.exists()) {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor actualimagecursor = managedQuery(uri, proj, null,
							null, null);
					int column_index = actualimagecursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();
					img_path = actualimagecursor.getString(column_index);
				}
				// need upload picture to anhao server
				editView.startUpload(new UploadFileCallback(SendType.IMAGE),
						SendType.IMAGE, img_path);
				break;
			case REQUEST_ADD_REGISTATION_CODE:
				// The key "hospiatl" is read as the registration form returns it.
				boolean ifsuccess = data.getBooleanExtra("ifsuccess", false);
				if (ifsuccess) {
					String hospital = data.getStringExtra("hospiatl");
					String time = data.getStringExtra("time");
					String price = data.getStringExtra("price");
					int jid = data.getIntExtra("jid", 0);
					// The four fields are joined by commas; hospital "A", time "T", price "P" and
					// jid 12 give "A,T,P,12", sent as a method-6 chat.
					String msg = hospital + "," + time + "," + price + "," + jid;
					sendMessage(createChat(msg, "", "", 0, true, 6));
				}
				break;
			}
		}
	}

	/**
	 * create a chat
	 * 
	 * @param msg
	 *            message
	 * @param pic
	 *            photo's or image's url
	 * @param voice
	 *            voice's url
	 * @param voicelen
	 *            voice's length
	 * @return a chat instance
	 * */
	private Chat createChat(String msg, String pic, String voice, int voicelen,
			boolean specialMethod, int method) {
		// Outgoing chats go from the doctor (from_type 2) to the patient (to_type 1). Only one
		// body is kept, by priority message, then picture, then voice, so a non-empty msg drops
		// pic and voice. method stays 0 unless specialMethod is true.
		Chat chat = new Chat();
		chat.qid = qid;
		chat.from_uid = user.uid;
		chat.from_username = user.username;
		chat.to_username = username;
		chat.from_type = 2;
		chat.to_uid = uid;
		chat.to_type = 1;
		if (!TextUtils.isEmpty(msg))
			chat.message = msg;
		else if (!TextUtils.isEmpty(pic))
			chat.pic = pic;
		else if (!TextUtils.isEmpty(voice)) {
			chat.voice = voice;
			chat.voicelength = voicelen;
		}
		if (specialMethod) {
			chat.method = method;
		} else {
			chat.method = 0;
		}
		if (method == 9) {
			isTranfer = true;
		}
		return chat;
	}

	/**
	 * server method callback
	 * */
	@Override
	public void onMessage(final Chat chat) {
		// Chats for other questions are ignored. Method 4 marks the question over, and method 9
		// hides the editor and sets hasTranfer.
		if (chat.qid == qid) {
			if (chat.method == 4) {// complete
				isOver = true;
			}
			if (chat.method == 9) {// transfer
				if (editView.getVisibility() == View.VISIBLE) {
					hasTranfer = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							editView.setVisibility(View.GONE);
						}
					});
				}
			}
			// With nothing loaded yet, the first live chat's id becomes the bound for the next
			// local page.
			if (maxId == Long.MAX_VALUE) {
				maxId = chat.id;
			}
			isChanged = true;
			final ChatWrapper added = new ChatWrapper(chat);
			// The list is changed on the UI thread because the adapter reads it there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					chats.add(added);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					chatView.setSelection(chats.size() - 1);
					if (chat.method == 9) {// transfer
						if (editView.getVisibility() == View.VISIBLE) {
							editView.setVisibility(View.GONE);
						}
					}
				}
			});

		}
	}

	@Override
	public void onMessageSended(final Chat chat) {
		// Unless this screen sent a transfer, the doctor's first reply (docdateline 0) is reported
		// once, with docdateline set locally so it is not sent again, and a reply on a closed
		// question asks for it to be reopened.
		if (chat.qid == qid) {
			if (!isTranfer) {
				if (question.docdateline == 0L) {
					replayOrOpenQuestion(true);
					question.docdateline = System.currentTimeMillis();
				}
				if (isOver)
					replayOrOpenQuestion(false);
			}
			isChanged = true;
			if (maxId == Long.MAX_VALUE) {
				maxId = chat.id;
			}
			final ChatWrapper added = new ChatWrapper(chat);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					chats.add(added);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					chatView.setSelection(chats.size() - 1);
					// The editor is cleared only after the connector confirms the send.
					editView.reset();
				}
			});

		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {

	}

	@Override
	public void onError(Exception ex) {

	}

	/**
	 * Dialog 1 is shown by sendMessage when the websocket is not connected; its retry button asks
	 * the connector to reconnect.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 1:
			MessageDialog messageDialog = new MessageDialog(this);
			dialog = messageDialog;
			messageDialog.setMessage(R.string.websocket_not_connected);
			messageDialog.setConfirmButton(R.string.ok);
			messageDialog.setCancelButton(R.string.retry, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(1);
					chatConnector.reconnect();
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	// ====================HANDLE CLICK==================

	public void onTakePhotoClick(View v) {
		// Each attachment action first hides the attachment menu.
		if (layout_counsel_choose.getVisibility() == View.VISIBLE) {
			layout_counsel_choose.setVisibility(View.GONE);
		}
		if (SysUtils.isExternalStorageAvailable()) {
			takePhotos();
		} else {
			ToastUtils.popUpToast(getString(R.string.no_sdcard));
		}
	}

	public void onChooseLocalClick(View v) {
		if (layout_counsel_choose.getVisibility() == View.VISIBLE) {
			layout_counsel_choose.setVisibility(View.GONE);
		}
		chooseFromLocal();
	}

	/**
	 * 预约登记
	 * */
	public void onRegistrationClick(View v) {
		if (layout_counsel_choose.getVisibility() == View.VISIBLE) {
			layout_counsel_choose.setVisibility(View.GONE);
		}
		Bundle b = new Bundle();
		b.putInt("qid", qid);
		// The form's result returns through onActivityResult as a registration chat.
		goActivityForResult(AddRegistrationFormActivity.class,
				REQUEST_ADD_REGISTATION_CODE, b);
	}

	/**
	 * 查看病历
	 * */
	public void onAddCaseClick(View v) {
		if (layout_counsel_choose.getVisibility() == View.VISIBLE) {
			layout_counsel_choose.setVisibility(View.GONE);
		}
		// The case screen needs question.fid, so nothing happens before the detail has loaded.
		if (question != null) {
			Bundle b = new Bundle();
			b.putInt("uid", uid);
			b.putInt("fid", question.fid);
			b.putString("username", username);
			goActivity(b, PatientCaseActivity.class);
		}
	}

	/**
	 * Loaded on first use and reused afterwards.
	 */
	private Animation apper_Animation;

	@Override
	public void onCallback(SendType sendType, Object... params) {
		// IMAGE toggles the attachment menu, sliding it in when it appears; TEXT sends params[0]
		// as a plain method-0 chat.
		switch (sendType) {
		case IMAGE:
			if (layout_counsel_choose.getVisibility() == View.GONE) {
				if (apper_Animation == null) {
					apper_Animation = AnimationUtils.loadAnimation(this,
							R.anim.side_bottom_enter);
				}
				layout_counsel_choose.startAnimation(apper_Animation);
				layout_counsel_choose.setVisibility(View.VISIBLE);
			} else {
				layout_counsel_choose.setVisibility(View.GONE);
			}
			break;
		case TEXT:
			sendMessage(createChat((String) params[0], "", "", 0, false, 0));
			break;
		}
	}

	/**
	 * A send while the websocket is down shows dialog 1 on the UI thread instead of throwing.
	 */
	private void sendMessage(Chat chat) {
		try {
			chatConnector.sendMessage(chat);
		} catch (WebsocketNotConnectedException e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog(1);
				}
			});
		}
	}

	/**
	 * upload file callback
	 * */
	private class UploadFileCallback implements ChatUploadCallback {

		/**
		 * Decides whether a finished upload is sent as a voice or as a picture chat.
		 */
		public SendType sendType;
		private int seconds;

		/**
		 * seconds is optional and only used for VOICE; without it the duration stays 0.
		 */
		public UploadFileCallback(SendType sendType, int... seconds) {
			this.sendType = sendType;
			if (seconds != null && seconds.length > 0) {
				this.seconds = seconds[0];
			}
		}

		@Override
		public void onUploadSuccess(String url) {
			// The camera temp file is deleted after any successful upload, including voice,
			// whenever a path is still held.
			if (cacheImagePath != null) {
				File file = new File(cacheImagePath);
				if (file.exists()) {
					file.delete();
				}
				cacheImagePath = null;
			}
			try {
				switch (sendType) {
				case VOICE:
					String filename = recordVoiceDialog.getFileName();
					File file = new File(filename);
					if (file.exists()) {
						// The recording is renamed inside its own directory to the cache name that
						// FileUtils derives from the uploaded URL.
						file.renameTo(new File(file.getParent(), FileUtils
								.getCacheFileName(url)));
					}
					sendMessage(createChat("", "", url, seconds, false, 0));
					break;
				default:
					sendMessage(createChat("", url, "", 0, false, 0));
					break;
				}
			} catch (WebsocketNotConnectedException e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialog(1);
					}
				});
			}
		}

		@Override
		public void onUploadError(AnhaoException error) {
			if (cacheImagePath != null) {
				File file = new File(cacheImagePath);
				if (file.exists()) {
					file.delete();
				}
				cacheImagePath = null;
			}
		}

		@Override
		public void needLogin() {
			if (cacheImagePath != null) {
				File file = new File(cacheImagePath);
				if (file.exists()) {
					file.delete();
				}
				cacheImagePath = null;
			}
		}
	}

	/**
	 * Lets worker-thread callbacks set the error view through runOnUiThread.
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

	private final int REQUEST_HANDLE_POSTDELAY = 1008;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REQUEST_HANDLE_POSTDELAY:
				// If DIALOG_MESSAGE_CODE is still open it is dismissed and isTranfer goes back as
				// "isRefresh". The screen finishes either way.
				if (getExistDialogId() == DIALOG_MESSAGE_CODE) {
					// If the transfer tip dialog is still open it is dismissed and the result
					// carries isTranfer as "isRefresh"; the screen finishes either way.
					dismissDialog(DIALOG_MESSAGE_CODE);
					Intent intent = new Intent();
					intent.putExtra("isRefresh", isTranfer);
					setResult(RESULT_OK, intent);
				}
				finish();
				break;
			}
		};
	};

	// /////////////////////////////////////////////
	// Voice record callbacks////////////////
	/////////////////////////////////////////////
	@Override
	public void onVoiceOutOfRange() {
		// Shows the cancel state while the finger is outside the record area.
		recordVoiceDialog.setMode(Mode.MODE_CANCEL);
	}

	@Override
	public void onVoiceInRange() {
		recordVoiceDialog.setMode(Mode.MODE_RECORD);
	}

	@Override
	public void onVoiceStart() {
		recordVoiceDialog.startRecord();
	}

	/**
	 * Stops any playback, then stops recording; zero seconds means the recording failed and its
	 * file is deleted, otherwise the file is size-checked and uploaded with its duration.
	 */
	@Override
	public void onVoiceEnd() {
		if (adapter != null) {
			adapter.releaseVoicePlayer();
		}
		int seconds = recordVoiceDialog.stopRecord();
		String filename = recordVoiceDialog.getFileName();
		if (seconds == 0) {// record failed
			FileUtils.deleteFile(filename);
		} else {
			if (checkFileSize(1, filename)) {
				// startupload
				editView.startUpload(new UploadFileCallback(SendType.VOICE,
						seconds), SendType.VOICE, filename);
			}
		}
	}

	/**
	 * type 0 means image and any other value means voice; a missing file fails only for voice. The
	 * limit is 2097152 bytes (2 MiB), so a 3,000,000-byte voice file shows the large-voice warning
	 * and returns false.
	 */
	private boolean checkFileSize(int type, String filename) {
		File file = new File(filename);
		boolean ok = true;
		if (type != 0 && !file.exists()) {// failed
			showErrorDialog(getString(R.string.record_fail_warn));
			ok = false;
		} else if (file.length() > 2097152L) {// failed
			showErrorDialog(type == 0 ? getString(R.string.large_image_warn)
					: getString(R.string.large_voice_warn));
			ok = false;
		}
		return ok;
	}

	@Override
	public void onVoiceCancel() {
		// A cancelled recording is deleted and never uploaded.
		if (adapter != null) {
			adapter.releaseVoicePlayer();
		}
		// delete
		String filename = recordVoiceDialog.getFileName();
		FileUtils.deleteFile(filename);
		recordVoiceDialog.dismiss();
	}

	/**
	 * Finishes the network path on the UI thread in place of the skipped onPostExecute work: it
	 * shows the list and sets the editor from hasTranfer and the mode.
	 */
	private void postHistoryChats() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				errorView.setMode(MODE_NORMAL);
				initChats();
				if (hasTranfer) {
					editView.setVisibility(View.GONE);
				} else if (MODE == CounselChatMode.MODE_CHAT) {
					editView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * query chat from net
	 * */
	public void requestHistoryChat() {
		// POSTs qid to /docuser/chatdetail/; errors and no-network only toast and still show what
		// is loaded.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("qid", qid + "");
			sessionId = connector.sendJsonRequest("/docuser/chatdetail/",
					params, new SessionCallback() {

						@Override
						public void validateError() {

						}

						@Override
						public void responseError(AnhaoException error) {
							postToast(error.getMessage());
							postHistoryChats();
						}

						@Override
						public void responseData(String url, RequestResult data) {
							try {
								// owner and doctorUid both come from the signed-in user's uid.
								int owner = app.getCurrentUser().uid;
								JSONObject jsonObject = data.json
										.getJSONObject("data");
								if (jsonObject.has("chat")) {
									int doctorUid = AnhaoApplication.getApp()
											.getCurrentUser().uid;
									JSONArray chatsArray = jsonObject
											.getJSONArray("chat");
									List<ChatWrapper> list = new ArrayList<ChatWrapper>();
									List<Chat> listDB = new ArrayList<Chat>();
									for (int i = 0; i < chatsArray.length(); i++) {
										JSONObject objectChat = chatsArray
												.getJSONObject(i);
										Chat chat = new Chat();
										chat.onwer = owner;
										chat.qid = qid;
										chat.message = objectChat
												.getString("message");
										chat.pic = objectChat.getString("pic");
										chat.voice = objectChat
												.getString("voice");
										chat.voicelength = convertJsonInt(
												objectChat, "voicelength");
										chat.method = convertJsonInt(
												objectChat, "method");
										if (chat.method == 9) {
											hasTranfer = true;
										}
										chat.date = convertJsonLong(objectChat,
												"dateline");
										chat.from_username = objectChat
												.getString("username");
										int type = convertJsonInt(objectChat,
												"type");
										// Type 1 is a patient-to-doctor chat and type 2 a
										// doctor-to-patient chat; any other type leaves the uid
										// and type fields at their defaults.
										switch (type) {
										case 1:
											chat.to_type = 2;
											chat.from_type = 1;
											chat.from_uid = uid;
											chat.to_uid = doctorUid;
											break;
										case 2:
											chat.to_type = 1;
											chat.from_type = 2;
											chat.from_uid = doctorUid;
											chat.to_uid = uid;
											break;
										}
										listDB.add(chat);
										ChatWrapper wrapper = new ChatWrapper(
												chat);
										list.add(wrapper);
									}
									// Storing the history means later page loads find it in the
									// local database, which keeps dates at ten times milliseconds.
									for (Chat chat : listDB)
										chat.date *= 10;
									long[] ids = chatDbOperator.insertChats(listDB);
									// The history holds every chat, so a later page starts below it.
									if (ids != null && ids.length > 0) {
										maxId = ids[0];
									}
									// Dividing again restores the server's dateline values in the
									// in-memory chats, which share these Chat objects.
									for (Chat chat : listDB)
										chat.date /= 10;
									// Added on the callback thread; postHistoryChats then
									// refreshes the adapter on the UI thread.
									chats.addAll(list);
								}
								postHistoryChats();
							} catch (JSONException e) {
								e.printStackTrace();
								runOnUiThread(new ErrorViewController(
										MODE_ERROR, e.getMessage()));
							}
						}

						@Override
						public void noNetworkError() {
							postToast(R.string.offline_warn);
							postHistoryChats();
						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
		}
	}
}
