/*
 * Shows a paged list of news subscriptions fetched from "/news/list/". Pulling down at the top
 * reloads page one, and pulling up at the bottom appends the next page. Tapping the title opens a
 * dropdown of categories fetched from "/news/category/", and picking one filters the list. Network
 * callbacks parse JSON off the UI thread, then hand list changes and view updates to
 * runOnUiThread. The fields page, append, inited, action, cid and catname are shared between the
 * listeners and requestSubscriptions, which reads them on every request.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.dao.impl.SubscriptionDbOperator;
import com.jalmelin.anhaodoctor.domain.Category;
import com.jalmelin.anhaodoctor.domain.Subscription;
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
import com.jalmelin.anhaodoctor.widget.PullListView;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.LineCreator;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.ViewHolder;
import com.jalmelin.anhaodoctor.widget.dialog.FilterSubscribtionDialog;
import com.jalmelin.anhaodoctor.widget.dialog.FilterSubscribtionDialog.SubscriptionListViewItemClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ErrorViewEventListener so that a retry tap on the error view calls onRetryRequest,
 * which reissues the current list request.
 */
public class SubscriptionActivity extends BaseActivity implements ErrorViewEventListener{

	private NetworkConnector connector;
	private PullListView subscriptionListView;
	private CommonListViewAdapter adapter;
	/**
	 * Created on the first successful list response and never reassigned afterwards, so the
	 * adapter keeps the same list object; until then it is null, which the item-click listener and
	 * onRestart check.
	 */
	private List<Object> subscriptions;	//显示的所有订阅的Subscription对象
	/**
	 * Overwritten by both request methods, so onDestroy can cancel only the most recent request.
	 */
	private long sessionId;
	private SubscriptionDbOperator dbOperator; //数据库操作对象
	
	/**
	 * Request code for EditSubscriptionActivity, matched again in onActivityResult.
	 */
	private final int REQUEST_EDIT_SUB = 3;
	
	//请求数据
	private int page = 1;	//请求subscription列表的页码
	private final int PAGE_SIZE = 20;//默认的每页请求个数
	/**
	 * Chooses where failures show: false sends them to the full-page errorView, true to a toast.
	 * Set true after a response parses and reset to false when a filter is picked.
	 */
	private boolean inited = false;	//是否已经初始化
	/**
	 * Filled in this order: open system categories, then the user's categories, then the read-all
	 * entry. A size of zero means the dropdown has not been loaded yet.
	 */
	private List<Object> categoryList;	//顶部通栏中显示的列表，最后一个始终显示“阅读全部”
	/**
	 * True only while a pull-up request is running. It decides whether new rows are added to the
	 * list or replace it, and whether a failure steps page back.
	 */
	private boolean append = false;	//列表是否要完成追加
	/**
	 * Index into subscriptions of the last tapped row, used by onRestart to rebind that row; -1
	 * until the first tap.
	 */
	private int clickPosition = -1;//点击的位置

	//筛选的时候使用
	private String action = "sys";//默认为请求系统的远程消息
	//请求自己的远程消息时，cid管用，当选择系统，并且也要确定哪个分类，则指定cid
	private String cid = null;
	/**
	 * Set only when a category from the user's own list is picked; sent as a parameter only when
	 * it is non-empty.
	 */
	private String catname = null;

	private FilterSubscribtionDialog popupwindows;
	
	//提醒用的控件
	private ErrorView errorView;
	
	/**
	 * The user's categories and the system categories, as parsed from the last "/news/category/"
	 * response; categoryList is built from them.
	 */
	private List<Object> myList;
	private List<Object> sysList;
	
