/*
 * Shares one invitation text, a common message followed by the download URL, through WeChat chat
 * or Moments, Sina Weibo, QQ or Qzone, and SMS. Each platform SDK object is created on first use
 * and kept for later taps. Weibo needs a two-step flow: SSO authorization first, then the share
 * request from MySinaAuthListener, with the share result coming back through onNewIntent into
 * onResponse. Results for Weibo authorization and QQ sharing come back through onActivityResult,
 * which hands them to the SDKs. The outcome is reported to the user as a toast.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;

import java.util.ArrayList;

public class InviteFriendsActivity extends BaseActivity implements IWeiboHandler.Response {

	private SsoHandler mSsoHandler;
	private IWeiboShareAPI mWeiboShareAPI;
	private WeiboAuth mWeiboAuth;
	private IWXAPI api;
	private Tencent mTencent;

	/**
	 * Built in onCreate as the common share text with SHARETargetUrl appended, before any share
	 * handler can run.
	 */
	private String SHARECONTENT;
	/**
	 * Download link, sent on its own as the target URL for QQ and Qzone and also embedded in
	 * SHARECONTENT.
	 */
	private String SHARETargetUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friends);
		SHARETargetUrl = getString(R.string.download_url);
		SHARECONTENT = getString(R.string.share_content_common) + SHARETargetUrl;
		initView();
	}

	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
	}

	/**
	 * 分享到微信好友
	 * 
	 * @param v
	 */
	public void onWeixinShared(View v) {
		shareToWX(false);
	}

	/**
	 * 分享到微信朋友圈
	 * 
	 * @param v
	 */
	public void onCircleShared(View v) {
		shareToWX(true);
	}

	/**
	 * Creates and registers the WeChat API once, then checks that WeChat is installed and supports
	 * the API, with a separate toast for each failure. It sends a text-only message whose scene is
	 * Moments when isCricle is true and a chat session otherwise.
	 */
	private void shareToWX(boolean isCricle) {
		if (api == null) {
			api = WXAPIFactory.createWXAPI(InviteFriendsActivity.this, "YOUR_WX_APP_ID", false);
			api.registerApp("YOUR_WX_APP_ID");
		}
		if (api.isWXAppInstalled()) {
			if (api.isWXAppSupportAPI()) {
				WXTextObject textObj = new WXTextObject();
				textObj.text = SHARECONTENT;
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = textObj;
				msg.description = SHARECONTENT;
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The current time in milliseconds serves as the transaction tag for the request.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene = isCricle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);
			} else {
				ToastUtils.popUpToast(R.string.weixin_version_netsupport_api);
			}
		} else {
			ToastUtils.popUpToast(R.string.please_install_weixin);
		}
	}

	/**
	 * 分享到新浪微博
	 * 
	 * @param v
	 */
	public void onSinaWeiboShared(View v) {
		// The Weibo auth and share objects are created only once and reused on later taps.
		if (mWeiboAuth == null) {
			mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
					"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		}

		if (mWeiboShareAPI == null) {
			mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(InviteFriendsActivity.this, "YOUR_WEIBO_APP_KEY");
			mWeiboShareAPI.registerApp();
		}

		// Sharing starts only after SSO authorization succeeds; the message itself is sent from
		// MySinaAuthListener.onComplete.
		if (mWeiboShareAPI.isWeiboAppInstalled()) {
			mSsoHandler = new SsoHandler(InviteFriendsActivity.this, mWeiboAuth);
			mSsoHandler.authorize(new MySinaAuthListener());
		} else {
			ToastUtils.popUpToast(R.string.please_install_sina);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
		// 来接收微博客户端返回的数据；执行成功，返回 true，并调用
		// {@link IWeiboHandler.Response#onResponse}；失败返回 false，不调用上述回调
		if (mSsoHandler != null) {
			// mSsoHandler is set only in onSinaWeiboShared, after mWeiboShareAPI was created, so
			// the share API is non-null here.
			mWeiboShareAPI.handleWeiboResponse(intent, this);
		}
	}

	/**
	 * Receives the SSO outcome: a valid token leads to a text-only Weibo share, and anything else
	 * becomes a toast.
	 */
	class MySinaAuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {

				// A valid token is still not enough; the installed Weibo client must also support
				// the share API.
				if (mWeiboShareAPI.isWeiboAppSupportAPI()) {

					WeiboMessage weiboMessage = new WeiboMessage();
					TextObject textObject = new TextObject();
					textObject.text = SHARECONTENT;

					weiboMessage.mediaObject = textObject;
					// 初始化从第三方到微博的消息请求
					SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
					// 用 transaction 唯一标识一个请求
					request.transaction = String.valueOf(System.currentTimeMillis());
					request.message = weiboMessage;
					// 发送请求消息到微博，唤起微博分享界面
					mWeiboShareAPI.sendRequest(request);
				} else {
					postToast(R.string.weibosdk_demo_not_support_api_hint);
				}

			} else {
				// 当您注册的应用程序签名不正确时，就会发生
				// Code，以及获取 Token失败的原因
				String code = values.getString("code");
				String message = getString(R.string.weibosdk_auth_failed);
				// The server code, when present, is added on a new line, for example the failure
				// text followed by "Obtained the code: " and the code.
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				postToast(message);
			}
		}

		@Override
		public void onCancel() {
			postToast(R.string.weibosdk_auth_canceled);
		}

		@Override
		public void onWeiboException(WeiboException e) {
			postToast("Auth exception : " + e.getMessage());
		}
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// 0: 成功, 1: 取消, 2: 失败
		switch (baseResp.errCode) {
		case 0:
			postToast(R.string.share_success);
			break;
		case 1:
			postToast(R.string.share_canceled);
			break;
		case 2:
			postToast(getString(R.string.share_failed) + "Error Message: " + baseResp.errMsg);
			break;
		// Any other error code produces no toast.
		default:
			break;
		}
	}

	/**
	 * 分享到QQ好友
	 * 
	 * @param v
	 */
	public void onQqShared(View v) {
		shareToTencent(false);
	}

	/**
	 * 分享到QQ空间
	 * 
	 * @param v
	 */
	public void onQzoneShared(View v) {
		shareToTencent(true);
	}

	/**
	 * Creates the Tencent instance once and requires SSO support. For Qzone it sends req_type 1, a
	 * title, summary, target URL and an empty image list; for QQ it sends the app name, a title,
	 * target URL and summary.
	 */
	private void shareToTencent(final boolean isSpace) {
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		}
		if (mTencent.isSupportSSOLogin(this)) {
			final Bundle params = new Bundle();
			if (isSpace) {
				params.putInt("req_type", 1);
				params.putString("title", getString(R.string.anhao_doctor_share));
				params.putString("summary", SHARECONTENT);
				params.putString("targetUrl", SHARETargetUrl);
				params.putStringArrayList("imageUrl", new ArrayList<String>());
				// The SDK share call runs on a newly started thread, and its result reaches
				// BaseUiListener.
				new Thread(new Runnable() {
					@Override
					public void run() {
						mTencent.shareToQzone(InviteFriendsActivity.this, params, new BaseUiListener());
					}
				}).start();
			} else {
				params.putString("appName", getString(R.string.app_name));
				params.putString("title", getString(R.string.anhaodoctor_share));
				params.putString("targetUrl", SHARETargetUrl);
				params.putString("summary", SHARECONTENT);
				new Thread(new Runnable() {
					@Override
					public void run() {
						mTencent.shareToQQ(InviteFriendsActivity.this, params, new BaseUiListener());
					}
				}).start();
			}
		} else {
			ToastUtils.popUpToast(R.string.please_install_qq);
		}
	}

	/**
	 * 通过短信分享
	 * 
	 * @param v
	 */
	public void onSmsShared(View v) {
		// "smsto:" without a number opens an SMS compose screen with no recipient, prefilled with
		// SHARECONTENT.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", SHARECONTENT);
		startActivity(intent);
	}

	/**
	 * Turns the QQ and Qzone share results into toasts; errors show the SDK's code, message and
	 * detail joined after the share-failed text.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onError(UiError e) {
			postToast(getString(R.string.share_failed) + "onError:" + "code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			postToast(R.string.share_canceled);
		}

		@Override
		public void onComplete(Object response) {
			postToast(getString(R.string.share_success));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (mSsoHandler != null) {
			// Passes the result to the Weibo SSO handler, only once authorization has been
			// started.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}

		if (mTencent != null) {
			// Passes the result to the Tencent SDK, only once a QQ or Qzone share has created it.
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}
}
