package com.jalmelin.anhaodoctor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

import com.jalmelin.anhaodoctor.cache.BitmapCreator;
import com.jalmelin.anhaodoctor.cache.BitmapCreator.BitmapMeta;
import com.jalmelin.anhaodoctor.exception.AnhaoException;

/**
 * An ImageView for full-screen pictures. Each new image is fitted to the view and centred; it can
 * then be zoomed by pinching or double tapping, and moved while zoomed. While zoomed the view
 * keeps the touch from the enclosing pager, except when the image edge is reached.
 */
public class ZoomImageView extends ImageView {

	/**
	 * Reports a load started by setImageBitmapUrl, always on the main thread.
	 */
	public interface ZoomImageViewCallback {
		void onError(AnhaoException e);

		void onStart();

		void onEnd();
	}

	/** Largest zoom, as a multiple of the fitted size. */
	private static final float MAX_ZOOM = 4f;
	/** Zoom a double tap goes to, as a multiple of the fitted size. */
	private static final float DOUBLE_TAP_ZOOM = 2f;

	private Handler handler = new Handler(Looper.getMainLooper());

	private Matrix matrix = new Matrix();
	private float[] values = new float[9];
	/** The scale at which the whole image fits the view. */
	private float fitScale = 1f;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private float lastX, lastY;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		gestureDetector = new GestureDetector(context, new DoubleTapListener());
	}

	/**
	 * Loads the full-size image at url. An image already in memory is shown at once and reported
	 * with onEnd only; otherwise the callback gets onStart, then onEnd or onError.
	 */
	public void setImageBitmapUrl(String url, final ZoomImageViewCallback callback) {
		BitmapMeta meta = BitmapCreator.getInstance(getContext().getApplicationContext()).createBitmap(url,
				new BitmapCreator.BitmapLoadCallback() {

					@Override
					public void onError(final AnhaoException e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onError(e);
							}
						});
					}

					@Override
					public void onStart() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onStart();
							}
						});
					}

					@Override
					public void onEnd(final Bitmap bitmap) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								setImageBitmap(bitmap);
								callback.onEnd();
							}
						});
					}
				});
		if (meta.bitmap != null) {
			setImageBitmap(meta.bitmap);
			callback.onEnd();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Scales the image to fit the view and centres it. Before the view has a size (also while the
	 * ImageView constructor sets a drawable) this waits for onSizeChanged.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		int vw = getWidth();
		int vh = getHeight();
		if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		fitScale = Math.min((float) vw / dw, (float) vh / dh);
		matrix.reset();
		matrix.postScale(fitScale, fitScale);
		matrix.postTranslate((vw - dw * fitScale) / 2, (vh - dh * fitScale) / 2);
		setImageMatrix(matrix);
	}

	private float getScale() {
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private boolean isZoomed() {
		return getScale() > fitScale * 1.01f;
	}

	private RectF getImageRect() {
		Drawable d = getDrawable();
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		return rect;
	}

	/**
	 * Keeps the image on screen: centred along a side where it is smaller than the view, and with
	 * no gap at the edges along a side where it is larger.
	 */
	private void fixTranslation() {
		RectF rect = getImageRect();
		int vw = getWidth();
		int vh = getHeight();
		float dx = 0, dy = 0;
		if (rect.width() <= vw) {
			dx = (vw - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < vw) {
			dx = vw - rect.right;
		}
		if (rect.height() <= vh) {
			dy = (vh - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < vh) {
			dy = vh - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
	}

	private void disallowParentIntercept(boolean disallow) {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(disallow);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);

		// The focus is the mean of the pointers that stay down, so a pan does not jump when a
		// finger is added or lifted.
		int action = event.getActionMasked();
		int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float sumX = 0, sumY = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skip) {
				sumX += event.getX(i);
				sumY += event.getY(i);
				count++;
			}
		}
		float x = count > 0 ? sumX / count : lastX;
		float y = count > 0 ? sumY / count : lastY;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			disallowParentIntercept(isZoomed());
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			disallowParentIntercept(true);
			break;

		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && isZoomed()) {
				float dx = x - lastX;
				RectF rect = getImageRect();
				// At the left or right edge a further drag that way goes to the pager.
				boolean atEdge = dx > 0 && rect.left >= 0 || dx < 0 && rect.right <= getWidth();
				disallowParentIntercept(!atEdge || event.getPointerCount() > 1);
				matrix.postTranslate(dx, y - lastY);
				fixTranslation();
				setImageMatrix(matrix);
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			disallowParentIntercept(false);
			break;
		}
		lastX = x;
		lastY = y;
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scale = getScale();
			float target = scale * detector.getScaleFactor();
			target = Math.max(fitScale, Math.min(target, fitScale * MAX_ZOOM));
			float factor = target / scale;
			matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			fixTranslation();
			setImageMatrix(matrix);
			return true;
		}
	}

	private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Zoomed out to the fitted size, or in to twice that size around the tapped point.
			if (isZoomed()) {
				fitImage();
			} else {
				matrix.postScale(DOUBLE_TAP_ZOOM, DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				fixTranslation();
				setImageMatrix(matrix);
			}
			return true;
		}
	}
}
