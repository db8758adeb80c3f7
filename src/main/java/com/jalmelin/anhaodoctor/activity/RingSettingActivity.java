/*
 * Lets the user pick one of four message ringtones, preview each one, and save the choice to the
 * server. Four checkboxes act as a single choice: onClick unchecks all of them, checks the tapped
 * one and posts its 1-based number to /setting/bells/. On success the number is stored in the user
 * keeper, and ChatConnector gets sound enabled plus the matching 0-based index. Previews play from
 * a SoundPool loaded in onCreate, keyed "0" to "3" in the same order as the checkboxes. onDestroy
 * releases the pool and cancels the pending request.
 */
package com.jalmelin.anhaodoctor.activity;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.service.ChatConnector;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.ErrorView;

import java.util.HashMap;
import java.util.Map;

public class RingSettingActivity extends BaseActivity implements View.OnClickListener, ErrorView.ErrorViewEventListener{

	private NetworkConnector connector;
	private long sessionId;

	private CheckBox cb_default;
	private CheckBox cb_one;
	private CheckBox cb_two;
	private CheckBox cb_three;

	private SoundPool pool;
	private Map<String, Integer> sounds;
	private ErrorView errorView;
	/**
	 * Holds the four checkboxes in ring order, so the array index is the ring number minus 1.
	 */
	private CheckBox[] checkBoxs = null;
	
	private LinearLayout mLlRingSetting = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ring_setting);
		connector = NetworkConnector.getInstance(getBaseContext());
		initView();
		// SoundPool with up to 10 streams on the system audio stream; each load returns a sound
		// id, stored under the string key of its position.
		pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
		sounds = new HashMap<String, Integer>();
		sounds.put("0", pool.load(this, R.raw.new_msg0, 1));
		sounds.put("1", pool.load(this, R.raw.new_msg1, 1));
		sounds.put("2", pool.load(this, R.raw.new_msg2, 1));
		sounds.put("3", pool.load(this, R.raw.new_msg3, 1));
		setLoadingDialogCancelable(false);
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);

		checkBoxs = new CheckBox[4];
		// 获得铃声选项的组件
		cb_default = (CheckBox) findViewById(R.id.cb_activity_ring_setting_default);
		cb_one = (CheckBox) findViewById(R.id.cb_activity_ring_setting_one);
		cb_two = (CheckBox) findViewById(R.id.cb_activity_ring_setting_two);
		cb_three = (CheckBox) findViewById(R.id.cb_activity_ring_setting_three);
		checkBoxs[0] = cb_default;
		checkBoxs[1] = cb_one;
		checkBoxs[2] = cb_two;
		checkBoxs[3] = cb_three;
		// For example, a stored ringId of 3 checks checkBoxs[2], which is cb_two.
		int ringID = app.getUserKeeper().getUser().ringId;
		if (ringID != 0) {//ringId从1开始，对应数组索引ringId-1；0按默认铃声处理
			checkBoxs[ringID - 1].setChecked(true);
		} else {
			checkBoxs[ringID].setChecked(true);
		}

		for (int i = 0; i < checkBoxs.length; i++) {
			checkBoxs[i].setOnClickListener(this);
		}
		errorView = (ErrorView) findViewById(R.id.activity_ring_setting_errorview);
		errorView.addErrorViewEventListener(this);
		
		mLlRingSetting = (LinearLayout) findViewById(R.id.ll_activity_ring_setting);
		
		// Nothing is fetched when the screen opens, so the error view is set to normal and the
		// list is shown right away.
		errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);//设置为隐藏错误提示框
		mLlRingSetting.setVisibility(View.VISIBLE);
	}

	/**
	 * index is the 1-based ring number. The success callback saves it unchanged through setRingId
	 * on the user keeper and converts it to a 0-based index for ChatConnector, so 3 becomes 2.
	 */
	private void submitRingIDd(final int index) {
		showLoadingDialog(R.string.submiting);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("number", index + "");
			sessionId = connector.sendJsonRequest("/setting/bells/", params,
					new SessionCallback() {

						@Override
						public void responseError(AnhaoException e) {
							postDismissDialog(DIALOG_LOADING_CODE);
							postToast(e.getMessage());
						}

						@Override
						public void responseData(String route,
								RequestResult result) {
							app.getUserKeeper().setRingId(index);
							//提交服务器设置成功后，开启铃声提示
							ChatConnector.setPlaySound(true);  //设置可以播放声音
							//服务器的编号从1开始，保存在本地时需要和数组的索引值保持一致 
							if(index < 1){//避免负数索引
								ChatConnector.setRingId(0);
							}else{
								ChatConnector.setRingId(index-1);
							}

							postDismissDialog(DIALOG_LOADING_CODE);
						}

						@Override
						public void noNetworkError() {
							postToast(R.string.offline_warn);
							postDismissDialog(DIALOG_LOADING_CODE);
							
						}

						@Override
						public void validateError() {
							postDismissDialog(DIALOG_LOADING_CODE);
						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			postDismissDialog(DIALOG_LOADING_CODE);
			postToast(R.string.response_error);
		}
	}

	/**
	 * 试听所点击的铃声
	 * 
	 * @param v
	 *            被点击的铃声条目
	 */
	public void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.rl_activity_ring_setting_default:
			// The play arguments are left and right volume 1, priority 0, no loop and normal
			// playback rate.
			pool.play(sounds.get("0"), 1, 1, 0, 0, 1);
			break;
		case R.id.rl_activity_ring_setting_one:
			pool.play(sounds.get("1"), 1, 1, 0, 0, 1);
			break;
		case R.id.rl_activity_ring_setting_two:
			pool.play(sounds.get("2"), 1, 1, 0, 0, 1);
			break;
		case R.id.rl_activity_ring_setting_three:
			pool.play(sounds.get("3"), 1, 1, 0, 0, 1);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// A CheckBox toggles itself when clicked, so every box is unchecked first and the tapped
		// one is re-checked afterwards; this leaves exactly one checked even when the same box is
		// tapped twice.
		for (int i = 0; i < checkBoxs.length; i++) {
			checkBoxs[i].setChecked(false);
		}
		// index defaults to 1, so an unmatched view id falls back to the default ring.
		int index = 1;
		switch (v.getId()) {
		case R.id.cb_activity_ring_setting_default:
			index = 1;
			break;
		case R.id.cb_activity_ring_setting_one:
			index = 2;
			break;
		case R.id.cb_activity_ring_setting_two:
			index = 3;
			break;
		case R.id.cb_activity_ring_setting_three:
			index = 4;
			break;
		}
		checkBoxs[index - 1].setChecked(true);
		submitRingIDd(index);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the sounds loaded into the SoundPool and cancels any request still tracked by
		// sessionId.
		pool.release();
		connector.cancel(sessionId);
	}

	@Override
	public void onRetryRequest() {
	}
}
