/*
 * Loads the signed-in doctor's questions from "/docuser/myanswer/" one page at a time, parses each
 * page into MyAnswer rows and shows them in a PullListView through a CommonListViewAdapter. A top
 * pull reloads page 1 and replaces the rows, while a bottom pull asks for the next page and
 * appends to them. Until the first page parses, failures fill the ErrorView; after that they show
 * as toasts. Network callbacks parse off the UI thread and hand finished rows to runOnUiThread,
 * which alone mutates the shared list the adapter reads. Tapping a row opens ConsultChatActivity,
 * and refresh() later drops the tapped row from the unanswered list.
 */
package com.jalmelin.anhaodoctor.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.BaseFragmentActivity;
import com.jalmelin.anhaodoctor.activity.ConsultChatActivity;
import com.jalmelin.anhaodoctor.activity.RecognizeMeDoctorActivity;
import com.jalmelin.anhaodoctor.domain.AgreeDoctor;
import com.jalmelin.anhaodoctor.domain.MyAnswer;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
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
 * Backs both tabs: isAnswered picks the "answer" or "noanswer" list and fixes the row layout for the
 * life of the instance.
 */
public class MyAnswerFragment extends BaseFragment implements ErrorView.ErrorViewEventListener {

    /**
     * Set in onAttach, which runs before onCreate, so onCreate can pass it to NetworkConnector; a
     * host that is not a BaseFragmentActivity fails the cast with ClassCastException.
     */
    private BaseFragmentActivity activity;
    /**
     * Holds only the id of the latest request; each new request overwrites it, so onDestroy
     * cancels just that one.
     */
    private long sessionId;
    private PullListView mAnswerListView;

    /**
     * Request code for activity.startActivityForResult; because the host activity's method is
     * used, the result goes to the host, not to this fragment's onActivityResult.
     */
    private final int REQUEST_CHAT_BEGIN = 1;

    /**
     * The same list object is handed to the adapter, so rows added or removed here show after
     * notifyDataSetChanged; it holds only MyAnswer objects.
     */
    private List<Object> myAnswerList;
    private ErrorView errorView;

    /**
     * Becomes true after the first page parses and is never set back, switching error handling
     * from the full-screen ErrorView to toasts over the existing rows.
     */
    private boolean inited;
    private boolean isAnswered;

    /**
     * One-based page number sent as the "page" parameter. A bottom pull raises it before
     * requesting, and a failed append lowers it again: page 3 fails, page returns to 2, and the
     * next bottom pull asks for 3 again.
     */
    private int page=1;
    /**
     * Not sent to the server; a page holding fewer than 20 rows is taken as the last one and turns
     * off bottom loading.
     */
    private final int PAGE_SIZE=20;
    /**
     * True only for a bottom pull; it decides both whether a page replaces or extends the rows and
     * whether a failure rolls page back.
     */
    private boolean append;

    private CommonListViewAdapter adapter;

