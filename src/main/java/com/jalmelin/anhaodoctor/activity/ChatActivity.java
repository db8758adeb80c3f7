/*
 * Shows a conversation with one other user, named by the intent's "username" and "uid" extras,
 * combining stored history and live traffic in one shared list of ChatWrapper objects that the
 * adapter displays. onCreate runs QueryChatsTask, which reads history in pages of 20 using maxId
 * as the bound. The first completed query binds MessageService, and its connection registers this
 * activity as the connector's message callback; pulling the list down from the top loads older
 * pages. Text is sent straight through the connector, while images and voice clips are uploaded
 * through ChatEditView first and then sent as a URL. In mode 1 the input bar is hidden, and
 * leaving the screen returns the selected messages as text.
 */
package com.jalmelin.anhaodoctor.activity;

import android.app.Activity;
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
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.User;
import com.jalmelin.anhaodoctor.activity.model.ChatWrapper;
import com.jalmelin.anhaodoctor.dao.impl.ChatDbOperator;
import com.jalmelin.anhaodoctor.dao.impl.ChatSnapshotDbOperator;
import com.jalmelin.anhaodoctor.dao.model.Chat;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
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
import com.jalmelin.anhaodoctor.widget.ChatEditView.ChatEditTextOnClickCallBack;
import com.jalmelin.anhaodoctor.widget.ChatEditView.ChatUploadCallback;
import com.jalmelin.anhaodoctor.widget.ChatEditView.SendType;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;
import com.jalmelin.anhaodoctor.widget.PullListView;
import com.jalmelin.anhaodoctor.widget.PullListView.OnRefreshListener;
import com.jalmelin.anhaodoctor.widget.adapter.ChatAdapter;
import com.jalmelin.anhaodoctor.widget.dialog.MessageDialog;
import com.jalmelin.anhaodoctor.widget.dialog.RecordVoiceDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives live message events from the connector and input events from the chat edit view.
 */
public class ChatActivity extends BaseActivity implements ChatMessageCallback, ChatEditView.ChatClickCallback {

	/**
	 * 聊天/转发页面
	 * Chat/Forward Activity
	 */
	
	private ChatEditView editView;
	private PullListView chatView;
	private ChatAdapter adapter;
	private String othername;
	private int otherId;
	private User user;
	private RecordVoiceDialog recordVoiceDialog;

	private String cacheImagePath;
	private LinearLayout layout_chat_choose;
	private List<ChatWrapper> chats;
	/**
	 * Number of rows asked for per history query; a shorter result marks the oldest page.
	 */
	private final int PAGESIZE = 20;
	private ChatDbOperator chatDbOperator;
	private QueryChatsTask chatsTask = null;
	
	/**
	 * Bound passed to each history query. Long.MAX_VALUE means no page has set it yet; after that
	 * it holds the id of element 0 of the latest page. The live-message callbacks also set it from
	 * their first message while it is still unset.
	 */
	private long maxId = Long.MAX_VALUE;
	
	private boolean isBind = false;
	/**
	 * Stays true until the first history query finishes; that finish binds the service instead of
	 * showing the last-page toast.
	 */
	private boolean initFlag = true;
	/**
	 * Set when a message from the other user arrives; it drives the mode 0 result and the unread
	 * clearing in onDestroy.
	 */
	private boolean isChanged = false;
	
