/*
 * Builds a three-part header bar (left, title and right text views) from one inflated layout, and
 * offers setters keyed by the Component enum that forward to the matching view. The left view
 * starts visible and, when clicked, finishes the Activity given through setActivity. The right
 * view starts hidden, and the title may be preset from the CommonActivityHeader XML attribute.
 * Clicks on the title and right views reach onClick, which maps the view id back to a Component
 * and reports it to the single HeaderEventListener. Left clicks do the same once the listener is
 * installed with overwrite set.
 */
package com.jalmelin.anhaodoctor.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;

public class CommonActivityHeader extends LinearLayout implements View.OnClickListener {
	/**
	 * Single receiver of click events; while it is null, title and right clicks do nothing.
	 */
	private HeaderEventListener listener;

	/**
	 * Finished by the default left click handler, so setActivity must be called before that view
	 * can be clicked.
	 */
	private Activity activity;

	private TextView left, right, title;

	public enum Component {
		LEFT, TITLE, RIGHT
	}
	
	public interface HeaderEventListener {
		/**
		 * The calls in this class pass only the Component, so data is always an empty array here.
		 */
		void onEvent(Component c, String... data);
	}

	public CommonActivityHeader(Context context) {
		super(context);
		init(context, null);
	}

	public CommonActivityHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		String titleStr = null;

		if (attrs != null) {
			// Reads the custom title attribute when the header is declared in XML; index 0 is the
			// first attribute of the CommonActivityHeader styleable, and recycle returns the array
			// for reuse.
			TypedArray t = getResources().obtainAttributes(attrs, R.styleable.CommonActivityHeader);
			titleStr = t.getString(0);
			t.recycle();
		}

		// Inflated without a parent, so the layout's own root params are dropped; the addView call
		// below supplies full width and content height instead.
		View root = LayoutInflater.from(context).inflate(R.layout.layout_actvitiy_headline, null);

		left = (TextView) root.findViewById(R.id.layout_activity_headline_left);
		left.setVisibility(View.VISIBLE);
		// Default back behaviour; setOnHeaderClickedListener with overwrite true replaces this
		// handler, so a left click then reports LEFT instead of finishing.
		left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		right = (TextView) root.findViewById(R.id.layout_activity_headline_right);
		// Stays hidden until a caller shows it, for example with setVisibility(Component.RIGHT,
		// View.VISIBLE).
		right.setVisibility(View.GONE);
		right.setOnClickListener(this);

		title = (TextView) root.findViewById(R.id.layout_activity_headline_title);
		if (titleStr != null)
			title.setText(titleStr);

		title.setVisibility(View.VISIBLE);
		title.setOnClickListener(this);

