/*
 * Feeds a chat ListView, drawing each message as a centered end entry, a left-aligned row for the
 * other party or a right-aligned row for the current user, filled with text, a picture or a voice
 * clip. getView inflates or reuses one shared layout and picks the row kind from the message
 * method code and sender uid, then hands off to initEnd, initOther or initSelf. Voice playback
 * runs through each wrapper's canPlay flag: a click sets the flag on one item, clears all others
 * and redraws, and the redraw starts or stops each player. Long-press copy relies on a touch
 * listener recording coordinates before the long click shows the shared popup.
 */
package com.jalmelin.anhaodoctor.widget.adapter;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.BaseActivity;
import com.jalmelin.anhaodoctor.activity.ChatActivity;
import com.jalmelin.anhaodoctor.activity.PeerDetailActivity;
import com.jalmelin.anhaodoctor.activity.PictureViewerActivity;
import com.jalmelin.anhaodoctor.activity.model.ChatWrapper;
import com.jalmelin.anhaodoctor.utils.FileUtils;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.VoicePlayView;
import com.jalmelin.anhaodoctor.widget.dialog.ClipBoardPopupwindow;

import java.util.List;

public class ChatAdapter extends BaseAdapter{
	/**
	 * Copies the toggle's checked state into the wrapper on click, so the selection outlives view
	 * recycling and getView restores it through setChecked.
	 */
	private class OnChatSelectedListener implements OnClickListener {

		private ChatWrapper chat;

		public OnChatSelectedListener(ChatWrapper wrapper) {
			chat = wrapper;
		}

		@Override
		public void onClick(View v) {
			ToggleButton tb = (ToggleButton) v;
			chat.isSelected = tb.isChecked();
		}
	}

	/**
	 * 点击头像查看详情
	 * 
	 */
	private class OnHeadClickedListener implements OnClickListener {

		private int uid;

		public OnHeadClickedListener(int uid) {
			this.uid = uid;
		}

		@Override
		public void onClick(View v) {
			// Opens the peer detail screen for the tapped avatar, passing this chat screen's class
			// name as the origin along with the avatar's uid.
			Bundle bundle = new Bundle();
			bundle.putString("from", ChatActivity.class.getName());
			bundle.putInt("doctoruid", uid);
			activity.goActivity(bundle, PeerDetailActivity.class);
		}
	}

	/**
	 * 点击图片完成放大效果
	 * 
	 */
	private class OnImageClickedListener implements OnClickListener {

		private String pic;