	/**
	 * 0 is normal chat and 1 is selection mode, read from the optional "mode" extra; any other
	 * value takes the non-1 branches.
	 */
	private int mode = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_chat);
		chatDbOperator = new ChatDbOperator(getBaseContext());
		// Resizes the layout when the keyboard opens, so the list and input bar stay above it.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		user = app.getCurrentUser();
		initView();
		loadData();
	}
	
	/**
	 * Does nothing when logged out; each call starts a fresh task and replaces the chatsTask
	 * reference.
	 */
	private void loadData() {
		if(app.isLogin()){
			chatsTask = new QueryChatsTask();
			chatsTask.execute();
		}
	}

	private void initView() {
		// The intent must carry extras, or this line throws; getInt returns 0 when "uid" is
		// absent.
		Bundle extras = getIntent().getExtras();
		othername = extras.getString("username");
		otherId = extras.getInt("uid");
		if(extras.containsKey("mode"))	mode = extras.getInt("mode");
		
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		chatView = (PullListView) findViewById(R.id.activity_chat_listview);
		editView = (ChatEditView) findViewById(R.id.activity_chat_chatview);
		layout_chat_choose = (LinearLayout) findViewById(R.id.layout_chat_choose);
		
		// In selection mode no input callbacks are registered and recordVoiceDialog stays null, so
		// the voice callbacks are only reached in the other mode.
		if(mode == 1) {
			header.setVisibility(Component.RIGHT, View.VISIBLE);
			header.setImage(Component.RIGHT, R.drawable.header_button_bg);
			header.setText(Component.RIGHT, R.string.finish);
			editView.setVisibility(View.GONE);
		} else {
			header.setVisibility(Component.RIGHT, View.VISIBLE);
			header.setImage(Component.RIGHT, R.drawable.icon_people);
			header.setText(Component.RIGHT, R.string.contacts);
			editView.registeChatCallback(this);
			editView.setEditTextClickCallBack(new ChatEditTextOnClickCallBack() {
				@Override
				public void onEditTextClickListener() {
					if(SysUtils.isSoftKeyboardShow() && layout_chat_choose.getVisibility() == View.VISIBLE)
						layout_chat_choose.setVisibility(View.GONE);
				}
			});
			recordVoiceDialog = new RecordVoiceDialog(this);
		}

		// The title is set only for a non-empty name that is not the literal text "null".
		if (!TextUtils.isEmpty(othername) && !"null".equals(othername))
			header.setTitle(othername);
		header.setOnHeaderClickedListener(new HeaderEventListener() {
			@Override
			public void onEvent(Component c, String... args) {
				switch (c) {
				case LEFT:
					// The result must be set before finish() so the caller receives it.
					handleBackEvent();
					finish();
					break;

				case RIGHT:
					if(mode == 1) {
						handleBackEvent();
						finish();
					} else {
						Bundle extras = new Bundle();
						extras.putString("from", ChatActivity.class.getName());
						extras.putInt("doctoruid", otherId);
						goActivity(extras, PeerDetailActivity.class);
					}
					break;
				}
			}
		}, true);

		chatView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(boolean isTop) {
				// Only a pull at the top loads older history; bottom pulls are ignored.
				if(isTop){
					loadData();
				}
			}
		});
	}

	/**
	 * The camera writes to a timestamped .jpg at the external storage root. The path stays in
	 * cacheImagePath for onActivityResult and is deleted after the upload ends. If no camera app
	 * exists, the error is printed and nothing else happens.
	 */
	protected void takePhotos() {
		try {
			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			cacheImagePath = Environment.getExternalStorageDirectory()
					+ File.separator + System.currentTimeMillis() + ".jpg";
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(cacheImagePath)));
			// request code 3: camera capture
			startActivityForResult(cameraIntent, 3);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public void onBackPressed(){
		handleBackEvent();
		super.onBackPressed();
	}
	
	/**
	 * Only sets the result; callers finish the activity. Mode 0 reports otherId only when new
	 * messages arrived. Mode 1 adds one entry per selected wrapper: its text, else the voice
	 * label, else the image label. For example, selected ["hi", a voice clip] gives ["hi", voice
	 * label], and a selected chat with all three fields empty adds nothing.
	 */
	private void handleBackEvent() {
		switch(mode) {
		case 0:
			if(isChanged) {
				Intent intent = new Intent();
				intent.putExtra("otherId", otherId);
				setResult(Activity.RESULT_OK, intent);
			}
			break;
		case 1:
			// chats is null until the history task has run, and then no result is set.
			if(chats != null) {
				Intent intent = new Intent();
				ArrayList<CharSequence> msgList = new ArrayList<CharSequence>();
				for(ChatWrapper w : chats) {
					if(w.isSelected) {
						if(!TextUtils.isEmpty(w.chat.message)) msgList.add(w.chat.message);
						else if(!TextUtils.isEmpty(w.chat.voice)) msgList.add(getString(R.string.message_voice));
						else if(!TextUtils.isEmpty(w.chat.pic)) msgList.add(getString(R.string.message_image));
					}
				}
				intent.putCharSequenceArrayListExtra("chats", msgList);
				setResult(Activity.RESULT_OK, intent);
			}
			
			break;
		default:
			break;
		}
    }
	
	private void chooseFromLocal() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// request code 4: pick a local image
		startActivityForResult(intent, 4);
	}

	/**
	 * Bottom appending is turned off on every call. The first call builds the adapter over the
	 * shared chats list and scrolls to the end; later calls only notify it, since the adapter
	 * already holds that same list.
	 */
	private void initChats() {
		chatView.enableAppendData(false);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new ChatAdapter(this, chats, 0);
			adapter.setMode(mode);
			chatView.setAdapter(adapter);
			chatView.setSelection(chats.size());
		}
	}
	
	private ChatConnector chatConnector;
	private void bindMessageService() {
		if (!isBind) {
			Intent intent = new Intent(this, MessageService.class);
			// BIND_AUTO_CREATE starts the service if needed; the connector arrives later, in conn.
			bindService(intent, conn, Context.BIND_AUTO_CREATE);
		}
	}

	private void unbindMessageService() {
		if (isBind)
			unbindService(conn);
	}

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires the service to return a MessageBiner. Registering here makes
			// onMessage and onMessageSended fire; onDestroy removes the callback before unbinding.
			isBind = true;
			MessageBiner binder = (MessageBiner) service;
			chatConnector = binder.getMessageService().getChatConnector();
			chatConnector.addChatMessageCallback(ChatActivity.this);
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Voice playback and the edit view are released before the connector callback is dropped
		// and the service is unbound.
		if(adapter != null && adapter.isVoicePlaying()) adapter.releaseVoicePlayer();
		editView.close();
		if(chatConnector != null) chatConnector.removeChatMessageCallback(this);
		unbindMessageService();
		if(chatsTask != null) {
			chatsTask.cancel(true);
			chatsTask = null;
		}
		// Unread markers are cleared only when messages from the other user arrived while this
		// screen was open.
		if(isChanged) {
			ClearUnreadSignTask clearUnreadSignTask = new ClearUnreadSignTask(ChatWrapper.class.getName());
			clearUnreadSignTask.execute();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 3:
				// The camera saved to cacheImagePath, so that path is uploaded rather than
				// anything from data.
				if (cacheImagePath != null) {
					editView.startUpload(
							new UploadFileCallback(SendType.IMAGE),
							ChatEditView.SendType.IMAGE, cacheImagePath);
				}
				break;
			case 4:
				// The picked URI's path is used when it names an existing file. Otherwise the
				// MediaStore DATA column is queried for the real file path.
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

				editView.startUpload(
						new UploadFileCallback(SendType.IMAGE),
						ChatEditView.SendType.IMAGE, img_path);
				break;
			}
		}
	}
	
	/**
	 * One instance serves each upload. sendType picks the message shape, and the optional varargs
	 * give the voice length in seconds, which defaults to 0.
	 */
	private class UploadFileCallback implements ChatUploadCallback {

		public SendType sendType;
		private int seconds;
		
		public UploadFileCallback(SendType sendType, int... seconds) {
			this.sendType = sendType;
			if(seconds != null && seconds.length > 0) {
				this.seconds = seconds[0];
			}
		}

		@Override
		public void onUploadSuccess(String url) {
			// A pending camera capture file is deleted on every outcome, so it never outlives its
			// upload.
			if (cacheImagePath != null) {
				File file = new File(cacheImagePath);
				if (file.exists()) {
					file.delete();
				}
				cacheImagePath = null;
			}
			try{
				switch(sendType) {
				case VOICE:
					// The local recording is renamed to the cache name FileUtils derives from the
					// uploaded URL. The voice message then carries the URL and its length.
					String filename = recordVoiceDialog.getFileName();
					File file = new File(filename);
					if(file.exists()) {
						file.renameTo(new File(file.getParent(), FileUtils.getCacheFileName(url)));
					}
					sendMessage(createChat("", "", url, seconds));
					break;
				default:
					// Every non-voice upload is sent as a picture URL.
					sendMessage(createChat("", url, "", 0));
					break;
				}
			} catch(final WebsocketNotConnectedException e) {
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
		public void onUploadError(AnhaoException e) {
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
	 * Exactly one of message, pic or voice is set, in that order of priority. qid -2 is one of the
	 * two qid values onMessage accepts, and both type fields are set to 2.
	 */
	private Chat createChat(String msg, String pic, String voice, int voicelen) {
		Chat chat = new Chat();
		chat.qid = -2;
		chat.from_uid = user.uid;
		chat.from_username = user.username;
		chat.to_username = othername;
		chat.from_type = 2;
		chat.to_uid = otherId;
		chat.to_type = 2;
		if (!TextUtils.isEmpty(msg))
			chat.message = msg;
		else if (!TextUtils.isEmpty(pic))
			chat.pic = pic;
		else if(!TextUtils.isEmpty(voice)) {
			chat.voice = voice;
			chat.voicelength = voicelen;
		}
		return chat;
	}

	@Override
	public void onMessage(Chat chat) {
		// Runs on the connector's thread. Only messages with qid 0 or -2 from otherId are shown.
		// For example, from_uid equal to otherId with qid 0 is appended, while qid 7 is dropped.
		// The list change is posted to the UI thread, where the adapter reads it.
		if((chat.qid == 0 
				|| chat.qid == -2)
				&& chat.from_uid == otherId) {
			// maxId is taken from this message only while no history page has set it.
			if(maxId == Long.MAX_VALUE) maxId = chat.id;
			isChanged = true;
			final ChatWrapper added = new ChatWrapper(chat);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					chats.add(added);
					adapter.notifyDataSetChanged();
					chatView.setSelection(chats.size() - 1);
				}
			});
		}
	}
	
	@Override
	public void onMessageSended(Chat chat) {
		if(maxId == Long.MAX_VALUE) maxId = chat.id;
		final ChatWrapper added = new ChatWrapper(chat);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chats.add(added);
				adapter.notifyDataSetChanged();
				chatView.setSelection(chats.size() - 1);
				editView.reset();
			}
		});
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {}

	@Override
	public void onError(Exception ex) {}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		// dialog 1: websocket not connected
		case 1:
			// Dialog 1 offers OK to dismiss and Retry, which asks the connector to reconnect.
			MessageDialog mdialog = new MessageDialog(this);
			mdialog.setMessage(R.string.websocket_not_connected);
			mdialog.setConfirmButton(R.string.ok);
			mdialog.setCancelButton(R.string.retry, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(1);
					chatConnector.reconnect();
				}
			});
			dialog = mdialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	public void onTakePhotoClick(View v) {
		// The chooser panel is hidden before the picker or camera opens.
		if(layout_chat_choose.getVisibility() == View.VISIBLE)
			layout_chat_choose.setVisibility(View.GONE);
		// The camera is launched only when external storage is available, since the capture file
		// is written there.
		if(SysUtils.isExternalStorageAvailable())
			takePhotos();
		else
			ToastUtils.popUpToast(getString(R.string.no_sdcard));
	}
	public void onChooseLocalClick(View v) {
		if(layout_chat_choose.getVisibility() == View.VISIBLE)
			layout_chat_choose.setVisibility(View.GONE);
		chooseFromLocal();
	}
	
	private Animation apper_Animation;
	@Override
	public void onCallback(SendType type, Object... data) {
		switch (type) {
		case IMAGE:
			if (layout_chat_choose.getVisibility() == View.GONE) {
				if (apper_Animation == null) {
					apper_Animation = AnimationUtils.loadAnimation(this,
							R.anim.side_bottom_enter);
				}
				layout_chat_choose.startAnimation(apper_Animation);
				layout_chat_choose.setVisibility(View.VISIBLE);
			} else {
				layout_chat_choose.setVisibility(View.GONE);
			}
			break;
		case TEXT:
			sendMessage(createChat((String) data[0], "", "", 0));
			break;
		}
	}
	
	/**
	 * A not-connected send opens dialog 1 on the UI thread instead of failing.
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
	
	@Override
	public void onVoiceOutOfRange() {
		recordVoiceDialog.setMode(RecordVoiceDialog.Mode.MODE_CANCEL);
	}

	@Override
	public void onVoiceInRange() {
		recordVoiceDialog.setMode(RecordVoiceDialog.Mode.MODE_RECORD);
	}

	@Override
	public void onVoiceStart() {
		recordVoiceDialog.startRecord();
	}

	@Override
	public void onVoiceEnd() {
		// Playback stops before recording ends. A zero-second clip is deleted; any other clip is
		// size-checked and then uploaded with its length.
		adapter.releaseVoicePlayer();
		int seconds = recordVoiceDialog.stopRecord();
		String filename = recordVoiceDialog.getFileName();
		if(seconds == 0) {
			FileUtils.deleteFile(filename);
		} else {
			if(checkFileSize(1, filename)) {
				editView.startUpload(new UploadFileCallback(SendType.VOICE, seconds), SendType.VOICE, filename);
			}
		}
	}
	
	/**
	 * type 0 means image and anything else means voice. A missing voice file fails with the record
	 * warning, and files over 2097152 bytes fail with the matching size warning. For example, a
	 * 3,000,000-byte voice file shows the voice warning and returns false. A missing image has
	 * length 0 and passes.
	 */
	private boolean checkFileSize(int type, String filename) {
		boolean ok = true;
		File file = new File(filename);
		if(type != 0 && !file.exists()) {
			showErrorDialog(getString(R.string.record_fail_warn));
			ok = false;
		} else if(file.length() > 2097152L) { // 2 MB limit
			showErrorDialog(type == 0 ? getString(R.string.large_image_warn) : getString(R.string.large_voice_warn));
			ok = false;
		}
		return ok;
	}
	
	@Override
	public void onVoiceCancel() { 
		// Cancelling stops playback, deletes the partial recording and closes the dialog.
		adapter.releaseVoicePlayer();
		String filename = recordVoiceDialog.getFileName();
		FileUtils.deleteFile(filename);
		recordVoiceDialog.dismiss();
	}
	
	/**
	 * Clears, off the UI thread, the unread sign stored under the given class name and the
	 * snapshot unread marker for otherId.
	 */
	public class ClearUnreadSignTask extends AsyncTask<Void, Void, Void> {
		
		private String clzzName;
		
		ClearUnreadSignTask(String clzzName) {
			this.clzzName = clzzName;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			JsonOperator jsonOperator = JsonOperator.getInstance(getBaseContext());
			jsonOperator.clearUnreadSign(clzzName);
			ChatSnapshotDbOperator dbOperator = new ChatSnapshotDbOperator(getBaseContext());
			dbOperator.clearUnreadChatSignByUid(otherId);
			return null;
		}
		
	} 

	private class QueryChatsTask extends AsyncTask<Void, Void, Boolean> {

		private boolean isLast = false;
		private List<Chat> page = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			// The shared list is created on the first run.
			if (chats == null)
				chats = new ArrayList<ChatWrapper>();
			List<Chat> result = chatDbOperator.queryPageChatByUid(otherId, maxId, PAGESIZE);
			// For example, 13 rows with PAGESIZE 20 marks the oldest page.
			if (result.size() < PAGESIZE)
				isLast = true;
			if (result.size() > 0) {
				// Element 0's id becomes the bound for the next, older query.
				maxId = result.get(0).id;
				page = result;
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The first completion binds the service; later completions show a toast when the
			// oldest page was reached.
			if(!initFlag)
			{
				if (isLast){
					ToastUtils.popUpToast(getString(R.string.chat_last_page_warn));
				}
			}else{
				bindMessageService();
				initFlag = false;
			}
			if (page != null) {
				// Inserting at index 0 while walking backward keeps the page's order and places it
				// ahead of existing items. For example, [D] with page [A,B,C] inserts C, then B,
				// then A, giving [A,B,C,D].
				for (int i = page.size() - 1; i >= 0; i--) {
					chats.add(0, new ChatWrapper(page.get(i)));
				}
			}
			// The refresh indicator stops before the adapter is refreshed.
			chatView.onRefreshComplete();
			initChats();
		}
	}
}
