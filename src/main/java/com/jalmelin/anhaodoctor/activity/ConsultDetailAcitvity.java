/*
 * Loads one consultation by question id from "/docuser/chatdetail/" and shows it. The patient's
 * question appears as a list header, with the chat history below it. requestConsultDetail parses
 * the reply into a CounselDetail holding a Question and a list of ChatWrapper. It then builds the
 * screen on the UI thread through initCounselDetail, while ErrorView shows loading, error or
 * no-network states and can trigger a retry. When the consultation reports over == 1, a header
 * button posts the approval to "/docuser/agreedoctor/". MyChatAdapter draws end notices,
 * other-party rows and own rows, and lets at most one voice message play at a time. onDestroy
 * cancels the latest request and stops playback.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.model.ChatWrapper;
import com.jalmelin.anhaodoctor.dao.model.Chat;
import com.jalmelin.anhaodoctor.domain.CounselDetail;
import com.jalmelin.anhaodoctor.domain.Question;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.FileUtils;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorViewEventListener;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.VoicePlayView;
import com.jalmelin.anhaodoctor.widget.VoicePlayView.VoicePlayerListener;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultDetailAcitvity extends BaseActivity implements ErrorViewEventListener{
	private ErrorView errorView;
	/**
	 * Question id from the launching intent (0 if absent), sent as "qid" by both requests.
	 */
	private int qid;
	/**
	 * Handle of the most recent request; approveDoctor overwrites it, so onDestroy cancels only
	 * whichever request was sent last.
	 */
	private long sessionId;
	private NetworkConnector connector;
	private CounselDetail counselDetail;
	private ListView consultListView;
	private MyChatAdapter adapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consult_detail);
		connector=NetworkConnector.getInstance(getBaseContext());
		qid=getIntent().getIntExtra("qid", 0);
		initView();
		setListeners();
		requestConsultDetail();
	}
	
	/**
	 * 初始化视图
	 */
	private void initView() {
		header=(CommonActivityHeader) findViewById(R.id.common_activity_header);
		consultListView=(ListView) findViewById(R.id.activity_consult_detail_listview);
		consultListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    	errorView=(ErrorView) findViewById(R.id.activity_consult_detail_errorview);
	}
	
	/**
	 * 设置监听
	 */
	private void setListeners() {
		errorView.addErrorViewEventListener(this);
	}
	
	private void requestConsultDetail() {
    	// Loading stays shown until a callback switches the mode; callbacks change views only
    	// inside runOnUiThread.
    	errorView.setMode(ErrorMode.MODE_LOADING);
    	try {
			Map<String, String> params=new HashMap<String, String>();
			params.put("qid", qid+"");
			sessionId=connector.sendJsonRequest("/docuser/chatdetail/", params, new SessionCallback() {
				
				@Override
				public void responseError(final AnhaoException e) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							errorView.setMode(ErrorMode.MODE_ERROR,e.getMessage());
						}
					});
					
				}
				
				@Override
				public void responseData(String url, RequestResult result) {
					try {
						JSONObject jsonObject=result.json.getJSONObject("data");
						counselDetail=new CounselDetail();
						counselDetail.over=convertJsonInt(jsonObject, "over");
						JSONObject jsonQuestion=jsonObject.getJSONObject("question");
						Question question=new Question();
						question.departmentname=jsonQuestion.getString("departmentname");
						question.message=jsonQuestion.getString("message");
						question.pic=new String[0];
						question.gender=convertJsonInt(jsonQuestion, "gender");
						question.age=jsonQuestion.getString("age");
						question.date=jsonQuestion.getString("date");
						question.uid=convertJsonInt(jsonObject, "uid");
						question.fid=convertJsonInt(jsonObject, "fid");
						counselDetail.question=question;
						if(jsonObject.has("chat")) {
							// The raw text of "chat" is checked for length 2 so an empty array
							// "[]" becomes an empty list without parsing; together with the two
							// else branches, wrappers is never null when the adapter is built.
							if (jsonObject.getString("chat").length() != 2) {
								JSONArray arrayChat = jsonObject.getJSONArray("chat");
							    counselDetail.wrappers = new ArrayList<ChatWrapper>();
								for (int i = 0; i < arrayChat.length(); i++) {
									JSONObject json = arrayChat.getJSONObject(i);
									Chat chat = new Chat();
									// Absent message, pic and voice fields become empty strings,
									// which the adapter's TextUtils.isEmpty checks read as "not a
									// text message" or "not a voice message".
									if(json.has("message")){
										chat.message = json.getString("message");
									}else{
										chat.message = "";
									}
									chat.from_type = convertJsonInt(json, "type");
									if(json.has("pic")){
										chat.pic=json.getString("pic");
									}else{
										chat.pic="";
									}
									if (json.has("voice")) {
										chat.voice = json.getString("voice");
									} else {
										chat.voice = "";
									}
									// voicelength is assigned only when present, otherwise the
									// Chat keeps its field's default.
									if (json.has("voicelength")) {
										chat.voicelength = convertJsonInt(json,
												"voicelength");
									}
									chat.from_uid = convertJsonInt(json, "uid");
									chat.date = convertJsonLong(json, "dateline");
									ChatWrapper wrapper = new ChatWrapper(chat);
									counselDetail.wrappers.add(wrapper);
								}
							}else{
								counselDetail.wrappers=new ArrayList<ChatWrapper>();
							}
						}else{
							counselDetail.wrappers=new ArrayList<ChatWrapper>();
						}
						// Parsing runs in the callback; only the view update is posted, so
						// counselDetail is fully built before initCounselDetail reads it.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								errorView.setMode(ErrorMode.MODE_NORMAL);
								initCounselDetail();
							}
						});
						
					} catch (final JSONException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// A malformed reply shows the error state with the parse message,
								// from which the user can retry.
								errorView.setMode(ErrorMode.MODE_ERROR,e.getMessage());
							}
						});
					}
				}
				
				@Override
				public void noNetworkError() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							errorView.setMode(ErrorMode.MODE_NO_NETWORK);
						}
					});
					
				}
				
				@Override
				public void validateError() {
					
				}
				
			});
		} catch (AnhaoException e) {
			e.printStackTrace();
			// A send failure arrives here synchronously, so the view is updated directly instead
			// of through runOnUiThread.
			errorView.setMode(ErrorMode.MODE_ERROR,e.getMessage());
		}
    }

	private void initCounselDetail() {
		//over为1时显示认可按钮
		if(counselDetail.over==1){
			header.setVisibility(Component.RIGHT, View.VISIBLE);
			header.setImage(Component.RIGHT,R.drawable.header_button_bg);
			header.setText(Component.RIGHT, R.string.approve);
			header.setOnHeaderClickedListener(new HeaderEventListener() {
				
				@Override
				public void onEvent(Component c, String... arg) {
					// The listener ignores which component was clicked, so any header event sends
					// the approval.
					approveDoctor();
				}
			});
		}
		// The question summary is inflated as a list header, so it scrolls together with the chat
		// rows instead of staying fixed.
		View view=LayoutInflater.from(this).inflate(R.layout.layout_counsel_question_introduction, null);
		TextView tv_section=(TextView) view.findViewById(R.id.layout_intro_section);
		TextView tv_describtion=(TextView) view.findViewById(R.id.layout_intro_describtion);
		TextView tv_gender=(TextView) view.findViewById(R.id.layout_intro_gender);
		TextView tv_age=(TextView) view.findViewById(R.id.layout_intro_age);
		TextView tv_date=(TextView) view.findViewById(R.id.layout_intro_date);
		LinearLayout layout_picture=(LinearLayout) view.findViewById(R.id.layout_picture);
		// Gender code 1 shows man and 2 shows woman; any other value, including 0, shows the
		// no-sex text.
		switch(counselDetail.question.gender){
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
        // The age string gets the localized age suffix appended, e.g. "30" plus the suffix.
        tv_age.setText(counselDetail.question.age + ConsultDetailAcitvity.this.getString(R.string.age));
        tv_date.setText(counselDetail.question.date);
        //隐藏科室
        tv_section.setVisibility(View.GONE);
        tv_describtion.setText(counselDetail.question.message);
        layout_picture.setVisibility(View.GONE);
        // The header is added before setAdapter, so it is in place when the adapter is attached.
        consultListView.addHeaderView(view);
        adapter=new MyChatAdapter(counselDetail.wrappers,this);
        consultListView.setAdapter(adapter);
	}

	private void approveDoctor() {
		try {
			Map<String, String> params=new HashMap<String, String>();
			params.put("qid", qid+"");
			// Success posts a dialog with the approval message; server errors and no network only
			// post toasts, leaving the screen as it is.
			sessionId=connector.sendJsonRequest("/docuser/agreedoctor/",params, new SessionCallback() {
				
				@Override
				public void responseError(AnhaoException e) {
					postToast(e.getMessage());
				}
				
				@Override
				public void responseData(String url, RequestResult result) {
					postErrorDialog(R.string.approve_success);
				}
				
				@Override
				public void noNetworkError() {
					postToast(R.string.offline_warn);
				}
				
				@Override
				public void validateError() {
					
				}
			});
		} catch (AnhaoException e) {
			e.printStackTrace();
			postToast(e.getMessage());
		}
	}

	@Override
	public void onRetryRequest() {
		// Triggered from ErrorView after a failed load, and repeats the whole load from the
		// loading state.
		requestConsultDetail();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Playback is released only when a voice is still playing; a player that already stopped
		// needs no release.
		connector.cancel(sessionId);
		if (adapter!=null&&adapter.isVoicePlaying()) {
			adapter.releaseVoicePlayer();
		}
	}
	
	/**
	 * Binds ChatWrapper rows to recycled chat item views. Voice playback is driven by each
	 * wrapper's canPlay flag: a click updates the flags and rebinds the list, and binding starts
	 * or stops each player.
	 */
	private class MyChatAdapter extends BaseAdapter {

		private List<ChatWrapper> data;
		private LayoutInflater inflater;
		/**
		 * holder and wrapper are shared adapter fields overwritten on every getView call; the init
		 * methods receive them as parameters, and the click listeners capture their own final
		 * wrapper.
		 */
		private ChatViewHolder holder;
		private ChatWrapper wrapper;
		private final int OTHER_COLOR = Color.parseColor("#7f7f7f");
		private final int SELF_COLOR = Color.parseColor("#ffffff");
		/**
		 * Last player that started playback, kept so the activity can stop it in onDestroy.
		 */
		private VoicePlayView cachePlayView = null;

		public MyChatAdapter(List<ChatWrapper> data, Context context) {
			this.data = data;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row looks up all child views once and stores them in the tag; a recycled row
			// reuses the stored holder, so every init method must reset the visibility it relies
			// on.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_chat_item, null);
				holder = new ChatViewHolder();
				holder.otherImg = (SessionImageView) convertView
						.findViewById(R.id.layout_chat_item_other_header);
				holder.message = (TextView) convertView
						.findViewById(R.id.layout_chat_item_message);
				holder.player = (VoicePlayView) convertView
						.findViewById(R.id.layout_chat_item_voice);
				holder.selfImg = (SessionImageView) convertView
						.findViewById(R.id.layout_chat_item_self_header);
				holder.time = (TextView) convertView
						.findViewById(R.id.layout_chat_item_time);
				holder.msgContent = (LinearLayout) convertView
						.findViewById(R.id.layout_chat_item_msg_content);
				holder.timeContent = (LinearLayout) convertView
						.findViewById(R.id.layout_chat_item_time_content);
				holder.timeRowContent=(TableRow) convertView.findViewById(R.id.layout_chat_item_time_tabrow_content);
				holder.endContent = (TableRow) convertView
						.findViewById(R.id.layout_chat_item_end_content);
				holder.endMessage = (TextView) convertView
						.findViewById(R.id.layout_chat_item_end_message);
				holder.endDate = (TextView) convertView
						.findViewById(R.id.layout_chat_item_end_date);
				convertView.setTag(holder);
			} else {
				holder = (ChatViewHolder) convertView.getTag();
			}
			wrapper = data.get(position);
			if (wrapper != null) {
				// Chats with method 4 or 5 are drawn as end notices whatever their sender;
				// otherwise from_type 1 is the other party and any other value is drawn as self.
				if (wrapper.chat.method == 4 || wrapper.chat.method == 5) {
					initEnd(holder, wrapper);
				} else {
					if (wrapper.chat.from_type == 1) {
						// 对方
						initOther(holder, wrapper);
					} else {
						// 自己
						initSelf(holder, wrapper);
					}
				}
			}
			return convertView;
		}

		/**
		 * End rows hide both avatars, the bubble and the time row, showing only the end message
		 * and its formatted date.
		 */
		private void initEnd(ChatViewHolder holder, ChatWrapper wrapper) {
			holder.otherImg.setVisibility(View.GONE);
			holder.msgContent.setVisibility(View.GONE);
			holder.selfImg.setVisibility(View.GONE);
			holder.timeContent.setVisibility(View.GONE);
			holder.timeRowContent.setVisibility(View.GONE);
			holder.endContent.setVisibility(View.VISIBLE);
			holder.endMessage.setText(wrapper.chat.message);
			holder.endDate.setText(SysUtils.tranTime(wrapper.chat.date));
		}

		private void initOther(ChatViewHolder holder, final ChatWrapper wrapper) {
			holder.endContent.setVisibility(View.GONE);
			holder.msgContent.setVisibility(View.VISIBLE);
			holder.timeContent.setVisibility(View.VISIBLE);
			holder.timeRowContent.setVisibility(View.VISIBLE);
			holder.otherImg.setVisibility(View.GONE);
			// The self avatar is INVISIBLE, not GONE, so it still takes up its space.
			holder.selfImg.setVisibility(View.INVISIBLE);
			holder.time.setBackgroundResource(R.drawable.chat_time_other_bg);
			holder.time.setText(SysUtils.tranTime(wrapper.chat.date));
			holder.msgContent.setGravity(Gravity.LEFT);
			holder.timeContent.setGravity(Gravity.LEFT);
			if (!TextUtils.isEmpty(wrapper.chat.message)) {
				// 文字消息
				holder.message.setVisibility(View.VISIBLE);
				holder.player.setVisibility(View.GONE);
				holder.message.setBackgroundResource(R.drawable.chat_other_bubble_detail);
				holder.message.setTextColor(OTHER_COLOR);
				holder.message.setText(wrapper.chat.message);
			} else if (!TextUtils.isEmpty(wrapper.chat.voice)) {
				// 语音消息
				holder.message.setVisibility(View.GONE);
				holder.player.setBackgroundResource(R.drawable.chat_other_bubble);
				holder.player.setRole(VoicePlayView.ChatRole.OTHER);
				holder.player.setVisibility(View.VISIBLE);
				// Shows the length followed by a double quote mark, e.g. voicelength 12 shows 12".
				holder.player.setText(wrapper.chat.voicelength + "\"");
				holder.player.setTextColor(OTHER_COLOR);
				holder.player.registeListener(new PlayerListener(wrapper));
				
				// Clicking flips canPlay on this wrapper and clears it on all others, then
				// rebinds. Tapping a playing row sets it false, so the rebind stops it; tapping
				// another row starts that one and stops the rest.
				holder.player.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ChatWrapper c=null;
						for (int i = 0; i < data.size(); i++) {
							c=data.get(i);
							if (wrapper==c) {
								c.canPlay=!c.canPlay;
							}else {
								c.canPlay=false;
							}
						}
						notifyDataSetChanged();
					}
				});
				
				if (wrapper.canPlay) {
					// The isPlaying check keeps a rebind of the already playing row from
					// restarting it from the beginning.
					if (!holder.player.isPlaying()) {
						holder.player.setUrl(wrapper.chat.voice);
						holder.player.startPlay();
						cachePlayView = holder.player;
					}
				}else{
					holder.player.stopPlay();
				}
			} else {
				holder.message.setVisibility(View.GONE);
				holder.player.setVisibility(View.GONE);
			}
		}

		private void initSelf(ChatViewHolder holder, final ChatWrapper wrapper) {
			holder.endContent.setVisibility(View.GONE);
			holder.msgContent.setVisibility(View.VISIBLE);
			holder.timeContent.setVisibility(View.VISIBLE);
			holder.timeRowContent.setVisibility(View.VISIBLE);
			holder.otherImg.setVisibility(View.INVISIBLE);
			holder.selfImg.setVisibility(View.VISIBLE);
			// Tapping the own avatar opens PeerDetailActivity with this screen's class name and
			// the sender's uid as "doctoruid".
			holder.selfImg.setOnClickListener(new OnHeadClickedListener(wrapper.chat.from_uid));
			holder.selfImg.setImageURL(FileUtils.getHeadImageById(wrapper.chat.from_uid));
			holder.time.setBackgroundResource(R.drawable.chat_time_self_bg);
			holder.time.setText(SysUtils.tranTime(wrapper.chat.date));
			holder.msgContent.setGravity(Gravity.RIGHT);
			holder.timeContent.setGravity(Gravity.RIGHT);
			if (!TextUtils.isEmpty(wrapper.chat.message)) {
				// 文字消息
				holder.message.setVisibility(View.VISIBLE);
				holder.player.setVisibility(View.GONE);
				holder.message.setText(wrapper.chat.message);
				holder.message.setTextColor(SELF_COLOR);
				holder.message.setBackgroundResource(R.drawable.chat_self_bubble);
			} else if (!TextUtils.isEmpty(wrapper.chat.voice)) {
				// 语音消息
				holder.message.setVisibility(View.GONE);
				holder.player.setRole(VoicePlayView.ChatRole.SELF);
				holder.player.setVisibility(View.VISIBLE);
				holder.player.setText(wrapper.chat.voicelength + "\"");
				holder.player.registeListener(new PlayerListener(wrapper));
				holder.player.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ChatWrapper c=null;
						for (int i = 0; i < data.size(); i++) {
							c=data.get(i);
							if (wrapper==c) {
								c.canPlay=!c.canPlay;
							}else {
								c.canPlay=false;
							}
						}
						notifyDataSetChanged();
					}
				});
				holder.player.setTextColor(SELF_COLOR);
				holder.player
						.setBackgroundResource(R.drawable.chat_self_bubble);
				
				if (wrapper.canPlay) {
					if (!holder.player.isPlaying()) {
						holder.player.setUrl(wrapper.chat.voice);
						holder.player.startPlay();
						cachePlayView = holder.player;
					}
				}else{
					holder.player.stopPlay();
				}
			} else {
				holder.message.setVisibility(View.GONE);
				holder.player.setVisibility(View.GONE);
			}
		}
		
		/**
		 * 判断是否正在播放语音
		 */
		public boolean isVoicePlaying() {
			// True only while the remembered player reports playing; false before any playback has
			// started.
			return cachePlayView != null && cachePlayView.isPlaying();
		}
		
		/**
		 * 释放播放器
		 */
		public void releaseVoicePlayer() {
			// Stops the remembered player and forgets it, so a second call does nothing.
			if (cachePlayView != null) {
				cachePlayView.stopPlay();
				cachePlayView = null;
			}
		}
		
		private class OnHeadClickedListener implements OnClickListener{

			private int uid;
			
			public OnHeadClickedListener(int uid) {
				this.uid = uid;
			}
			
			@Override
			public void onClick(View v) {
				Bundle bundle=new Bundle();
				bundle.putString("from", ConsultDetailAcitvity.class.getName());
				bundle.putInt("doctoruid", uid);
				goActivity(bundle, PeerDetailActivity.class);
			}
		}

		/**
		 * When playback stops, the wrapper's canPlay is cleared so the next rebind does not
		 * restart it.
		 */
		private class PlayerListener implements VoicePlayerListener {

			public ChatWrapper wrapper;

			public PlayerListener(ChatWrapper wrapper) {
				this.wrapper = wrapper;
			}

			@Override
			public void onStop() {
				wrapper.canPlay = false;
			}

		}

	}

	/**
	 * Child views of one chat row, looked up once in getView and kept in the row's tag.
	 */
	private class ChatViewHolder extends ViewHolder {
		SessionImageView otherImg;
		TextView message;
		VoicePlayView player;
		SessionImageView selfImg;
		TextView time;
		LinearLayout msgContent;
		LinearLayout timeContent;
		TableRow timeRowContent;
		TableRow endContent;
		TextView endMessage;
		TextView endDate;
	}

}
