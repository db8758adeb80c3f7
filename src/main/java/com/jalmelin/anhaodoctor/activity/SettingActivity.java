/*
 * Settings screen that shows the installed version name and the size of the app's cache directory
 * on external storage, and sends each settings row click to another screen or action. The version
 * check sends a JSON request through the shared NetworkConnector and keeps the returned session id
 * so onDestroy can cancel it. Each outcome of that request becomes a notice dialog, and an update
 * notice can start UpdateService to download. Clearing the cache goes through a managed
 * confirmation dialog whose confirm button runs ClearCacheAction on a new thread and posts the
 * results back with runOnUiThread.
 */
package com.jalmelin.anhaodoctor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.action.ClearCacheAction;
import com.jalmelin.anhaodoctor.common.callback.AsyncLoadCallback;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.service.UpdateService;
import com.jalmelin.anhaodoctor.utils.FileUtils;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.dialog.BaseDailog;
import com.jalmelin.anhaodoctor.widget.dialog.MessageDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Name: SettingActivity<br>
 * 
 */
public class SettingActivity extends BaseActivity {

	/**
	 * Id used with showDialog and onCreateDialog for the clear-cache confirmation; onCreateDialog
	 * passes any other id to the base class.
	 */
	private static final int DIALOG_CLEAR_CACHE = -5;

	// 当前版本号
	private TextView mTvVersion = null;

	// 缓存大小
	private TextView tv_cacheSize;

	// 当前清理缓存目录
	private String cachePath;

	/**
	 * The shared connector; sessionId holds the session of the latest version request so onDestroy
	 * can cancel it, and stays 0 until requestVersion sends one.
	 */
	private NetworkConnector connector;
	private long sessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		connector = NetworkConnector.getInstance(getBaseContext());
		// 缓存路径
		cachePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + app.getConfiguration().cache;

