/*
 * Chat input bar that switches between a text box and a hold-to-record button, and reports user
 * actions to a registered ChatClickCallback: sending trimmed text, picking an image, and the
 * start, range changes, end or cancel of a voice recording. Sliding a finger out of the record
 * button's area marks the recording as cancelled, so lifting it then reports a cancel instead of
 * an end. startUpload posts a voice or image file through the shared NetworkConnector. On success
 * it renames the local file to the cache name for the returned URL before notifying a
 * ChatUploadCallback. close cancels the latest upload.
 */
package com.jalmelin.anhaodoctor.widget;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.exception.ExceptionType;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.FileUtils;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.adapter.TextWatcherAdapter;

import java.io.File;

import org.json.JSONException;

public class ChatEditView
		extends
		FrameLayout
		implements
		android.view.View.OnClickListener,
		android.widget.CompoundButton.OnCheckedChangeListener,
		android.view.View.OnTouchListener {
	// 语音
	private ToggleButton voice;
	// 发送图片
	private ImageView camera;
	// 发送
	private TextView send;
	// 录音
	private TextView record;
	// 编辑文本区
	private EditText edit;
	/**
	 * Receives send and recording events. Until registeChatCallback is called, taps on send and
	 * camera do nothing, and recording gestures only change the button label.
	 */
	private ChatClickCallback callback;
	/**
	 * Optional. When set, it is told about touches on the text box and clicks on the voice toggle.
	 */
	private ChatEditTextOnClickCallBack editTextOnClickCallBack;
	private NetworkConnector connector;
	/**
	 * Holds the id returned by the latest startUpload call; close passes it to connector.cancel.
	 */
	private long sessionId;
	// 取消录音
	private boolean isCancel = false;

	public ChatEditView(Context context) {
		super(context);
		init();
	}

	public ChatEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChatEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Called from every constructor. Inflating with this as root attaches the layout's views to
	 * this frame, and the listeners are wired only after all child views are found.
	 */
	private void init() {
		connector = NetworkConnector.getInstance(getContext());
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.layout_send_msg_edit, this);
		voice = (ToggleButton) view.findViewById(R.id.layout_send_msg_voice);
		camera = (ImageView) view.findViewById(R.id.layout_send_msg_camera);
		send = (TextView) view.findViewById(R.id.layout_send_msg_send);
		record = (TextView) view.findViewById(R.id.layout_send_msg_record);
		edit = (EditText) view.findViewById(R.id.layout_send_msg_edit);
		// 文本框内容变化监听
		edit.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// 检测到文本框内容改变
				if (s.length() > 0) {
					// A non-empty box swaps the camera button for the send button, so only one of
					// the two shows at a time.
					camera.setVisibility(GONE);
					send.setVisibility(VISIBLE);
				} else {
					camera.setVisibility(VISIBLE);
					send.setVisibility(GONE);
				}
			}
		});
		// 编辑文本区点击
        edit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(editTextOnClickCallBack != null){
                    editTextOnClickCallBack.onEditTextClickListener();
                    edit.requestFocus();
                }
                // Returning false lets the EditText still handle the touch itself, so the cursor
                // and keyboard behave as usual.
                return false;
            }
        });
		// 语音按钮点击
        voice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editTextOnClickCallBack!=null){
                    // The toggle's checked-state change is handled separately by onCheckedChanged;
                    // this only forwards the click.
                    editTextOnClickCallBack.onEditTextClickListener();
                }
            }
        });
		voice.setOnCheckedChangeListener(this);
		record.setOnTouchListener(this);
		camera.setOnClickListener(this);
		send.setOnClickListener(this);
    }

	/**
	 * enable voice input
	 *
	 * @param falg
	 */
	public void enableVoiceInput(boolean falg) {
		// Only blocks taps. setChecked from code, as the camera path does, still switches the
		// toggle.
		voice.setClickable(falg);
	}

	public void registeChatCallback(ChatClickCallback callback) {
		this.callback = callback;
	}

	public void setEditTextClickCallBack(ChatEditTextOnClickCallBack editTextOnClickCallBack){
		this.editTextOnClickCallBack = editTextOnClickCallBack;
	}

	public void setText(String text) {
		edit.setText(text);
		// Moves the cursor to the end of the new text; text must not be null because its length is
		// read.
		edit.setSelection(text.length());
	}

	public String getText() {
		return edit.getText().toString();
	}

	@Override
	public void onClick(View v) {
		if (callback != null) {
			switch (v.getId()) {
				case R.id.layout_send_msg_send:
					// Trimmed, so a message of only spaces counts as empty and shows a toast
					// instead of being sent.
					String msg = edit.getText().toString().trim();
					if (TextUtils.isEmpty(msg)) {
						ToastUtils.popUpToast(getContext().getString(
								R.string.text_null));
						return;
					}
					callback.onCallback(SendType.TEXT, msg);
					return;
				case R.id.layout_send_msg_camera:
					if(SysUtils.isSoftKeyboardShow()){
						SysUtils.showSoftKeyboard(edit,false);
					}
					// Leaves voice mode before picking an image. setChecked also fires
					// onCheckedChanged, which repeats the same visibility changes and hides the
					// keyboard.
					if (voice.isChecked()) {
						voice.setChecked(false);
						edit.setVisibility(VISIBLE);
						record.setVisibility(GONE);
					}
					// Image sends carry no extras, unlike TEXT, which passes the trimmed message.
					callback.onCallback(ChatEditView.SendType.IMAGE);
					return;

			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// 是否语音
		if (isChecked) {
			edit.setVisibility(GONE);
			record.setVisibility(VISIBLE);
		} else {
			edit.setVisibility(VISIBLE);
			record.setVisibility(GONE);
		}
		// Hides the keyboard on every switch, including the switch back to text mode.
		if(SysUtils.isSoftKeyboardShow()){
			SysUtils.showSoftKeyboard(edit,false);
		}
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:// 按下
			// 按下录音
			record.setText(R.string.release_to_end);
			// Each press starts a fresh recording that stays uncancelled until a move leaves the
			// allowed area.
			isCancel = false;
			// 开始录音
			if (callback != null) {
				callback.onVoiceStart();
			}
			break;
		case MotionEvent.ACTION_UP:// 抬起
			record.setText(R.string.press_to_speak);
			// 录音完毕
			if (callback != null) {
				// isCancel holds the result of the last ACTION_MOVE, so lifting outside the area
				// cancels and lifting inside ends the recording.
				if (isCancel) {
					callback.onVoiceCancel();
				} else {
					callback.onVoiceEnd();
				}
			}
			isCancel = false;
			break;
		// The system ended the gesture, so the recording is cancelled whatever the finger's
		// position.
		case MotionEvent.ACTION_CANCEL:
			record.setText(R.string.press_to_speak);
			// 录音取消
			if (callback != null) {
				callback.onVoiceCancel();
			}
			isCancel = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// 检测是否有sdcard硬件
			if (!Environment.getExternalStorageDirectory().exists()) {
				ToastUtils.popUpToast(getContext().getString(R.string.no_sdcard));
				break;
			}
			// 移动录音
			if (event.getY() > -100 && event.getX() > 0
					&& event.getX() < record.getWidth()) {
				// Allowed area: anything below 100 pixels above the button's top edge, and
				// strictly between its left and right edges. For example, on a 300-wide button, x
				// = 150, y = -50 stays in range, while y = -120 or x = 310 cancels.
				record.setText(R.string.release_to_end);
				isCancel = false;
				// 录音还在范围内
				if (callback != null) {
					callback.onVoiceInRange();
				}
			} else {
				// 说话超过范围
				record.setText(R.string.release_to_cancel_record);
				isCancel = true;
				// 录音超出范围
				if (callback != null) {
					callback.onVoiceOutOfRange();
				}
			}
			break;
		}
		// Returning false passes every event on to the record view's own touch handling as well.
		return false;
	}

	/**
	 * 清空输入框
	 */
	public void reset() {
		edit.setText("");
	}

	public enum SendType {
		IMAGE, TEXT, VOICE
	}

	/**
	 * 点击事件回调
	 */
	public interface ChatClickCallback {
		void onVoiceStart();

		void onVoiceOutOfRange();

		void onVoiceInRange();

		void onVoiceEnd();

		void onVoiceCancel();

		/**
		 * extras carry the payload for the type: TEXT passes the trimmed message as one String,
		 * and IMAGE passes none.
		 */
		void onCallback(SendType type, Object... extras);
	}

	public interface ChatEditTextOnClickCallBack {
		void onEditTextClickListener();
	}

	public interface ChatUploadCallback {
		void onUploadSuccess(String url);

		void onUploadError(AnhaoException e);

		void needLogin();
	}

	/**
	 * VOICE posts to the voice upload path, and every other type, including TEXT, posts to the
	 * image path; both go through sendUploadImageRequest.
	 */
	public void startUpload(ChatUploadCallback callback, ChatEditView.SendType sendType,
			String file) {
		try {
			String uri;
			switch (sendType) {
			case VOICE:
				uri = "/message/uploadvoice/";
				break;
			default:
				uri = "/message/uploadimage/";
				break;
			}
			this.sessionId = connector.sendUploadImageRequest(uri, file,
					new UploadSessionCallback(callback, file));
		} catch (AnhaoException e) {
			// A request that fails to start is reported through the same callback as a failed
			// response.
			e.printStackTrace();
			callback.onUploadError(e);
		}
	}

	/**
	 * Adapts the connector's session events to a ChatUploadCallback and keeps the local file path
	 * so the file can be renamed once the server answers.
	 */
	private class UploadSessionCallback implements SessionCallback {
		private ChatUploadCallback callback;
		public String file;

		public UploadSessionCallback(ChatUploadCallback callback, String file) {
			this.callback = callback;
			this.file = file;
		}

		@Override
		public void validateError() {
			callback.needLogin();
		}

		@Override
		public void responseError(AnhaoException e) {
			callback.onUploadError(e);
		}

		@Override
		public void responseData(String url, RequestResult result) {
			try {
				// A status of 0 counts as failure even though the response parsed; any other value
				// means data holds the uploaded file's URL.
				int status = result.json.getInt("status");
				if (status == 0) {
					String msg = getContext().getString(R.string.upload_error);
					AnhaoException ex = new AnhaoException(getContext(),
							ExceptionType.UNKNOWN_ERROR, msg);
					callback.onUploadError(ex);
				} else {
					String data = result.json.getString("data");
					// 文件重命名
					String newFile = file.substring(0,
							file.lastIndexOf(File.separator) + 1)
							+ FileUtils.getCacheFileName(data);
					// Keeps the directory and swaps the name for the cache name of the uploaded
					// file's URL, e.g. "/a/b/x.amr" becomes "/a/b/" plus that name.
					new File(file).renameTo(new File(newFile));
					// Called after the rename is attempted, with the URL string taken from data.
					callback.onUploadSuccess(data);

				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A missing status or data field, or one of the wrong type, ends up here as a
				// response-data error.
				AnhaoException ex = new AnhaoException(getContext(),
						ExceptionType.NET_RESPONSE_DATA_ERROR);
				callback.onUploadError(ex);
			}
		}

		@Override
		public void noNetworkError() {
			// No network is reported as an upload error carrying the offline message, not through
			// a separate callback.
			String error = getContext().getString(R.string.offline_warn);
			AnhaoException ex = new AnhaoException(getContext(),
					ExceptionType.UNKNOWN_ERROR, error);
			callback.onUploadError(ex);
		}

	}

	public void close() {
		// Cancels only the session from the latest startUpload; before any upload, sessionId is
		// still 0.
		connector.cancel(this.sessionId);
	}
}
