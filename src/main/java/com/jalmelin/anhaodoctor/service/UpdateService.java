/*
 * Downloads an APK from the URL in the start intent to a fixed file under external storage, shows
 * progress in a custom notification and launches the installer when it finishes. onStartCommand
 * builds the notification, whose cancel button sends a "downloadinterrupt" broadcast, and starts a
 * background thread running the download loop. That thread never touches views. It posts codes to
 * mHandler instead: 1000 for progress, 1001 for completion and 1002 for failure or a non-OK
 * response. The interrupt receiver sets interceptFlag, which the loop checks after each write.
 * Every stage uses notification id 1111.
 */
package com.jalmelin.anhaodoctor.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdateService extends Service {

	/**
	 * The file name is appended to this path directly, so downloadPath needs a trailing separator
	 * for the APK to land inside that directory.
	 */
	private String savePath = Environment.getExternalStorageDirectory()
			.getAbsolutePath()
			+ File.separator
			+ AnhaoApplication.getApp().getConfiguration().downloadPath;

	private String saveFileName = savePath + "anhao_doctor.apk";
	private int progress;
	private NotificationManager manager;
	private Notification notification;
	/**
	 * Volatile because the receiver writes it on the main thread while the download thread reads
	 * it.
	 */
	private volatile boolean interceptFlag = false;
	private String apkUrl;
	BroadcastReceiver receiver;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Shows whatever progress the download thread last wrote, which can be newer than when
			// the message was sent.
			case 1000:

				notification.contentView.setProgressBar(R.id.pb_update, 100,
						progress, false);
				notification.contentView.setTextViewText(R.id.tv_upgread,
						new StringBuilder().append(progress).append("%")
								.toString());
				manager.notify(1111, notification);
				break;
			// The notification becomes a tap-to-install entry that clears itself when tapped, and
			// the installer is also started directly.
			case 1001:
				File apkfile = new File(saveFileName);
				if (apkfile.exists()) {
					Intent intentInstall = new Intent(Intent.ACTION_VIEW);
					intentInstall.setDataAndType(
							Uri.parse("file://" + apkfile.toString()),
							"application/vnd.android.package-archive");
					intentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent contentIntent = PendingIntent.getActivity(
							getApplicationContext(), 1234, intentInstall,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notification.flags = Notification.FLAG_AUTO_CANCEL;// 点击后消息从状态栏消失
					notification.setLatestEventInfo(getApplicationContext(),
							getString(R.string.app_name),
							getString(R.string.download_finish), contentIntent);
					manager.notify(1111, notification);
				}
				// 完成后，自动安装：
				installApk();
				stopSelf();
				break;
			case 1002:
				manager.cancel(1111);
				stopSelf();
				break;

			}

		};
	};

	/**
	 * 进行下载的Runnable
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {

			URL url;
			FileOutputStream fos = null;
			InputStream is = null;
			HttpURLConnection conn = null;
			try {
				// Counts how many percentage steps have already been reported.
				int downloadCount = 0;
				url = new URL(apkUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {

					// Total size from the Content-Length header, used as the divisor for progress.
					int length = conn.getContentLength();
					is = conn.getInputStream();
					File file = new File(savePath);
					if (!file.exists()) {
						file.mkdirs();
					}
					File apkFile = new File(saveFileName);
					fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] buf = new byte[1024];

					while (true) {
						int numread = is.read(buf);
						count += numread;

						// 更新进度条的进度
						progress = (int) (((float) count / length) * 100);

						// At most one update is sent per read. E.g. with length 200000, after 3072
						// bytes progress is 1, and 1 - 1 >= 0 sends one message and raises
						// downloadCount to 1. The next message waits until progress reaches 2.
						if (progress - 1 >= downloadCount) {
							downloadCount += 1;// 每增加1%更新一次
							// 更新进度
							mHandler.sendEmptyMessage(1000);
						}

						// 下载完成
						if (numread <= 0) {
							// End of stream posts the completion message, which shows the install
							// notification, installs and stops the service.
							mHandler.sendEmptyMessage(1001);
							break;
						}
						fos.write(buf, 0, numread);
						// Checked after the current buffer is written. Breaking here skips message
						// 1001, so the interrupt receiver's own cancel and stopSelf handle
						// shutdown.
						if (interceptFlag) {
							break;
						}
					}
					fos.close();
					is.close();
				} else {
					// A non-200 status counts as failure: the notification is removed and the
					// service stops.
					mHandler.sendEmptyMessage(1002);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(1002);
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(1002);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		receiver = new DownloadInterruptReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("downloadinterrupt");
		registerReceiver(receiver, intentFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This is the URL read by the download thread, stored in a field shared with
		// mdownApkRunnable.
		apkUrl = intent.getStringExtra("apkUrl");
		notification = new Notification();
		notification.icon = R.drawable.ic_launcher;// 通知的图标
		notification.tickerText = getString(R.string.download_keep);// 通知时在状态栏显示的内容
		notification.contentView = new RemoteViews(getApplication()
				.getPackageName(), R.layout.layout_update_notification);

		// Request code 122 with FLAG_ONE_SHOT, so the cancel button's broadcast can be sent only
		// once.
		Intent intentBroadcast = new Intent("downloadinterrupt");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 122, intentBroadcast,
				PendingIntent.FLAG_ONE_SHOT);
		
		notification.contentView.setOnClickPendingIntent(R.id.tv_cancle,
				pendingIntent);

		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
		notification.contentView.setTextViewText(R.id.tv_begintime,
				format.format(date));

		notification.contentView.setTextViewText(R.id.tv_upgread, "0%");
		// Posts the initial 0% notification under id 1111, which the handler later updates or
		// cancels.
		manager.notify(1111, notification);
		// 下载安装包
		downloadApk();

		// If the process is killed, the same intent is delivered again, so the URL is available to
		// restart the download.
		return START_REDELIVER_INTENT;
	}

	private void downloadApk() {
		// Each start command starts a new thread that reads the shared apkUrl.
		Thread downLoadThread = new Thread(mdownApkRunnable);// 创建下载线程
		downLoadThread.start();// 启动下载
	}

	private void installApk() {

		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_ACTIVITY_NEW_TASK is required because this activity is started from a non-Activity
		// context.
		getApplicationContext().startActivity(intent);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Unregisters the interrupt receiver registered in onCreate.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		stopSelf();

	}

	class DownloadInterruptReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ends the download loop after its current write, then removes the notification and
			// stops the service.
			interceptFlag = true;
			manager.cancel(1111);
			stopSelf();
		}

	}

}