    private NetworkConnector connector=null;
    
    
    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        activity = (BaseFragmentActivity) act;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs activity, which onAttach has already set.
        connector = NetworkConnector.getInstance(activity);
        Bundle bundle = getArguments();
        if ( bundle != null ) {
            // With no arguments, isAnswered stays false and the fragment shows the unanswered list.
            isAnswered = bundle.getBoolean("isOk");
        }
        // Synchronized list; the network callbacks post both list changes and UI updates to the
        // UI thread.
        myAnswerList = Collections.synchronizedList(new ArrayList<Object>());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_fragment_my_answer,null);
        mAnswerListView = (PullListView) v.findViewById(R.id.my_answer_listview);
        errorView = (ErrorView) v.findViewById(R.id.activity_my_answer_errorview);
        errorView.addErrorViewEventListener(this);
        initListener();
        // The first request is sent as soon as the views and listeners exist, so callbacks always
        // find mAnswerListView and errorView set.
        requestMyAnswerList();
        return v;
    }

    /**
     * Sends a GET for the current page; the result arrives through one of the SessionCallback
     * methods, each of which posts its UI work to the UI thread.
     */
    private void requestMyAnswerList() {
        if ( !inited ) {
            // Only the first load shows the loading screen; later loads rely on the pull widget's
            // own indicator, ended by onRefreshComplete.
            errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(page));
        try {
            sessionId = connector.sendJsonRequest("GET", "/docuser/myanswer/", params,
                    new SessionCallback() {
                @Override
                public void validateError() {
                }
                
                @Override
                public void responseError(final AnhaoException ex) {
                    // Once rows are showing, an error keeps them on screen and only ends the pull
                    // with a toast.
                    if ( inited ) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Undoes the page++ from the bottom pull so the failed page is
                                // requested again next time.
                                if ( append ) { page--; }
                                ToastUtils.popUpToast(ex.getMessage());
                                mAnswerListView.onRefreshComplete();
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, ex.getMessage());
                            }
                        });
                    }
                }

                @Override
                public void responseData(String url, RequestResult result) {
                    try {
                        // Clearing happens on the UI thread once the page is parsed, so old rows
                        // stay visible until new data arrives.
                        final boolean replace = !append;
                        // Rows are built in a local list off the UI thread so the shared list
                        // changes only on the UI thread, in one step.
                        final List<Object> rows = new ArrayList<Object>();
                        JSONArray data;
                        // Both arrays sit under "data"; a missing key throws JSONException and the
                        // whole page goes to the parse-error path.
                        JSONObject nodeObject = result.json.getJSONObject("data");
                        
                        if ( isAnswered ) {
                            data = nodeObject.getJSONArray("answer");
                        } else {
                            data = nodeObject.getJSONArray("noanswer");
                        }
                        final int length = data.length();
                        // Every field is read with getString, so one row lacking any field aborts
                        // the entire page rather than skipping that row.
                        for ( int i = 0; i < length; i++) {
                            JSONObject node = data.getJSONObject(i);
                            MyAnswer answer = new MyAnswer();
                            answer.qid = node.getString("qid");
                            answer.uid = node.getString("uid");
                            answer.message = node.getString("message");
                            answer.gender = node.getString("gender");
                            answer.age = node.getString("age");
                            answer.dateline = node.getString("dateline");
                            answer.patient = node.getString("patient");
                            answer.assign = node.getString("assign");
                            answer.fid = node.getString("fid");
                            answer.docdateline = node.getString("docdateline");
                            answer.avatar = node.getString("avatar");
                            answer.date = node.getString("date");
                            
                            if ( isAnswered ) {
                                // Only answered questions carry agree_doctor; for the unanswered
                                // list agreeDoctor stays unset.
                                JSONArray agreeDoctorArray = node.getJSONArray("agree_doctor");
                                answer.agreeDoctor = new ArrayList<AgreeDoctor>();
                                for ( int k = 0; k < agreeDoctorArray.length(); k++ ) {
                                    AgreeDoctor ad = new AgreeDoctor();
                                    // node is reassigned to each agreeing doctor; the outer row's
                                    // fields were already read, and rows.add uses answer, not
                                    // node.
                                    node = agreeDoctorArray.getJSONObject(k);
                                    ad.agreedoctorid = node.getString("agreedoctorid");
                                    ad.agreedoctorname = node.getString("agreedoctorname");
                                    answer.agreeDoctor.add(ad);
                                }
                            }
                            
                            rows.add(answer);
                        }
                        
                        // Set here, off the UI thread and before the runnable runs, so the error
                        // paths treat any later request as a refresh.
                        inited = true;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // replace was captured when parsing began, so the mode of the
                                // request that produced these rows decides clearing.
                                if ( replace ) {
                                    myAnswerList.clear();
                                }
                                myAnswerList.addAll(rows);
                                // For example, 20 rows keep bottom loading on while 7 rows turn it
                                // off; only a top pull or refreshMyAnswer turns it back on.
                                if ( length < PAGE_SIZE ) {
                                    mAnswerListView.enableAppendData(false);
                                }
                                mAnswerListView.onRefreshComplete();
                                
                                // An empty page switches the screen to the no-data view.
                                if ( length == 0 ) {
                                    // initMyAnswer, which notifies the adapter, is not reached here.
                                    if ( adapter != null ) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    errorView.setMode(ErrorView.ErrorMode.MODE_NO_DATA);
                                } else {
                                    errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
                                    // Creates the adapter on the first non-empty page, or just
                                    // notifies it afterwards.
                                    initMyAnswer();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        // Parse failures follow the same split as responseError, using the generic
                        // response-error text.
                        e.printStackTrace();
                        if ( inited ) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if ( append ) { page--; }
                                    ToastUtils.popUpToast(R.string.response_error);
                                    mAnswerListView.onRefreshComplete();
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, activity.getString(R.string.response_error));
                                }
                            });
                        }
                    }
                }

                @Override
                public void noNetworkError() {
                    // Same split for a missing connection: a toast over existing rows, or the
                    // no-network screen before the first page.
                    if ( inited ) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ( append ) { page--; }
                                ToastUtils.popUpToast(R.string.offline_warn);
                                mAnswerListView.onRefreshComplete();
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorView.setMode(ErrorView.ErrorMode.MODE_NO_NETWORK);
                            }
                        });
                    }
                }
            });
        } catch (AnhaoException e) {
            // Thrown by sendJsonRequest itself, so it is handled directly on the calling thread
            // without runOnUiThread.
            e.printStackTrace();
            if ( inited ) {
                if ( append ) { page--; }
                ToastUtils.popUpToast(e.getMessage());
                mAnswerListView.onRefreshComplete();
            } else {
                errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
            }
        }
    }

    /**
     * Wires the pull gestures to paging and row taps to the chat screen; called once per created
     * view.
     */
    private void initListener(){
        mAnswerListView.setOnRefreshListener(new PullListView.OnRefreshListener() {

            @Override
            public void onRefresh(boolean isTop) {
                // A top pull restarts at page 1 in replace mode and re-enables bottom loading that
                // a short page may have turned off.
                if ( isTop ) {
                    page = 1;
                    append = false;
                    mAnswerListView.enableAppendData(true);
                } else {
                    // A bottom pull moves to the next page in append mode; the error paths undo
                    // this increment.
                    page++;
                    append = true;
                }
                requestMyAnswerList();
            }
            
        });
        
        mAnswerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the list's first row is the pull header
                clickPosition = position - 1;
                // clickPosition is kept for refresh(), which removes this row after a chat started
                // from the unanswered list.
                MyAnswer myAnswer = (MyAnswer)myAnswerList.get(clickPosition);
                Intent intent = new Intent(activity,ConsultChatActivity.class);
                intent.putExtra("username", myAnswer.patient);
                // qid and uid must be numeric strings; otherwise Integer.parseInt throws
                // NumberFormatException.
                intent.putExtra("qid", Integer.parseInt(myAnswer.qid));
                intent.putExtra("uid", Integer.parseInt(myAnswer.uid));
                // Both branches pass the same mode; they differ only in that the unanswered one
                // starts through the host activity with REQUEST_CHAT_BEGIN.
                if ( isAnswered ) {
                    intent.putExtra("mode", ConsultChatActivity.CounselChatMode.MODE_CHAT);
                    startActivity(intent);
                } else {
                    intent.putExtra("mode", ConsultChatActivity.CounselChatMode.MODE_CHAT);
                    activity.startActivityForResult(intent, REQUEST_CHAT_BEGIN);
                }
            }
        });
    }
    
    /**
     * Caches one row's views so initData can fill a recycled row without looking them up again.
     */
    private class MyAnswerViewHolder extends CommonListViewAdapter.ViewHolder {
        SessionImageView siv_patientPic;
        TextView tv_patientName;
        TextView tv_patientQuestion;
        TextView tv_patientTime;
        TextView people_recognize_count;
        ImageView iv_patient_sex;
        TextView tv_patient_age;
        ImageView iv_assign_image;
        TextView tv_assign_text;
        View recognize_me_layout;
    }

    /**
     * First call builds the adapter over myAnswerList and attaches it to the list view; every
     * later call only notifies it, since it already reads the same list.
     */
    private void initMyAnswer(){
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            int itemResId =R.layout.layout_my_answer_item;
            adapter = new CommonListViewAdapter(activity,
                        itemResId, myAnswerList, new CommonListViewAdapter.LineCreator() {
                            
                            // These fields are shared by all rows; initData reassigns viewHolder
                            // and myAnswer on every call, so they hold only the row being filled.
                            private MyAnswerViewHolder viewHolder;
                            private Drawable drawable_man;
                            private Drawable drawable_woman;
                            private Drawable drawable_no_sex;
                            MyAnswer myAnswer;
                            private String age;

                            @Override
                            public CommonListViewAdapter.ViewHolder initView(View itemView) {
                                viewHolder = new MyAnswerViewHolder();
                                viewHolder.siv_patientPic
                                        = (SessionImageView) itemView.findViewById(R.id.siv_pic);
                                viewHolder.tv_patientName
                                        = (TextView) itemView.findViewById(R.id.tv_my_answer_name);
                                viewHolder.tv_patientQuestion
                                        = (TextView) itemView.findViewById(R.id.tv_my_answer_question);
                                viewHolder.people_recognize_count
                                        = (TextView) itemView.findViewById(R.id.people_recognize_count);
                                viewHolder.tv_patientTime
                                        = (TextView) itemView.findViewById(R.id.tv_my_answer_time);
                                viewHolder.iv_patient_sex
                                        = (ImageView) itemView.findViewById(R.id.iv_my_answer_sex);
                                viewHolder.tv_patient_age
                                        = (TextView) itemView.findViewById(R.id.tv_my_answer_age);
                                viewHolder.iv_assign_image
                                        = (ImageView) itemView.findViewById(R.id.iv_assign_image);
                                viewHolder.tv_assign_text
                                        = (TextView) itemView.findViewById(R.id.tv_assign_text);
                                viewHolder.recognize_me_layout
                                        = itemView.findViewById(R.id.recognize_me_layout);
                                // The three gender drawables and the age suffix are loaded again
                                // in each initView call, once per inflated row.
                                drawable_man
                                        = getResources().getDrawable(R.drawable.icon_specify_head_boy);
                                drawable_woman
                                        = getResources().getDrawable(R.drawable.icon_specify_head_girl);
                                drawable_no_sex = getResources().
                                        getDrawable(R.drawable.icon_specify_head_no_sex);
                                age = getString(R.string.age);
                                return viewHolder;
                            }

                            @Override
                            public void initData(int position,
                                        CommonListViewAdapter.ViewHolder holder, Object object) {
                                viewHolder = (MyAnswerViewHolder)holder;
                                myAnswer = (MyAnswer)object;

                                viewHolder.tv_patientName.setText(myAnswer.patient);
                                viewHolder.tv_patientQuestion.setText(myAnswer.message);
                                viewHolder.siv_patientPic.setImageURL(myAnswer.avatar);
                                // isAnswered never changes, so a row hidden by the else branch
                                // never needs showing again.
                                if ( isAnswered ) {
                                    // agreeDoctor is filled only when isAnswered, so this branch must
                                    // keep the same guard as the parser.
                                    viewHolder.people_recognize_count
                                            .setText(new StringBuilder()
                                                    .append(myAnswer.agreeDoctor.size())
                                                    .append(" ")
                                                    .append(getString(R.string.pro_count)));
                                } else {
                                    viewHolder.people_recognize_count.setVisibility(View.GONE);
                                }

                                // gender "1" shows the male icon, "2" the female one, any other
                                // number the neutral one; a non-numeric value throws
                                // NumberFormatException.
                                switch (Integer.parseInt(myAnswer.gender)) {
                                case 1:
                                    viewHolder.iv_patient_sex.setImageDrawable(drawable_man);
                                    break;
                                case 2:
                                    viewHolder.iv_patient_sex.setImageDrawable(drawable_woman);
                                    break;
                                default:
                                    viewHolder.iv_patient_sex.setImageDrawable(drawable_no_sex);
                                    break;
                                }
                                // Only "1" and "0" set the icon and text; any other value sets
                                // neither, so a recycled row keeps what it last showed.
                                if (myAnswer.assign.equals("1")) {
                                    viewHolder.iv_assign_image.setBackgroundResource
                                            (R.drawable.icon_assign);
                                    viewHolder.tv_assign_text.setText(R.string.content_assign);
                                } else if(myAnswer.assign.equals("0")){
                                    viewHolder.iv_assign_image.setBackgroundResource
                                            (R.drawable.icon_qiang);
                                    viewHolder.tv_assign_text.setText(R.string.content_qiang);
                                }
                                viewHolder.tv_patient_age
                                        .setText(new StringBuilder().append(myAnswer.age).append(age));
                                // dateline is in seconds
                                viewHolder.tv_patientTime.setText(SysUtils
                                        .millisToDate(Long.parseLong(myAnswer.dateline) * 1000));
                                // The listener captures the adapter position, which has no header
                                // offset, so it indexes myAnswerList directly.
                                if ( isAnswered ) {
                                    viewHolder.recognize_me_layout.setOnClickListener
                                            (new RecognizeClick(position));
                                }
                            }
                });
        mAnswerListView.setAdapter(adapter);
            mAnswerListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens RecognizeMeDoctorActivity for one row, passing that row's qid under the "qid" key.
     */
    private class RecognizeClick implements View.OnClickListener{
        private int position;
        public RecognizeClick(int position) {
            super();
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            // Reads the row at click time, so it uses whatever the list holds at that position
            // then.
            bundle.putString("qid", ((MyAnswer)myAnswerList.get(position)).qid);
            Intent intent = new Intent(activity, RecognizeMeDoctorActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Stays -1 until the first row tap, and refresh() leaves it unchanged after removing that row.
     */
    private int clickPosition = -1;

    /**
     * Repeats the current request with the unchanged page and append values.
     */
    @Override
    public void onRetryRequest() {
        requestMyAnswerList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only the request whose id was stored last.
        connector.cancel(sessionId);
    }

    /**
     * Acts only on the unanswered list: drops the last-tapped row when that index still exists.
     * With three rows and clickPosition 1, the second row goes and two remain; if none remain, the
     * no-data view shows and the list hides.
     */
    public void refresh(){
        if (!isAnswered) {
            if (myAnswerList.size() != 0&&clickPosition!=-1) {
                if (myAnswerList.size()-1>=clickPosition) {
                    myAnswerList.remove(clickPosition);
                }
                if (myAnswerList.size()==0) {
                    errorView.setMode(ErrorView.ErrorMode.MODE_NO_DATA);
                    mAnswerListView.setVisibility(View.GONE);
                }else {
                    // A non-empty list means a page with rows was parsed, which has already
                    // created the adapter through initMyAnswer.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Only for the answered tab. It clears the rows now and re-requests from page 1.
     */
    public void refreshMyAnswer() {
        if ( isAnswered ) {
            // Clears at once and notifies, so stale rows vanish before the page-1 reload arrives.
            myAnswerList.clear();
            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
            page = 1;
            append = false;
            mAnswerListView.enableAppendData(true);
            requestMyAnswerList();
        }
    }
}