		public OnImageClickedListener(String pic) {
			this.pic = pic;
		}

		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			// The viewer takes an array of paths, so a single-element array opens just this
			// picture.
			bundle.putStringArray("pics", new String[] { pic });
			activity.goActivity(bundle, PictureViewerActivity.class);
		}
	}
	private class OnMessageLongClick implements View.OnLongClickListener{

		private String clipboardText;
		
		public OnMessageLongClick(String clipboardText) {
			this.clipboardText = clipboardText;
		}


		@Override
		public boolean onLongClick(View v) {
			// Relies on currentX and currentY set by OnMessageTouch, which sees the same gesture
			// first and lets it continue to long-click detection.
			clipBoardPopupwindow.setClipBoardText(clipboardText);
			
			// 经验值：根据触摸位置偏移弹出位置
			int arrowWidth = (int)SysUtils.convertDpToPixel(25) + 20;
			int arrowHeight = (int)SysUtils.convertDpToPixel(40) + 15;
			// The y offset also subtracts the view height because showAsDropDown measures from the
			// anchor's bottom edge; e.g. a touch at y=30 on a 100px view with arrowHeight 135
			// gives 30-135-100 = -205, placing the popup 105px above the view's top.
			clipBoardPopupwindow.showAsDropDown(v, currentX - arrowWidth, currentY - arrowHeight - v.getHeight());
			
			// Returning true consumes the long press so no ordinary click follows it.
			return true;
		}
		
		
	}
	private class OnMessageTouch implements View.OnTouchListener {
		
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Coordinates are relative to the touched view, matching the offsets
			// OnMessageLongClick computes against that same view.
			currentX = (int) event.getX();
			currentY = (int) event.getY();
			
			// Returning false leaves the event unconsumed, so the TextView still detects the long
			// click.
			return false;
		}
		
	}

	/**
	 * 回调接口，在播放语音停止后被调用。
	 */
	private class PlayerListener implements VoicePlayView.VoicePlayerListener {

		public ChatWrapper wrapper;

		public PlayerListener(ChatWrapper wrapper) {
			this.wrapper = wrapper;

		}

		@Override
		public void onStop() {
			// Clearing canPlay once playback stops keeps the next redraw from starting the clip
			// again.
			wrapper.canPlay = false;
		}

	}
	/**
	 * Plain chat mode with the checkbox hidden; the two-argument constructor leaves the adapter in
	 * this mode because mode defaults to zero.
	 */
	public static final int MODE_CHAT = 0;

	/**
	 * 带复选框模式，可选择会话
	 */
	public static final int MODE_SELECT_CHAT = 1;

	private BaseActivity activity;

	private LayoutInflater inflater = null;
	/**
	 * Caches a row's child views in the view tag so recycled rows skip findViewById; one layout
	 * holds all three row kinds, and the init methods show or hide its parts.
	 */
	private class ViewHolder {
		ToggleButton select;

		SessionImageView otherImg;
		TextView message;
		VoicePlayView player;
		SessionImageView image;
		LinearLayout msgContent;

		SessionImageView selfImg;
		TextView time;
		LinearLayout timeContent;
		TableRow timeRowContent;

		TableRow endContent;
		TextView endMessage;
		TextView endDate;
	}

	private List<ChatWrapper> data;

	/**
	 * Holder of the row most recently bound in getView, which passes it on to the init methods.
	 */
	private ViewHolder holder;

	/**
	 * Item most recently bound in getView; the init methods and their click listeners use their
	 * own parameter instead.
	 */
	private ChatWrapper wrapper;

	/**
	 * Current user's uid, read once at construction; a message whose from_uid equals it is drawn
	 * as the user's own.
	 */
	private int uid;

	// 对方的颜色
	private final int OTHER_COLOR = Color.parseColor("#7f7f7f");

	// 自己的颜色
	private final int SELF_COLOR = Color.parseColor("#ffffff");

	/**
	 * 保留当前播放的view，用于停止播放
	 */
	private VoicePlayView cachePlayView = null;

	private int mode;
	
	// 触摸点相对于消息控件的坐标，用来限制ClipBoard的弹出位置
	private int currentX;
	private int currentY;
	/**
	 * One popup serves every row; each long click replaces its text before showing it.
	 */
	private ClipBoardPopupwindow clipBoardPopupwindow;

	/**
	 * Leaves mode at MODE_CHAT and expects the application to already hold a current user, whose
	 * uid is read here.
	 */
	public ChatAdapter(BaseActivity activity, List<ChatWrapper> data) {
		this.activity = activity;
		this.data = data;
		inflater = LayoutInflater.from(activity);
		
		clipBoardPopupwindow = new ClipBoardPopupwindow(activity);
		uid = AnhaoApplication.getApp().getCurrentUser().uid;
	}

	/**
	 * Same setup as the two-argument constructor but starts in the given mode, MODE_CHAT or
	 * MODE_SELECT_CHAT.
	 */
	public ChatAdapter(BaseActivity activity, List<ChatWrapper> data, int mode) {
		this.activity = activity;
		this.data = data;
		this.mode = mode;
		inflater = LayoutInflater.from(activity);
		
		clipBoardPopupwindow = new ClipBoardPopupwindow(activity);
		uid = AnhaoApplication.getApp().getCurrentUser().uid;
	}

	/**
	 * Only affects later getView calls; visible rows change once the adapter is told its data
	 * changed.
	 */
	public void setMode(int mode) {
		this.mode = mode;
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
		// Positions double as ids, so an id follows the slot rather than the message when the list
		// changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row may last have shown any row kind, so the init methods reset every part's
		// visibility instead of relying on the inflated defaults.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_chat_item, null);
			holder = new ViewHolder();

			holder.select = (ToggleButton) convertView.findViewById(R.id.layout_chat_item_check);

			holder.otherImg = (SessionImageView) convertView.findViewById(R.id.layout_chat_item_other_header);
			holder.message = (TextView) convertView.findViewById(R.id.layout_chat_item_message);
			holder.player = (VoicePlayView) convertView.findViewById(R.id.layout_chat_item_voice);
			holder.image = (SessionImageView) convertView.findViewById(R.id.layout_chat_item_image);

			holder.selfImg = (SessionImageView) convertView.findViewById(R.id.layout_chat_item_self_header);
			holder.time = (TextView) convertView.findViewById(R.id.layout_chat_item_time);

			holder.msgContent = (LinearLayout) convertView.findViewById(R.id.layout_chat_item_msg_content);
			holder.timeContent = (LinearLayout) convertView.findViewById(R.id.layout_chat_item_time_content);
			holder.timeRowContent = (TableRow) convertView.findViewById(R.id.layout_chat_item_time_tabrow_content);

			holder.endContent = (TableRow) convertView.findViewById(R.id.layout_chat_item_end_content);
			holder.endMessage = (TextView) convertView.findViewById(R.id.layout_chat_item_end_message);
			holder.endDate = (TextView) convertView.findViewById(R.id.layout_chat_item_end_date);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		wrapper = data.get(position);

		// A null entry returns the row unchanged, still showing whatever it last held.
		if (wrapper != null) {
			// A mode other than the two constants leaves the checkbox as the recycled row had it.
			switch (mode) {
				case MODE_CHAT:
					holder.select.setVisibility(View.GONE);
					break;
				case MODE_SELECT_CHAT:
					holder.select.setChecked(wrapper.isSelected);
					holder.select.setVisibility(View.VISIBLE);
					holder.select.setOnClickListener(new OnChatSelectedListener(wrapper));
					break;
			}

			// 系统类消息显示为结束条目
			if (wrapper.chat.method == 4 ||
					wrapper.chat.method == 5 ||
					wrapper.chat.method == 7 ||
					wrapper.chat.method == 8 ||
					wrapper.chat.method == 9
					) {
				// Messages with any of these method codes take the end layout whatever their
				// sender.
				initEnd(holder, wrapper);
			} else {
				// Every other message not sent by the current user is drawn on the left.
				if (wrapper.chat.from_uid != uid) {
					initOther(holder, wrapper);
				} else {
					initSelf(holder, wrapper);
				}

			}

		}

		return convertView;
	}

	/**
	 * Hides every chat part, the checkbox included even in select mode, and shows only the end row
	 * with the message text and formatted date.
	 */
	private void initEnd(ViewHolder holder, ChatWrapper wrapper) {
		holder.select.setVisibility(View.GONE);

		holder.otherImg.setVisibility(View.GONE);
		holder.msgContent.setVisibility(View.GONE);

		holder.selfImg.setVisibility(View.GONE);
		holder.timeContent.setVisibility(View.GONE);
		holder.timeRowContent.setVisibility(View.GONE);

		// 结束时间
		holder.endContent.setVisibility(View.VISIBLE);
		holder.endMessage.setText(wrapper.chat.message);
		holder.endDate.setText(SysUtils.tranTime(wrapper.chat.date));

	}

	private void initOther(ViewHolder holder, ChatWrapper wrapper) {
		holder.endContent.setVisibility(View.GONE);

		holder.msgContent.setVisibility(View.VISIBLE);
		holder.timeContent.setVisibility(View.VISIBLE);
		holder.timeRowContent.setVisibility(View.VISIBLE);

		holder.otherImg.setVisibility(View.VISIBLE);
		holder.otherImg.setOnClickListener(new OnHeadClickedListener(wrapper.chat.from_uid));
		// INVISIBLE keeps the unused avatar's space in the layout, unlike GONE.
		holder.selfImg.setVisibility(View.INVISIBLE);

		holder.otherImg.setImageURL(FileUtils.getHeadImageById(wrapper.chat.from_uid));

		holder.time.setBackgroundResource(R.drawable.chat_time_other_bg);
		holder.time.setText(SysUtils.tranTime(wrapper.chat.date));

		holder.msgContent.setGravity(Gravity.LEFT);
		holder.timeContent.setGravity(Gravity.LEFT);

		// Content is picked by priority: text, then picture, then voice; if all three are empty,
		// the message, image and player views keep whatever visibility the recycled row left.
		if (!TextUtils.isEmpty(wrapper.chat.message)) {
			holder.message.setVisibility(View.VISIBLE);
			holder.image.setVisibility(View.GONE);
			holder.player.setVisibility(View.GONE);

			holder.message.setBackgroundResource(R.drawable.chat_other_bubble);
			holder.message.setTextColor(OTHER_COLOR);
			holder.message.setText(wrapper.chat.message);
			// Listeners are replaced on every bind so a recycled row copies the current message
			// text rather than an earlier one.
			holder.message.setOnTouchListener(new OnMessageTouch());
			holder.message.setOnLongClickListener(new OnMessageLongClick(wrapper.chat.message));
			
			
		} else if (!TextUtils.isEmpty(wrapper.chat.pic)) {
			holder.message.setVisibility(View.GONE);
			holder.image.setVisibility(View.VISIBLE);
			holder.player.setVisibility(View.GONE);
			holder.image.setOnClickListener(new OnImageClickedListener(wrapper.chat.pic));
			holder.image.setBackgroundResource(R.drawable.chat_other_bubble);
			holder.image.setImageURL(wrapper.chat.pic);
		} else if (!TextUtils.isEmpty(wrapper.chat.voice)) {
			holder.message.setVisibility(View.GONE);
			holder.image.setVisibility(View.GONE);

			holder.player.setBackgroundResource(R.drawable.chat_other_bubble);

			holder.player.setRole(VoicePlayView.ChatRole.OTHER);

			holder.player.setVisibility(View.VISIBLE);
			// Shows the voice length followed by a double quote mark, e.g. a length of 12 is shown
			// as 12 and the quote mark.
			holder.player.setText(wrapper.chat.voicelength + "\"");
			holder.player.setTextColor(OTHER_COLOR);
			holder.player.registeListener(new PlayerListener(wrapper));

			// 点击语音时
			holder.player.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Compares by identity, toggles this item and clears every other, so at most
					// one wrapper has canPlay set; the redraw then starts this clip and stops any
					// other visible player.
					for (int i = 0; i < data.size(); i++) {
						ChatWrapper temp = data.get(i);
						if (wrapper == temp) {
							temp.canPlay = !temp.canPlay;
						} else {
							temp.canPlay = false;
						}
					}
					ChatAdapter.this.notifyDataSetChanged();
				}
			});

			// A row is playing only while its flag is set: when set and the player is idle the
			// clip starts and the player is recorded; when set and already playing, it keeps
			// running.
			if (wrapper.canPlay) {
				if (!holder.player.isPlaying()) {
					holder.player.setUrl(wrapper.chat.voice);
					holder.player.startPlay();
					cachePlayView = holder.player;
				}
			} else {
				// 未处于可播放状态时停止播放
				holder.player.stopPlay();
			}

		}

	}

	/**
	 * Mirror of initOther for the current user's messages, aligned right with the self bubble and
	 * white text; the avatar still opens the detail screen for the sender's own uid.
	 */
	private void initSelf(ViewHolder holder, ChatWrapper wrapper) {

		holder.endContent.setVisibility(View.GONE);
		holder.msgContent.setVisibility(View.VISIBLE);
		holder.timeContent.setVisibility(View.VISIBLE);
		holder.timeRowContent.setVisibility(View.VISIBLE);

		holder.otherImg.setVisibility(View.INVISIBLE);
		holder.selfImg.setVisibility(View.VISIBLE);
		holder.selfImg.setOnClickListener(new OnHeadClickedListener(wrapper.chat.from_uid));

		holder.selfImg.setImageURL(FileUtils.getHeadImageById(wrapper.chat.from_uid));

		holder.time.setBackgroundResource(R.drawable.chat_time_self_bg);
		holder.time.setText(SysUtils.tranTime(wrapper.chat.date));

		holder.msgContent.setGravity(Gravity.RIGHT);
		holder.timeContent.setGravity(Gravity.RIGHT);
		if (!TextUtils.isEmpty(wrapper.chat.message)) {
			holder.message.setVisibility(View.VISIBLE);
			holder.image.setVisibility(View.GONE);
			holder.player.setVisibility(View.GONE);

			holder.message.setText(wrapper.chat.message);
			holder.message.setTextColor(SELF_COLOR);
			holder.message.setBackgroundResource(R.drawable.chat_self_bubble);
			holder.message.setOnTouchListener(new OnMessageTouch());
			holder.message.setOnLongClickListener(new OnMessageLongClick(wrapper.chat.message));
		} else if (!TextUtils.isEmpty(wrapper.chat.pic)) {
			holder.message.setVisibility(View.GONE);
			holder.image.setVisibility(View.VISIBLE);
			holder.player.setVisibility(View.GONE);
			holder.image.setOnClickListener(new OnImageClickedListener(wrapper.chat.pic));
			holder.image.setImageURL(wrapper.chat.pic);
			holder.image.setBackgroundResource(R.drawable.chat_self_bubble);
		} else if (!TextUtils.isEmpty(wrapper.chat.voice)) {
			holder.message.setVisibility(View.GONE);
			holder.image.setVisibility(View.GONE);

			holder.player.setRole(VoicePlayView.ChatRole.SELF);

			holder.player.setVisibility(View.VISIBLE);
			holder.player.setText(wrapper.chat.voicelength + "\"");
			holder.player.registeListener(new PlayerListener(wrapper));
			holder.player.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					for (int i = 0; i < data.size(); i++) {
						ChatWrapper temp = data.get(i);
						if (wrapper == temp) {
							temp.canPlay = !temp.canPlay;
						} else {
							temp.canPlay = false;
						}
					}
					ChatAdapter.this.notifyDataSetChanged();
				}
			});

			holder.player.setTextColor(SELF_COLOR);
			holder.player.setBackgroundResource(R.drawable.chat_self_bubble);

			// Same start and stop rule as initOther; both sides share the canPlay flags, so one
			// click stops a clip playing on either side.
			if (wrapper.canPlay) {
				if (!holder.player.isPlaying()) {
					holder.player.setUrl(wrapper.chat.voice);
					holder.player.startPlay();
					cachePlayView = holder.player;
				}

			} else {
				// 未处于可播放状态时停止播放
				holder.player.stopPlay();
			}

		}

	}

	/**
	 * Looks only at the player most recently started; earlier players are not tracked.
	 */
	public boolean isVoicePlaying() {
		if (cachePlayView != null && cachePlayView.isPlaying()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 停止并释放当前播放的语音
	 */
	public void releaseVoicePlayer() {
		// Stops the tracked player and forgets it; wrappers keep their canPlay flags, so a later
		// redraw with a flag still set starts that clip again.
		if (cachePlayView != null) {
			cachePlayView.stopPlay();
			cachePlayView = null;
		}

	}

}
