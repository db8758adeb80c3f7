/*
 * Shows the user's contact list, filled either from the server or from the local contact database.
 * When the ParameterManager reports that contacts were not restored, requestContacts fetches
 * "/contacts/mydoctorlist/", inserts each entry into the database, marks the contacts restored and
 * shows them; otherwise LoadContactsTask reads the database in the background. Both paths end on
 * the UI thread by refilling the shared contacts list and calling initContacts. The ErrorView
 * switches between loading, normal, error and no-network modes, and its retry calls
 * requestContacts. A RESULT_OK from the add or detail screen (request code 1) reloads from the
 * database.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.ParameterManager;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.dao.impl.ContactDbOperator;
import com.jalmelin.anhaodoctor.dao.model.Contact;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人列表的Activity
 *
 */
public class ContactsActivity extends BaseActivity {

	private ListView contactsListView;	/*  联系人列表  */

	private	NetworkConnector connector;
	/**
	 * Id of the latest server request, passed to connector.cancel in onDestroy.
	 */
	private long sessionId;

	private ContactDbOperator contactDbOperator;	
	private ParameterManager params;

	/**
	 * Typed as Object for the adapter and cast back to Contact in the click listener and in
	 * initData; it stays null until the first load finishes on the UI thread.
	 */
	private List<Object> contacts;	/*  存储联系人集合 */

	/**
	 * Null until the first load completes; initContacts creates it once and afterwards only calls
	 * notifyDataSetChanged.
	 */
	private CommonListViewAdapter adapter = null;
	
	private ErrorView errorView;

	/**
	 * Non-null while a database load is in progress; cleared by onPostExecute and cancelled in
	 * onDestroy.
	 */
	private LoadContactsTask contactsTask;	/* 异步加载联系人列表  */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		connector = NetworkConnector.getInstance(getBaseContext());
		contactDbOperator = new ContactDbOperator(getBaseContext());
		params = app.getParamManager();
		
		initView();
		
