package com.jalmelin.anhaodoctor.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

/**
 * A ScrollView with an elastic edge. Dragging on past the top or the bottom moves its child along
 * with the finger at half speed, and on release the child slides back into place.
 */
public class ReboundScrollView extends ScrollView {

	/** The child moves this fraction of the distance the finger moves past the edge. */
	private static final float MOVE_FACTOR = 0.5f;

	private static final int ANIM_TIME = 300;

	private View contentView;

	/** Where the child sits when nothing is pulled, taken at every layout. */
	private Rect originalRect = new Rect();

	private float startY;
	private boolean canPullDown;
	private boolean canPullUp;
	private boolean moved;

	public ReboundScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0) {
			contentView = getChildAt(0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (contentView != null) {
			originalRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(),
					contentView.getBottom());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (contentView == null) {
			return super.dispatchTouchEvent(ev);
		}

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			canPullDown = isCanPullDown();
			canPullUp = isCanPullUp();
			startY = ev.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			// Until an edge is reached the pull starts over from the current point.
			if (!canPullDown && !canPullUp) {
				startY = ev.getY();
				canPullDown = isCanPullDown();
				canPullUp = isCanPullUp();
				break;
			}
			int delta = (int) (ev.getY() - startY);
			// Only a move away from the reached edge stretches: down at the top, up at the bottom.
			if (delta > 0 && !canPullDown || delta < 0 && !canPullUp) {
				delta = 0;
			}
			int offset = (int) (delta * MOVE_FACTOR);
			contentView.layout(originalRect.left, originalRect.top + offset, originalRect.right,
					originalRect.bottom + offset);
			if (offset != 0) {
				moved = true;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (moved) {
				// Slides from where the child was left back to its place.
				TranslateAnimation anim = new TranslateAnimation(0, 0,
						contentView.getTop() - originalRect.top, 0);
				anim.setDuration(ANIM_TIME);
				contentView.startAnimation(anim);
				contentView.layout(originalRect.left, originalRect.top, originalRect.right,
						originalRect.bottom);
			}
			canPullDown = false;
			canPullUp = false;
			moved = false;
			break;
		}

		return super.dispatchTouchEvent(ev);
	}

	/** Scrolled to the top. */
	private boolean isCanPullDown() {
		return getScrollY() == 0;
	}

	/** Scrolled to the bottom, which a child shorter than the view always is. */
	private boolean isCanPullUp() {
		return contentView.getHeight() <= getHeight() + getScrollY();
	}
}
