/*
 * Screen for creating a patient case, appending a visit to one, or editing a visit. The doctor
 * fills in a title, visit time, question and diagnosis, and can attach up to four pictures. Intent
 * extras choose the mode, and the mode fixes the server action and which ids are sent. On save,
 * each new local picture is uploaded and its returned name is collected in pics. When pics becomes
 * as long as picList, uploadContent posts the form; with no new pictures the form is posted at
 * once. picList drives the thumbnail row, whose negative view ids route taps back to a
 * view-or-delete menu for that index.
 */
package com.jalmelin.anhaodoctor.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.CaseDetail;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.BitmapUtils;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.dialog.ChoiceDatePopupwindow;
import com.jalmelin.anhaodoctor.widget.dialog.ListDailog;
import com.jalmelin.anhaodoctor.widget.dialog.ListDailog.ListDialogCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPatientCaseActivity extends BaseActivity implements OnClickListener{

	private NetworkConnector connector = null;
	private TextView mTvName = null;
	private TextView mTvTime = null;
	private EditText mEtDiagnose = null;
	private EditText mEtDescription = null;
	/**
	 * Server-side picture names sent as the comma-joined pic parameter. In edit mode it starts
	 * with the saved URLs, and upload responses append to it. It also serves as the lock for those
	 * appends.
	 */
	private List<String> pics = null;
	private CaseDetail caseDetail = null;

	private String headerTitle = null;
	/**
	 * Server path for the final submit, chosen in onCreate by mode.
	 */
	private String strAction = null;
	private boolean isAppend ;//是否是追加问诊记录页面
	private boolean isAdd;
	private boolean isModify;//是否是修改问诊记录页面
	/**
	 * Every attached picture in display order: saved URLs from the edited case first, then local
	 * file paths picked here. Its index matches the thumbnail index, and matches pics' index for
	 * saved entries.
	 */
	private List<String> picList = null;
	private int uid;
	private int fid;
	private String caseid;
	private String title = null;
	/**
	 * Date in the form sent to the server; the text shown in mTvTime is the display form from the
	 * same popup.
	 */
	private String clinictime = null;
	private String description = null;
	private String diagnose = null;

	private static final int PATIENT_TITLE = 1;
	private LinearLayout layout_case_title;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_patient_case);
		connector = NetworkConnector.getInstance(getBaseContext());
		setLoadingDialogCancelable(false);

		
		//创建新病历参数uid,fid,标题,title;
		//追加新病历参数uid,fid,caseid,title
