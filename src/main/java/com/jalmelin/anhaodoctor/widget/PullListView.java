package com.jalmelin.anhaodoctor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;

/**
 * A ListView that refreshes by pulling. Its first row is always the pull-down header, so the
 * positions an OnItemClickListener gets are one ahead of the adapter's data. Its last row is the
 * pull-up footer, shown only while appending is enabled. A pull released past the height of its
 * row calls onRefresh(true) at the top and onRefresh(false) at the bottom; no other refresh
 * starts until onRefreshComplete.
 */
public class PullListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh(boolean isTop);
	}

	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private static final int PULL_NONE = 0;
	private static final int PULL_HEADER = 1;
	private static final int PULL_FOOTER = 2;

	/** The finger moves this many pixels for each pixel a row stretches. */
	private static final int RATIO = 2;

	private OnRefreshListener listener;

	private View headerView;
	private ImageView headerArrow;
	private ProgressBar headerProgress;
	private TextView headerTips;
	private int headerHeight;

	private View footerView;
	private ImageView footerArrow;
	private ProgressBar footerProgress;
	private TextView footerTips;
	private int footerHeight;
	private int footerPaddingBottom;

	private String headerPullText, headerReleaseText, footerPullText, footerReleaseText, loadingText;

	private int headerState = DONE;
	private int footerState = DONE;
	private int pulling = PULL_NONE;
	private boolean refreshing;
	private boolean appendEnabled = true;

	private float startY;
	private float lastY;

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.PullListView);
		headerPullText = t.getString(R.styleable.PullListView_headerPullText);
		headerReleaseText = t.getString(R.styleable.PullListView_headerReleaseText);
		footerPullText = t.getString(R.styleable.PullListView_footerPullText);
		footerReleaseText = t.getString(R.styleable.PullListView_footerReleaseText);
		t.recycle();
		// Texts the layout does not give come from the string resources of the same names.
		if (headerPullText == null)
			headerPullText = context.getString(R.string.headerPullText);
		if (headerReleaseText == null)
			headerReleaseText = context.getString(R.string.headerReleaseText);
		if (footerPullText == null)
			footerPullText = context.getString(R.string.footerPullText);
		if (footerReleaseText == null)
			footerReleaseText = context.getString(R.string.footerReleaseText);
		loadingText = context.getString(R.string.loading_tip);

		LayoutInflater inflater = LayoutInflater.from(context);

		headerView = inflater.inflate(R.layout.listview_header, null);
		headerArrow = (ImageView) headerView.findViewById(R.id.head_arrowImageView);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.head_progressBar);
		headerTips = (TextView) headerView.findViewById(R.id.head_tipsTextView);
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		// The header starts hidden above the first item: a negative top padding of its own height.
		setHeaderPadding(-headerHeight);
		setHeaderState(DONE);
		// Not selectable, so a tap on it never reaches the item click listener.
		addHeaderView(headerView, null, false);

		footerView = inflater.inflate(R.layout.listview_footer, null);
		footerArrow = (ImageView) footerView.findViewById(R.id.foot_arrowImageView);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.foot_progressBar);
		footerTips = (TextView) footerView.findViewById(R.id.foot_tipsTextView);
		footerPaddingBottom = footerView.getPaddingBottom();
		measureView(footerView);
		footerHeight = footerView.getMeasuredHeight();
		setFooterState(DONE);
		// The footer sits in a wrapper row, so hiding it leaves a row of no height instead of a
		// gap.
		LinearLayout footerRow = new LinearLayout(context);
		footerRow.addView(footerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		addFooterView(footerRow, null, false);
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int heightSpec;
		if (p.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(widthSpec, heightSpec);
	}

	private void setHeaderPadding(int top) {
		headerView.setPadding(headerView.getPaddingLeft(), top, headerView.getPaddingRight(),
				headerView.getPaddingBottom());
	}

	private void setFooterPadding(int bottom) {
		footerView.setPadding(footerView.getPaddingLeft(), footerView.getPaddingTop(),
				footerView.getPaddingRight(), bottom);
	}

	private void setHeaderState(int state) {
		headerState = state;
		showState(state, headerArrow, headerProgress, headerTips, headerPullText, headerReleaseText);
	}

	private void setFooterState(int state) {
		footerState = state;
		showState(state, footerArrow, footerProgress, footerTips, footerPullText, footerReleaseText);
	}

	/** Shows a pull row's state: the arrow (turned round to release), or the progress while refreshing. */
	private void showState(int state, ImageView arrow, ProgressBar progress, TextView tips, String pullText,
			String releaseText) {
		switch (state) {
		case DONE:
		case PULL:
		case RELEASE:
			progress.setVisibility(View.GONE);
			arrow.setVisibility(View.VISIBLE);
			arrow.setRotation(state == RELEASE ? 180 : 0);
			tips.setText(state == RELEASE ? releaseText : pullText);
			break;

		case REFRESHING:
			arrow.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			tips.setText(loadingText);
			break;
		}
	}

	private boolean isAtTop() {
		View first = getChildAt(0);
		return getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= getListPaddingTop());
	}

	private boolean isAtBottom() {
		View last = getChildAt(getChildCount() - 1);
		return getLastVisiblePosition() == getCount() - 1
				&& (last == null || last.getBottom() <= getHeight() - getListPaddingBottom());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pulling = PULL_NONE;
			lastY = y;
			break;

		case MotionEvent.ACTION_MOVE:
			if (pulling == PULL_NONE && !refreshing) {
				if (y > lastY && isAtTop()) {
					pulling = PULL_HEADER;
					startY = y;
					cancelListTouch(ev);
				} else if (y < lastY && appendEnabled && isAtBottom()) {
					pulling = PULL_FOOTER;
					startY = y;
					cancelListTouch(ev);
				}
			}
			lastY = y;
			// Once a pull has begun it owns the rest of the gesture.
			if (pulling == PULL_HEADER) {
				int stretch = Math.max(0, (int) ((y - startY) / RATIO));
				setHeaderPadding(stretch - headerHeight);
				int state = stretch >= headerHeight ? RELEASE : PULL;
				if (state != headerState)
					setHeaderState(state);
				setSelection(0);
				return true;
			} else if (pulling == PULL_FOOTER) {
				int stretch = Math.max(0, (int) ((startY - y) / RATIO));
				setFooterPadding(footerPaddingBottom + stretch);
				int state = stretch >= footerHeight ? RELEASE : PULL;
				if (state != footerState)
					setFooterState(state);
				setSelection(getCount() - 1);
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling == PULL_HEADER) {
				pulling = PULL_NONE;
				if (headerState == RELEASE && listener != null) {
					refreshing = true;
					setHeaderPadding(0);
					setHeaderState(REFRESHING);
					listener.onRefresh(true);
				} else {
					setHeaderPadding(-headerHeight);
					setHeaderState(DONE);
				}
				return true;
			} else if (pulling == PULL_FOOTER) {
				pulling = PULL_NONE;
				setFooterPadding(footerPaddingBottom);
				if (footerState == RELEASE && listener != null) {
					refreshing = true;
					setFooterState(REFRESHING);
					listener.onRefresh(false);
				} else {
					setFooterState(DONE);
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Ends the list's own handling of the gesture, so the pull is not also taken as a tap or a
	 * long press on a row.
	 */
	private void cancelListTouch(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the header and the footer to idle, and allows the next pull.
	 */
	public void onRefreshComplete() {
		refreshing = false;
		setHeaderPadding(-headerHeight);
		setHeaderState(DONE);
		setFooterPadding(footerPaddingBottom);
		setFooterState(DONE);
	}

	/**
	 * false hides the footer and stops pulls at the bottom, e.g. after the last page; true shows
	 * it again.
	 */
	public void enableAppendData(boolean enable) {
		appendEnabled = enable;
		footerView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}
}
