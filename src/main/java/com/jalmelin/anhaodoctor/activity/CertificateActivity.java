/*
 * Lets the user provide a certificate photo and a certificate number, uploads the photo, and
 * returns the number to the caller. The photo goes through several steps. onViewClick shows a
 * chooser, and the chooser starts the camera (request 3) or the gallery (request 4).
 * onActivityResult then starts a crop (request 6). The cropped bitmap is saved to
 * certificateFilePath and is_crop_finish is set. The header's right button checks both inputs, and
 * SubmitCertificatePhoto uploads the photo and finishes with RESULT_OK. When an AuthDetail extra
 * is passed, its photo URL is shown first, and each tip whose pass flag is 0 turns red.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.Configuration;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.cache.BitmapCreator;
import com.jalmelin.anhaodoctor.domain.AuthDetail;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.FileUtils;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.dialog.ListDailog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateActivity extends BaseActivity {

	private SessionImageView mSvCertificate = null;
	private TextView mTvCertificateCode = null;
	private TextView workphoto_tips;//证件照提示语
	private TextView number_tips;//证件编号提示语

	private NetworkConnector connector = null;

	private ListDailog imageChooser = null;

	/**
	 * Request code for InputCertificateCodeActivity. The camera, gallery and crop requests use the
	 * literal codes 3, 4 and 6, so any new request code must avoid all four values.
	 */
	private static final int CERTIFICATE_CODE = 1;

	/**
	 * Absolute path of the saved cropped image. It stays null until saveBitmap succeeds, and while
	 * it is null SubmitCertificatePhoto takes the no-upload branch.
	 */
	private String certificateFilePath = null;

	/**
	 * Becomes true either when AuthDetail carries a photo URL or when a crop result arrives. The
	 * save button refuses to submit while it is false.
	 */
	private boolean is_crop_finish = false;

	private String certificateCode;

	/*本地相册、手机相机 拍照  使用参数返回值 START*/
	private Bitmap bitMap;
	/*本地相册、手机相机 拍照  使用参数返回值 END*/

	private AuthDetail authDetail = null;

	/**
	 * Handle returned by sendUploadImageRequest, which onDestroy passes to cancel. It keeps the
	 * default 0 if no upload was started.
	 */
	private long sessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_certificate);
		setLoadingDialogCancelable(false);

		connector = NetworkConnector.getInstance(getBaseContext());

		initView();
		// The caller passes an AuthDetail when the user is editing existing authentication data;
		// otherwise the number comes from a plain string extra.
		authDetail = (AuthDetail)getIntent().getSerializableExtra("AuthDetail");
		if(authDetail != null){
			ColorStateList red = getResources().getColorStateList(R.color.red);

			//设置证件照
			if(!TextUtils.isEmpty(authDetail.workphoto)){
				mSvCertificate.setImageURL(authDetail.workphoto);
				// A photo already on the server counts as present, so the user can save without
				// taking a new one.
				is_crop_finish = true;
			}
			if(authDetail.workphoto_pass == 0) {
				workphoto_tips.setTextColor(red);
			}
			//设置证件编号
			mTvCertificateCode.setText(authDetail.number);
			if(authDetail.number_pass == 0) {
				number_tips.setTextColor(red);
			}
			mTvCertificateCode.setText(authDetail.number + "");
		}else{
			mTvCertificateCode.setText(this.getIntent().getStringExtra("certificateCode"));
		}

	}

	private void initView(){
		header = (CommonActivityHeader)findViewById(R.id.common_activity_header);
		header.setVisibility(Component.RIGHT, View.VISIBLE);
		header.setText(Component.RIGHT, R.string.save_button);
		header.setImage(Component.RIGHT, R.drawable.header_button_bg);
		header.setOnHeaderClickedListener(new HeaderEventListener() {

			@Override
			public void onEvent(Component c, String... params) {
				switch (c) {
					case RIGHT:
						// The code is read from the view at save time. A missing photo is reported
						// before a missing code, and an upload starts only when both are present.
						certificateCode = mTvCertificateCode.getText().toString().trim();
						if(!TextUtils.isEmpty(certificateCode) && is_crop_finish) {
							SubmitCertificatePhoto();
						} else {
							if(!is_crop_finish) {
								ToastUtils.popUpToast(String.format(getString(R.string.input_warning_img), getString(R.string.certificate_qualification)));
							} else {
								if(TextUtils.isEmpty(certificateCode)){
									ToastUtils.popUpToast(String.format(getString(R.string.input_warning_text), getString(R.string.certificate_code)));
								}
								else
									ToastUtils.popUpToast(R.string.input_warning_all);
							}
						}
						break;
				}
			}
		});

		mSvCertificate = (SessionImageView)findViewById(R.id.iv_certificate_activity_icon);
		mTvCertificateCode = (TextView)findViewById(R.id.tv_certificate_activity_certificate_code);
		//提示语颜色显示TextView
		workphoto_tips = (TextView)findViewById(R.id.iv_certificate_activity_workphoto_tips);
		number_tips = (TextView)findViewById(R.id.tv_certificate_activity_certificate_code_tips);

		imageChooser = new ListDailog(this);
		String[] data = new String[] {getString(R.string.from_camera), getString(R.string.from_gallery)};
		imageChooser.setData(data);
		imageChooser.setListDialogCallback(new ListDailog.ListDialogCallback() {

			@Override
			public void onListCallback(int position) {
				switch (position) {
					case 0:
						// The camera writes its picture to a file on external storage, so external
						// storage must be available first.
						if(SysUtils.isExternalStorageAvailable()) {
							takePhotos();
						}
						else {
							ToastUtils.popUpToast(getString(R.string.no_sdcard));
						}
						break;
					case 1:
						chooseFromLocal();
						break;
				}
			}
		});
	}


	private void SubmitCertificatePhoto() {
		//提交从本地选取或拍照的照片
		if(certificateFilePath != null) {
			showLoadingDialog(R.string.submiting);
			try {
				// The callbacks use the post helpers and runOnUiThread instead of touching views
				// directly, so they are written to run off the UI thread.
				sessionId = connector.sendUploadImageRequest("/docuser/uploadtempworkphoto/", certificateFilePath, new SessionCallback() {

					@Override
					public void validateError() {

					}

					@Override
					public void responseError(AnhaoException e) {
						postDismissDialog(DIALOG_LOADING_CODE);
						postToast(e.getMessage());

					}

					@Override
					public void responseData(String url, RequestResult result) {
						postDismissDialog(DIALOG_LOADING_CODE);

						postToast(R.string.send_message_success);

						try {
							// The server answers with the new workphoto path. The disk file and
							// the BitmapCreator entry stored under that path's cache name are
							// removed, so the next display fetches the new image instead of an old
							// cached copy.
							Configuration cfg = AnhaoApplication.getApp().getConfiguration();
							JSONObject json = result.json.getJSONObject("data");
							String path = json.getString("workphoto");
							String fileName = FileUtils.getCacheFileName(path);

							String filePath = Environment.getExternalStorageDirectory() + File.separator + cfg.imgCache + fileName;
							File file = new File(filePath);
							if(file.exists())
								file.delete();
							if(!TextUtils.isEmpty(fileName)) {
								BitmapCreator bc = BitmapCreator.getInstance(getBaseContext());
								bc.removeCache(fileName);
							}
							// Finishing happens on the UI thread and hands the confirmed code back
							// to the caller under "certificateCode".
							runOnUiThread(new Runnable() {

								public void run() {
									Intent intent = new Intent();
									intent.putExtra("certificateCode", certificateCode);
									setResult(RESULT_OK, intent);
									finish();
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
							postDismissDialog(DIALOG_LOADING_CODE);
							postToast(R.string.offline_warn);
						}
					}

					@Override
					public void noNetworkError() {
						postDismissDialog(DIALOG_LOADING_CODE);
						postToast(R.string.offline_warn);

					}

				});
			} catch (AnhaoException e) {
				// The request failed before any callback could run, so the dialog is dismissed
				// directly on this thread.
				dismissDialog(DIALOG_LOADING_CODE);
				ToastUtils.popUpToast(e.getMessage());
			}
		}
		else {
			if(authDetail != null && authDetail.workphoto.contains("http://")) {
				Intent intent = new Intent();
				intent.putExtra("certificateCode", certificateCode);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels an upload that may still be running, so its callbacks do not act on a finished
		// activity.
		connector.cancel(sessionId);
	}

	/**
	 * Layout click handler. The code row opens the input screen, filled in with the current
	 * trimmed code if there is one; that screen returns its text as "content" under
	 * CERTIFICATE_CODE.
	 */
	public void onViewClick(View v) {
		switch (v.getId()) {
			case R.id.ll_certificate_activity_icon:
				imageChooser.show();
				break;
			case R.id.ll_certificate_activity_certificate_code:
				String certificateCode = mTvCertificateCode.getText().toString().trim();
				Bundle bundle = new Bundle();
				if(!TextUtils.isEmpty(certificateCode))
					bundle.putString("certificateCode", certificateCode);
				goActivityForResult(InputCertificateCodeActivity.class, CERTIFICATE_CODE, bundle);
				break;
		}
	}


	/**
	 * 操作返回结果，主要包括从本地选取、调用摄像机、返回结果等信息。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so cancelling the camera, gallery or crop keeps the previous
		// photo and path.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case CERTIFICATE_CODE:
					mTvCertificateCode.setText(data.getStringExtra("content"));
					break;
			/* 调用拍照的操作处理 */
				case 3:
					//拍照保存的文件，放在根目录下
					File temp = new File(Environment.getExternalStorageDirectory() + "/anhaodoctor_user_certificate_pic.jpg");
					// The camera saved its image to the file named in takePhotos through
					// EXTRA_OUTPUT, so the same file name must be read here and passed to the
					// crop.
					startPhotoZoom(Uri.fromFile(temp));
					break;
			/* 从本地相册选择操作的处理 */
				case 4:
					startPhotoZoom(data.getData());
					break;
			/* 调用系统或者手机相机，处理剪切好的照片信息 */
				case 6:
					// The previous crop bitmap is released before it is replaced, so repeated
					// crops do not keep old pixel memory.
					if(bitMap != null) {
						if(!bitMap.isRecycled())
							bitMap.recycle();
					}
					if (data != null) {
						Bundle extras = data.getExtras();
						// Because startPhotoZoom sets return-data, the crop result carries the
						// bitmap itself, 150 by 150, under the "data" extra.
						bitMap = extras.getParcelable("data");
						mSvCertificate.setImageBitmap(bitMap);
						// saveBitmap returns null on failure. is_crop_finish is still set, so a
						// later save goes to the no-upload branch.
						certificateFilePath = saveBitmap(bitMap);
						is_crop_finish = true;
					}
					break;
			}
		}
	}

	/**
	 * 保存Bitmap到缓存文件，文件后缀是gif
	 */
	private String saveBitmap(Bitmap bitmap) {
		// One fixed file in the app cache dir is deleted and rewritten on each crop. Its content
		// is JPEG at quality 90, even though the name ends in .gif.
		File file = new File(getCacheDir(), "anhaodoctor_picture_workphote.gif");
		if(file.exists())
			file.delete();
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
			return file.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			showErrorDialog(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			showErrorDialog(e.getMessage());
		}
		return null;
	}

	/**
	 * 裁剪图片方法实现
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks the crop activity for a 1:1 selection scaled to 150 by 150, returned inline, with
		// the result arriving under request code 6.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 6);
	}

	/**
	 * 调用系统或者手机相机，对证件照进行拍照操作
	 */
	protected void takePhotos() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			//指定调用相机拍照后照片的储存路径
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "anhaodoctor_user_certificate_pic.jpg")));
			// Request code 3, which onActivityResult handles by cropping the file named above.
			startActivityForResult(intent, 3);
		}
		catch (ActivityNotFoundException e) {
			e.printStackTrace();
			showErrorDialog(e.getMessage());
		}
	}

	/**
	 * 从本地相册选取图片
	 */
	private void chooseFromLocal() {
		// Request code 4. The picked image's Uri comes back as data.getData() and is passed
		// straight to the crop.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 4);
	}


}
