/*
 * Loads images by URL through three tiers: a memory cache keyed by a file name derived from the
 * URL, a disk file under that same name, and an HTTP request through NetworkConnector. A
 * synchronized set of in-flight URLs stops a URL from being loaded twice at once. Wrapper and
 * session callbacks remove the URL again when the load ends or fails. The AsyncLoadCallback
 * overloads decode to a chosen width mode through BitmapLoadAsyncTask or RequestCallback, while
 * the BitmapLoadCallback overload reports start and end and decodes at full size. Every call
 * returns at once with any memory hit and a network session id that can be cancelled.
 */
package com.jalmelin.anhaodoctor.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.jalmelin.anhaodoctor.common.callback.AsyncLoadCallback;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.exception.ExceptionType;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.http.SessionProgressCallback;
import com.jalmelin.anhaodoctor.utils.BitmapUtils;
import com.jalmelin.anhaodoctor.utils.FileUtils;
import com.jalmelin.anhaodoctor.utils.SysUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 负责生成和缓存图片的类<br />
 * 对于每次加载，初次加载会默认缓存，再次加载会直接从缓存读取
 * 
 */
public class BitmapCreator {
    /** 不缩放, 用于Avatar, Card类型的图片 */
    public static final int NO_SCALE_WIDTH = -1;
    /** 不输入宽度, 默认缩放, 用于thumb类型 */
    public static final int DEFAULT_WIDTH = 0;
    /** 消息宽度, 需要考虑postcard的三角, 用于Post类型 */
    public static final int POST_WIDTH = -2;

    /**
     * The single shared instance, created lazily by getInstance. It is also handed to the load
     * tasks so they can push decoded bitmaps into the memory cache.
     */
    private static BitmapCreator creator;
    /**
     * An in-memory store keyed by the name that FileUtils.getCacheFileName derives from the URL.
     */
    private BitmapCache cache;
    /**
     * The screen width in pixels, read once at construction. POST_WIDTH images wider than this are
     * scaled down to it.
     */
    private int screenWidth;
    private Context context;
    /**
     * Reassigned on each network load. cancel and cancelProgress use the last connector set and
     * skip it while it is still null.
     */
    private NetworkConnector connector;
    /**
     * Holds the URLs whose disk read or network request is still running. A URL in this set is
     * skipped, so a second call returns a null bitmap without starting another load.
     */
    private Set<String> urls;
    /**
     * Only the most recently started task of each kind is kept here, so cancel and cancelProgress
     * stop just that one.
     */
    private BitmapLoadProgressAsyncTask progressAsyncTask;
    private BitmapLoadAsyncTask asyncTask;

    /**
     * 移除缓存
     * 
     * @param key
     *            要移除图片的key
     */
    public int removeCache(String key) {
        return cache.removeBitmap(key);
    }

    /**
     * 通过图片地址Url, 构造Bitmap对象, 同步返回
     * 
     * @param url
     *            图片地址Url
     */
    public BitmapMeta createBitmap(String url, AsyncLoadCallback<Bitmap> callback) {
        // Uses DEFAULT_WIDTH with cached true, so the image is sampled toward about 200 pixels on
        // its longer side and saved to disk.
        return createBitmap(true, DEFAULT_WIDTH, url, callback);
    }

    /**
     * 通过图片地址Url, 构造Bitmap对象, 同步返回
     * 
     * @param cached
     *            图片是否保存在内存和磁盘缓存中
     * @param url
     *            图片地址Url
     */
    public BitmapMeta createBitmap(boolean cached, String url, AsyncLoadCallback<Bitmap> callback) {
        return createBitmap(cached, DEFAULT_WIDTH, url, callback);
    }

    /**
     * 通过图片地址Url, 构造Bitmap对象, 异步返回
     * 
     * @param width
     *            图片宽度
     * @param url
     *            图片地址Url
     */
    public BitmapMeta createBitmap(int width, String url, AsyncLoadCallback<Bitmap> callback) {
        return createBitmap(true, width, url, callback);
    }

