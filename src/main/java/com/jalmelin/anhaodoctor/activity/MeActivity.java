/*
 * Shows the signed-in doctor's own page: it loads stats and then profile text from the server in
 * two chained requests, stores each field in UserKeeper, and fills the counters, name and avatar
 * once both have arrived. It also routes row taps to other screens, and checks certification
 * status with the server before reopening the certification screen. The isUserExisted flag, fixed
 * in onCreate, decides how every failure is shown: the full-screen ErrorView when nothing is
 * cached yet, or a toast over cached content already on screen. View changes made from request
 * callbacks go through runOnUiThread or the post* helpers, and sessionId keeps the latest request
 * id for cancelling in onDestroy.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.User;
import com.jalmelin.anhaodoctor.UserKeeper;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.SessionImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing ErrorViewEventListener lets the retry action on errorView call back into
 * onRetryRequest.
 */
public class MeActivity extends BaseActivity implements ErrorView.ErrorViewEventListener {

    /**
     * Covers the page while loading or after a failure when no cached user exists; resetView
     * switches it back to normal.
     */
    private ErrorView errorView;
    private TextView tv_username;
    private SessionImageView siv_doctorPic;
    private View me_layout;
    /**
     * Assigned only in onCreate and never updated, even after requestProfile calls initUser, so
     * the toast-versus-ErrorView choice stays fixed for this activity's life.
     */
    private boolean isUserExisted;
    private UserKeeper userKeeper;
    /**
     * Stays null until onCreate finds a cached user or resetView runs; the click handlers read its
     * fields.
     */
    private User user;
    private NetworkConnector connector;
    /**
     * Overwritten by every request sent, so only the most recent id is kept.
     */
    private long sessionId;

