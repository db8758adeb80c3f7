/*
 * Lets the user switch the consultation price on or off with a checkbox and sends each change to
 * the server. The checkbox starts from the stored user flag. Every later check change updates the
 * price text and the open field, then calls requestAfterModify, which posts that field as the
 * "open" parameter. On success the checkbox state is copied into the UserKeeper. Validation,
 * response and network errors run a Runnable that puts the checkbox, text and field back to their
 * values before the change.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.UserKeeper;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;

import java.util.HashMap;
import java.util.Map;

public class ConsultPriceActivity extends BaseActivity{

	private NetworkConnector connector;
	private UserKeeper      userKeeper;
	private long	sessionId;
	
	private CheckBox  cb_consult_price_button;
	private TextView  tv_consult_price;
	
	/**
	 * The price text shown while the switch is on; with 2 the label reads "2¥".
	 */
	private int       local_price = 2;
	/**
	 * Value sent as the "open" parameter: "1" while the switch is on, "0" while off. It is kept in
	 * step with the checkbox by initView, the listener and the revert Runnable.
	 */
	private String    open        = "0"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consult_price);
		connector = NetworkConnector.getInstance(getBaseContext());
		userKeeper = app.getUserKeeper();
		// initView sets the checkbox before initListener attaches the listener, so showing the
		// stored state sends no request.
		initView();
		initListener();
		
		setLoadingDialogCancelable(false);
		
	}
	
	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		cb_consult_price_button = (CheckBox) findViewById(R.id.cb_consult_price);
		tv_consult_price = (TextView) findViewById(R.id.tv_consult_price);
		
		cb_consult_price_button.setChecked(userKeeper.getUser().isConsultPriceOpen);
		if (userKeeper.getUser().isConsultPriceOpen) {
			tv_consult_price.setText(local_price + "¥");
			open = "1";
		}
		
	}
	
	private void initListener() {
		cb_consult_price_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(isChecked) {
					tv_consult_price.setText(local_price + "¥");
					open = "1";
				} else {
					tv_consult_price.setText("");
					open = "0";
				}
				requestAfterModify();
			}
		});
	}

	private void requestAfterModify() {
		showLoadingDialog(R.string.submiting);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("open", open);
			// Fixed per request, so revert rolls back the direction this request asked for even if
			// open changes before a callback arrives.
			final boolean requested = "1".equals(open);
			final Runnable revert = new Runnable() {
				@Override
				public void run() {
					dismissDialog(DIALOG_LOADING_CODE);
					// The listener is taken off first; otherwise setChecked would fire
					// onCheckedChanged and send a new request for the rolled-back state.
					cb_consult_price_button.setOnCheckedChangeListener(null);
					cb_consult_price_button.setChecked(!requested);
					tv_consult_price.setText(requested ? "" : local_price + "¥");
					open = requested ? "0" : "1";
					initListener();
				}
			};
			sessionId = connector.sendJsonRequest("/docuser/consultationpriceupd/", params,  new SessionCallback() {
				
				@Override
				public void validateError() {
					// The error callbacks go through runOnUiThread because revert changes views
					// and the dialog.
					runOnUiThread(revert);
				}
				
				@Override
				public void responseError(final AnhaoException exception) {
					postToast(exception.getMessage());
					runOnUiThread(revert);
				}
				
				@Override
				public void responseData(String url, RequestResult result) {
					// Saves the switch state in the UserKeeper, which is what initView reads the
					// next time the screen opens.
					userKeeper.setIsConsultPriceOpen(cb_consult_price_button.isChecked());
					postDismissDialog(DIALOG_LOADING_CODE);
				}
				
				@Override
				public void noNetworkError() {
					postToast(R.string.offline_warn);
					runOnUiThread(revert);
				}
			});
		} catch (AnhaoException e) {
			e.printStackTrace();
			dismissDialog(DIALOG_LOADING_CODE);
			ToastUtils.popUpToast(e.getMessage());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the session whose id the most recent request stored.
		connector.cancel(sessionId);
	}
}