    /**
     * 通过图片地址Url, 构造Bitmap对象, 同步返回
     * 
     * @param cached
     *            图片是否保存在内存和磁盘缓存中
     * @param width
     *            图片宽度
     * @param url
     *            图片地址Url
     */
    public BitmapMeta createBitmap(boolean cached, int width, String url, AsyncLoadCallback<Bitmap> callback) {
        // The value -1 means no network session was started. That covers a memory hit, a URL
        // already in flight, an empty URL, a disk load or a failed send. cancel ignores -1.
        long sessionId = -1;
        // The same tag names both the memory entry and the disk file, so an image saved after
        // download is found by later calls.
        String tag = FileUtils.getCacheFileName(url);
        Bitmap bitmap = cache.getBitmap(tag);
        // A load starts only on a memory miss for a non-empty URL that is not already in flight.
        // The literal text "null" counts as no URL.
        if (bitmap == null && !urls.contains(url) && !TextUtils.isEmpty(url) && !url.equals("null")) {
            File file = new File(SysUtils.getBitmapCachePath(tag));
            if (SysUtils.isExternalStorageAvailable() && file.exists()) {// 存在磁盘缓存
                // With cached false, a disk hit starts nothing, so the returned meta carries a
                // null bitmap and the callback is not called.
                if (cached) {// 需要缓存
                    // The URL is marked in flight before the task starts. AsyncLoadCallbackWrapper
                    // removes it when the task reports back.
                    urls.add(url);
                    asyncTask = new BitmapLoadAsyncTask(width, this, tag, new AsyncLoadCallbackWrapper(url, callback));
                    asyncTask.execute();
                }
            } else {// 不存在磁盘缓存, 需发 http request
                connector = NetworkConnector.getInstance(context);
                try {
                    sessionId = // 返回sessionId, 可以stop this connection
                    connector.sendBitmapRequest(url, new RequestCallback(cached, url, width, callback));
                    // The URL is added only after sendBitmapRequest returns. If the call throws,
                    // the URL stays out of the set and a non-null callback gets onLoadFailure at
                    // once.
                    urls.add(url);
                } catch (AnhaoException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onLoadFailure(e);
                    }
                }
            }
        }
        // The bitmap is non-null only on a memory hit. Otherwise the result arrives later through
        // the callback.
        BitmapMeta meta = new BitmapMeta();
        meta.sessionId = sessionId;
        meta.bitmap = bitmap;
        return meta;
    }

    /**
     * 通过图片地址Url, 构造Bitmap对象, 异步返回
     * 
     * @param url
     *            图片地址Url
     */
    public BitmapMeta createBitmap(String url, BitmapLoadCallback callback) {
        // Uses the same tiers as the other overloads, but always saves to disk and decodes at full
        // size. The callback must be non-null, since onError and the wrapper call it directly.
        long sessionId = -1;
        String tag = FileUtils.getCacheFileName(url);
        Bitmap bitmap = cache.getBitmap(tag);
        if (bitmap == null && !urls.contains(url) && !TextUtils.isEmpty(url) && !url.equals("null")) {
            File file = new File(SysUtils.getBitmapCachePath(tag));
            if (SysUtils.isExternalStorageAvailable() && file.exists()) {// 存在磁盘缓存
                urls.add(url);
                // Passes the shared instance so the task can push its decoded bitmap into this
                // memory cache.
                progressAsyncTask = new BitmapLoadProgressAsyncTask(creator, tag, new BitmapLoadCallbackWrapper(url,
                        callback));
                progressAsyncTask.execute();
            } else {// 不存在磁盘缓存, 需发 http request
                connector = NetworkConnector.getInstance(context);
                try {
                    sessionId = // 返回sessionId, 可以stop this connection
                    connector.sendBitmapRequest(url, new RequestProgressCallback(url, callback));
                    urls.add(url);
                } catch (AnhaoException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        }

        BitmapMeta meta = new BitmapMeta();
        meta.sessionId = sessionId;
        meta.bitmap = bitmap;
        return meta;
    }

    /**
     * Called by the load tasks and by RequestCallback after decoding. The tag is the cache file
     * name of the URL.
     */
    public void pushCache(String tag, Bitmap bitmap) {
        cache.putBitmap(tag, bitmap);
    }

    public void clear() {
        cache.clear();
    }

    /**
     * Cancels the latest disk-load task even when sessionId is -1. It then cancels the network
     * session only if one was started.
     */
    public void cancel(long sessionId) {
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }

        if (connector != null && sessionId != -1) {
            connector.cancel(sessionId);
        }
    }

    /**
     * Works like cancel, but for the task and session of the BitmapLoadCallback path.
     */
    public void cancelProgress(long sessionId) {
        if (progressAsyncTask != null) {
            progressAsyncTask.cancel(true);
        }

        if (connector != null && sessionId != -1) {
            connector.cancel(sessionId);
        }
    }

    /**
     * Removes the URL from the in-flight set before handing on the result, so later calls for that
     * URL can load again.
     */
    private class AsyncLoadCallbackWrapper implements AsyncLoadCallback<Bitmap> {
        public String url;
        private AsyncLoadCallback<Bitmap> callback;

        public AsyncLoadCallbackWrapper(String url, AsyncLoadCallback<Bitmap> callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        public void onLoadSuccess(Bitmap result) {
            urls.remove(url);
            callback.onLoadSuccess(result);
        }

        @Override
        public void onLoadFailure(AnhaoException e) {
            urls.remove(url);
            callback.onLoadFailure(e);
        }
    }

    /**
     * The constructor is private, so instances come only from getInstance.
     * Collections.synchronizedSet makes each single add, remove and contains call on the in-flight
     * set atomic across threads.
     */
    private BitmapCreator(Context context) {
        this.context = context;
        cache = new BitmapCache();
        screenWidth = SysUtils.getScreenSize(context)[0];
        urls = Collections.synchronizedSet(new HashSet<String>());
    }

    /**
     * 生成或获得BitmapCreator
     */
    public static BitmapCreator getInstance(Context context) {
        // The first caller's context is kept. Later calls ignore their context argument.
        if (creator == null) {
            creator = new BitmapCreator(context);
        }

        return creator;
    }

    /**
     * 网络请求图片的回调, 按宽度生成Bitmap并放入缓存
     */
    private class RequestCallback implements SessionCallback {
        /**
         * Filled by the width branch in responseData, then pushed to the memory cache and the
         * callback.
         */
        private Bitmap bitmap = null;
        /**
         * Controls only the disk copy. The decoded bitmap goes to the memory cache either way.
         */
        private boolean cached;
        private String url;
        private int width;
        private AsyncLoadCallback<Bitmap> callback;

        RequestCallback(boolean cached, String url, int width, AsyncLoadCallback<Bitmap> callback) {
            super();
            this.cached = cached;
            this.url = url;
            this.width = width;
            this.callback = callback;
        }

        @Override
        public void responseData(String url, RequestResult result) {

            // Clears the in-flight mark first, so an empty response still lets a later call retry.
            // With no bytes, nothing else happens and no callback fires.
            urls.remove(url);
            if (result.bytes != null && result.bytes.length != 0) {
                String tag = FileUtils.getCacheFileName(url);
                // 将图片缓存进本地磁盘
                if (SysUtils.isExternalStorageAvailable() && cached) {
                    // The bytes are written on a separate thread, so decoding does not wait for
                    // the file write.
                    Thread thread = new Thread(new BitmapSaveAsyncTask(result.bytes, tag, null));
                    thread.start();
                }
                try {
                    // The width selects the decode mode. For example, 320 takes the default branch
                    // and BitmapUtils scales to 320, -1 decodes at full size, 0 samples toward 200
                    // pixels, and -2 caps the width at the screen width.
                    switch (width) {
                    case POST_WIDTH:
                        createPostBitmap(result.bytes);
                        break;
                    case NO_SCALE_WIDTH:
                        bitmap = BitmapFactory.decodeByteArray(result.bytes, 0, result.bytes.length);
                        break;
                    case DEFAULT_WIDTH:
                        createDefaultBitmap(result.bytes, 200);
                        break;
                    default:
                        bitmap = BitmapUtils.scaleBitmap(result.bytes, width);
                        break;
                    }
                    // The bitmap is put into memory whatever the value of cached.
                    creator.pushCache(tag, bitmap);
                    if (callback != null) {
                        callback.onLoadSuccess(bitmap);
                    }
                    // Drops the result's reference to the bytes once they have been decoded.
                    result.bytes = null;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onLoadFailure(new AnhaoException(context, ExceptionType.OUT_OF_MEMORYE_RROR));
                    }
                }
            }
        }

        /**
         * Reads only the image size first, then decodes with a sample size equal to the longer
         * side divided by width, truncated. For example, 800x600 with width 200 gives ratio 4.0
         * and inSampleSize 4, which yields about 200x150. A failed size read leaves outWidth and
         * outHeight at -1, so the ratio is negative and the sample size becomes 1.
         */
        private void createDefaultBitmap(byte[] bytes, int width) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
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
            // ARGB_4444 stores two bytes per pixel instead of the four used by ARGB_8888, halving
            // the memory used per pixel.
            opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            // Must be reset before the second decode, or that decode would again return only the
            // bounds and no bitmap.
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        }

        /**
         * Decodes at full size when the image fits the screen width. Wider images are scaled to
         * screenWidth.
         */
        private void createPostBitmap(byte[] bytes) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            if (opts.outWidth <= screenWidth) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else {
                bitmap = BitmapUtils.scaleBitmap(bytes, screenWidth);
            }
        }

        @Override
        public void responseError(AnhaoException e) {
            // Clears the in-flight mark here and in validateError and noNetworkError below. Those
            // two report nothing to the callback.
            urls.remove(url);
            e.printStackTrace();
            if (callback != null) {
                callback.onLoadFailure(e);
            }
        }

        @Override
        public void validateError() {
            urls.remove(url);
        }

        @Override
        public void noNetworkError() {
            urls.remove(url);
        }
    }

    /**
     * The network callback for the BitmapLoadCallback path. It forwards start, decodes the full
     * image on end and clears the in-flight URL in its end and error callbacks.
     */
    private class RequestProgressCallback implements SessionProgressCallback {
        private String url;
        private BitmapLoadCallback callback;

        public RequestProgressCallback(String url, BitmapLoadCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        public void onError(AnhaoException e) {
            urls.remove(url);
            callback.onError(e);
        }

        @Override
        public void onStart() {
            callback.onStart();
        }

        @Override
        public void onEnd(RequestResult result) {
            urls.remove(url);
            // An empty body reaches the caller as onEnd(null).
            if (result.bytes != null && result.bytes.length != 0) {
                String tag = FileUtils.getCacheFileName(url);
                // 将图片缓存进本地磁盘
                if (SysUtils.isExternalStorageAvailable()) {
                    Thread thread = new Thread(new BitmapSaveAsyncTask(result.bytes, tag, null));
                    thread.start();
                }

                try {
                    // A full-size decode. Unlike in RequestCallback, this bitmap is not put into
                    // the memory cache.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(result.bytes, 0, result.bytes.length);
                    callback.onEnd(bitmap);
                    result.bytes = null;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    callback.onError(new AnhaoException(context, ExceptionType.OUT_OF_MEMORYE_RROR));
                }
            } else {
                callback.onEnd(null);
            }
        }

        /**
         * Only clears the in-flight mark. On this path, decoding happens in onEnd.
         */
        @Override
        public void responseData(String url, RequestResult result) {
            urls.remove(url);
        }

        @Override
        public void responseError(AnhaoException e) {
            urls.remove(url);
        }

        @Override
        public void validateError() {
            urls.remove(url);
        }

        @Override
        public void noNetworkError() {
            urls.remove(url);
        }
    }

    /**
     * The callback for progress-style loads: onStart comes before the work begins, followed by
     * onEnd with the bitmap or onError.
     */
    public interface BitmapLoadCallback {
        void onError(AnhaoException e);

        void onStart();

        void onEnd(Bitmap bitmap);
    }

    /**
     * Clears the in-flight URL on onError and onEnd, and passes onStart through unchanged.
     */
    private class BitmapLoadCallbackWrapper implements BitmapLoadCallback {
        private BitmapLoadCallback callback;
        private String url;

        public BitmapLoadCallbackWrapper(String url, BitmapLoadCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        public void onError(AnhaoException e) {
            urls.remove(url);
            callback.onError(e);
        }

        @Override
        public void onStart() {
            callback.onStart();
        }

        @Override
        public void onEnd(Bitmap bitmap) {
            urls.remove(url);
            callback.onEnd(bitmap);
        }
    }

    /**
     * The result of createBitmap. The bitmap is set only on a memory hit, and sessionId is -1
     * unless a network request was sent. Pass the sessionId to cancel or cancelProgress.
     */
    public class BitmapMeta {
        public long sessionId;
        public Bitmap bitmap;
    }
}
