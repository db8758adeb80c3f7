/*
 * Shows images from the intent extra "pics" in a full-screen pager, starting at "index", with a
 * "current/total" label that onPageSelected keeps up to date. Before display, each URL is
 * rewritten to request a larger image. The download handler saves the image currently shown into
 * the external Download folder. It copies an existing cached file on a background thread when
 * there is one, and otherwise fetches the bytes over the network and writes them. Outcomes are
 * shown as toasts posted to the UI thread, and the download button is hidden when "isLocate" is
 * true.
 */
package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.action.FileCopyAction;
import com.jalmelin.anhaodoctor.common.callback.AsyncLoadCallback;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.FileUtils;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.adapter.PreviewImageAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PictureViewerActivity extends BaseActivity implements OnPageChangeListener{
    private ViewPager viewPager;
    private TextView pageText;
    private String[] urls;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image_preview);
        int index = getIntent().getIntExtra("index", 0);
        urls = getIntent().getStringArrayExtra("pics");
        // switch each url to the next larger image size
        for (int i=0;i<urls.length;i++) {
            if(urls[i].contains("small")){
                urls[i] = urls[i].replace("small", "middle");
            }else if(urls[i].contains("middle")) {
                urls[i] = urls[i].replace("middle", "big");
            }else if(urls[i].contains("@")) {
                int position = urls[i].lastIndexOf("@");
                urls[i] = urls[i].substring(0, position);
            }
        }
        pageText = (TextView) findViewById(R.id.activity_image_preview_page_text);
        viewPager = (ViewPager) findViewById(R.id.activity_image_preview_view_pager);
        // The same "isLocate" flag goes to the adapter and controls the download button.
        PreviewImageAdapter adapter = new PreviewImageAdapter(getBaseContext(),urls,getIntent().getBooleanExtra("isLocate", false));
        if(getIntent().getBooleanExtra("isLocate", false)) {
         findViewById(R.id.activity_image_preview_download).setVisibility(View.GONE);
        }
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(index);
        viewPager.setOnPageChangeListener(this);
        viewPager.setEnabled(false);
        // The label is 1-based: index 0 of 5 images shows "1/5".
        pageText.setText((index+1)+"/"+urls.length);
    }
    @Override
    public void onPageScrollStateChanged(int state) {
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
    @Override
    public void onPageSelected(int currentPage) {
        pageText.setText((currentPage+1)+"/"+urls.length);
    }
    
    /**
     * Download callbacks may come from other threads, so the toast is posted to the UI thread.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                ToastUtils.popUpToast(msg);
            }});
    }
    
    public void onImageDownloadClicked(View v) {
        if (!SysUtils.isExternalStorageAvailable()) {
            ToastUtils.popUpToast(getString(R.string.no_sdcard));
            return;
        }
        if(urls == null || urls.length == 0) return;
        final String url = urls[viewPager.getCurrentItem()];
        // The cache name for the URL decides whether a cached copy exists; the saved file uses the
        // other name form from getCacheFileName(url, false).
        final String filename = FileUtils.getCacheFileName(url, true);
        String localPath = SysUtils.getBitmapCachePath(filename);
        File f = new File(localPath);
        String pathSeparator = File.separator;
        // The target is the Download folder under external storage.
        final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + pathSeparator + "Download" + pathSeparator + FileUtils.getCacheFileName(url, false);
        if (f.exists()) {
            // The copy runs on a new thread, and the callback's result or error message is shown
            // as a toast.
            new Thread(new FileCopyAction(f.getAbsolutePath(), filePath, new AsyncLoadCallback<String>(){
                @Override
                public void onLoadSuccess(String result) {
                    showToast(result);
                }

                @Override
                public void onLoadFailure(AnhaoException e) {
                    showToast(e.getMessage());
                }
            })).start();
        } else {
            NetworkConnector connector = NetworkConnector.getInstance(app);
            try {
                String msg = getString(R.string.file_downloading);
                // Tells the user the download started before the request is sent.
                ToastUtils.popUpToast(String.format(msg, filename));
                connector.sendDirectByteRequest(url, new SessionCallback() {
                    @Override
                    public void responseData(String requestUrl,RequestResult result) {
                        // An empty or missing body counts as a failure, and no file is written.
                        if (result.bytes == null || result.bytes.length == 0) {
                            String msg = app.getString(R.string.file_save_error);
                            msg = String.format(msg, filename);
                            showToast(msg);
                            return;
                        }
                        OutputStream os = null;
                        try {
                            // FileOutputStream replaces any existing file at this path.
                            os = new FileOutputStream(filePath);
                            os.write(result.bytes);
                            os.flush();
                            String msg = app.getString(R.string.file_save_to);
                            msg = String.format(msg, filePath);
                            showToast(msg);
                        } catch (IOException e) {
                            e.printStackTrace();
                            String msg = app.getString(R.string.file_save_error);
                            msg = String.format(msg, filename);
                            showToast(msg);
                        } finally {
                            // The stream is closed after both success and failure; a failure to
                            // close is only logged.
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void responseError(AnhaoException appException) {
                        String msg = app.getString(R.string.file_save_error);
                        msg = String.format(msg, filename);
                        showToast(msg);
                    }

                    @Override
                    public void validateError() {

                    }

                    @Override
                    public void noNetworkError() {
                        showToast(getString(R.string.offline_warn));
                    }
                });
            } catch (AnhaoException e) {
                e.printStackTrace();
                String msg = app.getString(R.string.file_save_error);
                msg = String.format(msg, filename);
                showToast(msg);
            }
        }
    }
}
