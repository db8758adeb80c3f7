/*
 * Writes a byte array to the bitmap cache file that SysUtils.getBitmapCachePath derives from the
 * tag, as a Runnable. run creates any missing parent folders, then writes and flushes the bytes,
 * then reports success to the optional callback with a null value. The stream is closed in
 * finally. Any exception during the write sets a flag, and the callback's failure method runs only
 * after the close.
 */
package com.jalmelin.anhaodoctor.cache;

import android.graphics.Bitmap;

import com.jalmelin.anhaodoctor.common.callback.AsyncLoadCallback;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.utils.SysUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSaveAsyncTask implements Runnable
{
    private byte[] bytes;
    private String tag;
    private AsyncLoadCallback<Bitmap> callback;
    private AnhaoException exception;

    public BitmapSaveAsyncTask(byte[] bytes, String tag, AsyncLoadCallback<Bitmap> callback)
    {
        this.bytes = bytes;
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        boolean failFlag = false;

        String path = SysUtils.getBitmapCachePath(tag);
        File file = new File(path);
        File folder = file.getParentFile();

        if (!folder.exists())
        {
            folder.mkdirs();
        }

        FileOutputStream fOut = null;

        try
        {
            // createNewFile returns false for an existing file, but opening the FileOutputStream
            // truncates it, so an earlier entry for the same tag is overwritten.
            file.createNewFile();
            fOut = new FileOutputStream(file);
            fOut.write(bytes);
            fOut.flush();

            // Success is reported inside the try, before the stream closes; if the callback itself
            // throws, the catches below also mark the run as failed.
            if (callback != null)
            {
                callback.onLoadSuccess(null);
            }

        }
        catch (FileNotFoundException fileNotFound)
        {
            fileNotFound.printStackTrace();
            failFlag = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            failFlag = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            failFlag = true;
        }
        finally
        {
            if (fOut != null)
            {
                try
                {
                    fOut.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (failFlag && callback != null)
        {
            callback.onLoadFailure(exception);
        }

    }

}