		// initView has to run before setCacheSize, because setCacheSize writes into tv_cacheSize,
		// which initView looks up; cachePath is likewise set just above so setCacheSize can read
		// it.
		initView();
		setCacheSize();
	}

	/**
	 * Asks the server for version info with people=1. On success, the data.url field of the JSON
	 * reply becomes the download link of an update notice.
	 */
	private void requestVersion() {
		// The loading dialog opened here is closed by postDismissDialog(DIALOG_LOADING_CODE) on every outcome
		// below, including the synchronous failure in the catch.
		showLoadingDialog(R.string.querying);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("people", "1");
			// Each call replaces the stored session id, so onDestroy cancels only the most recent
			// request.
			sessionId = connector.sendJsonRequest("/common/version/", params,
					new SessionCallback() {

						@Override
						public void validateError() {
							postDismissDialog(DIALOG_LOADING_CODE);
						}

						@Override
						public void responseError(final AnhaoException e) {
							postDismissDialog(DIALOG_LOADING_CODE);
							// Dialog work is posted with runOnUiThread, so it runs on the UI
							// thread whichever thread delivers the callback.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showNoticeDialog(null, e.getMessage(), false);
								}
							});
						}

						@Override
						public void responseData(String url, RequestResult result) {
							postDismissDialog(DIALOG_LOADING_CODE);
							try {
								// Any reply that has a url is treated as an update, since no
								// version comparison is done here. A reply without data or
								// data.url throws JSONException, and the handler below shows its
								// message instead.
								final String apkUrl = result.json
										.getJSONObject("data")
										.getString("url");
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										showNoticeDialog(
												apkUrl,
												getString(R.string.update_version_message),
												true);
									}
								});
							} catch (final JSONException e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										showMessageDialog(e.getMessage());
									}
								});
							}
						}

						@Override
						public void noNetworkError() {
							postDismissDialog(DIALOG_LOADING_CODE);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showNoticeDialog(
											null,
											getResources().getString(R.string.offline_warn),
											false);
								}
							});
						}
					});
		} catch (AnhaoException e) {
			// Here sendJsonRequest threw on the calling thread, so the notice is shown directly
			// without runOnUiThread.
			postDismissDialog(DIALOG_LOADING_CODE);
			showNoticeDialog(null, e.getMessage(), false);
		}
	}

	/**
	 * Builds a new MessageDialog with the update-tip title on each call. With isUpdata true,
	 * confirm closes the dialog and starts UpdateService with apkUrl in the "apkUrl" extra.
	 * Otherwise confirm only closes it and apkUrl is ignored, which is why the error paths pass
	 * null.
	 */
	private void showNoticeDialog(final String apkUrl, String message,
			final boolean isUpdata) {
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(getString(R.string.update_version_tips));
		dialog.setMessage(message);
		if (isUpdata) {
			dialog.setConfirmButton(R.string.download, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							Intent intent = new Intent(SettingActivity.this,
									UpdateService.class);
							intent.putExtra("apkUrl", apkUrl);
							startService(intent);
						}
					});
		} else {
			dialog.setConfirmButton(R.string.ok, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		}
		// The cancel button is added in both modes and only closes the dialog.
		dialog.setCancelButton(R.string.cancel, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);

		tv_cacheSize = (TextView) findViewById(R.id.tv_cache_size);

		mTvVersion = (TextView) findViewById(R.id.tv_activity_setting_version);

		// If the version lookup fails, the error is only logged and the version label keeps its
		// text from the layout.
		try {
			String versionName = getVersionName();
			mTvVersion.setText(getResources().getString(R.string.current_version) + versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Measures the whole cachePath tree and shows the size formatted. It is called only from
	 * onCreate, so after a clear the label is reset by the success callback rather than measured
	 * again.
	 */
	private void setCacheSize() {
		long cacheSize = FileUtils.getFileSize(new File(cachePath));
		tv_cacheSize.setText(FileUtils.FormetFileSize(cacheSize));
	}

	/**
	 * Chooses the action by view id: most rows open another activity, the version row calls
	 * requestVersion, and the clear-cache row opens the managed confirmation dialog. Ids that are
	 * not listed do nothing.
	 */
	public void onViewClick(View view) {
		switch (view.getId()) {
		case R.id.ll_activity_setting_ring: // 铃声
			goActivity(RingSettingActivity.class);
			break;
		case R.id.ll_activity_setting_sms: // 信息
			goActivity(InformationSettingActivity.class);
			break;
		case R.id.ll_activity_setting_self: // 隐私设置
			goActivity(PrivacySettingActivity.class);
			break;
		case R.id.ll_activity_setting_user_score: // 意见反馈
			goActivity(SuggestionActivity.class);
			break;
		case R.id.ll_activity_setting_check_version: // 检验新版本
			requestVersion();
			break;
		case R.id.ll_activity_setting_instructions: // 使用帮助
			goActivity(InstructionActivity.class);
			break;
		case R.id.ll_activity_setting_abuout_us: // 关于安好医生
			// About-us opens WebActivity with a title and a URL made of the about_us_url string
			// followed by the app version.
			Bundle bundle = new Bundle();
    		bundle.putString("title", getString(R.string.abuout_us));
    		bundle.putString("url", getString(R.string.about_us_url) + SysUtils.getAppVersion());
			goActivity(bundle, WebActivity.class);
			break;
		case R.id.ll_activity_setting_clear_cache: // 清除缓存
			showDialog(DIALOG_CLEAR_CACHE);
			break;
		case R.id.btn_exit: // 退出登录
			// Logout starts LoginActivity first and then calls app.loginOut; this activity is not
			// finished here.
			goActivity(LoginActivity.class);
			app.loginOut();
			break;
		}
	}

	// 获取当前版本号
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// 读取当前应用包的信息
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		// Flags 0 asks for the basic package info only; a lookup failure propagates to initView,
		// which catches it.
		return packInfo.versionName;
	}

	/**
	 * Managed dialogs are cached per id by the Activity, so this builds the clear-cache
	 * confirmation only on the first showDialog(DIALOG_CLEAR_CACHE), and later calls reuse it
	 * along with its listeners.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		// 清除缓存确认框
		case DIALOG_CLEAR_CACHE:
			final MessageDialog clearDialog = new MessageDialog(this);
			dialog = clearDialog;
			clearDialog.setId(id);
			clearDialog.setMessage(R.string.clear_cache_warn);
			clearDialog.setCancelButton(R.string.cancel, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							clearDialog.dismiss();
						}
					});
			clearDialog.setConfirmButton(R.string.ok, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Clearing runs only while external storage is mounted, since
							// cachePath lies under getExternalStorageDirectory; otherwise a toast
							// appears and the dialog stays open.
							if (Environment.getExternalStorageState()
									.equals(Environment.MEDIA_MOUNTED)) {
								new Thread(new ClearCacheAction(cachePath,
										new AsyncLoadCallback<String>() {

											@Override
											public void onLoadSuccess(final String result) {
												runOnUiThread(new Runnable() {

															@Override
															public void run() {
																ToastUtils.popUpToast(result);
																// The size label is set to a fixed default string
																// instead of being measured again.
																tv_cacheSize
																		.setText(R.string.default_size_cache);
															}
														});
											}

											@Override
											public void onLoadFailure(final AnhaoException e) {
												runOnUiThread(new Runnable() {

															@Override
															public void run() {
																ToastUtils.popUpToast(e.getMessage());
															}
														});
											}
										})).start();
								// The dialog closes as soon as the thread starts, without waiting
								// for the result.
								clearDialog.dismiss();
							} else {
								ToastUtils.popUpToast(getString(R.string.sd_error));
							}
						}
					});
			clearDialog.setOnCancelListener(this);
			break;
		default:
			// Ids other than DIALOG_CLEAR_CACHE are built by the base activity.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	void onCancelDialog(BaseDailog dialog, int id) {
		// Only defers to the base class; the clear-cache dialog was registered with this activity
		// as its cancel listener.
		super.onCancelDialog(dialog, id);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the stored version request session once the screen is destroyed.
		connector.cancel(sessionId);
	}
}
