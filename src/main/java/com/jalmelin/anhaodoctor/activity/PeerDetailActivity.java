/*
 * Shows one doctor's profile loaded from "/contacts/getAppointDoctorDetail/" and lets the user add
 * or remove them as a contact, send a message, or open a report screen. The intent extras give the
 * doctor uid, the calling screen and optionally a list position. The detail response fills a
 * Doctor object and stores its contacts flag in initContact, and each successful add or remove
 * request flips doctor.contacts. When the user leaves by the back key or the header's left button
 * and the flag differs from its starting value, the activity returns RESULT_OK with the position
 * and writes the change into the local contact database.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.dao.impl.ContactDbOperator;
import com.jalmelin.anhaodoctor.dao.model.Contact;
import com.jalmelin.anhaodoctor.domain.Doctor;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.SessionImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同行详细信息
 */
public class PeerDetailActivity extends BaseActivity implements ErrorView.ErrorViewEventListener {

	private NetworkConnector connector;
	/**
	 * Local contact store, written only when the user leaves with a changed flag.
	 */
	private ContactDbOperator contactDbOperator;
	/**
	 * Only uid is set from the intent; the other fields come from the detail response.
	 */
	private Doctor doctor;
	/**
	 * Stays -1 until the detail response is parsed, so leaving before that reports nothing.
	 */
	private int initContact = -1; // 进入此页面时同行是否已经是联系人
	/**
	 * Stays -1 when the intent has no "position" extra; it is returned unchanged in the result.
	 */
	private int position = -1;
	/**
	 * Class name of the launching screen, compared in onSendMessageClicked.
	 */
	private String from;
	
