/*
 * Shows the doctor's patients from a local database that is kept in sync with the server.
 * QueryPatientsTask first checks the database off the UI thread and stores the answer in hasData,
 * then calls requestPatients. That method asks for only new patients when local rows exist and for
 * the full list otherwise. A successful response is parsed, written to the database, and then
 * reloaded as a whole by QueryPatientsDataTask before initPatients binds it to the list. When a
 * request fails but local rows exist, the cached rows are shown; otherwise the ErrorView shows an
 * error or no-network state, and its retry calls requestPatients again.
 */
package com.jalmelin.anhaodoctor.activity;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.dao.impl.PatientDbOperator;
import com.jalmelin.anhaodoctor.domain.Patient;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorViewEventListener;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.LineCreator;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的病人
 */
public class PatientActivity extends BaseActivity implements ErrorViewEventListener
{
	private NetworkConnector connector;
	
	private long sessionId;
	
	private ListView patient_ListView = null;
	
	private CommonListViewAdapter adapter;
	/**
	 * The network callback, the background reload and the adapter all share this one list
	 * instance, which is wrapped in a synchronized list.
	 */
	private List<Object> patients;

	private PatientDbOperator patientDbOperator;
	
	private QueryPatientsTask patientsTask;
	
	private QueryPatientsDataTask queryPatientsDataTask;
	
	private ErrorView errorView;
	
