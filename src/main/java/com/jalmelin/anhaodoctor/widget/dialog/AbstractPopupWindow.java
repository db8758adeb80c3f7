package com.jalmelin.anhaodoctor.widget.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.jalmelin.anhaodoctor.R;

/**
 * Base of the app's popups: full width, wrapped height, focusable, closed by an outside tap or
 * Back, and animated unless a subclass calls setAnim(false). Subclasses set the content view and
 * may replace any of these defaults.
 */
public abstract class AbstractPopupWindow extends PopupWindow {

	public AbstractPopupWindow(Context context) {
		super(context);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// Outside taps and Back dismiss a PopupWindow only when it has a background; color 0 is
		// fully transparent.
		setBackgroundDrawable(new ColorDrawable(0));
		setAnim(true);
	}

	/**
	 * false shows and hides the popup without any animation.
	 */
	public void setAnim(boolean anim) {
		setAnimationStyle(anim ? R.style.anim_activity : 0);
	}
}