	private View content;
	private SessionImageView headerImg;
	private TextView nameView;
	private TextView levelView;
	private TextView hospitalView;
	private TextView majorView;
	private TextView briefView;
	private ErrorView errorView;
	private Button addButton;
	/**
	 * Overwritten by add or remove requests too, so onDestroy cancels only the latest request.
	 */
	private long sessionId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_peer_detail);
		this.connector = NetworkConnector.getInstance(getBaseContext());
		contactDbOperator = new ContactDbOperator(getBaseContext());
		initData();
		initView();
		requestPeerDetail();
	}
	
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		// Assumes the intent carries extras; a null bundle would throw here.
		from = bundle.getString("from");
		this.doctor = new Doctor();
		// Bundle.getInt gives 0 when the key is absent.
		this.doctor.uid = bundle.getInt("doctoruid");
		if (bundle.containsKey("position"))
		{
			position = bundle.getInt("position");
		}
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		// The right header button opens the complaint screen handled below.
		header.setVisibility(CommonActivityHeader.Component.RIGHT, View.VISIBLE);
		header.setText(CommonActivityHeader.Component.RIGHT, R.string.complain);
		header.setImage(CommonActivityHeader.Component.RIGHT, R.drawable.header_button_bg);
		content = findViewById(R.id.activity_peer_detail_content);
		
		headerImg = (SessionImageView) findViewById(R.id.activity_peer_detail_header);
		nameView = (TextView) findViewById(R.id.activity_peer_detail_name);
		levelView = (TextView) findViewById(R.id.activity_peer_detail_level);
		hospitalView = (TextView) findViewById(R.id.activity_peer_detail_hospital);
		majorView = (TextView) findViewById(R.id.activity_peer_detail_major);
		briefView = (TextView) findViewById(R.id.activity_peer_detail_brief);
		errorView = (ErrorView) findViewById(R.id.activity_peer_detail_error_view);
		addButton = (Button) findViewById(R.id.activity_peer_detail_add_contact);
		
		header.setOnHeaderClickedListener(new CommonActivityHeader.HeaderEventListener() {
			@Override
			public void onEvent(CommonActivityHeader.Component c, String... arg) {
				switch (c)
				{
				case LEFT:
					if (initContact == -1)
					{
						finish();
					}
					else
					{
						// Only a net change is reported: adding and then removing returns to
						// initContact, so nothing is sent back.
						if (initContact != doctor.contacts)
						{
							 setContactResult();
						}
						finish();
					}
					break;
				case RIGHT:
					Bundle bundle = new Bundle();
					bundle.putInt("uid", doctor.uid);
					bundle.putString("username", doctor.username);
					bundle.putSerializable("reportType", ReportActivity.ReportType.Report_Doctor);
					
					goActivity(bundle, ReportActivity.class);
					break;
				default:
					break;}
			}}, true);
		
		errorView.addErrorViewEventListener(this);
	}
	
	private void initDoctorDetail() {
		content.setVisibility(View.VISIBLE);
		headerImg.setImageURL(doctor.avatar);
		nameView.setText(doctor.username.trim());
		levelView.setText(doctor.doclevel);
		hospitalView.setText(doctor.hospitalname);
		majorView.setText(doctor.expertise);
		briefView.setText(doctor.bio);
		
		setAddButton();
	}
	
	/**
	 * The branch uses the starting flag: a contact on entry (1) was removed, so the local row is
	 * deleted; otherwise a record built from the loaded details is inserted.
	 */
	private void setContactResult()
	{
		Intent intent = new Intent();
		intent.putExtra("position", position);
		setResult(RESULT_OK, intent);
		if (initContact == 1)
		{
			contactDbOperator.deleteByUid(doctor.uid);
		}
		else
		{
			Contact contact = new Contact();
			contact.uid = doctor.uid;
			contact.username = doctor.username;
			contact.departmentname = doctor.departmentname;
			contact.hospitalname = doctor.hospitalname;
			contact.departmentid = doctor.departmentid;
			contact.hoslevel = doctor.hoslevel;
			contact.doclevel = doctor.doclevel;
			contact.mobile = doctor.mobile;
			contact.avatar = doctor.avatar;
			
			contactDbOperator.insert(contact);
		}
	}
	
	private void setAddButton() {
		// Only 1 counts as a contact; any other value shows the add text.
		if (doctor.contacts == 1)
			addButton.setText(R.string.delete_contacts);
		else
			addButton.setText(R.string.add_contact);
	}
	
	public void onSendMessageClicked(View view) {
		// When the screen was opened from ChatActivity, finishing goes back to that chat instead
		// of opening another one; from must not be null.
		if (from.equals(ChatActivity.class.getName()))
		{
			finish();
		}
		else
		{
			Bundle bundle = new Bundle();
			bundle.putInt("uid", doctor.uid);
			bundle.putString("username", doctor.username);
			goActivity(bundle, ChatActivity.class);
		}
	}
	
	public void onAddClicked(View view) {
		// The button stays disabled until a callback re-enables it, so only one add or remove
		// request is pending at a time.
		addButton.setEnabled(false);
		requestAddOrRemoveContact();
	}
	
	@Override
	public void onBackPressed() {
		// Same net-change check as the header's left button.
		if (initContact != -1)
		{
			if (initContact != doctor.contacts)
			{
				setContactResult();
			}
		}
		finish();
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		connector.cancel(sessionId);
	}
	
	private void requestPeerDetail() {
		// The request id goes into sessionId for cancelling in onDestroy.
		errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
		Map<String, String> param = new HashMap<String, String>();
		param.put("doctoruid", doctor.uid + "");
		
		try {
			sessionId = connector.sendJsonRequest("GET", "/contacts/getAppointDoctorDetail/", param, new SessionCallback() {
				
				@Override
				public void validateError() {
				}
				
				@Override
				public void responseError(AnhaoException e) {
					runOnUiThread(new ErrorViewController(ErrorView.ErrorMode.MODE_ERROR, e.getMessage()));
				}
				
				@Override
				public void responseData(String apiurl, RequestResult result) {
					try {
						JSONObject data = result.json.getJSONObject("data");
						doctor.hoslevel = data.getString("hoslevel");
						doctor.hoslevelid = convertJsonInt(data, "hoslevelid");
						doctor.expertise = data.getString("expertise");
						doctor.departmentid = convertJsonInt(data, "departmentid");
						doctor.username = data.getString("username");
						doctor.doclevelid = convertJsonInt(data, "doclevelid");
						doctor.bio = data.getString("bio");
						doctor.doclevel = data.getString("doclevel");
						doctor.departmentname = data.getString("departmentname");
						doctor.hospitalname = data.getString("hospitalname");
						doctor.avatar = data.getString("avatar");
						doctor.contacts = convertJsonInt(data, "contacts");
						doctor.mobile = data.getString("mobile");
						// Taken on every successful load, so a retried load resets the starting
						// value.
						initContact = doctor.contacts;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
								initDoctorDetail();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						// This constructor resolves the string resource when the runnable is
						// built.
						runOnUiThread(new ErrorViewController(ErrorView.ErrorMode.MODE_ERROR, R.string.response_error));
					}
				}
				
				@Override
				public void noNetworkError() {
					// No message goes with the no-network mode.
					runOnUiThread(new ErrorViewController(ErrorView.ErrorMode.MODE_NO_NETWORK, null));
				}
			});
		} catch (AnhaoException e) {
			e.printStackTrace();
			// A synchronous send failure runs on the calling thread, so the view is set directly.
			errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
		}
	}
	
	private void requestAddOrRemoveContact() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("doctoruid", doctor.uid + "");
		String api;
		// The endpoint follows the current flag: a contact is removed, anyone else is added.
		if (doctor.contacts == 1)
			api = "/contacts/delContatctsDoctor/";
		else
			api = "/contacts/adddoctor/";
		
		try {
			sessionId = connector.sendJsonRequest(api, param, new SessionCallback() {
				
				@Override
				public void validateError() {
				}
				
				@Override
				public void responseError(final AnhaoException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							addButton.setEnabled(true);
							ToastUtils.popUpToast(e.getMessage());
						}
					});
				}
				
				@Override
				public void responseData(String apiurl, RequestResult result) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							addButton.setEnabled(true);
							// Flips the flag without reading the response: 0 becomes 1 and any
							// other value becomes 0.
							doctor.contacts = doctor.contacts == 0 ? 1 : 0;
							setAddButton();
						}
					});
				}
				
				@Override
				public void noNetworkError() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							addButton.setEnabled(true);
							ToastUtils.popUpToast(R.string.offline_warn);
						}
					});
				}
			});
		} catch (AnhaoException e) {
			e.printStackTrace();
			// Re-enabled here because no callback will run after a synchronous failure.
			addButton.setEnabled(true);
			ToastUtils.popUpToast(e.getMessage());
		}
	}
	
	@Override
	public void onRetryRequest() {
		requestPeerDetail();
	}
	
	/**
	 * Runnable that applies a stored mode and message to errorView, letting callbacks post an
	 * error state in one call.
	 */
	private class ErrorViewController implements Runnable {
		public ErrorViewController(ErrorView.ErrorMode mode, String msg) {
			this.mode = mode;
			this.msg = msg;
		}

		/**
		 * Resolves the message id at construction, so the run method only sets the view.
		 */
		public ErrorViewController(ErrorView.ErrorMode mode, int msgId) {
			this.mode = mode;
			this.msg = getString(msgId);
		}

		private ErrorView.ErrorMode mode;
		private String msg;

		@Override
		public void run() {
			errorView.setMode(mode, msg);
		}

	}
}
