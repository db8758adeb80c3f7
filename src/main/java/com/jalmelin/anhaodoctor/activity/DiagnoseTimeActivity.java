/*
 * Fetches the doctor's outpatient schedule from the server. It shows the daily am, pm and night
 * time ranges as text, shows a 7x3 grid of checkboxes marking which weekday periods are open, and
 * hands the parsed data to an editor screen. onCreate binds the views and then calls
 * requestConsultTime. That method's callback fills quantum and weeks, then posts initConultTime
 * through runOnUiThread. The header's right button opens EditDiagnoseTimeActivity with quantum,
 * weeks and isFrist. A RESULT_OK reply carrying flag true hides the content and repeats the
 * request, while the ErrorView's retry re-runs the same request.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.TimeQuantum;
import com.jalmelin.anhaodoctor.domain.Week;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.ErrorView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the consult time periods the doctor has set and opens the editor for them.
 */
public class DiagnoseTimeActivity extends BaseActivity implements ErrorView.ErrorViewEventListener {
    /**
     * Request code for the editor screen, matched again in onActivityResult.
     */
    private static final int SETTING = 1;
    
    private ErrorView errorView;
    private NetworkConnector connector = null;

    private CheckBox mCbMonAm;
    private CheckBox mCbMonPm;
    private CheckBox mCbMonNight;
    private CheckBox mCbTueAm;
    private CheckBox mCbTuePm;
    private CheckBox mCbTueNight;
    private CheckBox mCbWedAm;
    private CheckBox mCbWedPm;
    private CheckBox mCbWedNight;
    private CheckBox mCbThuAm;
    private CheckBox mCbThuPm;
    private CheckBox mCbThuNight;
    private CheckBox mCbFriAm;
    private CheckBox mCbFriPm;
    private CheckBox mCbFriNight;
    private CheckBox mCbStaAm;
    private CheckBox mCbStaPm;
    private CheckBox mCbStaNight;
    private CheckBox mCbWeekAm;
    private CheckBox mCbWeekPm;
    private CheckBox mCbWeekNight = null;
    /**
     * Row i holds the three boxes for the i-th entry of weeks, filled Mon, Tue, Wed, Thu, Fri,
     * Sat, then the "week" ids. Column 0 is am, 1 is pm and 2 is night.
     */
    private CheckBox[][] mCbs = null;
    private LinearLayout mLlContent = null;

    private TextView mTvConsultAm = null;
    private TextView mTvConsultPm = null;
    private TextView mTvConsultNight = null;