		addView(root, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onClick(View v) {
		// Views are matched by id, so the left case fires only after overwrite has routed left
		// clicks here.
		if (listener != null)
			switch (v.getId()) {
			case R.id.layout_activity_headline_left:
				listener.onEvent(Component.LEFT);
				break;

			case R.id.layout_activity_headline_title:
				listener.onEvent(Component.TITLE);
				break;

			case R.id.layout_activity_headline_right:
				listener.onEvent(Component.RIGHT);
				break;

			default:
				break;
			}
	}

	/**
	 * Returns the child view itself, so callers can change anything the setters below don't cover;
	 * every enum value has a case, so the default branch is not reached.
	 */
	public View getView(Component c) {
		View view;
		switch (c) {
		case LEFT:
			view = left;
			break;

		case TITLE:
			view = title;
			break;

		case RIGHT:
			view = right;
			break;

		default:
			view = null;
			break;
		}

		return view;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setText(Component c, String text) {
		switch (c) {
		case LEFT:
			left.setText(text);
			break;

		case TITLE:
			title.setText(text);
			break;

		case RIGHT:
			right.setText(text);
			break;

		default:
			break;
		}
	}

	public void setText(Component c, int resid) {
		switch (c) {
		case LEFT:
			left.setText(resid);
			break;

		case TITLE:
			title.setText(resid);
			break;

		case RIGHT:
			right.setText(resid);
			break;

		default:
			break;
		}
	}

	public void setEnabled(Component c, boolean enabled) {
		switch (c) {
		case LEFT:
			left.setEnabled(enabled);
			break;

		case TITLE:
			title.setEnabled(enabled);
			break;

		case RIGHT:
			right.setEnabled(enabled);
			break;

		default:
			break;
		}
	}

	// 设置背景图片
	public void setImage(Component c, Drawable drawable) {
		// Replaces the whole background of the chosen view, including any the layout gave it.
		switch (c) {
		case LEFT:
			left.setBackgroundDrawable(drawable);
			break;

		case TITLE:
			title.setBackgroundDrawable(drawable);
			break;

		case RIGHT:
			right.setBackgroundDrawable(drawable);
			break;

		default:
			break;
		}
	}

	// 设置背景图片
	public void setImage(Component c, int resid) {
		switch (c) {
		case LEFT:
			left.setBackgroundResource(resid);
			break;

		case TITLE:
			title.setBackgroundResource(resid);
			break;

		case RIGHT:
			right.setBackgroundResource(resid);
			break;

		default:
			break;
		}
	}

	// 设置右侧图片
	public void setDrawRight(Component c, int resid) {
		// Passing 0 for the other slots clears any left, top or bottom drawable; the resource is
		// drawn at its intrinsic size, and resid 0 removes the right one as well.
		switch (c) {
		case LEFT:
			left.setCompoundDrawablesWithIntrinsicBounds(0, 0, resid, 0);
			break;

		case TITLE:
			title.setCompoundDrawablesWithIntrinsicBounds(0, 0, resid, 0);
			break;

		case RIGHT:
			right.setCompoundDrawablesWithIntrinsicBounds(0, 0, resid, 0);
			break;

		default:
			break;
		}
	}
	
	// 设置右侧图片
	public void setDrawRight(Component c, Drawable drawableRight) {
		// Set the Drawables (if any) to appear to the right of the text.
		switch (c) {
		// Unlike the resource overload, setCompoundDrawables draws the drawable with whatever
		// bounds the caller already set on it; null clears the right slot.
		case LEFT:
			left.setCompoundDrawables(null, null, drawableRight, null);
			break;

		case TITLE:
			title.setCompoundDrawables(null, null, drawableRight, null);
			break;

		case RIGHT:
			right.setCompoundDrawables(null, null, drawableRight, null);
			break;

		default:
			break;
		}
	}
	
	public void setAllEnabled(boolean enabled) {
		left.setEnabled(enabled);
		right.setEnabled(enabled);
		title.setEnabled(enabled);
	}

	/**
	 * v takes View.VISIBLE, INVISIBLE or GONE; this overloads View.setVisibility rather than
	 * overriding it, so the single-argument form still hides the whole header.
	 */
	public void setVisibility(Component c, int v) {
		switch (c) {
		case LEFT:
			left.setVisibility(v);
			break;

		case TITLE:
			title.setVisibility(v);
			break;

		case RIGHT:
			right.setVisibility(v);
			break;

		default:
			break;
		}
	}

	/**
	 * Stores the tag on the child view; the header's own View tag is a separate slot.
	 */
	public void setTag(Component c, Object tag) {
		switch (c) {
		case LEFT:
			left.setTag(tag);
			break;

		case TITLE:
			title.setTag(tag);
			break;

		case RIGHT:
			right.setTag(tag);
			break;

		default:
			break;
		}
	}

	public Object getTag(Component c) {
		Object tag = null;
		switch (c) {
		case LEFT:
			tag = left.getTag();
			break;

		case TITLE:
			tag = title.getTag();
			break;

		case RIGHT:
			tag = right.getTag();
			break;

		default:
			break;
		}

		return tag;
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setTitle(int resid) {
		title.setText(resid);
	}

	/**
	 * Acts only on the three children, and the header container keeps its own visibility.
	 */
	public void setAllVisibility(int v) {
		left.setVisibility(v);
		right.setVisibility(v);
		title.setVisibility(v);
	}

	/**
	 * 设置顶部按钮是否可以点击
	 */
	public void setHeaderClickable(Component c, boolean clickable){
		// A non-clickable view stops delivering clicks, but a later setOnHeaderClickedListener
		// with overwrite makes the left view clickable again, since setOnClickListener does that.
		switch (c) {
		case LEFT:
			left.setClickable(clickable);
			break;

		case TITLE:
			title.setClickable(clickable);
			break;

		case RIGHT:
			right.setClickable(clickable);
			break;

		default:
			break;
		}
	}
	
	public void setOnHeaderClickedListener(HeaderEventListener listener) {
		// Keeps the finish-on-click behaviour of the left view.
		setOnHeaderClickedListener(listener, false);
	}

	public void setOnHeaderClickedListener(HeaderEventListener listener, boolean overwrite) {
		// Replaces any earlier listener; passing null silences title and right events, and also
		// left events if overwrite is set.
		this.listener = listener;

		if (overwrite) {
			left.setOnClickListener(this);
		}
	}
}
