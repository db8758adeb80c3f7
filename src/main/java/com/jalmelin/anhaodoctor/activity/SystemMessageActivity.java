/*
 * Shows the current user's system messages, read through JsonOperator, in a list, with an
 * ErrorView that switches between loading, no-data and normal states and can ask for a retry.
 * onCreate starts an AsyncTask. Its background step reads the messages for the current uid into a
 * private list, and its onPostExecute copies them into the shared systems list on the UI thread,
 * sets the ErrorView mode and builds a new adapter. Tapping a row opens WebActivity with that
 * message's url. Rows for type 2 show title, date, picture and content in the first layout; every
 * other type shows message and time in the second.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.System;
import com.jalmelin.anhaodoctor.service.JsonOperator;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorViewEventListener;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.LineCreator;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息Activity
 */
public class SystemMessageActivity extends BaseActivity implements ErrorViewEventListener {
	
	private ListView systemMessageListView;	//系统消息列表
	private List<Object> systems;	//系统消息列表对象
	private LoadDataTask loadDataTask;	//下载系统消息任务
	private ErrorView errorView;	//异常view
	private JsonOperator jsonOperator;	//本地json操作类 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message);
		jsonOperator = JsonOperator.getInstance(this);
		initView();
		loadData();
	}

	private void initView(){
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		systemMessageListView = (ListView) findViewById(R.id.activity_system_message_listview);
		systemMessageListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		errorView = (ErrorView) findViewById(R.id.activity_system_message_errorview);
		errorView.addErrorViewEventListener(this);
		systemMessageListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.anhao_message));
				// The position indexes systems directly, because systems is the same list the
				// adapter was built on, so row positions and list entries line up.
				bundle.putString("url", ((System) systems.get(position)).url);
				goActivity(bundle, WebActivity.class);
			}
		});
	}
	
	private void loadData(){
		// AsyncTask delivers onCancelled instead of onPostExecute to a cancelled task, so only the
		// newest task refills the list.
		if(loadDataTask != null)
			loadDataTask.cancel(true);
		loadDataTask = new LoadDataTask();
		loadDataTask.execute();
	}
	
	private class LoadDataTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Set only in onCancelled; onPostExecute checks it before building the adapter.
		 */
		private boolean canceled = false;
		private List<Object> loaded;	//后台读取的消息
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread, so the ErrorView shows the loading state before
			// the background read starts.
			errorView.setMode(ErrorMode.MODE_LOADING);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Messages are read into a separate list here. The shared list is cleared and refilled
			// on the UI thread in onPostExecute, so an adapter already built on it keeps the same
			// reference.
			loaded = new ArrayList<Object>();
			// The current user's uid is read on the background thread at the moment the task runs.
			loaded.addAll(jsonOperator.getSystemMessage(app.getCurrentUser().uid));
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The list is created on the first result and reused afterwards, so later loads refill
			// the existing instance rather than replacing it.
			if(systems == null)
				systems = new ArrayList<Object>();
			else
				systems.clear();
			systems.addAll(loaded);
			// An empty result switches the ErrorView to its no-data mode; one or more messages
			// switch it to normal.
			if(systems.size() == 0)
				errorView.setMode(ErrorMode.MODE_NO_DATA);
			else
				errorView.setMode(ErrorMode.MODE_NORMAL);
			// Cleared so the next loadData has no finished task left to cancel.
			loadDataTask = null;
			if(!canceled)
				initSystems();
			
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			canceled = true;
		}
	}
	
	@Override
	public void onRetryRequest() {
		// A retry from the ErrorView starts a fresh load and cancels any task still running.
		loadData();
	}
	
	/**
	 * 初始化系统消息列表
	 */
	private void initSystems(){
		int layoutID = R.layout.layout_system_message_item;
		// The adapter calls initView to build a holder for each new row view and initData to bind
		// an item into a holder.
		CommonListViewAdapter adapter = new CommonListViewAdapter(
				getBaseContext(), layoutID, systems, new LineCreator() {
					// These two fields are scratch state that every initView and initData call
					// overwrites; they hold nothing between rows.
					private SystemMessageViewHolder viewHolder;
					private System system;

					@Override
					public ViewHolder initView(View container) {
						viewHolder = new SystemMessageViewHolder();
						viewHolder.layout_type1 = (LinearLayout) container.findViewById(R.id.layout_system_message_type1);
						viewHolder.layout_type2 = (LinearLayout) container.findViewById(R.id.layout_system_message_type2);
						viewHolder.type1_title = (TextView) container.findViewById(R.id.layout_system_message_type1_title);
						viewHolder.type1_time = (TextView) container.findViewById(R.id.layout_system_message_type1_time);
						viewHolder.type1_content = (TextView) container.findViewById(R.id.layout_system_message_type1_content);
						viewHolder.type2_message = (TextView) container.findViewById(R.id.layout_system_message_type2_message);
						viewHolder.type2_time = (TextView) container.findViewById(R.id.layout_system_message_type2_time);
						viewHolder.type1_pic = (SessionImageView) container.findViewById(R.id.layout_system_message_type1_pic);
						return viewHolder;
					}

					@Override
					public void initData(int position, ViewHolder holder, Object item) {
						// The cast holds because initView is the only source of holders, and it
						// always returns a SystemMessageViewHolder.
						viewHolder = (SystemMessageViewHolder)holder;
						system = (System)item;
						// Type 2 uses the first layout and hides the second; any other type, for
						// example 1, shows only the second layout.
						if(system.type == 2){
							viewHolder.layout_type1.setVisibility(View.VISIBLE);
							viewHolder.layout_type2.setVisibility(View.GONE);
							viewHolder.type1_title.setText(system.title);
							viewHolder.type1_time.setText(system.date);
							viewHolder.type1_pic.setImageURL(system.pic);
							viewHolder.type1_content.setText(system.message);
						}
						else{
							viewHolder.layout_type1.setVisibility(View.GONE);
							viewHolder.layout_type2.setVisibility(View.VISIBLE);
							viewHolder.type2_message.setText(system.message);
							// dateline is taken as seconds and multiplied by 1000 into the
							// milliseconds passed to tranTime; 1400000000 becomes 1400000000000.
							viewHolder.type2_time.setText(SysUtils.tranTime(Long.valueOf(system.dateline) * 1000));
						}					 
					}
		});
		systemMessageListView.setAdapter(adapter);
	}
	/**
	 * 系统信息viewholder
	 */
	private class SystemMessageViewHolder extends ViewHolder{
		LinearLayout layout_type1;	//内容消息
		LinearLayout layout_type2;	//管家消息
		
		TextView type1_title;	//内容消息标题
		TextView type1_time;	//内容消息时间
		TextView type1_content;	//内容消息内容
		SessionImageView type1_pic;	//内容消息图片
		
		TextView type2_message;	//管家消息内容
		TextView type2_time;	//管家消息时间
	}
	
}
