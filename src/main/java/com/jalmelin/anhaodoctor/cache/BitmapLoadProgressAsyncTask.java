/*
 * Reads a disk-cached image into memory for the BitmapLoadCallback path, decodes it at full size
 * on a background thread and pushes it into the creator's memory cache. onStart runs on the UI
 * thread before the read, and onEnd runs on the UI thread after a successful decode. Each error
 * caught in doInBackground is sent to onError from the worker thread.
 */
package com.jalmelin.anhaodoctor.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.exception.ExceptionType;
import com.jalmelin.anhaodoctor.utils.SysUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapLoadProgressAsyncTask extends AsyncTask<Void, Integer, Bitmap> {
    private BitmapCreator creator;
    private String tag;
    private BitmapCreator.BitmapLoadCallback bitmapLoadCallback;

    public BitmapLoadProgressAsyncTask(BitmapCreator creator, String tag,
            BitmapCreator.BitmapLoadCallback bitmapLoadCallback) {
        super();
        this.creator = creator;
        this.tag = tag;
        this.bitmapLoadCallback = bitmapLoadCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // onPreExecute runs on the UI thread before doInBackground starts, so onStart comes before
        // onEnd or onError.
        bitmapLoadCallback.onStart();
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = null;
        final String path = SysUtils.getBitmapCachePath(tag);
        File file = new File(path);
        BufferedInputStream reader = null;
        ByteArrayOutputStream writer = null;
        final Context context = AnhaoApplication.getApp();
        // A missing file returns null and is reported through onError.
        if (file.exists()) {
            try {
                // Copies the file in 1 KB chunks into a single byte array, then decodes it in one
                // call.
                byte[] buff = new byte[1024];
                reader = new BufferedInputStream(new FileInputStream(file));
                writer = new ByteArrayOutputStream();
                int length;
                while ((length = reader.read(buff)) != -1) {
                    writer.write(buff, 0, length);
                }
                writer.flush();
                buff = writer.toByteArray();
                bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length);
                // A file that exists but cannot be decoded is turned into an IOException, so it is
                // reported as IO_IO_ERROR.
                if (bitmap == null) {
                    throw new IOException("Unable to decode " + file.getAbsolutePath());
                }
                creator.pushCache(tag, bitmap);
                buff = null;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                bitmapLoadCallback.onError(new AnhaoException(context, ExceptionType.OUT_OF_MEMORYE_RROR));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                bitmapLoadCallback.onError(new AnhaoException(context, ExceptionType.IO_FILE_NOT_EXIST, file.getAbsolutePath()));
            } catch (IOException e) {
                e.printStackTrace();
                bitmapLoadCallback.onError(new AnhaoException(context, ExceptionType.IO_IO_ERROR));
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            bitmapLoadCallback.onError(new AnhaoException(context, ExceptionType.IO_FILE_NOT_EXIST, file.getAbsolutePath()));
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // onEnd is skipped when decoding failed, because onError has already been called from the
        // background thread.
        if (bitmap != null) {
            bitmapLoadCallback.onEnd(bitmap);
        }
    }
}
