package com.jalmelin.anhaodoctor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.cache.BitmapCreator;
import com.jalmelin.anhaodoctor.cache.BitmapCreator.BitmapMeta;
import com.jalmelin.anhaodoctor.common.callback.AsyncLoadCallback;
import com.jalmelin.anhaodoctor.exception.AnhaoException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ImageView that shows the image at a URL, loaded and cached through BitmapCreator. The URL
 * being shown is kept as the view's tag: a result is applied only while the tag still holds its
 * URL, so a recycled list row never gets the image of the row it showed before. setTag(null) or
 * a new URL drops the pending result.
 */
public class SessionImageView extends ImageView {

	/** Results come on the network thread or the main thread; views are set on the main thread. */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Views waiting for a URL whose load another view started. BitmapCreator starts one load per
	 * URL and answers only the caller that started it, so the result is handed to these as well,
	 * e.g. to every row showing the same avatar. Touched on the main thread only.
	 */
	private static final Map<String, List<WeakReference<SessionImageView>>> waiting = new HashMap<String, List<WeakReference<SessionImageView>>>();

	public SessionImageView(Context context) {
		super(context);
	}

	public SessionImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the image as a thumbnail of about 200 px.
	 */
	public void setImageURL(String url) {
		if (start(url)) {
			show(url, getCreator().createBitmap(url, new LoadCallback(url, this)));
		}
	}

	/**
	 * Shows the image scaled to width pixels.
	 */
	public void setImageURL(int width, String url) {
		if (start(url)) {
			show(url, getCreator().createBitmap(width, url, new LoadCallback(url, this)));
		}
	}

	/**
	 * Shows the image as a thumbnail; with cached false it is not written to the disk cache.
	 */
	public void setImageURL(String url, boolean cached) {
		if (start(url)) {
			show(url, getCreator().createBitmap(cached, url, new LoadCallback(url, this)));
		}
	}

	private BitmapCreator getCreator() {
		return BitmapCreator.getInstance(getContext().getApplicationContext());
	}

	/**
	 * Marks the view as showing url. Returns false for a URL there is nothing to load for, which
	 * leaves the default image.
	 */
	private boolean start(String url) {
		if (TextUtils.isEmpty(url) || url.equals("null")) {
			setTag(null);
			setImageResource(R.drawable.default_image);
			return false;
		}
		setTag(url);
		return true;
	}

	private void show(String url, BitmapMeta meta) {
		if (meta.bitmap != null) {
			setImageBitmap(meta.bitmap);
		} else {
			// The default image stands until the load answers; if this URL is already loading for
			// another view, that load's answer comes here too.
			setImageResource(R.drawable.default_image);
			List<WeakReference<SessionImageView>> views = waiting.get(url);
			if (views == null) {
				views = new ArrayList<WeakReference<SessionImageView>>();
				waiting.put(url, views);
			}
			views.add(new WeakReference<SessionImageView>(this));
		}
	}

	/**
	 * Applies a finished load to the view that started it and to the views waiting for its URL, as
	 * far as they still show that URL. A null bitmap is a failed load and leaves the default image.
	 */
	private static void deliver(String url, SessionImageView starter, Bitmap bitmap) {
		List<SessionImageView> views = new ArrayList<SessionImageView>();
		views.add(starter);
		List<WeakReference<SessionImageView>> refs = waiting.remove(url);
		if (refs != null) {
			for (WeakReference<SessionImageView> ref : refs) {
				SessionImageView view = ref.get();
				if (view != null && !views.contains(view)) {
					views.add(view);
				}
			}
		}
		if (bitmap != null) {
			for (SessionImageView view : views) {
				if (url.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		}
	}

	private static class LoadCallback implements AsyncLoadCallback<Bitmap> {
		private String url;
		private SessionImageView starter;

		LoadCallback(String url, SessionImageView starter) {
			this.url = url;
			this.starter = starter;
		}

		@Override
		public void onLoadSuccess(final Bitmap bitmap) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					deliver(url, starter, bitmap);
				}
			});
		}

		/**
		 * The exception may be null: a disk file that fails to decode reports none.
		 */
		@Override
		public void onLoadFailure(AnhaoException e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					deliver(url, starter, null);
				}
			});
		}
	}
}
