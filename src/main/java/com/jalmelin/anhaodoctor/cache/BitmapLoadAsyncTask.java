/*
 * Decodes an image already in the disk cache on a background thread and pushes it into the
 * creator's memory cache. It sizes the image by the same width modes that BitmapCreator uses for
 * downloads. The result comes back on the UI thread through the callback. It arrives as success
 * with the bitmap, or as failure when the file is missing, cannot be decoded or is too large for
 * memory.
 */
package com.jalmelin.anhaodoctor.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.common.callback.AsyncLoadCallback;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.exception.ExceptionType;
import com.jalmelin.anhaodoctor.utils.BitmapUtils;
import com.jalmelin.anhaodoctor.utils.SysUtils;

import java.io.File;

class BitmapLoadAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private String tag;
    private BitmapCreator creator;
    /**
     * Set only when the file does not exist. Other failures leave it null.
     */
    private AnhaoException exception;
    private AsyncLoadCallback<Bitmap> callback;
    private Bitmap bitmap;
    private int width;
    private int screenWidth;

    public BitmapLoadAsyncTask(int width, BitmapCreator creator, String tag, AsyncLoadCallback<Bitmap> callback) {
        super();
        this.width = width;
        this.creator = creator;
        this.tag = tag;
        this.callback = callback;
        // The screen width, read at construction and used to cap POST_WIDTH images.
        this.screenWidth = SysUtils.getScreenSize(AnhaoApplication.getApp())[0];
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The Boolean result marks failure: true leads to onLoadFailure and false to
        // onLoadSuccess.
        boolean isBadFile = false;
        String path = SysUtils.getBitmapCachePath(tag);
        File file = new File(path);
        if (file.exists()) {
            try {
                switch (width) {
                case BitmapCreator.POST_WIDTH:
                    createPostBitmap(path);
                    break;
                case BitmapCreator.NO_SCALE_WIDTH:
                    bitmap = BitmapFactory.decodeFile(path);
                    break;
                case BitmapCreator.DEFAULT_WIDTH:
                    createDefaultBitmap(path, 200);
                    break;
                default:
                    bitmap = BitmapUtils.scaleBitmap(path, width);
                    break;
                }
                // A null bitmap means the file could not be decoded. It is then not cached and
                // counts as a bad file.
                if (bitmap != null) {
                    creator.pushCache(tag, bitmap);
                } else {
                    isBadFile = true;
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                isBadFile = true;
            }
        } else {
            isBadFile = true;
            exception = new AnhaoException(AnhaoApplication.getApp(), ExceptionType.IO_FILE_NOT_EXIST, file.getAbsolutePath());
        }

        return isBadFile;
    }

    private void createPostBitmap(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= screenWidth) {
            bitmap = BitmapFactory.decodeFile(path);
        } else {
            bitmap = BitmapUtils.scaleBitmap(path, screenWidth);
        }
    }

    /**
     * Uses the same sampling as the network path. For example, 1200x900 at width 200 gives ratio
     * 6.0 and sample size 6. The decoder rounds that down to 4, giving about 300x225.
     */
    private void createDefaultBitmap(String path, int width) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        float ratio = 1.0f;
        if (opts.outWidth > opts.outHeight) {
            ratio = (float) opts.outWidth * 1.0f / width;
        } else {
            ratio = (float) opts.outHeight * 1.0f / width;
        }

        if (ratio <= 0) {
            opts.inSampleSize = 1;
        } else {
            opts.inSampleSize = (int) ratio;
        }
        opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        opts.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(path, opts);
    }

    @Override
    protected void onPostExecute(Boolean isBadFile) {
        super.onPostExecute(isBadFile);

        if (isBadFile) {
            callback.onLoadFailure(exception);
        } else {
            callback.onLoadSuccess(bitmap);
        }
    }
}
