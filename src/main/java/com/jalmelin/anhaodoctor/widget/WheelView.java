package com.jalmelin.anhaodoctor.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.widget.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel. It shows visibleItems rows of the adapter with the current item in the
 * middle, under the wheel_val highlight. Dragging or flinging turns the wheel; when it comes to
 * rest it settles on the nearest item and tells the scrolling listeners.
 */
public class WheelView extends View {

	/**
	 * Told when the user starts turning the wheel and when it has settled on an item.
	 */
	public interface OnWheelScrollListener {
		void onScrollingStarted(WheelView wheel);

		void onScrollingFinished(WheelView wheel);
	}

	private static final int DEFAULT_VISIBLE_ITEMS = 5;

	/** Delay between animation steps, in ms. */
	private static final int FRAME_DELAY = 10;

	/** Duration of the settle onto the nearest item, in ms. */
	private static final int JUSTIFY_DURATION = 300;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;

	/** Rows built around the current item, drawn shifted by scrollingOffset. */
	private LinearLayout itemsLayout;
	/** Adapter position of the first row in itemsLayout. */
	private int firstItem;
	private int itemHeight = 0;

	/** How far the rows are moved down from rest, in pixels; under one item once settled. */
	private int scrollingOffset;
	private boolean isScrolling;
	private boolean justifying;

	private Drawable centerDrawable;

	private GestureDetector gestureDetector;
	private Scroller scroller;
	private int lastScrollY;
	private float lastTouchY;
	private Handler handler = new Handler();

	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuildItems();
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			rebuildItems();
			requestLayout();
			invalidate();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		centerDrawable = context.getResources().getDrawable(R.drawable.wheel_val);
		scroller = new Scroller(context, new DecelerateInterpolator());
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastScrollY = 0;
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				startAnimation(false);
				return true;
			}
		});
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		rebuildItems();
		requestLayout();
		invalidate();
	}

	/**
	 * Replaces the adapter. The current item is kept when the new adapter has it, otherwise it
	 * becomes the new last item.
	 */
	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		stopScrolling();
		int count = getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		itemHeight = 0;
		rebuildItems();
		requestLayout();
		invalidate();
	}

	/**
	 * Moves to item index at once. An index outside the adapter is ignored.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (index < 0 || index >= count) {
			return;
		}
		stopScrolling();
		if (index != currentItem) {
			currentItem = index;
			rebuildItems();
			invalidate();
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	/**
	 * Fills itemsLayout with the rows from one above the top visible row to one below the bottom
	 * one. Rows outside the adapter are its empty items, where it has them.
	 */
	private void rebuildItems() {
		itemsLayout.removeAllViews();
		if (viewAdapter == null) {
			return;
		}
		int half = visibleItems / 2 + 1;
		firstItem = currentItem;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			View view;
			if (i >= 0 && i < getItemsCount()) {
				view = viewAdapter.getItem(i, null, itemsLayout);
			} else {
				view = viewAdapter.getEmptyItem(i, null, itemsLayout);
			}
			// An adapter may give no empty items, so the rows start at the first position given.
			if (view != null) {
				if (itemsLayout.getChildCount() == 0) {
					firstItem = i;
				}
				itemsLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		if (getWidth() > 0) {
			layoutItems(getWidth());
		}
	}

	private void layoutItems(int width) {
		itemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		itemsLayout.layout(0, 0, width, itemsLayout.getMeasuredHeight());
	}

	private int getItemHeight() {
		if (itemHeight == 0 && itemsLayout.getChildCount() > 0) {
			itemHeight = itemsLayout.getChildAt(0).getMeasuredHeight();
		}
		if (itemHeight == 0) {
			// No row has been measured yet: share the view's height.
			return getHeight() > 0 ? Math.max(1, getHeight() / visibleItems) : 1;
		}
		return itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		rebuildItems();

		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			itemsLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			width = Math.max(itemsLayout.getMeasuredWidth(), getSuggestedMinimumWidth());
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}
		layoutItems(width);
		itemHeight = 0;

		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height = Math.max(getItemHeight() * visibleItems, getSuggestedMinimumHeight());
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutItems(w);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewAdapter == null || getItemsCount() == 0) {
			return;
		}
		int h = getItemHeight();
		int centerTop = (getHeight() - h) / 2;

		// The current row's top goes to centerTop, moved by the scrolling offset.
		canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight());
		canvas.translate(0, centerTop - (currentItem - firstItem) * h + scrollingOffset);
		itemsLayout.draw(canvas);
		canvas.restore();

		centerDrawable.setBounds(0, centerTop, getWidth(), centerTop + h);
		centerDrawable.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null || getItemsCount() == 0) {
			return true;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			scroller.forceFinished(true);
			handler.removeCallbacks(animationStep);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			int delta = (int) (event.getY() - lastTouchY);
			if (delta != 0) {
				startScrolling();
				doScroll(delta);
				lastTouchY = event.getY();
			}
			break;
		}

		// A fast release starts a fling here.
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// A release without a fling settles on the nearest item.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
			justify();
		}
		return true;
	}

	private void startScrolling() {
		if (!isScrolling) {
			isScrolling = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (isScrolling) {
			isScrolling = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	/**
	 * Ends any drag, fling or settle at once, leaving the current item in place.
	 */
	private void stopScrolling() {
		scroller.forceFinished(true);
		handler.removeCallbacks(animationStep);
		justifying = false;
		isScrolling = false;
		scrollingOffset = 0;
	}

	/**
	 * Moves the rows by delta pixels (down for positive). Whole items moved past the middle change
	 * the current item; at the first and last item the wheel stops within one item.
	 */
	private void doScroll(int delta) {
		int h = getItemHeight();
		int count = getItemsCount();
		scrollingOffset += delta;

		int shift = Math.round((float) scrollingOffset / h);
		int pos = currentItem - shift;
		if (pos < 0) {
			pos = 0;
		} else if (pos > count - 1) {
			pos = count - 1;
		}
		shift = currentItem - pos;
		if (shift != 0) {
			currentItem = pos;
			scrollingOffset -= shift * h;
			rebuildItems();
		}

		if (currentItem == 0 && scrollingOffset > h || currentItem == count - 1 && scrollingOffset < -h) {
			scrollingOffset = scrollingOffset > 0 ? h : -h;
			// A fling past an end has nothing more to show.
			scroller.forceFinished(true);
		}
		invalidate();
	}

	/**
	 * Animates the rows back onto the current item, then reports the end of scrolling.
	 */
	private void justify() {
		if (scrollingOffset == 0) {
			justifying = false;
			finishScrolling();
			return;
		}
		lastScrollY = 0;
		justifying = true;
		scroller.startScroll(0, 0, 0, -scrollingOffset, JUSTIFY_DURATION);
		startAnimation(true);
	}

	private void startAnimation(boolean justify) {
		justifying = justify;
		handler.removeCallbacks(animationStep);
		handler.postDelayed(animationStep, FRAME_DELAY);
	}

	/** One step of a fling or a settle. */
	private Runnable animationStep = new Runnable() {
		@Override
		public void run() {
			boolean running = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			if (running && !scroller.isFinished()) {
				handler.postDelayed(this, FRAME_DELAY);
			} else if (justifying) {
				justifying = false;
				if (scrollingOffset != 0) {
					scrollingOffset = 0;
					invalidate();
				}
				finishScrolling();
			} else {
				justify();
			}
		}
	};
}