	/**
	 * categoryList is created before initView because the listeners set up there read it. The
	 * first request runs after initView because requestSubscriptions uses errorView.
	 */
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscription);
		connector = NetworkConnector.getInstance(this);
		dbOperator = new SubscriptionDbOperator(this);
		//将其设置为线程安全
		categoryList = Collections.synchronizedList(new ArrayList<Object>());
		initView();
		requestSubscriptions(); //初次时执行该函数
	};
	
	private void initView(){
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setDrawRight(Component.TITLE, R.drawable.subscription_arrow);
		header.setVisibility(Component.RIGHT, View.VISIBLE);
		header.setImage(Component.RIGHT, R.drawable.header_button_bg);
		header.setText(Component.RIGHT, R.string.modify);
		header.setOnHeaderClickedListener(new HeaderEventListener() {
			@Override
			public void onEvent(Component com, String... params) {
				switch (com) {
				case TITLE:
					// The first title tap disables the title and loads the data, and the callbacks
					// enable it again. Later taps just show the already-built dropdown.
					if(categoryList.size() == 0){//说明还没有下拉列表所需要的数据
						header.setHeaderClickable(Component.TITLE, false);//设置为不可点击，防止本请求还未回来就又发起请求
						requestDrowdownData();
					}else{
						// The dropdown is placed below the title, offset by 1.3 times the header
						// height.
						popupwindows.showAtLocation(header.getView(Component.TITLE), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int)(header.getHeight() * 1.3));	
					}
					break;
				case RIGHT:
					goActivityForResult(EditSubscriptionActivity.class, REQUEST_EDIT_SUB);
					break;
				}
			}
		}, false);
		//初始化列表相关数据
		subscriptionListView = (PullListView) findViewById(R.id.subscription_ListView);
		errorView = (ErrorView) findViewById(R.id.activity_subscription_errorview);
		errorView.addErrorViewEventListener(this);
		subscriptionListView.setOnRefreshListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh(boolean topFlag) {
				// A top refresh starts again from page one and re-enables appending, which may
				// have been turned off when the last page was reached.
				if(topFlag){//如果是从顶部刷新
					page = 1;
					append = false;
					subscriptionListView.enableAppendData(true);
				}else{//如果是追加数据
					append = true;
					// The page is raised before the request; onRefreshComolete or the catch block
					// lowers it again if the request fails.
					page ++;
				}
				requestSubscriptions();//直接传入当前page进行请求
			}
		});
		subscriptionListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				if(subscriptions != null){
					// The row position minus one is used as the index into subscriptions, both
					// here and below.
					clickPosition = position - 1;
					Subscription temp = (Subscription) subscriptions.get(position - 1);
					// Marks the item read on the same object the list holds and saves it to the
					// database, so onRestart can rebind the row without its unread dot.
					temp.isread = 1;
					//更新到数据库
					dbOperator.insert(temp);
					Bundle bundle = new Bundle();
					bundle.putString("title", getString(R.string.mainbody));
					bundle.putString("url", temp.url);
					goActivity(bundle, WebActivity.class);
				}	
			}
		});
		//下拉菜单的
		popupwindows = new FilterSubscribtionDialog(getBaseContext());
		popupwindows.setSubscriptionItemClick(new SubscriptionListViewItemClick() {
			@Override
			public void callback(int position, String pattern) {
				if(categoryList != null){
					Category cat = (Category) categoryList.get(position);
					// Clearing inited, the list and the adapter makes the next load show in
					// errorView instead of next to the old category's rows.
					inited = false;//隐藏列表与按钮控件
					if(subscriptions != null)
						subscriptions.clear();
					
					if(adapter != null)
						adapter.notifyDataSetChanged();
					//清空掉原来的参数值，同顶部刷新
					page = 1;
					append = false;
					subscriptionListView.enableAppendData(true);
					// Example: with 3 open system categories and 2 of the user's, categoryList has
					// 6 entries. Position 5 is read-all and sends action "sys" with no cid. A
					// system row sends its cid, and a row from the user's list sends "my" with cid
					// and catname.
					if(position == categoryList.size() - 1){//说明是请求所有列表
						initFilterParams("sys", null, null);
					}else if(pattern.equals("sys")){
						//说明是筛选系统列表中的行
						initFilterParams("sys", cat.cid + "", null);
					}else{
						//说明筛选的是自己列表中的某个专题
						initFilterParams("my", cat.cid + "", cat.catname);
					}
				}
			}
		});
	}
	
	//下拉列表的
	private void requestDrowdownData() {
		showLoadingDialog(R.string.loading_tip);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("people", "1");
			sessionId = connector.sendJsonRequest("/news/category/", params,
					new SessionCallback() {
						public void validateError() {
							postTitleClickable();
						}
						public void responseError(AnhaoException e) {
							postDismissDialog(DIALOG_LOADING_CODE);
							postTitleClickable();
							postErrorDialog(e.getMessage());
						}
						public void responseData(String uri, RequestResult result) {
							try {
								// The response must hold "data" with both a "my" and a "sys"
								// array; a missing key throws the JSONException handled below.
								JSONObject jsonObject = result.json.getJSONObject("data");
								JSONArray jsonArray = jsonObject.getJSONArray("my");
								Category category = null;
								int i;
								// Both lists are created once and then reused; onActivityResult
								// empties them before the next load.
								if(myList == null){
									//我的订阅
									myList = Collections.synchronizedList(new ArrayList<Object>());
								}
								for (i = 0; i < jsonArray.length(); i++) {
									JSONObject jb = jsonArray.getJSONObject(i);
									category = new Category();
									category.cid = convertJsonInt(jb, "cid");
									category.people = convertJsonInt(jb, "people");
									category.catname = jb.getString("catname");
									myList.add(category);
								}
								
								JSONArray jsonArray2 = jsonObject.getJSONArray("sys");
								if(sysList == null){
									sysList = Collections.synchronizedList(new ArrayList<Object>());
								}
								for (i = 0; i < jsonArray2.length(); i++) {
									JSONObject jb = jsonArray2.getJSONObject(i);
									category = new Category();
									// Only system categories read a status, which later decides
									// whether they appear in the dropdown.
									category.status = convertJsonInt(jb, "status");
									category.cid = convertJsonInt(jb, "cid");

									category.people = convertJsonInt(jb, "people");
									category.catname = jb.getString("catname");
									sysList.add(category);
								}
								postDismissDialog(DIALOG_LOADING_CODE);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Example: 4 system categories with 3 open and 2 of the
										// user's give 3 + 2 + 1 = 6 entries. initListView then
										// receives 6 - 2 - 1 = 3 system rows and 2 of the user's
										// rows.
										for(int k = 0; k < sysList.size(); k ++ ){
											//只添加开启的栏目
											Category temp = (Category) sysList.get(k);
											if(temp.status == 1){//说明是开启的
												categoryList.add(sysList.get(k));
											}
										}
										categoryList.addAll(myList);
										//最后添加“阅读全部”项
										Category category = new Category();
										category.catname = getString(R.string.read_all);
										// cid -1 marks the read-all entry, although the filter
										// callback recognises it by its last position.
										category.cid = -1;
										category.people = 1;
										categoryList.add(category);
										//让popupwindows初始化listview
										popupwindows.initListView(categoryList, categoryList.size() - myList.size() - 1, myList.size());
										popupwindows.showAtLocation(header.getView(Component.TITLE), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int)(header.getHeight() * 1.3));
										header.setHeaderClickable(Component.TITLE, true);//请求结束，使得标题栏按钮点击生效
									}
								});
							} catch (JSONException e) {
								// 数据解析异常
								e.printStackTrace();
								postDismissDialog(DIALOG_LOADING_CODE);
								postTitleClickable();
								postErrorDialog(e.getMessage());
							}
						}
						public void noNetworkError() {
							postDismissDialog(DIALOG_LOADING_CODE);
							postTitleClickable();
							postToast(getString(R.string.offline_warn));
						}
					});
		} catch (AnhaoException e) {
			e.printStackTrace();
			postDismissDialog(DIALOG_LOADING_CODE);
			postTitleClickable();
			postErrorDialog(e.getMessage());
		}
	}
	
	//请求失败时也使得标题栏按钮点击生效，以便再次请求；在提示之前，提示出现后点击即可生效
	private void postTitleClickable() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				header.setHeaderClickable(Component.TITLE, true);
			}
		});
	}
	
	/**
	 * The caller resets page and append before this runs, so the filtered request loads page one.
	 */
	private void initFilterParams(String action, String cid, String catname){
		this.action = action;
		this.cid = cid;
		this.catname = catname;
		requestSubscriptions();
	}
	
	/**
	 * Setting the same object back and notifying the adapter rebinds the tapped row, so the isread
	 * value changed on click hides its dot. The size check guards against a list that got shorter
	 * while the activity was away.
	 */
	protected void onRestart() {
		super.onRestart();
		if(subscriptions != null && clickPosition != -1 && clickPosition < subscriptions.size()){
			Object object = subscriptions.get(clickPosition);
			//刷新下
			subscriptions.set(clickPosition, object);
			adapter.notifyDataSetChanged();
		}
	};
	
	protected void onDestroy() {
		super.onDestroy();
		//取消未完成的请求
		connector.cancel(sessionId);
	};

	@Override
	public void onRetryRequest() {
		requestSubscriptions();
	}
	
	//初始化列表
	private void initSubscriptions() {
		subscriptionListView.onRefreshComplete();//无论如何返回，都调用，防止上拉未结束
		if (adapter != null)
			adapter.notifyDataSetChanged();
		else {
			int layout = R.layout.layout_subscription_listview_item;
			adapter = new CommonListViewAdapter(getBaseContext(), layout,subscriptions, new LineCreator() {
				@Override
				public ViewHolder initView(View layout) {
					// The creator keeps the last holder and item in fields. initView builds a
					// holder for a new row layout, and initData fills that holder for one item.
					viewHolder = new SubscriptionViewHolder();
					viewHolder.iv_readflag = (ImageView) layout.findViewById(R.id.subscription_iv_readflag);
					viewHolder.siv_pic = (SessionImageView) layout.findViewById(R.id.subscription_siv_pic);
					viewHolder.tv_title = (TextView) layout.findViewById(R.id.subscription_tv_title);
					viewHolder.tv_catname = (TextView) layout.findViewById(R.id.subscription_tv_catname);
					viewHolder.tv_time = (TextView) layout.findViewById(R.id.subscription_tv_time);
					return viewHolder;
				}
				Subscription temp;
				SubscriptionViewHolder viewHolder;
				@Override
				public void initData(int location, ViewHolder viewHolder, Object data) {
					this.viewHolder = (SubscriptionViewHolder) viewHolder;
					temp = (Subscription) data;
					//判断是否阅读过
					if(temp.isread == 2){//2表示没有阅读过
						this.viewHolder.iv_readflag.setVisibility(View.VISIBLE);
					}else{
						this.viewHolder.iv_readflag.setVisibility(View.GONE);
					}
					this.viewHolder.siv_pic.setImageURL(temp.pic);
					this.viewHolder.tv_title.setText(temp.title);
					this.viewHolder.tv_catname.setText(temp.catname);
					this.viewHolder.tv_time.setText(temp.dateline);
				}
			});
			subscriptionListView.setAdapter(adapter);
			subscriptionListView.setVisibility(View.VISIBLE);
		}
	}

	// 请求所有的消息列表
	private void requestSubscriptions() {
		//判断页面是否处于空闲状态，如果是空白页面，则可以显示errorview
		if(!inited){
			errorView.setMode(ErrorMode.MODE_LOADING);
		}
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("action", action);
			params.put("people", "1");
			params.put("page", page + "");
			if(!TextUtils.isEmpty(cid)){
				params.put("cid", cid);
			}
			if(!TextUtils.isEmpty(catname)){
				params.put("catname", catname);
			}
			
			sessionId = connector.sendJsonRequest("/news/list/", params, new SessionCallback() {
				public void validateError() {
				}
				public void responseError(AnhaoException e) {//显示错误访问信息
					onRefreshComolete();
					if(inited){
						postToast(e.getMessage());
					}else{
						runOnUiThread(new ErrorViewController(ErrorMode.MODE_ERROR, e.getMessage()));
					}
				}
				public void responseData(String uri, RequestResult result) {
					try {
						// Synchronized because it is read by the adapter; it is filled on the UI thread
						// below, so the list never changes between the adapter's notifications.
						if(subscriptions == null)
							subscriptions = Collections.synchronizedList(new ArrayList<Object>());
						// Rows are parsed into a local list off the UI thread and merged into
						// subscriptions only inside the Runnable below.
						final List<Object> received = new ArrayList<Object>();
						final JSONArray jsonArray = result.json.getJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jb = jsonArray.getJSONObject(i);
							Subscription temp = new Subscription();
							temp.content = jb.getString("content");
							temp.title = jb.getString("title");
							temp.nid = convertJsonInt(jb, "nid");
							temp.dateline = jb.getString("dateline");
							temp.cid = convertJsonInt(jb, "cid");
							temp.url = jb.getString("url");
							temp.pic = jb.getString("pic");
							temp.catname = jb.getString("catname");
							received.add(temp);
							//这个状态是是否读过
							temp.isread = 2;
							dbOperator.queryIsRead(temp);
						}
						
						inited = true;//已经初始化，不是第一次
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Top refreshes and filter changes replace the rows, and pull-ups
								// add to them.
								if(!append)//不追加数据则清空原始数据
									subscriptions.clear();
								subscriptions.addAll(received);
								// Example: with PAGE_SIZE 20, a page of 13 rows turns appending
								// off. A last page of exactly 20 leaves it on, and the following
								// empty page turns it off.
								if(jsonArray.length() < PAGE_SIZE){//如果获取的数据，本身小于请求的值，则说明已经是最后一页了，禁止后续的加载
									subscriptionListView.enableAppendData(false);
								}
								errorView.setMode(ErrorMode.MODE_NORMAL);
								initSubscriptions();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						onRefreshComolete();
						if(inited){
							postToast(R.string.response_error);
						}else{
							runOnUiThread(new ErrorViewController(ErrorMode.MODE_ERROR, getString(R.string.response_error)));
						}
					}
				}
				public void noNetworkError() {
					onRefreshComolete();
					if(inited){
						postToast(R.string.offline_warn);
					}else{
						runOnUiThread(new ErrorViewController(ErrorMode.MODE_NO_NETWORK, null));
					}
				}
			});
		} catch (AnhaoException e) {
			// The request failed before it was sent. This does what onRefreshComolete does, but
			// directly instead of through runOnUiThread.
			e.printStackTrace();
			if(append)//追加失败，页码回退
				page --;
			subscriptionListView.onRefreshComplete();
			if(inited){
				ToastUtils.popUpToast(e.getMessage());
			}else{
				errorView.setMode(ErrorMode.MODE_ERROR, e.getMessage());
			}
		}
	}

	/**
	 * Posts the refresh-complete call to the UI thread, since network callbacks use it.
	 * It is only called after a failed request, so a failed pull-up load also steps the page back.
	 */
	private void onRefreshComolete(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(append)//追加失败，页码回退
					page --;
				subscriptionListView.onRefreshComplete();
			}
		});	
	}
	
	/**
	 * Holds one row's views, found once in initView and reused each time initData binds a new
	 * item.
	 */
	private class SubscriptionViewHolder extends ViewHolder{
		SessionImageView siv_pic;//图片
		TextView tv_title;//标题
		ImageView iv_readflag;//是否阅读的红点标记
		TextView tv_catname;//专题名称
		TextView tv_time;//时间
	}

	/**
	 * Carries a mode and a message to the UI thread for errorView. The message is null for the
	 * no-network case.
	 */
	private class ErrorViewController implements Runnable {
		private ErrorMode mode;
		private String msg;
		public ErrorViewController(ErrorMode mode, String msg){
			this.mode = mode;
			this.msg = msg;
		}
		@Override
		public void run() {
			errorView.setMode(mode, msg);
		}
	}
	
	/**
	 * Clearing categoryList makes the next title tap fetch the categories again. The subscription
	 * list is not reloaded here.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case REQUEST_EDIT_SUB:
				boolean isChanged = data.getBooleanExtra("isChanged", false);
				if(isChanged){//完成了订阅编辑，则所有数据清空，重新请求
					if(categoryList != null)
						categoryList.clear();
					if(myList != null)
						myList.clear();
					if(sysList != null)
						sysList.clear();
				}
				break;
			default:
				break;
			}
		}
	}
	
}
