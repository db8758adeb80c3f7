/*
 * Lets the user report another user. The reason comes from four radio buttons that behave as one
 * choice, and optional chat records come back from a picker activity. The header's right button
 * then sends both to /docuser/report/. reportType, read from the intent, decides which chat screen
 * is opened and which report_type code is sent. The request runs behind the loading dialog. Its
 * callbacks dismiss that dialog and then show either an error or dialog 1, whose OK button closes
 * the activity. sessionId is cancelled both in onDestroy and when the loading dialog is cancelled.
 */
package com.jalmelin.anhaodoctor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.dialog.BaseDailog;
import com.jalmelin.anhaodoctor.widget.dialog.MessageDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 举报用户
 * 
 */
public class ReportActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Chosen by the caller and passed as the serializable reportType extra; it picks the chat
	 * picker screen and the report_type code.
	 */
	public enum ReportType {
		Report_Doctor, Report_Patient;
	}

	private RadioButton sexyToggle;
	private RadioButton retroactToggle;
	private RadioButton cheatToggle;
	private RadioButton harassmentToggle;
	private TextView recrodView;

	private NetworkConnector connector;
	private long sessionId;

	private int uid;
	/**
	 * Localized text of the chosen reason, sent as the type parameter; it is empty until a reason
	 * button is clicked, and while empty, sending is refused.
	 */
	private String type;
	private ReportType reportType;
	/**
	 * Chat entries returned by the picker under the chats extra; null until a picker result
	 * arrives.
	 */
	private List<String> chatsSelected;
	private String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		Bundle bundle = getIntent().getExtras();
		uid = bundle.getInt("uid");
		username = bundle.getString("username");
		reportType = (ReportType) bundle.getSerializable("reportType");
		connector = NetworkConnector.getInstance(this);
		initView();
		setLoadingDialogCancelable(false);
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setVisibility(CommonActivityHeader.Component.RIGHT, View.VISIBLE);
		header.setText(CommonActivityHeader.Component.RIGHT, R.string.send);
		header.setImage(CommonActivityHeader.Component.RIGHT, R.drawable.header_button_bg);
		sexyToggle = (RadioButton) findViewById(R.id.activity_report_sexy);
		retroactToggle = (RadioButton) findViewById(R.id.activity_report_retroact);
		cheatToggle = (RadioButton) findViewById(R.id.activity_report_cheat);
		harassmentToggle = (RadioButton) findViewById(R.id.activity_report_harassment);
		recrodView = (TextView) findViewById(R.id.activity_report_record_count);
		header.setOnHeaderClickedListener(new CommonActivityHeader.HeaderEventListener() {
			@Override
			public void onEvent(CommonActivityHeader.Component c, String... arg) {
				switch (c) {
				case RIGHT:
					// Sending needs a reason; without one an error dialog appears and no request
					// is made.
					if (TextUtils.isEmpty(type)) {
						showErrorDialog(R.string.report_reason_null);
					} else {
						requestSubmitReport();
					}
					break;
				}

			}
		});

		sexyToggle.setOnClickListener(this);
		retroactToggle.setOnClickListener(this);
		cheatToggle.setOnClickListener(this);
		harassmentToggle.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		connector.cancel(sessionId);
	}

	/**
	 * Opens a chat picker under request code 2 with the same uid and username. A doctor report
	 * uses ChatActivity with mode 1; a patient report uses ConsultChatActivity in MODE_SELECT and
	 * also forwards the qid extra, which defaults to 0.
	 */
	public void onSelectChatsClicked(View v) {
		Bundle bundle = new Bundle();
		switch (reportType) {
		case Report_Doctor:
			bundle.putInt("mode", 1);
			bundle.putInt("uid", uid);
			bundle.putString("username", username);
			goActivityForResult(ChatActivity.class, 2, bundle);
			break;
		case Report_Patient:
			bundle.putSerializable("mode", ConsultChatActivity.CounselChatMode.MODE_SELECT);
			bundle.putInt("uid", uid);
			bundle.putInt("qid", getIntent().getIntExtra("qid", 0));
			bundle.putString("username", username);
			goActivityForResult(ConsultChatActivity.class, 2, bundle);
			break;
		}
	}

	/**
	 * Each click unchecks the other three buttons by hand, which keeps the four reasons mutually
	 * exclusive, and stores the clicked reason's string in type.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_report_sexy:
			type = getString(R.string.sexy);
			retroactToggle.setChecked(false);
			cheatToggle.setChecked(false);
			harassmentToggle.setChecked(false);
			break;
		case R.id.activity_report_retroact:
			type = getString(R.string.retroact);
			sexyToggle.setChecked(false);
			cheatToggle.setChecked(false);
			harassmentToggle.setChecked(false);
			break;
		case R.id.activity_report_cheat:
			type = getString(R.string.cheat);
			sexyToggle.setChecked(false);
			retroactToggle.setChecked(false);
			harassmentToggle.setChecked(false);
			break;
		case R.id.activity_report_harassment:
			type = getString(R.string.harassment);
			sexyToggle.setChecked(false);
			retroactToggle.setChecked(false);
			cheatToggle.setChecked(false);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from request code 2 is handled; a cancelled picker leaves chatsSelected
		// and the count text unchanged.
		if (resultCode == Activity.RESULT_OK) {
			String recrodCountFormat;
			switch (requestCode) {
			case 2:
				recrodCountFormat = getString(R.string.select_history_count);
				chatsSelected = data.getStringArrayListExtra("chats");
				// The count text is written only for a non-empty list; for example, three chats
				// fill the select_history_count format with 3.
				if (chatsSelected != null && chatsSelected.size() > 0) {
					recrodView.setText(String.format(recrodCountFormat,
							chatsSelected.size()));
				}
				break;
			}
		}
	}

	private void requestSubmitReport() {
		showLoadingDialog(R.string.submiting);

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("objectid", uid + "");
			params.put("type", type);
			// report_type is 5 for a patient report and 4 in every other case.
			if (reportType == ReportType.Report_Patient) {
				params.put("report_type", "5");
			} else {
				params.put("report_type", "4");
			}
			// The chosen chats are sent as one JSON object keyed by position, so ["a","b"] becomes
			// {"0":"a","1":"b"}. With no chats, message is an empty string; if building the JSON
			// throws, message is left out.
			if (chatsSelected != null && chatsSelected.size() > 0) {
				JSONObject json;
				try {
					json = new JSONObject();
					for (int i = 0; i < chatsSelected.size(); i++) {
						json.put(i + "", chatsSelected.get(i));
					}
					params.put("message", json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				params.put("message", "");
			}

			sessionId = connector.sendJsonRequest("/docuser/report/", params,
					new SessionCallback() {

						@Override
						public void responseError(AnhaoException e) {
							// DIALOG_LOADING_CODE is the loading dialog id; onCancelDialog also keys on it to
							// cancel the request.
							postDismissDialog(DIALOG_LOADING_CODE);
							postErrorDialog(e.getMessage());
						}

						@Override
						public void responseData(String route,
								RequestResult result) {
							// On success the loading dialog is dismissed and dialog 1, the success
							// message built in onCreateDialog, is shown on the UI thread.
							postDismissDialog(DIALOG_LOADING_CODE);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showDialog(1);
								}
							});
						}

						@Override
						public void noNetworkError() {
							postDismissDialog(DIALOG_LOADING_CODE);
							postErrorDialog(R.string.offline_warn);
						}

						@Override
						public void validateError() {
							postDismissDialog(DIALOG_LOADING_CODE);
						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			// The send threw before any callback could run, so the dialog is dismissed and the
			// error shown directly on the calling UI thread instead of being posted.
			dismissDialog(DIALOG_LOADING_CODE);
			showErrorDialog(e.getMessage());
		}
	}

	/**
	 * Id 1 builds the success MessageDialog, whose OK button dismisses it and finishes the
	 * activity; any other id falls back to BaseActivity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			MessageDialog messageDialog = new MessageDialog(this);
			dialog = messageDialog;
			messageDialog.setMessage(R.string.report_success);
			messageDialog.setConfirmButton(R.string.ok, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog(1);
					finish();
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Cancelling the loading dialog also cancels the pending report request through sessionId.
	 */
	@Override
	void onCancelDialog(BaseDailog dialog, int id) {
		super.onCancelDialog(dialog, id);
		switch (id) {
		case DIALOG_LOADING_CODE:
			connector.cancel(sessionId);
			break;
		}
	}

}