    private TextView proveNum;
    private TextView levelNum;
    private TextView approvalNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        // The connector is needed before requestMainInfo below, and userKeeper before
        // isUserExisted is read.
        connector = NetworkConnector.getInstance(getBaseContext());
        userKeeper = app.getUserKeeper();
        isUserExisted = userKeeper.isUserInited();
        initView();
        // With a cached user the page is filled at once, and requestMainInfo still runs to refresh
        // the stored data.
        if (isUserExisted) {
            user = userKeeper.getUser();
            resetView();
        }
        requestMainInfo();
    }

    //初始化
    public void initView() {
        errorView = (ErrorView) findViewById(R.id.activity_me_errorview);
        errorView.addErrorViewEventListener(this);
        tv_username = (TextView) findViewById(R.id.tv_username);
        siv_doctorPic = (SessionImageView) findViewById(R.id.siv_pic);
        me_layout = findViewById(R.id.layout_me);
        proveNum = (TextView) findViewById(R.id.tv_me_prove_num);
        levelNum = (TextView) findViewById(R.id.tv_me_level_num);
        approvalNum = (TextView) findViewById(R.id.tv_me_approval_count);
        // Content stays hidden until resetView makes it visible, so no half-filled counters are
        // shown.
        me_layout.setVisibility(View.GONE);
    }

    private void resetView() {
        // When no user was loaded from userKeeper, app.getCurrentUser() supplies it.
        if (user == null) {
            user = app.getCurrentUser();
        }
        errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
        me_layout.setVisibility(View.VISIBLE);
        // The same brackets format resource wraps each of the three counters.
        String brackets = getString(R.string.brackets);
        proveNum.setText(String.format(brackets, user.good));
        levelNum.setText(String.format(brackets, user.level));
        approvalNum.setText(String.format(brackets, user.agree));
        tv_username.setText(user.username);
        siv_doctorPic.setImageURL(user.avatar, false);
    }

    /**
     * Asks the server for the current certification state and opens the screen for it. Dialog id
     * DIALOG_LOADING_CODE is the one opened by showLoadingDialog here and closed on every path below.
     */
    private void requestAuthStatus() {
        showLoadingDialog(R.string.loading_tip);
        try {
            // Reuses sessionId, so this request replaces any earlier id that onDestroy would
            // cancel.
            sessionId = connector.sendJsonRequest("GET", "/docuser/updatecertificationview/", new SessionCallback() {

                @Override
                public void validateError() {

                }

                @Override
                public void responseError(AnhaoException ae) {
                    postDismissDialog(DIALOG_LOADING_CODE);
                    postErrorDialog(ae.getMessage());
                }

                @Override
                public void responseData(String url, RequestResult rr) {
                    try {
                        int status = rr.json.getInt("status");
                        // Status 1 opens AuthActivity in change mode, 2 opens the under-review
                        // screen, and 0 opens AuthActivity in failed mode; any other value opens
                        // nothing and only closes the dialog.
                        switch (status) {
                            case 1:  //修改资质
                                Bundle success = new Bundle();
                                success.putSerializable("AUTHTYPE", AuthActivity.AuthType.Auth_Change);
                                goActivity(success, AuthActivity.class);
                                break;
                            case 2: //审核中
                                goActivity(AuthKeepActivity.class);
                                break;
                            case 0: //审核失败
                                Bundle fail = new Bundle();
                                fail.putSerializable("AUTHTYPE", AuthActivity.AuthType.Auth_Fail);
                                goActivity(fail, AuthActivity.class);
                                break;
                        }
                        // Runs after the switch on every parsed status, so the loading dialog
                        // closes even when no screen is opened.
                        postDismissDialog(DIALOG_LOADING_CODE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        postDismissDialog(DIALOG_LOADING_CODE);
                        postErrorDialog(e.getMessage());
                    }
                }

                @Override
                public void noNetworkError() {
                    postDismissDialog(DIALOG_LOADING_CODE);
                    postErrorDialog(R.string.offline_warn);
                }
            });
        } catch (AnhaoException ae) {
            ae.printStackTrace();
            // A synchronous throw means no callback will run, so the dialog is closed and the
            // error shown directly instead of through the post helpers.
            dismissDialog(DIALOG_LOADING_CODE);
            showErrorDialog(ae.getMessage());
        }
    }

    public void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.rl_modify_validate:
                // Once isAuthChanged is set, the server decides which certification screen fits;
                // otherwise the change screen opens without a request.
                if (app.getCurrentUser().isAuthChanged) {
                    requestAuthStatus();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("AUTHTYPE", AuthActivity.AuthType.Auth_Change);
                    goActivity(bundle, AuthActivity.class);
                }
                break;
            case R.id.rl_interest:
                //查看擅长话题
                Bundle interest = new Bundle();
                // The extra is added only when the text is non-empty, so InterestActivity finds no
                // "interest" key for both null and "".
                if (!TextUtils.isEmpty(user.interestcontent)) {
                    interest.putString("interest", user.interestcontent);
                }
                goActivity(interest, InterestActivity.class);
                break;
            case R.id.rl_profile:
                //查看我的简介
                Bundle profile = new Bundle();
                if (!TextUtils.isEmpty(user.profilecontent)) {
                    profile.putString("profile", user.profilecontent);
                }
                goActivity(profile, ProfileActivity.class);
                break;
        }
    }

    public void onConsulPriceClicked(View v) {
        //我的咨询价格
        goActivity(ConsultPriceActivity.class);
    }

    /**
     * Unlike the other handlers, this one starts its screen with a plain Intent rather than
     * goActivity.
     */
    public void onBankCardClicked(View v){
        startActivity(new Intent(this,BankCardActivity.class));
    }

    public void onConsultTimeClicked(View v) {
        //问诊时间
        goActivity(DiagnoseTimeActivity.class);
    }

    public void onProveClicked(View v) {
        //我与他人疑难解惑
        goActivity(ProveMePatientActivity.class);
    }

    public void onLevelClicked(View v) {
        //我的等级
        Bundle bundle = new Bundle();
        // The level screen gets both the level and the credit values taken from user.
        bundle.putInt("level", user.level);
        bundle.putInt("credit", user.credit);
        goActivity(bundle, DoctorLevelActivity.class);
    }

    public void onRecognizationClicked(View v) {
        //同行认证
        goActivity(PeerRecognizeActivity.class);
    }

    public void onMyAnswerClicked(View v) {
        //我的回答
        goActivity(MyAnswerListActivity.class);
    }

    public void onPeerAnswerClicked(View v) {
        //同行动态回答
        goActivity(PeerAnswerActivity.class);
    }

    public void onInviteFriendsClicked(View v) {
        //邀请好友
        goActivity(InviteFriendsActivity.class);
    }

    public void onSystemSettingClicked(View v) {
        //系统设置
        goActivity(SettingActivity.class);
    }

    /**
     * Second step of the load chain, started only after requestMainInfo succeeds. resetView
     * runs only once both responses are stored.
     */
    private void requestProfile() {
        try {
            //请求医生信息
            sessionId = connector.sendJsonRequest("GET", "/docuser/getprofile/", new SessionCallback() {
                @Override
                public void responseData(String url, RequestResult result) {
                    JSONObject json;
                    try {
                        // A missing "data", "expertise" or "bio" makes getJSONObject or getString
                        // throw JSONException, which lands in the catch below.
                        json = result.json.getJSONObject("data");
                        //擅长话题
                        userKeeper.setInterestContent(json.getString("expertise"));
                        //简介
                        userKeeper.setProfileContent(json.getString("bio"));
                        // initUser runs only on a first load; with a cached user the keeper was
                        // already initialised.
                        if (!isUserExisted) {
                            userKeeper.initUser();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // resetView touches views, so it is posted to the UI thread; when
                                // user is still null there it is taken from app.getCurrentUser.
                                resetView();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (!isUserExisted) {
                            // Without cached content the failure replaces the page with an error
                            // state; with cached content it only shows a toast and keeps the old
                            // data.
                            runOnUiThread(new ErrorViewControl(ErrorView.ErrorMode.MODE_ERROR, getString(R.string.response_error)));
                        } else {
                            postToast(e.getMessage());
                        }
                    }

                }

                @Override
                public void responseError(AnhaoException ae) {
                    if (!isUserExisted) {
                        runOnUiThread(new ErrorViewControl(ErrorView.ErrorMode.MODE_ERROR, getString(R.string.response_error)));
                    } else {
                        postToast(ae.getMessage());
                    }
                }

                @Override
                public void validateError() {
                    if (!isUserExisted) {
                        runOnUiThread(new ErrorViewControl(ErrorView.ErrorMode.MODE_ERROR, getString(R.string.not_login)));
                    }
                    // A session validation failure always opens the login screen, whether or not
                    // cached content is shown.
                    goActivity(LoginActivity.class);
                }

                @Override
                public void noNetworkError() {
                    if (!isUserExisted) {
                        runOnUiThread(new ErrorViewControl(ErrorView.ErrorMode.MODE_NO_NETWORK, null));
                    } else {
                        postToast(R.string.offline_warn);
                    }
                }
            });
        } catch (AnhaoException ae) {
            ae.printStackTrace();
            if (isUserExisted) {
                postToast(ae.getMessage());
            } else {
                runOnUiThread(new ErrorViewControl(ErrorView.ErrorMode.MODE_ERROR, ae.getMessage()));
            }
        }
    }

    private void requestMainInfo() {
        // The loading state is shown only when nothing is cached; otherwise the cached page stays
        // visible during the refresh.
        if (!isUserExisted) {
            errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
        }
        try {
            // No query parameters are sent; the map is passed empty.
            Map<String, String> params = new HashMap<String, String>();
            //请求具体医生信息
            sessionId = connector.sendJsonRequest("GET", "/docuser/myMain/", params, new
                    SessionCallback() {
                        @Override
                        public void validateError() {
                            if (!isUserExisted) {
                                runOnUiThread(new ErrorViewControl(ErrorView.ErrorMode.MODE_ERROR, getString(R.string.not_login)));
                            }
                            goActivity(LoginActivity.class);
                        }

                        @Override
                        public void responseError(AnhaoException ae) {
                            if (!isUserExisted) {
                                runOnUiThread(new ErrorViewControl(ErrorView.ErrorMode.MODE_ERROR, getString(R.string.response_error)));
                            } else {
                                postToast(ae.getMessage());
                            }
                        }

                        @Override
                        public void responseData(String url, RequestResult rr) {
                            try {
                                JSONObject json = rr.json.getJSONObject("data");
                                // Numeric fields go through convertJsonInt from the base class,
                                // while avatar and username are read with getString.
                                userKeeper.setUid(convertJsonInt(json, "uid"));
                                userKeeper.setAgree(convertJsonInt(json, "agree"));
                                userKeeper.setAvatar(json.getString("avatar"));
                                userKeeper.setCredit(convertJsonInt(json, "credit"));
                                userKeeper.setGood(convertJsonInt(json, "good"));
                                userKeeper.setLevel(convertJsonInt(json, "level"));
                                userKeeper.setUsername(json.getString("username"));
                                // The profile request starts only after all seven fields are
                                // stored; any exception above skips it, so resetView is never
                                // reached on that path.
                                requestProfile();
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (!isUserExisted) {
                                    runOnUiThread(new ErrorViewControl(ErrorView.ErrorMode.MODE_ERROR, e.getMessage()));
                                } else {
                                    postToast(R.string.response_error);
                                }
                            }

                        }

                        @Override
                        public void noNetworkError() {
                            if (!isUserExisted) {
                                runOnUiThread(new ErrorViewControl(ErrorView.ErrorMode.MODE_NO_NETWORK, null));
                            } else {
                                postToast(R.string.offline_warn);
                            }
                        }
                    });
        } catch (AnhaoException ae) {
            ae.printStackTrace();
            if (isUserExisted) {
                ToastUtils.popUpToast(ae.getMessage());
            } else {
                // This path runs on the thread that called requestMainInfo, such as onCreate, so
                // errorView is set directly without runOnUiThread.
                errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, ae.getMessage());
            }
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
        // Cancels only the request whose id was stored last; ids of earlier requests in the chain
        // were overwritten.
        connector.cancel(sessionId);
    }

    @Override
    public void onRetryRequest() {
        // A retry restarts the whole chain from the main-info request, which sets the loading
        // state again when nothing is cached.
        requestMainInfo();
    }

    //用于控制异常状态
    private class ErrorViewControl implements Runnable {
        private ErrorView.ErrorMode errorMode;
        private String msg;

        private ErrorViewControl(ErrorView.ErrorMode mode, String msg) {
            this.errorMode = mode;
            this.msg = msg;
        }

        @Override
        public void run() {
            errorView.setMode(errorMode, msg);

        }

    }

}