//		编辑病历参数clinicid,caseid
		picList = new ArrayList<String>();
		pics = new ArrayList<String>();

		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			headerTitle = bundle.getString("title");
			isAppend = bundle.getBoolean("isAppend");
			isAdd= bundle.getBoolean("isAdd");
			isModify = bundle.getBoolean("isModify");
			uid = bundle.getInt("uid");
			fid = bundle.getInt("fid");

			// The flags are checked one after another, not as else-if, so with none set no view is
			// bound. Append and edit read title before initView runs, which locks the title row.
			if (isAdd) {
				strAction = "/case/add/";
				initView();
			}
			
			if (isAppend) {
				strAction = "/case/append/";
				title = bundle.getString("name");
				caseid = bundle.getString("caseid");
				initView();				
			}
			
			if (isModify) {
				title = bundle.getString("name");
				caseid = bundle.getString("caseid");
				strAction = "/case/edit/";
				// initData reads this object's fields and picture list directly, so edit mode
				// needs it in the extras.
				caseDetail = (CaseDetail) bundle.getSerializable("caseDetail");
				
				//初始化页面
				initData();
				
			}

		}


	}


	private void initData() {
		
		initView();
		
		mTvTime.setText(caseDetail.clinictime);
		clinictime = caseDetail.clinictime;
		mEtDescription.setText(caseDetail.description);
		// Puts the cursor at the end of the prefilled text.
		mEtDescription.setSelection(caseDetail.description.length());
		mEtDiagnose.setText(caseDetail.diagnose);
		mEtDiagnose.setSelection(caseDetail.diagnose.length());

		// Copies into both lists, so pics starts with exactly the saved pictures and its size
		// equals the count of saved entries in picList.
		for(int i=0; i<caseDetail.pics.size();i++){
			picList.add(caseDetail.pics.get(i));
			pics.add(caseDetail.pics.get(i));
		}
	
		refreshSIV();

	}


	private void initView() {

		layout_case_title = (LinearLayout)findViewById(R.id.layout_add_patient_case_title);
		mTvName = (TextView)findViewById(R.id.tv_activity_add_patient_case_name);
		mTvTime = (TextView)findViewById(R.id.tv_activity_add_patient_case_time);
		// A non-empty title only comes from append or edit. The name is then fixed: the arrow icon
		// is removed and the row no longer opens the title editor.
		if (!TextUtils.isEmpty(title)) {
			mTvName.setText(title);
			mTvName.setCompoundDrawables(null, null, null, null);
			layout_case_title.setClickable(false);
		}
		mEtDescription = (EditText)findViewById(R.id.et_activity_add_patient_case_description);
		mEtDiagnose = (EditText)findViewById(R.id.et_activity_add_patient_case_diagnose);

		
		header = (CommonActivityHeader)findViewById(R.id.common_activity_header);
		header.setVisibility(Component.RIGHT, View.VISIBLE);

		if (!TextUtils.isEmpty(headerTitle) && !"null".equals(headerTitle)){
			header.setTitle(headerTitle);
		}
		header.setImage(Component.RIGHT, R.drawable.header_button_bg);
		header.setText(Component.RIGHT, R.string.save_button);
		header.setOnHeaderClickedListener(new HeaderEventListener(){

			@Override
			public void onEvent(Component component, String... data) {
				switch (component) {
				case RIGHT:

					// Values are cached in fields because uploadContent may run later from an
					// upload callback, and it reads the fields, not the views.
					title = mTvName.getText().toString().trim();
					description = mEtDescription.getText().toString().trim();
					diagnose = mEtDiagnose.getText().toString().trim();

					if (TextUtils.isEmpty(title) || 
							TextUtils.isEmpty(clinictime) || 
							TextUtils.isEmpty(description) ||
							TextUtils.isEmpty(diagnose)) {

						// The warning names the first empty field in the order title, time,
						// description, diagnosis. For example, with the title set and the time
						// empty, the time warning shows even if the description is empty too.
						String warning = null;
						if (TextUtils.isEmpty(title)) {
							warning = String.format(getString(R.string.input_warning_text), 
									getString(R.string.patient_case_title));
						}else if (TextUtils.isEmpty(clinictime)) {
							warning = String.format(getString(R.string.input_warning_text), 
									getString(R.string.vis_time));
						}else if (TextUtils.isEmpty(description)) {
							warning = String.format(getString(R.string.input_warning_text), 
									getString(R.string.patient_question));
						}else if (TextUtils.isEmpty(diagnose)) {
							warning = String.format(getString(R.string.input_warning_text), 
									getString(R.string.doctor_diagnose));
						}
						
						ToastUtils.popUpToast(warning);
						break;
					}

					// The dialog stays up until a request callback or an error dismisses it.
					showLoadingDialog(R.string.submiting);
					
					
					//如果没有图片上传post提交给服务器，如果有上传imgs
					if (picList==null||picList.size() ==0 ) {
						
						uploadContent();
						
					}else {
						
						// Names uploaded by an earlier save are dropped so the count starts again
						// from the saved pictures only.
						synchronized (pics) {
							// Example: editing with picList [url1, url2, local3] after an attempt
							// that left pics as [url1, url2, name3] gives saved = 2. pics is
							// trimmed to 2, and the one upload then brings it to 3, which equals
							// the size of picList. In add and append modes saved stays 0, so pics
							// is emptied.
							int saved = 0;
							if (isModify) {
								for (int i = 0; i < picList.size(); i++) {
									if (picList.get(i).contains("http://")) {
										saved++;
									}
								}
							}
							while (pics.size() > saved) {
								pics.remove(pics.size() - 1);
							}
						}

						//修改病历对照片的处理
						if (isModify) {
							
							// Only local paths are uploaded. The uploads run asynchronously, so
							// the form is submitted from the callback that completes pics, not
							// here.
							boolean hasNewPicture = false;
							for(int i=0;i<picList.size(); i++){
								String path = picList.get(i);
//								判断是不是url
								if (!path.contains("http://")) {
									uploadImgs(path);
									if (!hasNewPicture) {
										hasNewPicture=true;
									}
								}
							}
							//没有新添加的图片
						   if (!hasNewPicture) {
							   
							   uploadContent();
						   }

						}else {
							
							
							// In add and append modes no picture is on the server yet, so every
							// entry is uploaded.
							for(int i=0;i<picList.size(); i++){
								String path = picList.get(i);
								uploadImgs(path);
							}
						}
						
					}
					

					break;

				default:
					break;
				}

			}});


		iv_add_picture = (ImageView)findViewById(R.id.iv_activity_add_picture);
		iv_add_picture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Four is the cap, matching the four thumbnail ids handled in onClick.
				if (picList.size() == 4) {
					ToastUtils.popUpToast(R.string.add_patient_case_picture_warn);
				}else {
					listDailog.show();
				}
			}
		});
		
		picture_container = (LinearLayout)findViewById(R.id.layout_add_case_picture_container);

		listDailog = new ListDailog(this);
		listDailog.setData(new String[]{getString(R.string.from_camera), getString(R.string.from_gallery)});
		listDailog.setListDialogCallback(new ListDialogCallback() {
			@Override
			public void onListCallback(int position) {

				// Positions follow the order passed to setData: 0 is the camera, 1 the gallery.
				// The camera needs external storage because takePhotos writes the photo there.
				switch (position) {
				case 0:
					if(SysUtils.isExternalStorageAvailable()){
						takePhotos();
					} else {
						ToastUtils.popUpToast(getString(R.string.no_sdcard));
					}
					break;
				case 1:
					chooseFromLocal();
					break;

				default:
					break;
				}

			}
		});
		
		pictureOptionDialog = new ListDailog(this);
		// Item 0 shows the picture larger and item 1 deletes it. onClick attaches a fresh callback
		// carrying the tapped thumbnail's index before each show.
		pictureOptionDialog.setData(new String[]{getString(R.string.look_big_picture), getString(R.string.delete)});		
	}

	
	private void uploadContent() {
		try {
			
			// Add and append send uid, fid and title, and append also sends caseid. Edit sends
			// caseid and clinicid. Every mode sends time, description, diagnosis and pic.
			Map<String, String> params = new HashMap<String, String>();
			if(isAdd){
			params.put("uid", String.valueOf(uid));
			params.put("fid", String.valueOf(fid));
			params.put("title",title);
			}
			if (isAppend) {
				params.put("caseid", caseid);
				params.put("uid", String.valueOf(uid));
				params.put("fid", String.valueOf(fid));
				params.put("title", title);
			}
			if (isModify) {
				params.put("caseid", caseid);
				params.put("clinicid", caseDetail.clinicid);
			}
			params.put("clinictime", clinictime);
			params.put("description", description);
			params.put("diagnose", diagnose);
			// Joins pics with commas, e.g. [a, b, c] becomes "a,b,c"; an empty pics gives "".
			StringBuilder sb = new StringBuilder();

			if (pics == null || pics.size() == 0) {
			} else {
				for (int i = 0; i < pics.size(); i++) {

					if (i != pics.size() - 1) {
						sb.append(pics.get(i));
						sb.append(",");
					} else {
						sb.append(pics.get(i));
					}
				}
			}

			params.put("pic", sb.toString());

			// sessionId is overwritten by every request sent from this screen, so onDestroy can
			// cancel only the latest one.
			sessionId = connector.sendJsonRequest(strAction, params, new SessionCallback(){

				@Override
				public void validateError() {
				}

				@Override
				public void responseError(AnhaoException ae) {
					postDismissDialog(DIALOG_LOADING_CODE);
					postToast(ae.getMessage());
				}

				// On success the caller receives RESULT_OK with addComplete set to true, and this
				// screen closes.
				@Override
				public void responseData(String url, RequestResult result) {
					postDismissDialog(DIALOG_LOADING_CODE);
					postToast(R.string.send_message_success);
					Intent intent = new Intent();
					intent.putExtra("addComplete", true);
					AddPatientCaseActivity.this.setResult(RESULT_OK, intent);
					AddPatientCaseActivity.this.finish();
					
				}

				@Override
				public void noNetworkError() {
					postToast(R.string.offline_warn);
					postDismissDialog(DIALOG_LOADING_CODE);
				}});

		} catch (AnhaoException e) {
			e.printStackTrace();
			dismissDialog(DIALOG_LOADING_CODE);
			ToastUtils.popUpToast(e.getMessage());
		}
		
		
	}


	/**
	 * Sends one picture file to /case/uploadpic/ as its own request. The response handler, not
	 * this method, decides when the form is submitted.
	 */
	private void uploadImgs(String path){
		
		if (path!= null) {
			
			try {

				sessionId = connector.sendUploadImageRequest(
						"/case/uploadpic/", path,
						new SessionCallback() {

							@Override
							public void validateError() {
							}

							@Override
							public void responseError(AnhaoException ae) {
								postDismissDialog(DIALOG_LOADING_CODE);
								postToast(ae.getMessage());
							}

							@Override
							public void responseData(String url,
									RequestResult result) {

								try {
									JSONObject json = result.json
											.getJSONObject("data");

									// The server returns the stored picture name under data.pic.
									String p = json.getString("pic");

									// pics collects the server-side names of uploaded images. Once
									// it is as long as picList, every picture is on the server and
									// the form is submitted. In edit mode pics already holds the
									// existing URLs. For example, with 2 existing pictures and 1
									// new one, pics starts at 2 and reaches 3 after the single
									// upload.
									// Each upload answers on its own thread, so adding and counting
									// are done under one lock.
									synchronized (pics) {
										pics.add(p);

										if (pics.size() == picList.size()) {

											uploadContent();

										}
									}

								} catch (JSONException e) {
									e.printStackTrace();
									dismissDialog(DIALOG_LOADING_CODE);
									ToastUtils.popUpToast(e.getMessage());
								}
							}

							@Override
							public void noNetworkError() {
								postToast(R.string.offline_warn);
								postDismissDialog(DIALOG_LOADING_CODE);
							}
						});


			} catch (AnhaoException e) {
				e.printStackTrace();
				dismissDialog(DIALOG_LOADING_CODE);
				ToastUtils.popUpToast(e.getMessage());
			}
		}
		
		
	}


	private LinearLayout.LayoutParams params;
	private int width;
	private int padding;

	private LinearLayout picture_container;
	private ImageView iv_add_picture;
	private ListDailog pictureOptionDialog;
	private ListDailog listDailog;
	private long sessionId;


	
	/**
	 * Menu handler bound to one thumbnail index. A new one is made on each tap, so the shared
	 * option dialog acts on the picture just tapped.
	 */
	private class MyPictureClickListener implements ListDialogCallback {

		private int index;

		public MyPictureClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onListCallback(int position) {
			switch (position) {
			case 0:


				// isLocate becomes true when any path lacks the image server prefix, meaning at
				// least one picture is a local file. The viewer receives all paths and the
				// starting index.
				boolean isLocate = false;
				String[] pics = new String[picList.size()];
				for (int i= 0 ; i< pics.length; i++) {
					pics[i] = picList.get(i);
					
					if (!pics[i].contains("http://image.niruoanhao.com/")) {
						isLocate =  true;
					}
				}

				Bundle extras = new Bundle();
				extras.putStringArray("pics", pics);
				extras.putInt("index", index);
				extras.putBoolean("isLocate", isLocate);
				goActivity(extras, PictureViewerActivity.class);
				
				break;

			case 1:
				
				// Deleting works only in edit mode; in add and append, choosing delete does
				// nothing.
				if(isModify){
					
					deleteImgs(index);
				}
				break;
			default:
				break;
			}

		}
	}
	
	private void deleteImgs(final int index) {
		// pics holds the saved pictures, first in picList: one picked in this edit only leaves
		// the list.
		if (index >= pics.size()) {
			picList.remove(index);
			refreshSIV();
			return;
		}
		showLoadingDialog(R.string.submiting);
		try {
			Map<String, String> params = new HashMap<String, String>();
			// The server identifies the picture by its URL, taken from picList at the same index.
			params.put("picurl", picList.get(index));
			

			sessionId = connector.sendJsonRequest("/case/delpic/", params, new SessionCallback(){

				@Override
				public void validateError() {
					postDismissDialog(DIALOG_LOADING_CODE);
				}

				@Override
				public void responseError(AnhaoException ae) {
					postDismissDialog(DIALOG_LOADING_CODE);
					postToast(ae.getMessage());
				}

				@Override
				public void responseData(String url, RequestResult result) {
					// Both lists change only after the server confirms the deletion. This runs on
					// the UI thread because refreshSIV rebuilds views. Removing the same index
					// from pics works because saved entries come first in picList.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							picList.remove(index);
							pics.remove(index);
							refreshSIV();
							dismissDialog(DIALOG_LOADING_CODE);
						}
					});

				}

				@Override
				public void noNetworkError() {
					postToast(R.string.offline_warn);
					postDismissDialog(DIALOG_LOADING_CODE);
				}});
		

		} catch (AnhaoException e) {
			e.printStackTrace();
			dismissDialog(DIALOG_LOADING_CODE);
			ToastUtils.popUpToast(e.getMessage());
		}
	}
	
	
	/**
	 * Handles taps on the time row and the title row. Thumbnail taps go through onClick instead.
	 */
	public void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.layout_add_patient_case_time:
			if (SysUtils.isSoftKeyboardShow() ) {
				SysUtils.showSoftKeyboard(mEtDescription, false);
			}
			ChoiceDatePopupwindow datePopupwindow = new ChoiceDatePopupwindow(this);
			datePopupwindow.setDateDialogChooseListener(new ChoiceDatePopupwindow.OnDateChoosedListener() {
				@Override
				public void onChoosedFinish(String dateView, String datePost) {
					// The display form is shown, and the post form is kept for submission.
					mTvTime.setText(dateView);
					clinictime = datePost;
				}
			});
			datePopupwindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);

			break;
		case R.id.layout_add_patient_case_title:
			Bundle bundle_realname = new Bundle();
			bundle_realname.putString("title", getResources().getString(R.string.patient_case_title));
			// key defaults to the hint text and is replaced by the current title when there is
			// one. The edited title comes back in onActivityResult under PATIENT_TITLE as the
			// "content" extra.
			bundle_realname.putString("key", getResources().getString(R.string.patient_case_title_hint));
			
			String key = mTvName.getText().toString().trim();
			if (!TextUtils.isEmpty(key)) {
				bundle_realname.putString("key", key);
			}
			goActivityForResult(AuthInputActivity.class, PATIENT_TITLE, bundle_realname);
			
			
			break;
			

		}
	}
	
	@Override
	public void onClick(View view) {
		// Thumbnail ids are -(index + 1), so the third thumbnail has id -3 and opens the menu for
		// index 2. The four-picture cap means only ids -1 to -4 occur.
		if (pictureOptionDialog != null) {
			switch (view.getId()) {

			case -1:
				pictureOptionDialog.setListDialogCallback(new MyPictureClickListener(0));
				pictureOptionDialog.show();
				break;
			case -2:
				pictureOptionDialog.setListDialogCallback(new MyPictureClickListener(1));
				pictureOptionDialog.show();
				break;
			case -3:
				pictureOptionDialog.setListDialogCallback(new MyPictureClickListener(2));
				pictureOptionDialog.show();
				break;
			case -4:
				pictureOptionDialog.setListDialogCallback(new MyPictureClickListener(3));
				pictureOptionDialog.show();
				break;
			}
		}
	}	
	
	

	private final static int CAMERA_REQUEST = 3;
	private final static int GALLERY_REQUEST = 4;
	private String cacheImagePath;
	
	protected void takePhotos() {
		try {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The photo path is in the external storage root, named by the current time in
			// milliseconds. It is kept in a field because onActivityResult uses this path rather
			// than the returned intent.
			cacheImagePath = Environment.getExternalStorageDirectory() + File.separator + System.currentTimeMillis() + ".jpg";
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cacheImagePath)));
			startActivityForResult(cameraIntent, CAMERA_REQUEST);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void chooseFromLocal() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, GALLERY_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PATIENT_TITLE:
				String name = data.getStringExtra("content");
				mTvName.setText(name);

				
				break;
			case CAMERA_REQUEST:
				if (cacheImagePath != null) {
					setPictureView(cacheImagePath);
				}
				break;
			case GALLERY_REQUEST:
				Uri uri = data.getData();
				// A gallery URI's path need not be a real file. When it is not, the MediaStore
				// DATA column is queried to get the file path.
				String img_path = uri.getPath();
				File file = new File(img_path);

				if (!file.exists()) {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor actualimagecursor = managedQuery(uri, proj, null,
							null, null);
					int column_index = actualimagecursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();
					img_path = actualimagecursor.getString(column_index);
				}

				setPictureView(img_path);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Appends the picture and redraws the row. A new local picture is uploaded only when the form
	 * is saved.
	 */
	private void setPictureView(String img_path) {
		if (picList != null) {
			picList.add(img_path);
			refreshSIV();
		}
	}


	private void refreshSIV() {
		// The width is computed once as screen width / 5.3, e.g. 1080 px gives 203 px; 0 means not
		// yet computed, and padding follows the same rule.
		if (width == 0) {
			width = (int)(SysUtils.getScreenSize(getBaseContext())[0]/5.3);
		}
		if (padding == 0) {
			padding = getResources().getDimensionPixelSize(R.dimen.counsel_chat_intro_picture_padding);
		}

		if (picList.size() > 0) {
			picture_container.setVisibility(View.VISIBLE);
		} else {
			picture_container.setVisibility(View.GONE);
		}

		// All thumbnails are rebuilt each time, so after a deletion their ids and menu indices
		// follow the current positions in picList.
		picture_container.removeAllViews();
		for(int i=0; i<picList.size(); i++) {
			picture_container.addView(createSIV(i, width, padding), i);
		}
		
	}

	private SessionImageView createSIV(final int index, int width, int padding) {
		SessionImageView sessionImageView = new SessionImageView(getBaseContext());
		// One square width-by-width LayoutParams is built on the first call and shared by every
		// thumbnail.
		if (params == null) {
			params = new LinearLayout.LayoutParams(width, width);
		}
		sessionImageView.setLayoutParams(params);

		sessionImageView.setId(-(index + 1));
		sessionImageView.setPadding(padding, padding, padding, padding);
		sessionImageView.setScaleType(ScaleType.FIT_XY);
		// Entries containing "diagnose" are loaded by URL at this width; the rest are decoded from
		// the local file and scaled.
		if (picList.get(index).contains("diagnose")) {
			sessionImageView.setImageURL(width, picList.get(index));
		} else {
			Bitmap bitmap = BitmapUtils.scaleBitmap(picList.get(index), width);
			sessionImageView.setImageBitmap(bitmap);
		}
		
		sessionImageView.setOnClickListener(this);

		return sessionImageView;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the request whose id was stored last in sessionId.
		connector.cancel(sessionId);
	}
}
