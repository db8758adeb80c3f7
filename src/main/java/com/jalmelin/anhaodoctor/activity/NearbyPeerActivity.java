/*
 * Shows doctors near the user's current location, with a slide-in filter panel that narrows the
 * search. Creation loads the filter lists and animations, builds the views, then asks the app's
 * location manager for a fix. The location callback drives the progress, retry and settings
 * dialogs and, on success, stores latLng and calls requestNeighbors. requestNeighbors first
 * reports the position to the server, then posts the position plus any chosen filter ids and
 * refills the shared neighbors list on the UI thread. In the panel, taps store ids in fields that
 * stay set until cleared, and the OK button sends them.
 */
package com.jalmelin.anhaodoctor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.Doctor;
import com.jalmelin.anhaodoctor.domain.DoctorFilter;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.location.AnhaoLocationManager;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;
import com.jalmelin.anhaodoctor.widget.adapter.DoctorFilterAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyPeerActivity extends BaseActivity implements View.OnClickListener
{
	private NetworkConnector connector;
	/**
	 * Id of the last request sent. requestNeighbors overwrites the id that sendLatLng sets just
	 * before it, and onDestroy cancels whichever id is stored.
	 */
	private long sessionId;
	private ListView neighborList;
	/**
	 * Request code for the doctor detail screen, kept apart from 0, which onActivityResult treats
	 * as the return from location settings.
	 */
	private final int DOCTOR_DETAIL_REQUESTCODE = 3;
	/**
	 * Rows shown in neighborList, each a Doctor that the row click casts back. The list is cleared
	 * and refilled in place, never reassigned, and setAdapter only notifies once the adapter
	 * exists.
	 */
	private List<Object> neighbors = new ArrayList<Object>();
	private CommonListViewAdapter adapter;
	private ErrorView errorView;

	private AnhaoLocationManager manager;
	/**
	 * Which dialog is up: 0 while locating, -1 when none. The location callback checks it before
	 * dismissing dialog 0.
	 */
	private int dialogId = -1;
	/**
	 * Last fix from the location callback. It is null until the first success, and until then lat
	 * and lng are left out of requests.
	 */
	private LatLng latLng = null;
	/**
	 * Rows of the first filter list. Positions 0, 1 and 2 open the hospital level, department and
	 * doctor level lists, and position 3 toggles a single flag; select_text holds the label shown
	 * as the current choice.
	 */
	private List<DoctorFilter> filterlList = new ArrayList<DoctorFilter>();
	private List<DoctorFilter> hosLevelList = new ArrayList<DoctorFilter>();
	private List<DoctorFilter> sectionList = new ArrayList<DoctorFilter>();
	private List<DoctorFilter> docLevelList = new ArrayList<DoctorFilter>();
	/**
	 * Maps each department label to the id sent as departmentid. Its keys, not the put order, fill
	 * sectionList.
	 */
	private Map<String, String> sectipnMap = new HashMap<String, String>();
	private Button btn_filter_ok;
	private Button btn_filter_clear;
	private ListView listview_classify_first;
	private ListView listview_classify_second;
	private LinearLayout layout_classify_first;
	private DoctorFilterAdapter filterAdapter, hosLevelAdapter, sectionAdapter, docLevelAdapter;
	private Animation startAnimation;
	private Animation firstExitAnimation;
	private Animation secondExitAnimation;
	/**
	 * Which option list the second list shows. Each first-list case that opens that list sets this
	 * first, and the second list's tap handler switches on it.
	 */
	private DoctorFilterAdapter.FilterType filterType;
	/**
	 * Filter values sent by requestNeighbors; a null value means that parameter is left out.
	 */
	private String hoslevelid, departmentid, doclevelid, issanmehospital;
	private boolean sampleHos_Select = false; // 是否选择三甲
	private boolean isChanged = false;
	/**
	 * Dialog ids: 0 is the progress dialog shown while locating, 1 asks to open location settings,
	 * and 2 offers a retry after a failed fix. Cancelling the progress dialog, for example with
	 * back, closes the screen and stops the location manager.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		dialogId = id;
		Dialog dialog;
		switch (id)
		{
		case 0:
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;
			pdialog.setMessage(getString(R.string.locationing));
			pdialog.setCanceledOnTouchOutside(false);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					finish();
					manager.stop();
				}
			});
			break;
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.location_disabled));
			DialogListener listener = new DialogListener(id);
			builder.setPositiveButton(getString(R.string.setting), listener);
			builder.setNegativeButton(getString(R.string.cancel), listener);
			dialog = builder.create();
			break;
		case 2:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setMessage(getString(R.string.location_failure));
			DialogListener listener2 = new DialogListener(id);
			builder2.setPositiveButton(getString(R.string.retry), listener2);
			builder2.setNegativeButton(getString(R.string.cancel), listener2);
			dialog = builder2.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Handles both buttons of dialogs 1 and 2, using the id given at creation to pick the action.
	 * The dialog is dismissed first, and the negative button in either dialog finishes the screen.
	 */
	private class DialogListener implements android.content.DialogInterface.OnClickListener
	{
		private int id;

		public DialogListener(int id)
		{
			this.id = id;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			if (id == 1)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// Request code 0 opens the system location settings. onActivityResult turns
					// updates back on and starts a new lookup for it.
					startActivityForResult(intent, 0);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					finish();
					break;
				}
			}
			else if (id == 2)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// Retry asks for a new fix, and its outcome comes back through callback.
					manager.findMe();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					finish();
					break;
				}
			}
		}
	}

	/**
	 * initFilterData builds the adapters and animations the panel uses, and setListener needs the
	 * list views that initView finds, so this order matters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_peer);
		connector = NetworkConnector.getInstance(this);
		initFilterData();
		initView();
		setListener();
	}

	/**
	 * Finds the views, wires the header, sizes the filter panel and starts locating. findMe is
	 * called last, so every view the location callback touches is already set.
	 */
	private void initView()
	{
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setTitle(R.string.nearby_peer);
		header.setVisibility(CommonActivityHeader.Component.RIGHT, View.VISIBLE);
		header.setImage(CommonActivityHeader.Component.RIGHT, R.drawable.header_button_bg);
		header.setText(CommonActivityHeader.Component.RIGHT, R.string.filter);
		header.setOnHeaderClickedListener(new CommonActivityHeader.HeaderEventListener()
		{

			@Override
			public void onEvent(CommonActivityHeader.Component component, String... args)
			{
				switch (component)
				{
				case LEFT:
					// Leaving by the left header button reports RESULT_OK only when isChanged is
					// set, the same rule onBackPressed follows.
					if (isChanged)
					{
						setResult(RESULT_OK);
					}
					finish();
					break;
				case RIGHT:
					// The right button toggles the panel. When the option list is open, both lists
					// slide out, and their exit listeners set them GONE when the animations end.
					if (listview_classify_second.getVisibility() == View.VISIBLE)
					{
						listview_classify_second.startAnimation(secondExitAnimation);
						layout_classify_first.startAnimation(firstExitAnimation);
					}
					else
					{
						if (layout_classify_first.getVisibility() == View.GONE)
						{
							// Opening the panel clears every earlier choice, so each filter
							// session starts empty. The list already shown keeps its results until
							// OK sends a new request.
							clearFilterSelect();
							listview_classify_first.setAdapter(filterAdapter);
							layout_classify_first.setVisibility(View.VISIBLE);
							layout_classify_first.startAnimation(startAnimation);
						}
						else
						{
							layout_classify_first.startAnimation(firstExitAnimation);
						}

					}
					break;
				default:
					break;
				}
			}
		}, true);
		neighborList = (ListView) findViewById(R.id.nearby_ListView);
		neighborList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		btn_filter_ok = (Button) findViewById(R.id.btn_filter_ok);
		btn_filter_ok.setOnClickListener(this);
		btn_filter_clear = (Button) findViewById(R.id.btn_filter_clear);
		btn_filter_clear.setOnClickListener(this);
		listview_classify_first = (ListView) findViewById(R.id.listview_classify_first);
		listview_classify_first.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listview_classify_second = (ListView) findViewById(R.id.listview_classify_second);
		listview_classify_second.setOverScrollMode(View.OVER_SCROLL_NEVER);
		layout_classify_first = (LinearLayout) findViewById(R.id.layout_classify_first);
		// The panel is three fifths of getScreenSize(this)[0] and pinned right. With integer math
		// on 1080 this gives 1080 / 5 * 3 = 648. Both lists share the same params.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(SysUtils.getScreenSize(this)[0] / 5 * 3,
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.RIGHT;
		layout_classify_first.setLayoutParams(params);
		listview_classify_second.setLayoutParams(params);

		errorView = (ErrorView) findViewById(R.id.activity_nearby_peer_errorview);
		errorView.addErrorViewEventListener(new ErrorView.ErrorViewEventListener()
		{
			// Retry in the error view resends the request with the stored location and the current
			// filters.
			public void onRetryRequest()
			{
				requestNeighbors();
			}
		});

		// The location manager comes from the app, so onDestroy turns off listening and stops it
		// when this screen goes.
		manager = app.getLocationManager();
		manager.listenLocationChange(true);
		manager.registeLocationCallback(callback);
		// find the location of the holder
		manager.findMe(false);
	}

	/**
	 * Two exit animations are loaded from the same resource so each can carry its own end
	 * listener: true hides the first panel and false hides the option list.
	 */
	private void initFilterData()
	{
		startAnimation = AnimationUtils.loadAnimation(this, R.anim.side_right_enter);
		firstExitAnimation = AnimationUtils.loadAnimation(this, R.anim.side_right_exit);
		firstExitAnimation.setAnimationListener(new MyAnimationListener(true));
		secondExitAnimation = AnimationUtils.loadAnimation(this, R.anim.side_right_exit);
		secondExitAnimation.setAnimationListener(new MyAnimationListener(false));

		// Row order in these arrays matters. First-list positions pick the category, and hospital
		// level and doctor level rows send their position as the id.
		String[] topArray = getResources().getStringArray(R.array.filter_doctor_top_list);
		for (int i = 0; i < topArray.length; i++)
		{
			DoctorFilter doctorFilter = new DoctorFilter(topArray[i], null);
			filterlList.add(doctorFilter);
		}

		String[] hosArray = getResources().getStringArray(R.array.filter_doctor_hospital_level);
		for (int i = 0; i < hosArray.length; i++)
		{
			DoctorFilter doctorFilter = new DoctorFilter(hosArray[i], false);
			hosLevelList.add(doctorFilter);
		}

		String[] docArray = getResources().getStringArray(R.array.filter_doctor_doc_level);
		for (int i = 0; i < docArray.length; i++)
		{
			DoctorFilter doctorFilter = new DoctorFilter(docArray[i], false);
			docLevelList.add(doctorFilter);
		}

		sectipnMap.put("全部", "0");
		sectipnMap.put("内科", "1");
		sectipnMap.put("中西医结合科", "17");
		sectipnMap.put("传染病科", "18");
		sectipnMap.put("结核病科", "19");
		sectipnMap.put("康复医学科", "21");
		sectipnMap.put("运动医学科", "22");
		sectipnMap.put("麻醉医学科", "23");
		sectipnMap.put("职业病科", "24");
		sectipnMap.put("地方病科", "25");
		sectipnMap.put("营养科", "26");
		sectipnMap.put("医学影像学", "27");
		sectipnMap.put("病理科", "28");
		sectipnMap.put("其他科室", "29");
		sectipnMap.put("中医学", "16");
		sectipnMap.put("精神心理科", "15");
		sectipnMap.put("烧伤科", "14");
		sectipnMap.put("外科", "2");
		sectipnMap.put("妇产科学", "3");
		sectipnMap.put("生殖中心", "4");
		sectipnMap.put("儿科学", "5");
		sectipnMap.put("骨外科", "6");
		sectipnMap.put("眼科学", "7");
		sectipnMap.put("口腔科学", "8");
		sectipnMap.put("耳鼻咽喉头颈科", "9");
		sectipnMap.put("肿瘤科", "10");
		sectipnMap.put("皮肤性病科", "11");
		sectipnMap.put("男科", "12");
		sectipnMap.put("皮肤美容", "13");
		sectipnMap.put("急诊科", "44");
		// HashMap iteration order, not the put order, sets the order of the department rows. The
		// tap handler maps the tapped label back through sectipnMap, so the ids stay right
		// whatever the order.
		for (String key : sectipnMap.keySet())
		{
			DoctorFilter doctorFilter = new DoctorFilter(key, false);
			sectionList.add(doctorFilter);
		}
		// The first list uses the first-list row type. The three option adapters share the
		// second-list type and are swapped into listview_classify_second as needed.
		filterAdapter = new DoctorFilterAdapter(getBaseContext(), filterlList,
				DoctorFilterAdapter.Filter_ListView_Type.First_Filter_ListView);
		hosLevelAdapter = new DoctorFilterAdapter(getBaseContext(), hosLevelList,
				DoctorFilterAdapter.Filter_ListView_Type.Second_Filter_ListView);
		sectionAdapter = new DoctorFilterAdapter(getBaseContext(), sectionList,
				DoctorFilterAdapter.Filter_ListView_Type.Second_Filter_ListView);
		docLevelAdapter = new DoctorFilterAdapter(getBaseContext(), docLevelList,
				DoctorFilterAdapter.Filter_ListView_Type.Second_Filter_ListView);

	}

	private void setListener()
	{
		neighborList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
			{
				// The row position indexes neighbors directly. The detail screen gets the doctor
				// uid and this position, and onActivityResult passes on its RESULT_OK.
				Doctor doctor = (Doctor) neighbors.get(index);
				Bundle bundle = new Bundle();
				bundle.putString("from", NearbyPeerActivity.class.getName());
				bundle.putInt("doctoruid", doctor.uid);
				bundle.putInt("position", index);
				goActivityForResult(PeerDetailActivity.class, DOCTOR_DETAIL_REQUESTCODE, bundle);
			}
		});

		listview_classify_first.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int positon, long id)
			{
				// Positions 0 to 2 set filterType before showing the option list with the matching
				// adapter, because the option list's tap handler relies on that value.
				switch (positon)
				{
				case 0:
					filterType = DoctorFilterAdapter.FilterType.Filter_Hos_Level;
					listview_classify_second.setAdapter(hosLevelAdapter);
					listview_classify_second.setVisibility(View.VISIBLE);
					listview_classify_second.startAnimation(startAnimation);
					break;
				case 1:
					filterType = DoctorFilterAdapter.FilterType.Filter_Section;
					listview_classify_second.setAdapter(sectionAdapter);
					listview_classify_second.setVisibility(View.VISIBLE);
					listview_classify_second.startAnimation(startAnimation);
					break;
				case 2:
					filterType = DoctorFilterAdapter.FilterType.Filter_Doc_Level;
					listview_classify_second.setAdapter(docLevelAdapter);
					listview_classify_second.setVisibility(View.VISIBLE);
					listview_classify_second.startAnimation(startAnimation);
					break;
				case 3:
					// Position 3 opens no list. Each tap flips the flag, switches issanmehospital
					// between "1" and null, and sets or clears the row label.
					if (sampleHos_Select)
					{
						sampleHos_Select = false;
						issanmehospital = null;
						filterlList.get(positon).select_text = null;
						filterAdapter.notifyDataSetChanged();
					}
					else
					{
						sampleHos_Select = true;
						issanmehospital = "1";
						filterlList.get(positon).select_text = getString(R.string.smaple_hospital);
						filterAdapter.notifyDataSetChanged();
					}

					break;
				}
			}
		});

		listview_classify_second.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int positon, long id)
			{
				// Each case keeps exactly one checked row: it unchecks all rows, checks the tapped
				// one, and copies its label to the matching first-list row (0, 1 or 2) so the
				// category shows the choice.
				switch (filterType)
				{
				case Filter_Hos_Level:
					for (int i = 0; i < hosLevelList.size(); i++)
					{
						hosLevelList.get(i).isChecked = false;
					}
					hosLevelList.get(positon).isChecked = true;
					hosLevelAdapter.notifyDataSetChanged();
					filterlList.get(0).select_text = hosLevelList.get(positon).select;
					// The row position becomes the id sent to the server. For example, tapping the
					// third row sends "2", so the order of filter_doctor_hospital_level decides
					// which ids are sent. The Filter_Doc_Level case below works the same way for
					// filter_doctor_doc_level.
					hoslevelid = positon + "";
					break;
				case Filter_Section:
					for (int i = 0; i < sectionList.size(); i++)
					{
						sectionList.get(i).isChecked = false;
					}
					sectionList.get(positon).isChecked = true;
					sectionAdapter.notifyDataSetChanged();
					filterlList.get(1).select_text = sectionList.get(positon).select;
					departmentid = sectipnMap.get(sectionList.get(positon).select);
					break;
				case Filter_Doc_Level:
					for (int i = 0; i < docLevelList.size(); i++)
					{
						docLevelList.get(i).isChecked = false;
					}
					docLevelList.get(positon).isChecked = true;
					docLevelAdapter.notifyDataSetChanged();
					filterlList.get(2).select_text = docLevelList.get(positon).select;
					doclevelid = positon + "";
					break;
				default:
					break;
				}
				// After any choice the option list slides out and the first list redraws with the
				// new label. Nothing is sent until OK is pressed.
				listview_classify_second.startAnimation(secondExitAnimation);
				filterAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		if (isChanged)
		{
			setResult(RESULT_OK);
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// OK hides the panel at once, starts its exit animation and sends the request with
		// whichever filter fields are set.
		case R.id.btn_filter_ok:
			layout_classify_first.setVisibility(View.GONE);
			layout_classify_first.startAnimation(firstExitAnimation);
			requestNeighbors();
			break;
		// Clear only resets the choices and labels; the shown results stay until the next request.
		case R.id.btn_filter_clear:
			clearFilterSelect();
			break;
		}
	}

	/**
	 * Finishes a slide-out by setting the view GONE. The header toggle reads those visibilities to
	 * decide whether to open or close the panel.
	 */
	private class MyAnimationListener implements Animation.AnimationListener
	{
		private boolean isFirst;

		public MyAnimationListener(boolean isFirst)
		{
			this.isFirst = isFirst;
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			if (isFirst)
			{
				layout_classify_first.setVisibility(View.GONE);
			}
			else
			{
				listview_classify_second.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}

		@Override
		public void onAnimationStart(Animation animation)
		{

		}
	}

	/**
	 * Resets every filter id and check mark. Only filterAdapter is notified here; an option
	 * adapter shows the cleared checks when it is next set on the list.
	 */
	private void clearFilterSelect()
	{
		hoslevelid = null;
		departmentid = null;
		doclevelid = null;
		issanmehospital = null;
		sampleHos_Select = false;
		for (int i = 0; i < filterlList.size(); i++)
		{
			filterlList.get(i).select_text = null;
		}
		for (int i = 0; i < hosLevelList.size(); i++)
		{
			hosLevelList.get(i).isChecked = false;
		}
		for (int i = 0; i < sectionList.size(); i++)
		{
			sectionList.get(i).isChecked = false;
		}
		for (int i = 0; i < docLevelList.size(); i++)
		{
			docLevelList.get(i).isChecked = false;
		}
		filterAdapter.notifyDataSetChanged();
	}

	/**
	 * Sends a separate location report first, then switches the error view to loading and posts to
	 * /docuser/near/ with type 2, the lat and lng when known, and each non-null filter. For
	 * example, with no fix and only a department chosen, the params are type and departmentid. A
	 * failure thrown while sending is handled here on the calling thread: the list empties and the
	 * error view shows the message.
	 */
	private void requestNeighbors()
	{
		sendLatLng(); // send the lat and lng of holder to the server

		errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
		try
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "2");
			if (latLng != null)
			{
				params.put("lng", latLng.longitude + "");
				params.put("lat", latLng.latitude + "");
			}
			if (issanmehospital != null)
			{
				params.put("issanmehospital", issanmehospital);
			}
			if (hoslevelid != null)
			{
				params.put("hoslevelid", hoslevelid);
			}
			if (doclevelid != null)
			{
				params.put("doclevelid", doclevelid);
			}
			if (departmentid != null)
			{
				params.put("departmentid", departmentid);
			}
			sessionId = connector.sendJsonRequest("/docuser/near/", params, new SessionCallback()
			{
				@Override
				public void validateError()
				{
				}

				@Override
				public void noNetworkError()
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							errorView.setMode(ErrorView.ErrorMode.MODE_NO_NETWORK);
						}
					});
				}

				// A server error also empties the list, so old results never stay on screen under
				// an error.
				public void responseError(AnhaoException e)
				{
					final AnhaoException fe = e;
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							neighbors.clear();
							setAdapter();
							errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, fe.getMessage());
						}
					});
				}

				@Override
				public void responseData(String url, RequestResult result)
				{
					// Any missing key makes getString throw. The whole response then goes through
					// the catch below and ends with an empty list and an error view, never a
					// partial list. The adapter's list changes only on the UI thread.
					final List<Object> found = new ArrayList<Object>();
					try
					{
						JSONArray jsonArray = result.json.getJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject json = jsonArray.getJSONObject(i);
							Doctor doctor = new Doctor();
							doctor.uid = convertJsonInt(json, "uid");
							doctor.username = json.getString("username");
							doctor.avatar = json.getString("avatar");
							doctor.doclevel = json.getString("doclevel");
							doctor.hospitalname = json.getString("hospitalname");
							doctor.departmentname = json.getString("departmentname");
							doctor.distance = json.getString("distance");
							doctor.type = convertJsonInt(json, "type");
							doctor.gender = convertJsonInt(json, "gender");
							found.add(doctor);
						}
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								neighbors.clear();
								neighbors.addAll(found);
								errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
								setAdapter();
							}
						});
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						final JSONException je = e;
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								neighbors.clear();
								setAdapter();
								errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, je.getMessage());
							}
						});
					}
				}
			});
		}
		catch (AnhaoException e)
		{
			e.printStackTrace();
			neighbors.clear();
			setAdapter();
			errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
		}
	}

	/**
	 * Reports the stored position to /docuser/lnglat/ and ignores every outcome. A send failure is
	 * only printed, so the neighbor request that follows still goes out.
	 */
	private void sendLatLng()
	{
		// nothing to report before a location has been found
		if (latLng == null)
		{
			return;
		}
		try
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("lng", latLng.longitude + "");
			params.put("lat", latLng.latitude + "");
			sessionId = connector.sendJsonRequest("/docuser/lnglat/", params, new SessionCallback()
			{
				@Override
				public void validateError()
				{
				}

				@Override
				public void noNetworkError()
				{

				}

				public void responseError(AnhaoException e)
				{

				}

				@Override
				public void responseData(String url, RequestResult result)
				{

				}
			});
		}
		catch (AnhaoException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Creates the list adapter on first use and after that only notifies it. This relies on
	 * neighbors being emptied and refilled in place rather than replaced.
	 */
	private void setAdapter()
	{
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		else
		{
			adapter = new CommonListViewAdapter(getBaseContext(), R.layout.layout_nearby_peer_listview_item,
					neighbors, new CommonListViewAdapter.LineCreator()
					{
						// initView and initData share these fields. initData reassigns both from
						// its arguments on each call, so no row depends on an earlier row's
						// values.
						private NearByViewHolder viewHolder;
						private Doctor doctor;

						@Override
						public CommonListViewAdapter.ViewHolder initView(View container)
						{
							viewHolder = new NearByViewHolder();
							viewHolder.sImageView = (SessionImageView) container.findViewById(R.id.siv_pic);
							viewHolder.tv_title = (TextView) container.findViewById(R.id.tv_title);
							viewHolder.tv_content = (TextView) container.findViewById(R.id.tv_content);
							viewHolder.tv_section = (TextView) container.findViewById(R.id.tv_section);
							viewHolder.tv_distance = (TextView) container.findViewById(R.id.tv_distance);
							return viewHolder;
						}

						@Override
						public void initData(int position, CommonListViewAdapter.ViewHolder holder, Object item)
						{
							viewHolder = (NearByViewHolder) holder;
							doctor = (Doctor) item;
							viewHolder.sImageView.setImageURL(doctor.avatar);
							// The username is trimmed before display; the other fields are shown
							// as received.
							viewHolder.tv_title.setText(doctor.username.trim());
							viewHolder.tv_content.setText(doctor.doclevel);
							viewHolder.tv_section.setText(doctor.departmentname);
							viewHolder.tv_distance.setText(doctor.distance);
						}
					});
			neighborList.setAdapter(adapter);
		}
	}

	/**
	 * Request 0 is the return from location settings and restarts locating whatever the result
	 * code. A RESULT_OK from the doctor detail screen is passed on as this screen's own result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0)
		{
			manager.listenLocationChange(true);
			manager.findMe(false);
		}
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case DOCTOR_DETAIL_REQUESTCODE:
				setResult(RESULT_OK);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Cancels the request whose id is in sessionId, then turns off location listening and stops
	 * the manager.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		connector.cancel(sessionId);
		if (manager != null)
		{
			manager.listenLocationChange(false);
			manager.stop();
		}
	}

	/**
	 * Reacts to the location manager's states. BEGIN shows the progress dialog. SUCCESS and
	 * TIMEOUT dismiss it only when dialogId says it is up; SUCCESS then stores the fix and loads
	 * neighbors, while TIMEOUT offers a retry. DISABLED stops listening and offers the settings
	 * screen, and returning from it restarts locating in onActivityResult.
	 */
	private AnhaoLocationManager.LocationCallback callback = new AnhaoLocationManager.LocationCallback()
	{
		@Override
		public void callback(AnhaoLocationManager.LocationResult result, LatLng latLng)
		{
			switch (result)
			{
			case Location_BEGIN:
				// onCreateDialog records the id only the first time a dialog is shown.
				dialogId = 0;
				showDialog(0);
				break;
			case Location_SUCCESS:
				if (dialogId == 0)
				{
					dismissDialog(0);
					dialogId = -1;
				}
				NearbyPeerActivity.this.latLng = latLng;
				requestNeighbors();
				break;
			case Location_TIMEOUT:
				if (dialogId == 0)
				{
					dismissDialog(0);
					dialogId = -1;
				}
				showDialog(2);
				break;
			case Location_DISABLED:
				manager.listenLocationChange(false);
				showDialog(1);
				break;
			}
		}
	};

	/**
	 * Holds the row views that initView finds once, which initData then fills for each Doctor
	 * shown.
	 */
	private class NearByViewHolder extends CommonListViewAdapter.ViewHolder
	{
		SessionImageView sImageView;
		TextView tv_title, tv_content, tv_section, tv_distance;
	}
}
