/*
 * Shows one patient's daily log as a pull-to-refresh list, loaded page by page from
 * "/user/daylog/" using the uid passed in the launching intent. requestLog sends the request. Its
 * callback turns each day key into a PatientLog without type 1 entries, then hands the page to the
 * UI thread. There the shared list is replaced or extended, sorted newest first, and shown through
 * initLogs. mInited decides whether failures fill the ErrorView or only toast, while mAppend and
 * mPageIndex track load-more and are rolled back when it fails.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.SparseArray;
import android.view.View;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.PatientLog;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorViewEventListener;
import com.jalmelin.anhaodoctor.widget.LogView;
import com.jalmelin.anhaodoctor.widget.LogView.OnMsgClickListener;
import com.jalmelin.anhaodoctor.widget.PullListView;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientLogActivity extends BaseActivity implements ErrorViewEventListener{
	private NetworkConnector mConnector;
	/**
	 * Holds the session id of the latest request only, since each request overwrites it; onDestroy
	 * cancels that one.
	 */
	private long mSessionId;
	/**
	 * Page number sent as "page", starting at 1; set back to 1 on pull-from-top or retry, raised
	 * on load-more and lowered again if that load fails.
	 */
	private int mPageIndex = 1;
	/**
	 * Set after the first page parses; onRetryRequest clears it so the full-screen loading and
	 * error states are used again.
	 */
	private boolean mInited = false; // if the first request is completed.
	private boolean mAppend = false; // whether append request.

	private PullListView mLvPatientLog = null;

	private CommonListViewAdapter adapter;
	/**
	 * Created lazily as a synchronized list on the first response; the adapter is built on this
	 * same instance, so later clear and addAll calls appear after notifyDataSetChanged.
	 */
	private List<Object> logs;
	
	private ErrorView mErrorView = null;
	
	/**
	 * Read from the "uid" extra with default 0; sent with every request and forwarded to the
	 * detail screen.
	 */
	private int uid;
	private String username;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_log);
		
		mConnector = NetworkConnector.getInstance(getBaseContext());
		uid = getIntent().getIntExtra("uid", 0);
		username = getIntent().getStringExtra("username");
		
		initView();
		requestLog();
	}
	
	private void initView(){
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		// A missing username or the literal text "null" gives the plain title; otherwise the title
		// reads as the username, a dash, then the log title.
		if(TextUtils.isEmpty(username) || "null".equals(username)){
			header.setTitle(R.string.patient_log);
		}else{
			header.setTitle(username+"-"+getString(R.string.patient_log));
		}
		
		mLvPatientLog = (PullListView) findViewById(R.id.lv_activity_patient_log);

		mLvPatientLog.setOnRefreshListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh(boolean top) {
				if(top){
					// Pulling from the top restarts at page 1, replaces the list, and re-enables
					// load-more, which a short page may have turned off.
					mPageIndex = 1;
					mAppend = false;
					mLvPatientLog.enableAppendData(true);
				}else{
					mAppend = true;
					// The page number is advanced before the request, so the request asks for the
					// next page. A failed load-more steps it back.
					mPageIndex++;
				}
				requestLog();
			}
		});
		
		//errorView
		mErrorView = (ErrorView) findViewById(R.id.activity_patient_log_errorview);
		mErrorView.addErrorViewEventListener(this);
	}
	
	/**
	 * 请求日志数据
	 */
	private void requestLog(){
		// The full-screen loading state appears only until a page has loaded; later refreshes rely
		// on the list's own indicator.
		if(!mInited){
			mErrorView.setMode(ErrorMode.MODE_LOADING);
		}
		
		try {
			Map<String, String> params = new HashMap<String, String>();
			{
				params.put("page", mPageIndex + "");
				params.put("uid", uid+"");
			}
			// An AnhaoException thrown by this call is caught below on the calling thread, which
			// is why that path touches views directly, while the callback methods go through
			// runOnUiThread.
			mSessionId = mConnector.sendJsonRequest(
					"/user/daylog/", params,
					new SessionCallback() {

						@Override
						public void validateError() {
						}

						@Override
						public void responseError(AnhaoException exception) {
							// Each failure path stops the refresh indicator, undoes the page
							// increment if this was a load-more, then toasts if data is already
							// shown or fills the ErrorView if not.
							onRefreshComolete();
							
							if (mAppend) {
								mPageIndex--;
							}
							if (mInited) {
								postToast(exception.getMessage());
							}else{
								runOnUiThread(new ErrorViewController(ErrorMode.MODE_ERROR, exception.getMessage()));
							}
						}

						@Override
						public void responseData(String url,
								RequestResult result) {
							try {
								// The page is parsed on the callback thread into pageLogs and
								// merged into this list on the UI thread, where the adapter reads it.
								if(logs == null){
									logs =Collections.synchronizedList(new ArrayList<Object>());//保证线程安全
								}
								
								// Copied now because the runnable below runs later, and a new
								// refresh could change mAppend in between.
								final boolean append = mAppend;
								final List<Object> pageLogs = new ArrayList<Object>();
								
								//先根据data内容来获取PatientLog数量
								final JSONObject jsonObject = result.json.getJSONObject("data");
								
								// Each key of "data" is a numeric day key whose value is an array
								// of entries carrying "type", "msg" and "time".
								for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
									String key = iter.next();
									JSONArray array = jsonObject.getJSONArray(key);
									
									//如果只有一条type 1的数据，就不加进去
									if(array.length() == 1 && array.getJSONObject(0).getInt("type") == 1){
										continue;
									}
									
									PatientLog log = new PatientLog();
									log.dateline = Long.parseLong(key);
									// The shown date comes from the first entry's "time" even when
									// that entry is type 1; it is also what the click listener
									// passes on.
									log.date = array.getJSONObject(0).getString("time");
										
									log.logArray = new SparseArray<String>();
									// Entries are keyed by type, so two entries of the same type
									// keep only the later msg, and SparseArray keeps types in
									// ascending order, which fixes the row order.
									for(int i=0; i<array.length(); i++){
										JSONObject json = array.getJSONObject(i);
										if (convertJsonInt(json, "type") != 1) {
											log.logArray.put(
													convertJsonInt(json,
															"type"),
													json.getString("msg"));
										}
									}
									
									// A day whose entries are all type 1 has nothing to show.
									if(log.logArray.size() < 1){
										continue;
									}
									pageLogs.add(log);
								}
								mInited = true;
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(!append){
											logs.clear();
										}
										logs.addAll(pageLogs);
										// The whole merged list is re-sorted newest first after
										// every page, so an appended page lands in order even if
										// its days overlap earlier ones.
										Collections.sort(logs, new MyComparator());
										mErrorView.setMode(ErrorMode.MODE_NORMAL);
										mLvPatientLog.setVisibility(View.VISIBLE);
										
										// A page with fewer than 20 day keys is treated as the
										// last page. Skipped days still count toward the 20. An
										// empty page has no names(), so the keys are counted.
										if (jsonObject.length() < 20) {
											mLvPatientLog.enableAppendData(false);
										}
										
										// With nothing left to show, the adapter is still notified
										// so old rows disappear, and the no-data view replaces the
										// normal mode set just above.
										if(logs.size() < 1){
											mLvPatientLog.onRefreshComplete();
											if(adapter != null){
												adapter.notifyDataSetChanged();
											}
											mErrorView.setMode(ErrorMode.MODE_NO_DATA);
										}else{
											initLogs();
										}
									}
									
								});
							} catch (JSONException e) {
								e.printStackTrace();
								onRefreshComolete();
								if (mAppend) {
									mPageIndex--;
								}
								
								// Same recovery as responseError, but with the generic
								// response-error text, since a parse failure carries no server
								// message.
								if (mInited) {
									postToast(R.string.response_error);
								} else {
									runOnUiThread(new ErrorViewController(ErrorMode.MODE_ERROR, getString(R.string.response_error)));
								}
							}
						}

						@Override
						public void noNetworkError() {
							onRefreshComolete();
							if (mAppend) {
								mPageIndex--;
							}
							if (mInited) {
								postToast(R.string.offline_warn);
							} else {
								// Before any page has loaded, a lost connection shows the
								// dedicated no-network mode with no message.
								runOnUiThread(new ErrorViewController(ErrorMode.MODE_NO_NETWORK, null));
							}
						}
					});
			
		} catch (AnhaoException e) {
			e.printStackTrace();
			// Still on the thread that called requestLog, so the list and ErrorView are updated
			// directly.
			mLvPatientLog.onRefreshComplete();
			if (mAppend) {
				mPageIndex--;
			}
			if(mInited){
				ToastUtils.popUpToast(e.getMessage());
			}else{
				mErrorView.setMode(ErrorMode.MODE_ERROR, e.getMessage());
			}
		}
		
	}
	
	/**
	 * The first call builds the adapter on logs and attaches it; every later call only notifies it
	 * of changes.
	 */
	private synchronized void initLogs(){
		mLvPatientLog.onRefreshComplete();
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}else{
			adapter = new CommonListViewAdapter(getBaseContext(), 
					R.layout.layout_patient_log_listview_item, logs, new CommonListViewAdapter.LineCreator() {
				
				// These fields are reused for every row, so they only hold state for the row
				// currently being bound.
				private PatientLogViewHolder viewHolder;
				
				// Slots are indexed by position in logArray, so a day can show at most 14 types,
				// slot 0 being the date row.
				private LogView[] logViews = new LogView[14];;
				private PatientLog patientLog;
				
				private int samllTextSize;
				private int bigTextSize;
				
				@Override
				public ViewHolder initView(View convertView) {
					viewHolder = new PatientLogViewHolder();
					viewHolder.logView_zero = (LogView) convertView.findViewById(R.id.logView_zero);
					viewHolder.logView_one = (LogView) convertView.findViewById(R.id.logView_one);
					viewHolder.logView_two = (LogView) convertView.findViewById(R.id.logView_two);
					viewHolder.logView_three = (LogView) convertView.findViewById(R.id.logView_three);
					viewHolder.logView_four = (LogView) convertView.findViewById(R.id.logView_four);
					viewHolder.logView_five = (LogView) convertView.findViewById(R.id.logView_five);
					viewHolder.logView_six = (LogView) convertView.findViewById(R.id.logView_six);
					viewHolder.logView_seven = (LogView) convertView.findViewById(R.id.logView_seven);
					viewHolder.logView_eight = (LogView) convertView.findViewById(R.id.logView_eight);
					viewHolder.logView_nine = (LogView) convertView.findViewById(R.id.logView_nine);
					viewHolder.logView_ten = (LogView) convertView.findViewById(R.id.logView_ten);
					viewHolder.logView_eleven = (LogView) convertView.findViewById(R.id.logView_eleven);
					viewHolder.logView_twelve = (LogView) convertView.findViewById(R.id.logView_twelve);
					viewHolder.logView_thirteen = (LogView) convertView.findViewById(R.id.logView_thirteen);
					
					// Sizes are stored here for dealDate; the two spans are created once, from the
					// sizes read when they are first needed.
					samllTextSize = getResources().getDimensionPixelSize(R.dimen.logview_small_text);
					bigTextSize = getResources().getDimensionPixelSize(R.dimen.logview_big_text);
					return viewHolder;
				}

				@Override
				public void initData(int position, ViewHolder holder, Object object) {
					// Copies the holder's views into the array so each slot can be reached by its
					// position in logArray.
					viewHolder = (PatientLogViewHolder) holder;
					
					logViews[0] = viewHolder.logView_zero;
					logViews[1] = viewHolder.logView_one;
					logViews[2] = viewHolder.logView_two;
					logViews[3] = viewHolder.logView_three;
					logViews[4] = viewHolder.logView_four;
					logViews[5] = viewHolder.logView_five;
					logViews[6] = viewHolder.logView_six;
					logViews[7] = viewHolder.logView_seven;
					logViews[8] = viewHolder.logView_eight;
					logViews[9] = viewHolder.logView_nine;
					logViews[10] = viewHolder.logView_ten;
					logViews[11] = viewHolder.logView_eleven;
					logViews[12] = viewHolder.logView_twelve;
					logViews[13] = viewHolder.logView_thirteen;
					
					patientLog = (PatientLog) object;
					// Slot 0 always shows the formatted date beside the first type's message.
					logViews[0].initLogView(LogView.LogType.Type_Date, dealDate(patientLog.date), patientLog.logArray.valueAt(0));
					logViews[0].setMsgClickListener(new MyMsgClickListener(patientLog.logArray.keyAt(0), patientLog.date));
					
					int logArray_Size = patientLog.logArray.size();
					// Because rows are recycled, every slot is set VISIBLE or GONE on each bind so
					// views from an earlier day don't stay on screen.
					if(logArray_Size == 1){ //只有日期，没有其他内容
						
						for(int i=1; i<logViews.length; i++){
							logViews[i].setVisibility(View.GONE);
						}
						
					}else if(logArray_Size == 2){
				
						logViews[1].setVisibility(View.VISIBLE);
						logViews[1].initLogView(LogView.LogType.Type_Half_Line, "", patientLog.logArray.valueAt(1));
						logViews[1].setMsgClickListener(new MyMsgClickListener(patientLog.logArray.keyAt(1), patientLog.date));
						
						for(int i=2; i<logViews.length; i++){
							logViews[i].setVisibility(View.GONE);
						}
						
					}else{
				
						// With n entries, slots 1 to n-2 use Type_Line and slot n-1 uses
						// Type_Half_Line; for n = 4, slots 1 and 2 are lines, slot 3 is a half
						// line, and slots 4 to 13 are hidden.
						for(int i=1; i<logArray_Size-1; i++){
							logViews[i].setVisibility(View.VISIBLE);
							logViews[i].initLogView(LogView.LogType.Type_Line, "", patientLog.logArray.valueAt(i));
							logViews[i].setMsgClickListener(new MyMsgClickListener(patientLog.logArray.keyAt(i), patientLog.date));
						}
						logViews[logArray_Size-1].setVisibility(View.VISIBLE);
						logViews[logArray_Size-1].initLogView(LogView.LogType.Type_Half_Line, "", patientLog.logArray.valueAt(logArray_Size-1));
						logViews[logArray_Size-1].setMsgClickListener(new MyMsgClickListener(patientLog.logArray.keyAt(logArray_Size-1), patientLog.date));
						
						for(int i=logArray_Size; i<logViews.length; i++){
							logViews[i].setVisibility(View.GONE);
						}
					}
				}
				
				private String[] dateArray;
				private String date;
				private SpannableString todayString;
				private SpannableString wordtoSpan;
				private AbsoluteSizeSpan smallSpan;
				private AbsoluteSizeSpan bigSpan;
				private SimpleDateFormat dateFormat;
				private Date today;
				
				// Compares the "yyyy-MM-dd" text of today with the given string; today is captured
				// on the first call and reused for the life of this creator.
				public boolean isToday(String date){
					if(date != null){
						if(today == null){
							today = new Date();
						}
						if(dateFormat == null){
							dateFormat = new SimpleDateFormat("yyyy-MM-dd",  Locale.getDefault());
						}
						String todayString = dateFormat.format(today);
						System.out.println(todayString);
						if(date.equals(dateFormat.format(today))){
							return true;
						}
					}
					return false;
				}
				
				//数据处理 显示在日志最左边的日期显示为MM/dd
				public SpannableString dealDate(String beforedate){
					if(isToday(beforedate)){
						if(todayString == null){
							todayString = new SpannableString(getString(R.string.today));
						}
						return todayString;
					}else{
						dateArray = beforedate.trim().split("-");
						date = dateArray[1]+"/"+dateArray[2]; 	
						
						wordtoSpan = new SpannableString(date);
						if(smallSpan == null){
							smallSpan = new AbsoluteSizeSpan(samllTextSize);
						}
						if(bigSpan == null){
							bigSpan = new AbsoluteSizeSpan(bigTextSize);
						}
						// Characters 0 to 3 cover "MM/" in the small size and the rest, the day,
						// uses the big size; this needs a two-digit month.
						wordtoSpan.setSpan(smallSpan, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
						wordtoSpan.setSpan(bigSpan, 3, date.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);					
						return wordtoSpan;
					}
				}
			});
			
			mLvPatientLog.setAdapter(adapter);
			mLvPatientLog.setVisibility(View.VISIBLE);
		}
	}
	
	private class PatientLogViewHolder extends ViewHolder {
		LogView logView_zero;
		LogView logView_one;
		LogView logView_two;
		LogView logView_three;
		LogView logView_four;
		LogView logView_five;
		LogView logView_six;
		LogView logView_seven;
		LogView logView_eight;
		LogView logView_nine;
		LogView logView_ten;
		LogView logView_eleven;
		LogView logView_twelve;
		LogView logView_thirteen;
		
	}
	
	private class MyComparator implements Comparator<Object>{

		@Override
		public int compare(Object lhs, Object rhs) {
			// Subtracts lhs from rhs for descending order: datelines 200 and 100 give -100 when
			// lhs is 200, so the newer day sorts first.
			return (int) (((PatientLog)rhs).dateline - ((PatientLog)lhs).dateline);
		}
		
	}
	
	/**
	 * Captures the entry's type and day text at bind time so a tap opens that exact type and day.
	 */
	private class MyMsgClickListener implements OnMsgClickListener{
		private int type;
		private String date;
		
		public MyMsgClickListener(int type, String date) {
			super();
			this.type = type;
			this.date = date;
		}

		@Override
		public void clickCallBack() {
			// Passes uid, type, username and the day text as "daytime" to PatientLogTypeActivity
			// through goActivity.
			Bundle bundle = new Bundle();
			bundle.putInt("uid", uid);
			bundle.putInt("type", type);
			bundle.putString("username", username);
			bundle.putString("daytime", date);
			goActivity(bundle, PatientLogTypeActivity.class);
		}
		
	}
	
	/**
	 * Posts onRefreshComplete to the UI thread so the request callbacks can stop the indicator.
	 */
	private void onRefreshComolete(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mLvPatientLog.onRefreshComplete();	
			}
		});

	}
	
	@Override
	public void onRetryRequest() {
		// Restores the first-load state so this request shows the loading view and reports errors
		// in the ErrorView again.
		mPageIndex = 1;
		mInited = false;
		mAppend = false;
		requestLog();
	}
	
	/**
	 * Carries a mode and message so callbacks can set the ErrorView through runOnUiThread.
	 */
	private class ErrorViewController implements Runnable {

		private ErrorMode mode;
		private String msg;
		
		public ErrorViewController(ErrorMode mode, String msg) {
			this.mode = mode;
			this.msg = msg;
		}
		
		@Override
		public void run() {
			mErrorView.setMode(mode, msg);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the request with the most recently stored session id.
		mConnector.cancel(mSessionId);
	}

}
