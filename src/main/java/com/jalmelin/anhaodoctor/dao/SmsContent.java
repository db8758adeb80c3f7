package com.jalmelin.anhaodoctor.dao;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches the SMS store while a verification code is awaited. On each change it reads the newest
 * unread inbox message of the last minute and hands the code in it (4 to 6 digits) to the
 * callback. onChange runs on the handler's thread, so the callback may touch views.
 */
public class SmsContent extends ContentObserver
{
    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

    private Activity activity;
    private onMsgCallBack callBack;
    /**
     * Id of the last message reported, so one SMS is not reported twice.
     */
    private long lastId = -1;

    private Pattern pattern = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");

    public SmsContent(Activity activity, Handler handler)
    {
        super(handler);
        this.activity = activity;
    }

    public void setMsgCallBack(onMsgCallBack callBack)
    {
        this.callBack = callBack;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        super.onChange(selfChange);
        Cursor cursor = null;
        try
        {
            long since = System.currentTimeMillis() - 60 * 1000;
            cursor = activity.getContentResolver().query(SMS_INBOX, new String[]
            { "_id", "body" }, "read = ? AND date > ?", new String[]
            { "0", since + "" }, "date DESC");
            if (cursor != null && cursor.moveToFirst())
            {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String body = cursor.getString(cursor.getColumnIndex("body"));
                if (id != lastId && body != null)
                {
                    Matcher matcher = pattern.matcher(body);
                    if (matcher.find())
                    {
                        lastId = id;
                        callBack.callback(matcher.group());
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    public interface onMsgCallBack
    {
        void callback(String auth_code);
    }

}