	/**
	 * Set once from the database check in QueryPatientsTask. It chooses both the endpoint and
	 * whether failures fall back to cached rows.
	 */
	private boolean hasData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient);
		connector=NetworkConnector.getInstance(this);
		patientDbOperator = new PatientDbOperator(this);
		initView();
		patientsTask = new QueryPatientsTask();
		patientsTask.execute();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() 
	{
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setVisibility(Component.LEFT, View.GONE);
		
		patient_ListView= (ListView) findViewById(R.id.patient_listview);
		patient_ListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		errorView = (ErrorView) findViewById(R.id.activity_patient_errorview);
		errorView.addErrorViewEventListener(this);
		
		patient_ListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// The click position indexes straight into patients, because that list is the one
				// the adapter displays.
				Patient patient = (Patient) patients.get(position);
				Bundle bundle = new Bundle();
				bundle.putInt("patientuid", patient.uid);
				bundle.putInt("patientfid", patient.fid);
				bundle.putString("username", patient.realname);
				bundle.putString("fromClass", PatientActivity.class.getName());
				goActivity(bundle, PatientDetailActivity.class);
			}
		});
	}
	
	/**
	 * 读取数据
	 */
	private void loadData()
	{
		// When the user is not logged in, nothing is reloaded, so the list keeps whatever it last
		// showed.
		if (app.isLogin())
		{
			queryPatientsDataTask = new QueryPatientsDataTask();
			queryPatientsDataTask.execute();
		}
	}
	
	/**
	 * 请求Patients
	 */
	private void requestPatients()
	{
		errorView.setMode(ErrorMode.MODE_LOADING);
		String action;
		// For example, with cached rows the incremental endpoint is used and a failure still ends
		// in loadData; on a first run the full list is requested and a failure leaves the error
		// view showing.
		if (hasData)
		{
			// 如果本地有数据，则进行增量请求
			action = "/docuser/newpatientmanagelist/";
		}
		else
		{
			// 如果本地没有数据，则请求全部数据
			action = "/docuser/patientmanagelist/";
		}
		
		try
		{
			sessionId = connector.sendJsonRequest("GET", action, new SessionCallback() 
			{
				@Override
				public void validateError() {
					// The error state is posted to the UI thread before LoginActivity is opened.
					runOnUiThread(new ErrorViewController(ErrorMode.MODE_ERROR, null));
					goActivity(LoginActivity.class);
				}

				@Override
				public void responseError(AnhaoException e) {
					if (hasData)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								loadData();
							}
							
						});
					}
					else
					{
						runOnUiThread(new ErrorViewController(ErrorMode.MODE_ERROR, e.getMessage()));
					}
					
				}

				@Override
				public void responseData(String url, RequestResult result) 
				{
					try 
					{
						if (patients == null)
						{
							// The list may still be null here on the first response, because it is
							// otherwise created only in QueryPatientsDataTask.
							patients = Collections.synchronizedList(new ArrayList<Object>());
						}
						// Rows are appended to whatever the list already holds, so insertPatients
						// receives earlier rows as well as new ones. The later reload then
						// replaces the list with the database contents.
						JSONArray jsonArray = result.json.getJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++) 
						{
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							Patient patient = new Patient();
							patient.uid = convertJsonInt(jsonObject, "uid");
							// getString throws JSONException when a key is missing, which sends
							// the whole response to the catch block below.
							patient.realname = jsonObject.getString("realname");
							patient.age = convertJsonInt(jsonObject, "age");
							patient.gender = convertJsonInt(jsonObject, "gender");
							patient.message = jsonObject.getString("message");
							patient.dateline = jsonObject.getString("dateline");
							patient.avatar = jsonObject.getString("avatar");
							patient.fid = convertJsonInt(jsonObject, "fid");
							patient.iscase = convertJsonInt(jsonObject, "iscase");
							patients.add(patient);
						}
						
						/**
						 * 增量请求或全量请求的数据下来后先存入数据库（新数据将更新或覆盖旧的数据）
						 * 然后在从数据库取出全部数据显示在UI上
						 */
						patientDbOperator.insertPatients(patients);
						// The reload is handed to the UI thread because loadData starts an
						// AsyncTask.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() 
							{
								loadData();
							}
							
						});
						
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed response is handled like a request error: cached rows are
						// shown if any exist, otherwise the error message is.
						if (hasData)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run() 
								{
									loadData();
								}
							});
						}
						else
						{
							runOnUiThread(new ErrorViewController(ErrorMode.MODE_ERROR, e.getMessage()));
						}
						
					}
				}

				@Override
				public void noNetworkError() {
					if (hasData)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								loadData();
							}
						});
					}
					else
					{
						// No network with an empty database uses MODE_NO_NETWORK rather than
						// MODE_ERROR and passes no message.
						runOnUiThread(new ErrorViewController(ErrorMode.MODE_NO_NETWORK, null));
					}
				}

			});
		} 
		catch (AnhaoException e) 
		{
			e.printStackTrace();
			if (hasData)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						loadData();
					}
				});
			}
			else
			{
				runOnUiThread(new ErrorViewController(ErrorMode.MODE_ERROR, e.getMessage()));
			}
		}
	}
	
	/**
	 * 填充数据到界面上
	 */
	private void initPatients()
	{
		// After the first bind, only a notify is needed, because the adapter holds the same list
		// instance that QueryPatientsDataTask refills.
		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		else
		{
			int resId = R.layout.layout_patient_listview_item;
			adapter = new CommonListViewAdapter(getBaseContext(), resId, patients, new LineCreator() 
			{
				private PatientViewHolder viewHolder;
				private Patient patient;
				private Drawable drawable_man;
				private Drawable drawable_woman;
				private Drawable drawable_no_sex;
				private String age;
				
				@Override
				public ViewHolder initView(View container) 
				{
					viewHolder = new PatientViewHolder();
					viewHolder.siv_pic = (SessionImageView) container.findViewById(R.id.layout_patient_pic);
					viewHolder.tv_username = (TextView) container.findViewById(R.id.layout_patient_tv_username);
					viewHolder.tv_age = (TextView) container.findViewById(R.id.layout_patient_tv_age);
					viewHolder.tv_have_case = (TextView) container.findViewById(R.id.layout_patient_tv_case);
					viewHolder.tv_message = (TextView) container.findViewById(R.id.layout_patient_tv_message);
					viewHolder.iv_gender = (ImageView) container.findViewById(R.id.layout_patient_iv_gender);
					// The drawables and the age suffix are loaded each time a row view is created,
					// and are kept in fields of this creator for initData.
					drawable_man = getResources().getDrawable(R.drawable.icon_specify_head_boy);
					drawable_woman = getResources().getDrawable(R.drawable.icon_specify_head_girl);
					drawable_no_sex = getResources().getDrawable(R.drawable.icon_specify_head_no_sex);
					age = getString(R.string.age);
					return viewHolder;
				}

				@Override
				public void initData(int position, ViewHolder holder, Object obj) 
				{
					viewHolder = (PatientViewHolder) holder;
					patient = (Patient) obj;
					
					viewHolder.siv_pic.setImageURL(patient.avatar);
					viewHolder.tv_username.setText(patient.realname.trim());
					viewHolder.tv_message.setText(patient.message);
					// Gender 1 picks the male icon and 2 the female icon; any other value,
					// including 0, picks the no-sex icon.
					switch (patient.gender) 
					{
					case 1:
						viewHolder.iv_gender.setImageDrawable(drawable_man);
						break;
					case 2:
						viewHolder.iv_gender.setImageDrawable(drawable_woman);
						break;
					default:
						viewHolder.iv_gender.setImageDrawable(drawable_no_sex);
						break;
					}
					// The age number is joined to the R.string.age text; for example, age 35
					// becomes "35" followed by that text.
					viewHolder.tv_age.setText(patient.age + age);
					// Only iscase equal to 1 shows the case marker. Every other value hides it,
					// which also resets recycled rows.
					if (patient.iscase == 1)
					{
						viewHolder.tv_have_case.setVisibility(View.VISIBLE);
					}
					else
					{
						viewHolder.tv_have_case.setVisibility(View.GONE);
					}
				}
			});
			
			patient_ListView.setAdapter(adapter);
		}
	}
	
	private class PatientViewHolder extends ViewHolder
	{
		SessionImageView siv_pic;
		ImageView iv_gender;
		TextView tv_have_case;
		TextView tv_username;
		TextView tv_age;
		TextView tv_message;
	}
	
	@Override
	public void onRetryRequest() 
	{
		// A retry reuses the hasData value from the earlier database check; it does not check the
		// database again.
		requestPatients();
	}
	
	private class QueryPatientsTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute() 
		{
			errorView.setMode(ErrorMode.MODE_LOADING);
		}

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			return patientDbOperator.ifHasData();
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			// This runs on the UI thread, so requestPatients can update errorView directly.
			hasData = result;
			requestPatients();
		}
	}
	
	private class QueryPatientsDataTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			if (patients == null)
			{
				patients = Collections.synchronizedList(new ArrayList<Object>());
			}
			// The list is cleared and refilled in place, without being replaced, so the adapter's
			// reference stays valid.
			patients.clear();
			patients.addAll(patientDbOperator.queryAllPatient());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			// onPostExecute already runs on the UI thread, so runOnUiThread runs the controller
			// immediately, before the list is bound.
			runOnUiThread(new ErrorViewController(ErrorMode.MODE_NORMAL, null));
			initPatients();
		}
	}
	
	/**
	 * A Runnable that carries an ErrorView mode and an optional message, so callbacks can pass
	 * error-view changes to the UI thread.
	 */
	private class ErrorViewController implements Runnable
	{
		private ErrorMode mode;
		private String msg;
		
		public ErrorViewController(ErrorMode mode, String msg)
		{
			this.mode = mode;
			this.msg = msg;
		}

		@Override
		public void run() 
		{
			errorView.setMode(mode, msg);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// Cancels the pending request and both tasks, interrupting them if they are running, so no
		// callback touches the views after the activity is destroyed.
		connector.cancel(sessionId);
		
		if(patientsTask != null)
		{
			patientsTask.cancel(true);
			patientsTask = null;
		}
		
		if (queryPatientsDataTask != null)
		{
			queryPatientsDataTask.cancel(true);
			queryPatientsDataTask = null;
		}
	}
}
