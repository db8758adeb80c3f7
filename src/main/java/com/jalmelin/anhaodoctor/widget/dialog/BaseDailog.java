package com.jalmelin.anhaodoctor.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalmelin.anhaodoctor.R;

/**
 * Base of the app's dialogs. It carries the id the activity created it under, so onCancel can tell
 * which dialog was cancelled.
 */
public class BaseDailog extends Dialog {

	private int id;

	public BaseDailog(Context context) {
		super(context, R.style.AnhaoDialog);
	}

	/**
	 * Sets the content and makes the window 85% of the screen width, e.g. 1080px → 918px; the
	 * height wraps the content.
	 */
	public void setDialogView(View view) {
		setContentView(view);
		int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85);
		getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
