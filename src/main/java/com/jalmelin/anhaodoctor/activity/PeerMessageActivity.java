package com.jalmelin.anhaodoctor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.dao.impl.ChatDbOperator;
import com.jalmelin.anhaodoctor.dao.impl.ChatSnapshotDbOperator;
import com.jalmelin.anhaodoctor.dao.model.Chat;
import com.jalmelin.anhaodoctor.dao.model.ChatSnapshot;
import com.jalmelin.anhaodoctor.service.ChatConnector;
import com.jalmelin.anhaodoctor.service.ChatMessageCallback;
import com.jalmelin.anhaodoctor.service.JsonOperator;
import com.jalmelin.anhaodoctor.service.MessageService;
import com.jalmelin.anhaodoctor.service.MessageService.MessageBiner;
import com.jalmelin.anhaodoctor.utils.FileUtils;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorViewEventListener;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.LineCreator;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.ViewHolder;
import com.jalmelin.anhaodoctor.widget.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话列表界面
 * <p>列表项的点击、长按等操作由{@link #initView()}方法设定。
 */
public class PeerMessageActivity extends BaseActivity implements ChatMessageCallback{
	private QueryChatsTask chatsTask;
	private List<Object> snapshots;
	private CommonListViewAdapter adapter;
	private ChatSnapshotDbOperator db;
	private ListView messageView;
	private ErrorView errorView;
	private ChatConnector chatConnector;
	private MessageService messageService;
	private Chat cacheChat;
	
	private boolean isBind = false;
	
	private boolean isEmpty = false;
	private boolean isChanged = false;
	private boolean isPause = false;
	private int lastChatUid = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_peer_message);
		db = new ChatSnapshotDbOperator(this);
		initView();
		loadData();
	}
	
	private void initView(){
		this.header = (CommonActivityHeader)findViewById(R.id.common_activity_header);
		messageView = (ListView) findViewById(R.id.activity_peer_message_listview);
		messageView.setOverScrollMode(View.OVER_SCROLL_NEVER);	//Disable overScroll glow
		errorView = (ErrorView) findViewById(R.id.activity_peer_message_errorview);
		
		this.header.setOnHeaderClickedListener(new HeaderEventListener() {
			@Override
			public void onEvent(Component comp, String... arg) {
				switch (comp) {
				case LEFT:
					if (isChanged){
						Intent data = new Intent();
						data.putExtra("isEmpty", isEmpty);
						setResult(Activity.RESULT_OK, data);
					}
					finish();
					break;
					
				case RIGHT:
					break;
				default:
					break;
				}
			}
		}, true);

		errorView.addErrorViewEventListener(new ErrorViewEventListener() {
			@Override
			public void onRetryRequest() {
			}
		});
		
		messageView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ChatSnapshot snapshot = (ChatSnapshot) snapshots.get(position);
				lastChatUid = snapshot.uid;
				Bundle bundle = new Bundle();
				bundle.putString("username", snapshot.username);
				bundle.putInt("uid", snapshot.uid);
				goActivityForResult(ChatActivity.class, 5, bundle);
				if (snapshot.missCount>0){
					db.clearUnreadChatSignByUid(snapshot.uid);
					snapshot.missCount = 0;
					adapter.notifyDataSetChanged();
				}
			}
		});
		messageView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ChatSnapshot snapshot = (ChatSnapshot) snapshots.get(position);
				Bundle bundle = new Bundle();
				bundle.putSerializable("snapshot", snapshot);
				showDialog(1, bundle);
				return true;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.isPause = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.isPause = true;
	}
	
	private void loadData(){
		if(app.isLogin()){
			chatsTask = new QueryChatsTask();
			chatsTask.execute();
		}
	}
	
	private void initchats(){
		if (adapter!=null){
			adapter.notifyDataSetChanged();
		}else{
			int resId = R.layout.layout_peer_message_item;
			adapter = new CommonListViewAdapter(getBaseContext(), resId, snapshots, new LineCreator() {
				private PeerViewHolder viewHolder;
				private ChatSnapshot snapshot;
				
				@Override
				public ViewHolder initView(View container) {
					viewHolder = new PeerViewHolder();
					viewHolder.header = (SessionImageView) container.findViewById(R.id.layout_peer_message_item_header);
					viewHolder.msgTip = (TextView) container.findViewById(R.id.layout_peer_message_item_msg_tip);
					viewHolder.name = (TextView) container.findViewById(R.id.layout_peer_message_item_name);
					viewHolder.time = (TextView) container.findViewById(R.id.layout_peer_message_item_time);
					viewHolder.message = (TextView) container.findViewById(R.id.layout_peer_message_item_message);
					return viewHolder;
				}
				
				@Override
				public void initData(int pos, ViewHolder holder, Object item) {
					viewHolder = (PeerViewHolder) holder;
					snapshot = (ChatSnapshot) item;
					viewHolder.header.setImageURL(FileUtils.getHeadImageById(snapshot.uid));
					viewHolder.name.setText(snapshot.username);
					viewHolder.time.setText(SysUtils.tranTime(snapshot.date));
					viewHolder.message.setText(snapshot.message);
					if (snapshot.missCount>0){
						viewHolder.msgTip.setVisibility(View.VISIBLE);
						if (snapshot.missCount < 100){
							viewHolder.msgTip.setText(snapshot.missCount+"");
						}else{
							viewHolder.msgTip.setText("99+");
						}
					}else{
						viewHolder.msgTip.setVisibility(View.GONE);
					}
				}
			});
			messageView.setAdapter(adapter);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (cacheChat != null){
			int missCount = 0;
			for(int i=0;i<snapshots.size();i++){
				ChatSnapshot item = (ChatSnapshot) snapshots.get(i);
				if (cacheChat.from_uid == item.uid){
					snapshots.remove(i);
					missCount = item.missCount;
					break;
				}
			}
			ChatSnapshot snapshot = chat2ChatSnapshot(cacheChat);
			if (lastChatUid!=-1 && lastChatUid == snapshot.uid){
				snapshot.missCount = 0;
			}else{
				snapshot.missCount += missCount;
			}
			snapshots.add(0, snapshot);
			adapter.notifyDataSetChanged();
			cacheChat = null;
		}
		lastChatUid = -1;
		if (resultCode==Activity.RESULT_OK){
			switch (requestCode) {
			case 5:
				isChanged = true;
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		if(isChanged){
			Intent data = new Intent();
			data.putExtra("isEmpty", isEmpty);
			data.putExtra("isChanged", isChanged);
			setResult(Activity.RESULT_OK, data);
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (chatsTask!=null){
			chatsTask.cancel(true);
		}
		if (chatConnector!=null){
			chatConnector.removeChatMessageCallback(this);
		}
		unbindMessageService();
	}
	
	/** 绑定消息Service，以接收新的聊天消息并更新对话列表 */
	private void bindMessageService(){
		if (!isBind){
			Intent intent = new Intent(PeerMessageActivity.this, MessageService.class);
			bindService(intent, conn, Service.BIND_AUTO_CREATE);
		}
	}
	
	private void unbindMessageService(){
		if (isBind){
			unbindService(conn);
		}
	}
	
	private ServiceConnection conn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			isBind = true;
			MessageService.MessageBiner binder = (MessageBiner) service;
			messageService = binder.getMessageService();
			chatConnector = messageService.getChatConnector();
			chatConnector.addChatMessageCallback(PeerMessageActivity.this);
		}
	};

	@Override
	public void onMessage(Chat chat) {
		handleLastChat(chat);
	}

	@Override
	public void onMessageSended(Chat chat) {
		Chat sended = new Chat();
		sended.copyOf(chat);
		sended.from_uid = sended.to_uid;
		sended.from_username = sended.to_username;
		handleLastChat(sended);
	}

	@Override
	public void onError(Exception ex) {
	}
	
	@Override
	public void onClose(int code, String reason, boolean remote) {
	}
	
	private void handleLastChat(final Chat chat){
		if (chat.qid != 0 && chat.qid != -2){
			return;
		}
		isEmpty = false;
		isChanged = true;
		if (isPause){
			cacheChat = chat;
		}else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int missCount = 0;
					for(int i=0;i<snapshots.size();i++){
						ChatSnapshot item = (ChatSnapshot) snapshots.get(i);
						if (chat.from_uid == item.uid){
							missCount = item.missCount;
							snapshots.remove(item);
							break;
						}
					}
					ChatSnapshot snapshot = chat2ChatSnapshot(chat);
					snapshot.missCount += missCount;
					snapshots.add(0,snapshot);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	private ChatSnapshot chat2ChatSnapshot(Chat chat){
		ChatSnapshot snapshot = new ChatSnapshot();
		snapshot.username = chat.from_username;
		snapshot.uid = chat.from_uid;
		if (!TextUtils.isEmpty(chat.message)){
			snapshot.message = chat.message;
		}else if(!TextUtils.isEmpty(chat.voice)){
			snapshot.message = getString(R.string.message_voice);
		}else{
			snapshot.message = getString(R.string.message_image);
		}
		snapshot.date = chat.date;
		snapshot.missCount++;
		snapshot.owner = chat.onwer;
		return snapshot;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		switch (id) {
		case 1:
			ChatSnapshot snapshot = (ChatSnapshot) args.getSerializable("snapshot");
			MessageDialog d = (MessageDialog) dialog;
			d.setConfirmButton(R.string.ok, new DeleteListener(dialog, snapshot));
			break;
		default:
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			ChatSnapshot snapshot = (ChatSnapshot) args.getSerializable("snapshot");
			dialog = new MessageDialog(this);
			MessageDialog msg = (MessageDialog) dialog;
			msg.setTitle(R.string.reminder);
			msg.setMessage(R.string.delete_chat_alert);
			msg.setConfirmButton(R.string.ok, new DeleteListener(dialog, snapshot));
			msg.setCancelButton(R.string.cancel);
			break;
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}
	
	/** 会话摘要实体对应的列表项View */
	private class PeerViewHolder extends ViewHolder{
		SessionImageView header;
		TextView message;
		TextView name;
		TextView msgTip;
		TextView time;
	}
	
	/** 加载数据库中的会话记录，并进行适当处理 */
	private class QueryChatsTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			errorView.setMode(ErrorMode.MODE_LOADING);
		}
		@Override
		protected Void doInBackground(Void... params) {
			if (snapshots==null){
				snapshots = new ArrayList<Object>();
			}
			List<ChatSnapshot> result = db.queryAllChats();
			if (result.size()>0){
				snapshots.addAll(result);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (snapshots.size()>0){
				errorView.setMode(ErrorMode.MODE_NORMAL);
				initchats();
			}else{
				errorView.setMode(ErrorMode.MODE_NO_DATA);
			}
			bindMessageService();	//在加载完数据后绑定Service
		}
	}
	
	/** 删除会话确认按钮的点击事件 */
	private class DeleteListener implements View.OnClickListener{
		private Dialog dialog;
		private ChatSnapshot snapshot;
		public DeleteListener(Dialog dialog, ChatSnapshot snapshot) {
			this.dialog = dialog;
			this.snapshot = snapshot;
		}
		@Override
		public void onClick(View v) {
			if (snapshots.size()==1){
				JsonOperator.getInstance(PeerMessageActivity.this).deleteChat();
			}
			snapshots.remove(snapshot);
			adapter.notifyDataSetChanged();
			db.deleteChatSnapshotByUid(snapshot.uid);
			new ChatDbOperator(getBaseContext()).deleteOtherChat(app.getCurrentUser().uid, snapshot.uid);
			dialog.dismiss();
		}
	}
}
