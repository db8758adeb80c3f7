package com.jalmelin.anhaodoctor.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;

/**
 * A spinner with one line of text, e.g. "loading". It keeps its content size rather than the
 * width setDialogView would give it.
 */
public class LoadingDialog extends BaseDailog {

	private TextView messageView;

	public LoadingDialog(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
		messageView = (TextView) view.findViewById(R.id.dialog_loading_message);
		setContentView(view);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}
}
