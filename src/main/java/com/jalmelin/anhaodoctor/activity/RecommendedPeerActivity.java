/*
 * Fetches recommended doctors from "/contacts/recommendDoctorList" one page at a time, wraps each
 * parsed Doctor in a DoctorSnapshotWrapper, and lists each doctor's name with an add/added status.
 * Refresh, load-more and ErrorView retry all go through requestRecommendedPeer, steered by the
 * shared page, append and inited fields. Tapping a row opens PeerDetailActivity for a result with
 * request code 1 and the row index; an OK result flips that row's added flag and sets isChanged.
 * When isChanged is set, leaving by the header's left button or the back key reports RESULT_OK to
 * the caller. Failures go to the ErrorView until the first page parses, and to toasts afterwards.
 */
package com.jalmelin.anhaodoctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.model.DoctorSnapshotWrapper;
import com.jalmelin.anhaodoctor.domain.Doctor;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.PullListView;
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
 * 推荐医生的界面
 */
public class RecommendedPeerActivity extends BaseActivity implements ErrorView.ErrorViewEventListener {

    /**
     * Rows per server page; a response with fewer rows than this ends load-more.
     */
    private final int PAGE_SIZE = 20;
    /**
     * 1-based page number sent as "page"; it is rolled back after a failed load-more.
     */
    private int page = 1;
    /**
     * Becomes true once a page parses, and switches failure reporting from the ErrorView to
     * toasts.
     */
    private boolean inited = false;
    private boolean append = false;
    /**
     * Set once any row's added state changes through PeerDetailActivity; it is turned into
     * RESULT_OK when this screen closes.
     */
    private boolean isChanged = false;

    private PullListView peerListView;
    private ErrorView errorView;