    /**
     * Set true only after a responseError and false after a successful load, starting false. It is
     * passed unchanged to the editor under the key "isFrist".
     */
    private boolean isFrist;
    private TimeQuantum quantum = null; // 每日时间段
    private ArrayList<Week> weeks = null; // 星期时间段
    /**
     * Holds only the id of the latest request, so a retry or reload overwrites the earlier id, and
     * onDestroy cancels just that one.
     */
    private long sessionId; // 网络请求的session ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_time);
        connector = NetworkConnector.getInstance(this);
        initView();
        requestConsultTime();
    }

    /**
     * 请求设置好的时间段
     */
    private void requestConsultTime() {
        // Loading mode stays until one of the callback paths switches it to normal, error or
        // no-network.
        errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);

        try {
            SessionCallback callback = new SessionCallback() {
                @Override
                public void validateError() {
                }

                @Override
                public void responseError(final AnhaoException e) {
                    // The toast goes through postToast directly, while the error view change is
                    // wrapped in runOnUiThread.
                    postToast(e.getMessage());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
                            isFrist = true;
                        }
                    });

                }

                @Override
                public void responseData(String url, RequestResult result) {
                    try {
                        JSONObject oServer = result.json;
                        JSONObject oData = oServer.getJSONObject("data");

                        // 时间段
                        JSONObject jObjectTimeQua = oData.getJSONObject("timequantum");
                        // Each successful response replaces quantum with a fresh object. getString
                        // throws JSONException when a key is missing, which lands in the catch
                        // below.
                        quantum = new TimeQuantum();
                        quantum.am = jObjectTimeQua.getString("am");
                        quantum.am_open = jObjectTimeQua.getString("am_open");
                        quantum.pm = jObjectTimeQua.getString("pm");
                        quantum.pm_open = jObjectTimeQua.getString("pm_open");
                        quantum.night = jObjectTimeQua.getString("night");
                        quantum.night_open = jObjectTimeQua.getString("night_open");

                        // 星期的时间段
                        JSONObject jObjectWeek = oData.getJSONObject("weeknumber");
                        if (weeks == null) {
                            weeks = new ArrayList<Week>();
                        }

                        // Clearing first keeps a reload at seven entries instead of appending to
                        // the days from the previous load.
                        weeks.clear();
                        // Reads keys "1" to "7", so key "1" becomes list index 0 and drives row 0
                        // of mCbs. If a day key is missing the loop throws midway, leaving weeks
                        // cleared and partly filled, and initConultTime is not run.
                        for (int i = 1; i < 8; i++) {
                            JSONObject josn_day = jObjectWeek.getJSONObject(i + "");

                            Week week_day = new Week();
                            week_day.am = convertJsonInt(josn_day, "am");
                            week_day.pm = convertJsonInt(josn_day, "pm");
                            week_day.night = convertJsonInt(josn_day, "night");
                            weeks.add(week_day);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
                                // Shows the edit button again, in case an earlier noNetworkError
                                // hid it.
                                header.setVisibility(CommonActivityHeader.Component.RIGHT, View.VISIBLE);
                                isFrist = false;
                                initConultTime();
                            }
                        });
                    } catch (final JSONException e) {
                        // On a parse failure isFrist keeps its old value, even though quantum may
                        // already have been replaced.
                        e.printStackTrace();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
                                ToastUtils.popUpToast(e.getMessage());
                            }
                        });
                    }
                }

                @Override
                public void noNetworkError() {
                    postToast(R.string.offline_warn);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorView.setMode(ErrorView.ErrorMode.MODE_NO_NETWORK);
                            // This is the only place the edit button is hidden; the next
                            // successful load shows it again.
                            header.setVisibility(CommonActivityHeader.Component.RIGHT, View.GONE);
                        }
                    });
                }
            };

            String url = "/docuser/getoutpatientservice/";
            // If sendJsonRequest throws, sessionId keeps its previous value and the catch below
            // updates the view on the calling thread.
            sessionId = connector.sendJsonRequest("GET", url, callback);
        } catch (AnhaoException e) {
            ToastUtils.popUpToast(e.getMessage());
            errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
        }
    }

    /** 显示医生已经设置的时间段 */
    private void initConultTime() {
        // A null or empty range leaves the TextView's current text in place, whether from the
        // layout or an earlier load.
        if (!TextUtils.isEmpty(quantum.am)) {
            mTvConsultAm.setText(quantum.am);
        }
        if (!TextUtils.isEmpty(quantum.pm)) {
            mTvConsultPm.setText(quantum.pm);
        }
        if (!TextUtils.isEmpty(quantum.night)) {
            mTvConsultNight.setText(quantum.night);
        }

        // weeks always has exactly seven entries here, matching the seven rows of mCbs.
        for (int i = 0; i < weeks.size(); i++) {
            Week week = weeks.get(i);

            // Only the value 1 checks a box; any other value, such as 0 or 2, unchecks it.
            if (week.am == 1) {
                mCbs[i][0].setChecked(true);
            } else {
                mCbs[i][0].setChecked(false);
            }

            if (week.pm == 1) {
                mCbs[i][1].setChecked(true);
            } else {
                mCbs[i][1].setChecked(false);
            }

            if (week.night == 1) {
                mCbs[i][2].setChecked(true);
            } else {
                mCbs[i][2].setChecked(false);
            }
        }

        // Reveals the container that onActivityResult hides before a reload.
        mLlContent.setVisibility(View.VISIBLE);
    }

    /**
     * 初始化界面
     */
    private void initView() {
        header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
        // The edit button is visible before any data arrives. A tap at that point sends quantum
        // and weeks as null and isFrist as false.
        header.setVisibility(CommonActivityHeader.Component.RIGHT, View.VISIBLE);
        header.setImage(CommonActivityHeader.Component.RIGHT, R.drawable.bg_selector_edit);
        header.setText(CommonActivityHeader.Component.RIGHT, R.string.edit);
        header.setOnHeaderClickedListener(new CommonActivityHeader.HeaderEventListener() {
            @Override
            public void onEvent(CommonActivityHeader.Component c, String... arg) {
                switch (c) {
                    case LEFT:
                        DiagnoseTimeActivity.this.finish();
                        break;

                    case RIGHT:
                        Bundle bundle = new Bundle();
                        // The keys "timeQuantum", "week" and "isFrist" are what the editor reads
                        // from this bundle.
                        bundle.putSerializable("timeQuantum", quantum);
                        bundle.putSerializable("week", weeks);
                        bundle.putBoolean("isFrist", isFrist);
                        goActivityForResult(EditDiagnoseTimeActivity.class, SETTING, bundle);
                        break;
                }
            }
        }, true);

        errorView = (ErrorView) findViewById(R.id.activity_consult_time_errorview);
        errorView.addErrorViewEventListener(this);

        // 显示设置好的时间段
        mLlContent = (LinearLayout) findViewById(R.id.ll_consult_time_container);

        // 显示每日可接诊时间段
        mTvConsultAm = (TextView) findViewById(R.id.tv_consult_time_am);
        mTvConsultPm = (TextView) findViewById(R.id.tv_consult_time_pm);
        mTvConsultNight = (TextView) findViewById(R.id.tv_consult_time_night);

        // 显示每人每周的时间段
        mCbs = new CheckBox[7][3];

        mCbMonAm = (CheckBox) findViewById(R.id.cb_mon_am);
        mCbMonPm = (CheckBox) findViewById(R.id.cb_mon_pm);
        mCbMonNight = (CheckBox) findViewById(R.id.cb_mon_night);

        mCbs[0][0] = mCbMonAm;
        mCbs[0][1] = mCbMonPm;
        mCbs[0][2] = mCbMonNight;

        mCbTueAm = (CheckBox) findViewById(R.id.cb_tue_am);
        mCbTuePm = (CheckBox) findViewById(R.id.cb_tue_pm);
        mCbTueNight = (CheckBox) findViewById(R.id.cb_tue_night);

        mCbs[1][0] = mCbTueAm;
        mCbs[1][1] = mCbTuePm;
        mCbs[1][2] = mCbTueNight;

        mCbWedAm = (CheckBox) findViewById(R.id.cb_wed_am);
        mCbWedPm = (CheckBox) findViewById(R.id.cb_wed_pm);
        mCbWedNight = (CheckBox) findViewById(R.id.cb_wed_night);

        mCbs[2][0] = mCbWedAm;
        mCbs[2][1] = mCbWedPm;
        mCbs[2][2] = mCbWedNight;

        mCbThuAm = (CheckBox) findViewById(R.id.cb_thu_am);
        mCbThuPm = (CheckBox) findViewById(R.id.cb_thu_pm);
        mCbThuNight = (CheckBox) findViewById(R.id.cb_thu_night);

        mCbs[3][0] = mCbThuAm;
        mCbs[3][1] = mCbThuPm;
        mCbs[3][2] = mCbThuNight;

        mCbFriAm = (CheckBox) findViewById(R.id.cb_fri_am);
        mCbFriPm = (CheckBox) findViewById(R.id.cb_fri_pm);
        mCbFriNight = (CheckBox) findViewById(R.id.cb_fri_night);

        mCbs[4][0] = mCbFriAm;
        mCbs[4][1] = mCbFriPm;
        mCbs[4][2] = mCbFriNight;

        mCbStaAm = (CheckBox) findViewById(R.id.cb_sat_am);
        mCbStaPm = (CheckBox) findViewById(R.id.cb_sat_pm);
        mCbStaNight = (CheckBox) findViewById(R.id.cb_sat_night);

        mCbs[5][0] = mCbStaAm;
        mCbs[5][1] = mCbStaPm;
        mCbs[5][2] = mCbStaNight;

        mCbWeekAm = (CheckBox) findViewById(R.id.cb_week_am);
        mCbWeekPm = (CheckBox) findViewById(R.id.cb_week_pm);
        mCbWeekNight = (CheckBox) findViewById(R.id.cb_week_night);

        // The "week" ids fill row 6, the seventh entry, which pairs with JSON key "7".
        mCbs[6][0] = mCbWeekAm;
        mCbs[6][1] = mCbWeekPm;
        mCbs[6][2] = mCbWeekNight;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, including a cancel, skips both the reload and the super call.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SETTING:
                    // Only a true "flag" from the editor triggers hiding the content and fetching
                    // the schedule again.
                    boolean isSendServer = data.getBooleanExtra("flag", false);
                    if (isSendServer) {
                        mLlContent.setVisibility(View.GONE);
                        requestConsultTime();
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Cancels the session of the most recent request by its stored id.
        connector.cancel(sessionId);
    }

    @Override
    public void onRetryRequest() {
        // A retry from the ErrorView repeats the whole load, starting again in loading mode.
        requestConsultTime();
    }
}
