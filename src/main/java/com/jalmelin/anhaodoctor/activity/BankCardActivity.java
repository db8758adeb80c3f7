/*
 * Shows the signed-in user's bank card details (card number, bank name, ID card) and lets the user
 * add or change them. On start the locally kept user is read, and the details are fetched from the
 * server only when the local copy is incomplete. The header's right button works as a two-step
 * toggle: the first press enables the fields, and the second validates them and posts either an
 * add or an update request. The isAdd and isEditing flags choose which step and which request
 * applies. Each request stores its session id in sessionId, and onDestroy cancels that id.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.User;
import com.jalmelin.anhaodoctor.UserKeeper;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorViewEventListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BankCardActivity extends BaseActivity implements ErrorViewEventListener {
	private EditText activity_bankcard, activity_bankname, activity_idcard;
	private TextView tv_bank_username;
	private NetworkConnector connector;
	/**
	 * Each send overwrites this value, so only the most recent request can be cancelled. It stays
	 * 0 until a request is sent.
	 */
	private long sessionId;
	private LinearLayout mLl_add = null, mLl_content = null;
	private ErrorView errorView = null;
	private UserKeeper userKeeper;
	private User user;
	/**
	 * True when no card exists yet, so a submit adds instead of updating. It is set by addBankCard
	 * and cleared after a successful load, a failed load or a successful submit.
	 */
	private boolean isAdd;
	private boolean isEditing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_bankcard);
		connector = NetworkConnector.getInstance(getBaseContext());
		initView();
		initListener();
		getUserFromLocal();
		// Called after getUserFromLocal, so this setting applies to the dialogs shown by later
		// submits.
		setLoadingDialogCancelable(false);
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		// The edit button stays hidden until details are shown or the user chooses to add a card.
		header.setVisibility(Component.RIGHT, View.INVISIBLE);
		header.setImage(Component.RIGHT, R.drawable.header_button_bg);
		header.setText(Component.RIGHT, R.string.edit);
		activity_bankcard = (EditText) findViewById(R.id.et_bankcard);
		activity_bankname = (EditText) findViewById(R.id.et_bankname);
		activity_idcard = (EditText) findViewById(R.id.et_idcard);
		tv_bank_username = (TextView) findViewById(R.id.tv_bank_username);
		mLl_add = (LinearLayout) findViewById(R.id.ll_activity_back_card_add_container);
		mLl_content = (LinearLayout) findViewById(R.id.ll_activity_back_card_content_container);
		errorView = (ErrorView) findViewById(R.id.errorview_activity_bank_card);
		errorView.addErrorViewEventListener(this);
		userKeeper = app.getUserKeeper();
	}

	private void initListener() {
		header.setOnHeaderClickedListener(new HeaderEventListener() {
			@Override
			public void onEvent(Component which, String... args) {
				switch (which) {
				case RIGHT:
					String idcard = activity_idcard.getText().toString().trim();
					String bankcard = activity_bankcard.getText().toString().trim();
					String bankname = activity_bankname.getText().toString().trim();
					// First press: enable the fields and relabel the button as finish. The values
					// read above are used only to place each cursor at the end of its text.
					if (!isEditing) {
						setEditable(idcard, bankcard, bankname);
						header.setText(Component.RIGHT, R.string.finish);
						isEditing = true;
						break;
					}
					// Reached only while editing, so this is the submit step.
					if (isEditing) {// 更新
						if (!"".equals(idcard) && !"".equals(bankcard) && !"".equals(bankname)) {
							// Only digits are accepted after trimming: "6222021234" passes, while
							// "6222 0212" or an empty string fails.
							if (bankcard.matches("^\\d{1,}$")) {
								if (isAdd) {
									addBankCardMessage(idcard, bankname, bankcard, user.username);
								} else {
									// isUnchanged is true when all three values equal the stored
									// ones. Then only a message is shown and no request is sent.
									if (isUnchanged(idcard, bankcard, bankname)) {
										postToast(R.string.bank_card_modifty_message);
									} else {
										modifyBankCardMessage(user.uid + "", user.username, bankname,
												bankcard, idcard);
									}
									break;
								}
							} else {
								postToast(R.string.bank_card_input);
							}
						} else {
							// Fields are checked in the order ID card, card number, bank name, and
							// the toast names the first empty one.
							if ("".equals(idcard)) {
								ToastUtils.popUpToast(String.format(getString(R.string.hint_input_warning_add),
										getString(R.string.user_idcard)));
							} else if ("".equals(bankcard)) {
								ToastUtils.popUpToast(String.format(getString(R.string.hint_input_warning_add),
										getString(R.string.user_bankcard)));
							} else {
								ToastUtils.popUpToast(String.format(getString(R.string.hint_input_warning_add),
										getString(R.string.bank_card_account)));
							}
						}
						break;
					}
				default:
					break;
				}
			}
		});
	}

	/**
	 * Compares against the user object read in getUserFromLocal, not against fresh data from
	 * userKeeper.
	 */
	private boolean isUnchanged(String idcard, String bankcard, String bankname) {
		boolean isUnchanged = false;
		if (idcard.equals(user.idcard) && bankcard.equals(user.bankcard) && user.bankname.equals(bankname)) {
			isUnchanged = true;
		}
		return isUnchanged;
	}

	/**
	 * Public with a View parameter, so it can serve as a click handler. It switches from the add
	 * prompt to the form in add mode and skips the first toggle step by setting isEditing
	 * directly.
	 */
	public void addBankCard(View view) {
		mLl_add.setVisibility(View.GONE);
		mLl_content.setVisibility(View.VISIBLE);
		header.setVisibility(Component.RIGHT, View.VISIBLE);
		// Empty strings put each cursor at position 0; the fields' text is not cleared here.
		setEditable("", "", "");
		isAdd = true;
		isEditing = true;
		header.setText(Component.RIGHT, R.string.finish);

	}

	private void getUserFromLocal() {
		errorView.setMode(ErrorMode.MODE_LOADING);
		user = userKeeper.getUser();
		// A server fetch happens when the card number or bank name is empty, or when the bank name
		// or ID card holds the literal text "null". Otherwise the local values fill the form
		// directly.
		if (TextUtils.isEmpty(user.bankcard) || TextUtils.isEmpty(user.bankname) || "null".equals(user.bankname)
				|| "null".equals(user.idcard)) {
			tv_bank_username.setText(user.username);
			requestBankCardMessage();
		} else {
			activity_bankcard.setText(user.bankcard + "");
			activity_bankname.setText(user.bankname + "");
			activity_idcard.setText(user.idcard + "");
			tv_bank_username.setText(user.username);
			isAdd = false;
			errorView.setMode(ErrorMode.MODE_NORMAL);
			mLl_content.setVisibility(View.VISIBLE);
			header.setVisibility(Component.RIGHT, View.VISIBLE);
		}
	}

	private void setNotEditable() {
		activity_bankname.setEnabled(false);
		activity_bankcard.setEnabled(false);
		activity_idcard.setEnabled(false);
		header.setText(Component.RIGHT, R.string.edit);

	}

	/**
	 * setSelection is given the trimmed length, which never exceeds the field's text length, so
	 * the index stays in range.
	 */
	private void setEditable(String idcard, String bankcard, String bankname) {
		activity_bankname.setEnabled(true);
		activity_bankcard.setEnabled(true);
		activity_idcard.setEnabled(true);
		activity_idcard.setSelection(idcard.length());
		activity_bankcard.setSelection(bankcard.length());
		activity_bankname.setSelection(bankname.length());
	}

	private void requestBankCardMessage() {
		try {
			Map<String, String> params = new HashMap<String, String>();

			this.sessionId = connector.sendJsonRequest("GET", "/docuser/mybankcard/", params, new SessionCallback() {

				// A load failure is read as "no card yet": the add prompt is shown and isAdd is
				// cleared until addBankCard sets it.
				@Override
				public void responseError(AnhaoException error) {
					postToast(error.getMessage());
					// View changes go through runOnUiThread, which runs them on the main thread
					// whichever thread the callback arrives on.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							isAdd = false;
							mLl_add.setVisibility(View.VISIBLE);
							errorView.setMode(ErrorMode.MODE_NORMAL);
						}
					});
				}

				@Override
				public void responseData(String jsonUrl, RequestResult result) {
					JSONObject jsonObj;
					try {
						// The server's "bank", "card" and "name" keys are stored as bank name, ID
						// card and username. A missing key stops the remaining setters and shows a
						// toast.
						jsonObj = result.json.getJSONObject("data");
						userKeeper.setBankCard(jsonObj.getString("bankcard"));
						userKeeper.setBankName(jsonObj.getString("bank"));
						userKeeper.setIdCard(jsonObj.getString("card"));
						userKeeper.setUsername(jsonObj.getString("name"));
						userKeeper.setUid(convertJsonInt(jsonObj, "uid"));
					} catch (JSONException e) {
						e.printStackTrace();
						postToast(e.getMessage());
					}
					// Runs even after a JSON error, so the form is still shown from the user
					// object's current values.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							errorView.setMode(ErrorMode.MODE_NORMAL);
							header.setVisibility(Component.RIGHT, View.VISIBLE);
							tv_bank_username.setText(user.username);
							activity_bankcard.setText(user.bankcard);
							activity_bankname.setText(user.bankname);
							activity_idcard.setText(user.idcard);
							mLl_content.setVisibility(View.VISIBLE);
							// Leaves the fields disabled, so the user must press edit before
							// changing anything.
							setNotEditable();
						}
					});
				}

				// Does nothing, so the error view stays in loading mode.
				@Override
				public void validateError() {

				}

				@Override
				public void noNetworkError() {
					postToast(R.string.offline_warn);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// From this mode the error view can call onRetryRequest, which repeats
							// the fetch.
							errorView.setMode(ErrorMode.MODE_NO_NETWORK);
						}
					});
				}
			});
		} catch (AnhaoException e) {
			e.printStackTrace();
			ToastUtils.popUpToast(e.getMessage());
		}
	}

	/**
	 * Here card is the ID card number and bankcard the card number; the call in the header
	 * listener passes them in that order.
	 */
	private void addBankCardMessage(String card, String bank, String bankcard, String name) {
		showLoadingDialog(R.string.submiting);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("card", card);
			params.put("bank", bank);
			params.put("bankcard", bankcard);
			params.put("name", name);
			this.sessionId = connector.sendJsonRequest("POST", "/docuser/addbankcard/", params,
					new SessionCallback() {
						@Override
						public void responseError(AnhaoException error) {
							// Every outcome dismisses DIALOG_LOADING_CODE, the same id used in the catch
							// block.
							postDismissDialog(DIALOG_LOADING_CODE);
							postToast(error.getMessage());
						}

						@Override
						public void responseData(String url, RequestResult result) {
							postDismissDialog(DIALOG_LOADING_CODE);
							postToast(R.string.bank_card_add_success);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The submitted values become the kept values and the form
									// leaves edit mode. Only this success path resets isEditing,
									// so after any failure the next press submits again.
									isEditing = false;
									isAdd = false;
									userKeeper.setBankCard(bankcard);
									userKeeper.setBankName(bank);
									userKeeper.setIdCard(card);
									setNotEditable();

								}
							});

						}

						@Override
						public void validateError() {
							postDismissDialog(DIALOG_LOADING_CODE);

						}

						@Override
						public void noNetworkError() {
							postDismissDialog(DIALOG_LOADING_CODE);
							postToast(R.string.offline_warn);
						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			// The catch runs on the calling thread, so the dialog is dismissed directly here,
			// while the callbacks use the post variant.
			dismissDialog(DIALOG_LOADING_CODE);
			ToastUtils.popUpToast(e.getMessage());
		}

	}

	/**
	 * Same flow as addBankCardMessage, except that it also sends the uid as text and posts to the
	 * update endpoint. The header listener passes the arguments in the order uid, name, bank, card
	 * number, ID card.
	 */
	private void modifyBankCardMessage(String uid, String name, String bank, String bankcard, String card) {
		showLoadingDialog(R.string.submiting);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", uid);
			params.put("name", name);
			params.put("bank", bank);
			params.put("bankcard", bankcard);
			params.put("card", card);
			sessionId = connector.sendJsonRequest("POST", "/docuser/updbankcard/", params,
					new SessionCallback() {
						@Override
						public void responseError(AnhaoException error) {
							postDismissDialog(DIALOG_LOADING_CODE);
							postToast(error.getMessage());
						}

						@Override
						public void responseData(String url, RequestResult result) {
							postDismissDialog(DIALOG_LOADING_CODE);
							postToast(R.string.setting_success);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									isEditing = false;
									isAdd = false;
									userKeeper.setBankCard(bankcard);
									userKeeper.setBankName(bank);
									userKeeper.setIdCard(card);
									setNotEditable();
								}
							});

						}

						@Override
						public void validateError() {
							postDismissDialog(DIALOG_LOADING_CODE);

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
			ToastUtils.popUpToast(e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels only the request whose id was stored last.
		connector.cancel(sessionId);
	}

	@Override
	public void onRetryRequest() {
		requestBankCardMessage();
	}

}
