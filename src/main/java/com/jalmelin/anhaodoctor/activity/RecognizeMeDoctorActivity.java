/*
 * Loads the doctors returned by the "/docuser/agreeMyDoctor/" endpoint for the "qid" intent extra,
 * one page at a time, and shows each doctor's avatar, name and department in a PullListView.
 * onCreate wires the views and listeners and then calls requestDoctorList, and every later
 * refresh, load-more and ErrorView retry calls it too. The shared fields page, append and inited
 * steer each request: a top pull resets to page 1 and replaces the list, and a bottom pull asks
 * for the next page and appends to it. Until the first page parses, failures fill the ErrorView;
 * after that they show a toast and undo the page step. Tapping a row opens PeerDetailActivity for
 * that doctor.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.RecognizeDoctor;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.PullListView;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已识别的医生列表的Activity
 */
public class RecognizeMeDoctorActivity extends BaseActivity implements ErrorView.ErrorViewEventListener{
    private ErrorView errorView;
    private NetworkConnector connector;
    private PullListView doctorListView;
    private CommonListViewAdapter adapter;

    /**
     * Rows per server page; a response with fewer rows than this is taken as the last page and
     * turns off load-more.
     */
    private final int PAGE_SIZE = 20;
    /**
     * 1-based page number sent as the "page" parameter; a failed load-more steps it back so the
     * same page is requested again.
     */
    private int page = 1;
    /**
     * Becomes true once a response parses. Before that, errors replace the screen with the
     * ErrorView; afterwards they only show a toast.
     */
    private boolean inited = false;
    /**
     * True when the pending request is a load-more, so new rows are appended instead of replacing
     * the list, and a failure decrements page.
     */
    private boolean append = false;
    /**
     * Holds the id of the latest request only; each call overwrites it.
     */
    private long sessionId;
    private String qid;
    /**
     * Holds RecognizeDoctor items and stays null until the first successful response, which is why
     * the click handler checks it before indexing.
     */
    private List<Object> doctortList; //识别我的医生集合

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recognize_me_doctor_list);
        connector = NetworkConnector.getInstance(getBaseContext());
        // Sent unchanged as the "qid" request parameter.
        qid = getIntent().getStringExtra("qid");
        initView();
        initListener();
        requestDoctorList();
    }

    private void initView() {
        header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
        errorView = (ErrorView) findViewById(R.id.activity_doctor_errorview);
        doctorListView = (PullListView) findViewById(R.id.recognize_me_doctor_listview);
    }

    private void initListener() {
        errorView.addErrorViewEventListener(this);
        doctorListView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh(boolean isRefreshingTop) {
                // Pulling from the top restarts at page 1 and re-enables load-more, which an
                // earlier short page may have switched off.
                if (isRefreshingTop) {
                    page = 1;
                    append = false;
                    doctorListView.enableAppendData(true);
                } else {
                    // For example, with page 2 shown, a pull-up asks for page 3 and marks the
                    // result for appending.
                    page++;
                    append = true;
                }
                requestDoctorList();
            }
        });

        doctorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (doctortList!=null) {
                    // The click position is one ahead of the data index, so position 1 maps to the
                    // first doctor.
                    RecognizeDoctor doctor = (RecognizeDoctor) doctortList.get(position - 1);
                    Bundle bundle = new Bundle();
                    bundle.putString("from",RecognizeMeDoctorActivity.class.getName());
                    // The uid is kept as a string in RecognizeDoctor and parsed to an int for the
                    // "doctoruid" extra.
                    bundle.putInt("doctoruid", Integer.parseInt(doctor.uid));
                    RecognizeMeDoctorActivity.this.goActivity(bundle,PeerDetailActivity.class);
                }
            }
        });
    }
    /**
     * The first call builds the adapter on the doctortList object itself. Later calls only notify
     * it, because each response edits that same list in place.
     */
    private void initDoctorMessage() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            //绘制列表
            int itemLayoutResId = R.layout.layout_recognize_me_doctor_item;
            adapter = new CommonListViewAdapter(getBaseContext(), itemLayoutResId, doctortList, new CommonListViewAdapter.LineCreator() {
                private doctorViewHolder viewHolder;
                RecognizeDoctor doctor;
                @Override
                public CommonListViewAdapter.ViewHolder initView(View container) {
                    viewHolder = new doctorViewHolder();
                    viewHolder.siv_doctorPic = (SessionImageView) container.findViewById(R.id.siv_pic);
                    viewHolder.tv_doctor_name = (TextView) container.findViewById(R.id.recognize_doctorname);
                    viewHolder.tv_department = (TextView) container.findViewById(R.id.doctor_department);
                    return viewHolder;
                }

                @Override
                public void initData(int position, CommonListViewAdapter.ViewHolder holder, Object object) {
                    viewHolder = (doctorViewHolder) holder;
                    doctor = (RecognizeDoctor) object;
                    viewHolder.siv_doctorPic.setImageURL(doctor.avatar);
                    viewHolder.tv_doctor_name.setText(doctor.username);
                    viewHolder.tv_department.setText(doctor.departmentname);
                }
            });
            doctorListView.setAdapter(adapter);
            doctorListView.setVisibility(View.VISIBLE);
        }
    }

    private void requestDoctorList() {

        // The full-screen loading state is used only for the first load; refreshes rely on the
        // list's own pull indicator.
        if (!inited) {
            errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
        }

        //connector request
        try {
            Map<String, String> params = new HashMap<String,String>();
            params.put("page", "" + page);
            params.put("qid", qid);

            // The callback methods below report the outcome, and every widget change in them is
            // posted with runOnUiThread.
            sessionId = connector.sendJsonRequest("GET", "/docuser/agreeMyDoctor/", params, new SessionCallback() {

                @Override
                public void responseData(String url, RequestResult result) {
                    final int arraySize;
                    final List<Object> rows = new ArrayList<Object>();
                    try {
                        // Each listed key must be present in every object, because getString
                        // throws JSONException and that discards the whole page.
                        JSONArray array = result.json.getJSONArray("data");
                        JSONObject jsonObject;
                        RecognizeDoctor doctor;

                        // Kept as the raw count so the UI step can compare it with PAGE_SIZE; for
                        // example, 12 rows ends paging while 20 keeps it open.
                        arraySize = array.length();

                        //加载医生列表
                        for (int i = 0; i < array.length(); i++) {
                            jsonObject = array.getJSONObject(i);

                            doctor = new RecognizeDoctor();
                            doctor.username = jsonObject.getString("username");
                            doctor.hospitalname = jsonObject.getString("hospitalname");
                            doctor.departmentname = jsonObject.getString("departmentname");
                            doctor.hoslevel = jsonObject.getString("hoslevel");
                            doctor.uid = jsonObject.getString("uid");
                            doctor.avatar = jsonObject.getString("avatar");

                            rows.add(doctor);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (inited) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Undoes the page++ of a failed load-more, so after failing on
                                    // page 3 the next pull-up asks for page 3 again.
                                    if (append) page--;
                                    ToastUtils.popUpToast(R.string.response_error);
                                    doctorListView.onRefreshComplete();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, getString(R.string.response_error));
                                }
                            });
                        }
                        return;
                    }

                    // Set before the UI update is posted, so later failures show a toast instead
                    // of replacing the list.
                    inited = true;
                    //ui更新
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (doctortList == null) {
                                // Created lazily on the first successful page; the synchronized
                                // wrapper locks each single list call.
                                doctortList = Collections.synchronizedList(new ArrayList<Object>());
                            }
                            // On a top refresh the old rows are dropped so page 1 replaces them;
                            // on a load-more they stay and the new page goes after them.
                            if (! append){
                                doctortList.clear();
                            }
                            doctortList.addAll(rows);
                            // A short page means the server has no more rows. Exactly 20 rows
                            // leaves load-more on, so one more request returning an empty page can
                            // follow.
                            if (arraySize < PAGE_SIZE) {
                                doctorListView.enableAppendData(false);
                            }
                            doctorListView.onRefreshComplete();
                            // Hides any loading or error overlay before the list is bound.
                            errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
                            initDoctorMessage();
                        }
                    });
                }

                @Override
                public void responseError(final AnhaoException exception) {
                    if (inited) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (append) page--;
                                ToastUtils.popUpToast(exception.getMessage());
                                doctorListView.onRefreshComplete();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, exception.getMessage());
                            }
                        });
                    }
                }

                @Override
                public void validateError() {
                }

                @Override
                public void noNetworkError() {
                    if (inited) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (append) page--;
                                ToastUtils.popUpToast(R.string.offline_warn);
                                doctorListView.onRefreshComplete();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                errorView.setMode(ErrorView.ErrorMode.MODE_NO_NETWORK);
                            }
                        });
                    }
                }
            });
        } catch (AnhaoException e) {
            // Thrown synchronously by sendJsonRequest, so no callback will follow. The same inited
            // split is therefore handled directly here.
            e.printStackTrace();
            if (inited) {
                if (append) page--;
                ToastUtils.popUpToast(e.getMessage());
                doctorListView.onRefreshComplete();
            } else {
                errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
            }
        }
    }
    @Override
    public void onRetryRequest() {
        // The ErrorView retry re-sends the request with the current page and append values.
        requestDoctorList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        RecognizeMeDoctorActivity.this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the most recent request's session is cancelled.
        connector.cancel(sessionId);
    }
    private class doctorViewHolder  extends CommonListViewAdapter.ViewHolder {
        SessionImageView siv_doctorPic;
        TextView tv_doctor_name, tv_department;
    }
}