		// restoreContacts runs once the server's list has been stored, so a failed request is
		// made again on the next visit.
		if(!params.isContactsRestored()) {
			/* 如果联系人没有恢复过 */
			/* 则请求联系人列表 */
			requestContacts();
		} else {
			/*  否则从数据库获取 */
			contactsTask = new LoadContactsTask();
			contactsTask.execute();
		}

	}

	private void initView() {

		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setVisibility(CommonActivityHeader.Component.RIGHT, View.VISIBLE);
		header.setImage(CommonActivityHeader.Component.RIGHT, R.drawable.icon_add);
		header.setText(CommonActivityHeader.Component.RIGHT, R.string.add);
		
		header.setOnHeaderClickedListener(new CommonActivityHeader.HeaderEventListener() {
			
			@Override
			public void onEvent(CommonActivityHeader.Component c, String... arg) {
				switch(c) {
				case RIGHT:
					// Request code 1 is also used for the detail screen, so onActivityResult
					// reloads from the database after either one returns RESULT_OK.
					goActivityForResult(AddPeerActivity.class, 1);
					
					break;
					default:
						break;
				}
			}
		});
		
		contactsListView = (ListView) findViewById(R.id.activity_contacts_listview);
		contactsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		errorView = (ErrorView) findViewById(R.id.activity_contacts_errorview);
		
		contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The list has no header row, so the row position indexes contacts; it is what
				// PeerDetailActivity receives as "position".
				Contact item = (Contact) contacts.get(position);

				Bundle bundle = new Bundle();
				bundle.putString("from", ContactsActivity.class.getName());
				bundle.putInt("doctoruid", item.uid);
				bundle.putInt("position", position);
				goActivityForResult(PeerDetailActivity.class, 1, bundle);
			}
		});
		
		errorView.addErrorViewEventListener(new ErrorView.ErrorViewEventListener() {
			
			@Override
			public void onRetryRequest() {
				// Retry always goes to the server, even after the contacts were restored, because
				// it calls requestContacts directly.
				requestContacts();
			}
		});
		
	}

	/**
	 * Needs contacts to be non-null. The first call builds the adapter over that list; later calls
	 * only notify it, which works because loads refill the same list object instead of replacing
	 * it.
	 */
	private void initContacts() {

		if(adapter != null) {
			
			adapter.notifyDataSetChanged();
			
		} else {
			
			int resId = R.layout.layout_contacts_listview_item;

			adapter = new CommonListViewAdapter(getBaseContext(), resId, contacts, new CommonListViewAdapter.LineCreator() {
				
				// Caches the row's child views, so findViewById runs once per row view in initView
				// and initData only sets text and the image URL.
				class ContactViewHolder extends CommonListViewAdapter.ViewHolder {

					SessionImageView header;
					TextView name;
					TextView level;
					TextView section;
					TextView describe;
				}

				// Both are fields of the LineCreator that each initView or initData call
				// overwrites; they hold nothing between rows.
				ContactViewHolder viewHolder;
				Contact contact;
				
				@Override
				public CommonListViewAdapter.ViewHolder initView(View container) {
					viewHolder = new ContactViewHolder();

					viewHolder.header = (SessionImageView) container.findViewById(R.id.layout_contacts_listview_item_header);
					viewHolder.name = (TextView) container.findViewById(R.id.layout_contacts_listview_item_name);
					viewHolder.level = (TextView) container.findViewById(R.id.layout_contacts_listview_item_level);
					viewHolder.section = (TextView) container.findViewById(R.id.layout_contacts_listview_item_section);
					viewHolder.describe = (TextView) container.findViewById(R.id.layout_contacts_listview_item_desc);
					
					return viewHolder;
				}

				@Override
				public void initData(int position, CommonListViewAdapter.ViewHolder holder, Object item) {
					viewHolder = (ContactViewHolder) holder;
					contact = (Contact) item;

					viewHolder.header.setImageURL(contact.avatar);
					viewHolder.name.setText(contact.username);
					viewHolder.level.setText(contact.doclevel);
					viewHolder.section.setText(contact.departmentname);
					viewHolder.describe.setText(contact.hospitalname);
				}
			});

			contactsListView.setAdapter(adapter);
			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK with request code 1 reloads; any other result leaves the list as it is.
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
			case 1:
				contactsTask = new LoadContactsTask();
				contactsTask.execute();
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		connector.cancel(sessionId);
		if(contactsTask != null) {
			// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the list
			// and ErrorView are not touched after the activity is destroyed.
			contactsTask.cancel(true);
			contactsTask = null;
		}
	}
	
	private void requestContacts() {
		errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
		try {
			sessionId = connector.sendJsonRequest("/contacts/mydoctorlist/", new SessionCallback() {
				
				@Override
				public void validateError() {
					
				}
				
				@Override
				public void responseError(final AnhaoException exception) {
					// Views are changed only through runOnUiThread in these callbacks. The catch
					// block at the end calls setMode directly, because that exception is thrown on
					// the calling thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, getString(R.string.no_contacts_friend));
						}
					});
					
				}

				@Override
				public void noNetworkError() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							errorView.setMode(ErrorView.ErrorMode.MODE_NO_NETWORK);
						}
					});
					
				}

				@Override
				public void responseData(String url, RequestResult result) {
					
							try{
								// A missing or non-array "data" key throws JSONException and ends
								// in the response_error branch below.
								JSONArray jsonArray  = result.json.getJSONArray("data");
								// Parsed entries are collected in a local list and handed to the
								// UI thread in one step, so contacts is only changed on that
								// thread.
								final List<Contact> loaded = new ArrayList<Contact>();
								if(jsonArray.length() > 0) {
            						JSONObject jsontmp = null;
            						Contact entry = null;
									for(int i = 0; i < jsonArray.length(); i++) {
										entry = new Contact();
										jsontmp = jsonArray.getJSONObject(i);
										// getString throws if a key is missing. The whole response
										// then shows response_error, and entries handled before
										// that one stay in the database.
										entry.uid = convertJsonInt(jsontmp, "uid");
										entry.username = jsontmp.getString("username");
										entry.hospitalname = jsontmp.getString("hospitalname");
										entry.departmentname = jsontmp.getString("departmentname");
										entry.departmentid = convertJsonInt(jsontmp, "departmentid");
										entry.hoslevel = jsontmp.getString("hoslevel");
										entry.doclevel = jsontmp.getString("doclevel");
										entry.mobile = jsontmp.getString("mobile");
										entry.avatar = jsontmp.getString("avatar");
										// The value returned by insert becomes the entry's id, so
										// the shown entries carry the id their database rows got.
										entry.id = contactDbOperator.insert(entry);
										loaded.add(entry);
									}
								}
								// Also runs for an empty array, so an empty server list counts as
								// restored and later visits read the database instead.
								params.restoreContacts();
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if(contacts == null) {
											contacts = new ArrayList<Object>();
										}
										// An empty reply keeps what contacts already held, and a
										// non-empty one replaces it. For example, if 3 contacts
										// are shown and a retry returns 0 entries, those 3 stay on
										// screen in normal mode.
										if(loaded.size() > 0) {
											contacts.clear();
											contacts.addAll(loaded);
										}
										if(contacts.size() > 0) {
											errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
										} else {
											errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, getString(R.string.no_contacts_friend));
										}
										initContacts();
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, getString(R.string.response_error));
                                    }
                                });
							}
				}
			});
		} catch (AnhaoException e) {
			e.printStackTrace();
			// sendJsonRequest failed before any callback was registered, so its message is shown
			// in the error view at once.
			errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
		}
	}
	
	/** 
	 * 从数据库加载联系人列表 
	 *
	 */
	private class LoadContactsTask extends AsyncTask<Void, Void, List<Contact>> {

		/**
		 * The constructor runs on the thread that creates the task, here the UI thread, so loading
		 * mode is shown before execute starts the query.
		 */
		public LoadContactsTask() {
			
			errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
		}
		
		@Override
		protected List<Contact> doInBackground(Void... params) {
			
			// Runs off the UI thread and only reads the database; contacts is left alone until
			// onPostExecute.
			return contactDbOperator.queryAllContact();
		}
		
		@Override
		protected void onPostExecute(List<Contact> contactList) {
			super.onPostExecute(contactList);
			// The existing list object is reused, not replaced, because the adapter keeps a
			// reference to it; it is refilled here on the UI thread.
			if(contacts == null) {
				contacts = new ArrayList<Object>();
			} else {
				contacts.clear();
			}
			
			// A null or empty query result leaves contacts empty, which is shown below as
			// no_contacts_friend.
			if(contactList != null && contactList.size() > 0) {
				contacts.addAll(contactList);
			}
			
			if(contacts.size() == 0) {
				errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, getString(R.string.no_contacts_friend));
			} else {
				errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
			}
			
			if(contacts.size() > 0) {
				errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
			} else {
				errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, getString(R.string.no_contacts_friend));
			}
			initContacts();
			// Clearing the field lets onDestroy skip cancelling a task that has already finished.
			contactsTask = null;
		}
	}
}