    private NetworkConnector connector;
    /**
     * Holds only the latest request's id, which onDestroy cancels.
     */
    private long sessionId;
    private CommonListViewAdapter adapter;
    /**
     * Holds DoctorSnapshotWrapper items and stays null until the first successful page, hence the
     * null checks in the click and result handlers.
     */
    private List<Object> doctors;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recommended_peer);

        connector = NetworkConnector.getInstance(getBaseContext());

        initView();

        requestRecommendedPeer();
    }

    private void initView() {
        header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
        peerListView = (PullListView)findViewById(R.id.activity_recommended_peer_listview);
        errorView = (ErrorView)findViewById(R.id.activity_recommended_peer_errorview);

        errorView.addErrorViewEventListener(this);

        // The header's left button finishes the screen, first reporting RESULT_OK if any added
        // flag changed, just as onBackPressed does.
        header.setOnHeaderClickedListener(new CommonActivityHeader.HeaderEventListener() {

            @Override
            public void onEvent(CommonActivityHeader.Component component, String... arg1) {
                switch (component) {
                case LEFT:
                    if ( isChanged ){
                        setResult(Activity.RESULT_OK);
                    }
                    RecommendedPeerActivity.this.finish();
                    break;
                }
            }
        }, true);

        peerListView.setOnRefreshListener(new PullListView.OnRefreshListener() {

            @Override
            public void onRefresh(boolean isRefreshingTop) {
                // A top pull restarts at page 1 and re-enables load-more, which a short page may
                // have disabled.
                if (isRefreshingTop) {
                    page = 1;
                    append = false;
                    peerListView.enableAppendData(true);
                } else {
                    append = true;
                    page++;
                }

                requestRecommendedPeer();
            }
        });

        peerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (doctors == null)
                    return;
                // The click position is one ahead of the data index. The index is also sent as
                // "position" so the result can find the row again.
                final int index = position-1;
                DoctorSnapshotWrapper wrapper = (DoctorSnapshotWrapper) doctors.get(index);
                Doctor doctor = wrapper.doctor;
                Bundle bundle = new Bundle();
                bundle.putString("from",RecommendedPeerActivity.class.getName());
                bundle.putInt("doctoruid", doctor.uid);
                bundle.putInt("position", index);
                // Request code 1 is the case handled in onActivityResult.
                RecommendedPeerActivity.this.goActivityForResult(PeerDetailActivity.class, 1, bundle);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed finishes the activity, so the caller receives it.
        if ( isChanged ){
            setResult(Activity.RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        connector.cancel(sessionId);
    }

    @Override
    public void onRetryRequest() {
        requestRecommendedPeer();
    }

    private void initPeers() {
        // Each successful page ends the pull indicator here, before the adapter is built or
        // notified.
        peerListView.onRefreshComplete();

        // The adapter is built once on the doctors list itself; later pages edit that same list,
        // so a notify is enough.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            int itemLayoutResId = R.layout.layout_recommended_peer_item;
            adapter = new CommonListViewAdapter(getBaseContext(), itemLayoutResId, doctors, new CommonListViewAdapter.LineCreator() {

                private PeerViewHolder viewHolder;
                private DoctorSnapshotWrapper wrapper;

                @Override
                public CommonListViewAdapter.ViewHolder initView(View container) {
                    viewHolder = new PeerViewHolder();
                    viewHolder.username = (TextView)container.findViewById(R.id.layout_recommended_peer_item_name);
                    viewHolder.status = (TextView)container.findViewById(R.id.layout_recommended_peer_item_add);
                    return viewHolder;
                }

                @Override
                public void initData(int position, CommonListViewAdapter.ViewHolder holder, Object object) {
                    viewHolder = (PeerViewHolder) holder;
                    wrapper = (DoctorSnapshotWrapper)object;
                    viewHolder.username.setText(wrapper.doctor.username);
                    
                    if ( wrapper.added ) {
                        viewHolder.status.setText(R.string.added);
                        viewHolder.status.setEnabled(false);
                    } else {
                        viewHolder.status.setText(R.string.add);
                        if (wrapper.adding){
                            viewHolder.status.setEnabled(false);
                        } else {
                            viewHolder.status.setEnabled(true);
                        }
                    }
                }
            });

            peerListView.setAdapter(adapter);
        }
    }

    private class PeerViewHolder extends CommonListViewAdapter.ViewHolder {
        TextView username, status;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( resultCode == Activity.RESULT_OK ) {
            switch (requestCode) {
            case 1:
                if ( doctors != null ){
                    // The index returned in "position" is the one sent at launch. The added flag
                    // is toggled rather than set, so each OK result flips it once.
                    int index = data.getIntExtra("position", -1);
                    DoctorSnapshotWrapper wrapper = (DoctorSnapshotWrapper)doctors.get(index);
                    wrapper.added = !wrapper.added;
                    
                    // Redraws the rows so the status text follows the new flag; isChanged then
                    // makes closing the screen report RESULT_OK.
                    adapter.notifyDataSetChanged();
                    isChanged = true;
                }
                break;
            }
        }
    }

    private void requestRecommendedPeer() {
        // The full-screen loading state is used only for the first load; later refreshes use the
        // list's pull indicator.
        if (!inited) {
            errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
        }
        try {
            // parameters
            Map<String, String> params = new HashMap<String,String>();
            params.put("page", "" + page);

            sessionId = connector.sendJsonRequest("GET", "/contacts/recommendDoctorList", params, new SessionCallback() {
                @Override
                public void responseData(String url, RequestResult result) {
                    final int arraySize;
                    try {
                        final List<Object> parsed = new ArrayList<Object>();

                        // getJSONArray and getString throw on a missing key, and any throw
                        // discards the whole page.
                        JSONArray array = result.json.getJSONArray("data");
                        JSONObject item = null;
                        Doctor doctor;
                        DoctorSnapshotWrapper wrapper;
                        arraySize = array.length();
                        for (int i = 0 ; i < array.length(); i++){
                            item = array.getJSONObject(i);
                            doctor = new Doctor();

                            // Numeric fields are read with convertJsonInt and text fields with
                            // getString.
                            doctor.uid = convertJsonInt(item,"uid");
                            doctor.username = item.getString("username");
                            doctor.departmentname = item.getString("departmentname");   // 科室
                            doctor.hospitalname = item.getString("hospitalname");
                            doctor.departmentid = convertJsonInt(item,"departmentid");
                            doctor.hoslevel = item.getString("hoslevel");   // 医院等级
                            doctor.doclevel = item.getString("doclevel");       // 医生等级
                            doctor.mobile = item.getString("mobile");
                            doctor.avatar = item.getString("avatar");
                            doctor.hoslevelid = convertJsonInt(item,"hoslevelid");
                            doctor.doclevelid = convertJsonInt(item,"doclevelid");

                            wrapper = new DoctorSnapshotWrapper(doctor);
                            parsed.add(wrapper);
                        }

                        // Set after the whole array has parsed and before the UI post, so later
                        // failures only show a toast.
                        inited = true;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // For example, 7 rows ends paging, while exactly 20 leaves
                                // load-more on.
                                if (arraySize < PAGE_SIZE) {
                                    peerListView.enableAppendData(false);
                                }

                                if (doctors == null ){
                                    // Created lazily on the first success; the synchronized
                                    // wrapper locks each single list call.
                                    doctors = Collections.synchronizedList(new ArrayList<Object>());
                                }
                                // A top refresh replaces the old rows; a load-more keeps them and
                                // appends the new page.
                                if (!append) {
                                    doctors.clear();
                                }
                                doctors.addAll(parsed);

                                errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
                                initPeers();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Posts the end of the pull indicator to the UI thread, together with the
                        // page rollback for a load-more.
                        onRefreshComolete();
                        if (inited) {
                            postToast(R.string.response_error);
                        } else {
                            // ErrorViewController carries the mode and message into the posted
                            // Runnable.
                            runOnUiThread(new ErrorViewController(ErrorView.ErrorMode.MODE_ERROR, getString(R.string.response_error)));
                        }
                    }
                }

                @Override
                public void responseError(AnhaoException exception) {
                    onRefreshComolete();
                    if (inited) {
                        postToast(exception.getMessage());
                    } else {
                        runOnUiThread(new ErrorViewController(ErrorView.ErrorMode.MODE_ERROR, exception.getMessage()));
                    }
                }

                @Override
                public void validateError() {
                }

                @Override
                public void noNetworkError() {
                    onRefreshComolete();
                    if (inited) {
                        postToast(R.string.offline_warn);
                    } else {
                        // No message is passed for the no-network mode.
                        runOnUiThread(new ErrorViewController(ErrorView.ErrorMode.MODE_NO_NETWORK, null));
                    }
                }
            });
        } catch (AnhaoException e) {
            // Thrown synchronously by sendJsonRequest, so no callback follows. The indicator and
            // page rollback are done here directly rather than through onRefreshComolete.
            e.printStackTrace();
            peerListView.onRefreshComplete();
            if (append) {
                page--;
            }
            if (inited) {
                ToastUtils.popUpToast(e.getMessage());
            } else {
                errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
            }
        }
    }

    /**
     * Shared by every failure path in the callbacks. On the UI thread it ends the pull indicator
     * and undoes the page++ of a failed load-more, for example taking page 4 back to 3.
     */
    private void onRefreshComolete() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                peerListView.onRefreshComplete();
                if (append) {
                    page--;
                }
            }
        });
    }

    /**
     * Runnable that applies a fixed ErrorView mode and message, so each callback can post an error
     * screen in one line.
     */
    private class ErrorViewController implements Runnable {
        private ErrorView.ErrorMode mode;
        private String msg;

        public ErrorViewController(ErrorView.ErrorMode mode, String msg) {
            this.mode = mode;
            this.msg = msg;
        }

        @Override
        public void run() {
            errorView.setMode(mode, msg);
        }
    }
}
