/*
 * Fills its area with one of four state panels (loading, no network, error, no data) from a single
 * inflated layout, or hides itself entirely. setMode records the state and shows the matching
 * panel. The view starts in MODE_NORMAL, so it stays hidden until a caller switches mode. The
 * retry buttons on the no-network and error panels both report to one ErrorViewEventListener.
 */
package com.jalmelin.anhaodoctor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;

public class ErrorView extends LinearLayout implements View.OnClickListener {
	public enum ErrorMode {
		MODE_NORMAL, MODE_LOADING, MODE_NO_NETWORK, MODE_ERROR, MODE_NO_DATA
	};

	private ErrorViewEventListener listener;

	private View loadView, noNetworkView, errorView, noDataiew;

	private Button noNetworkRetry, errorRetry;

	private TextView errorMsg;

	/**
	 * Last value passed to setMode and returned by getMode; init sets it to MODE_NORMAL.
	 */
	private ErrorMode mode;

	/**
	 * Each visible mode sets all four panels, so exactly one shows. MODE_NORMAL hides only this
	 * view and leaves the panels as they were, and the next visible mode resets them.
	 */
	public void setMode(ErrorMode mode, String... msg) {
		this.mode = mode;
		switch (mode) {
		case MODE_NORMAL:
			setVisibility(View.GONE);
			break;

		case MODE_LOADING:
			this.setVisibility(View.VISIBLE);
			this.loadView.setVisibility(View.VISIBLE);
			this.noNetworkView.setVisibility(View.GONE);
			this.errorView.setVisibility(View.GONE);
			this.noDataiew.setVisibility(View.GONE);
			break;

		case MODE_NO_NETWORK:
			this.setVisibility(View.VISIBLE);
			this.loadView.setVisibility(View.GONE);
			this.noNetworkView.setVisibility(View.VISIBLE);
			this.errorView.setVisibility(View.GONE);
			this.noDataiew.setVisibility(View.GONE);
			break;

		case MODE_ERROR:
			this.setVisibility(View.VISIBLE);
			this.loadView.setVisibility(View.GONE);
			this.noNetworkView.setVisibility(View.GONE);
			this.errorView.setVisibility(View.VISIBLE);
			// The message is optional: setMode(MODE_ERROR) with no text keeps whatever the error
			// panel last displayed.
			if(msg != null && msg.length > 0)
				this.errorMsg.setText(msg[0]);
			this.noDataiew.setVisibility(View.GONE);
			break;

		case MODE_NO_DATA:
			this.setVisibility(View.VISIBLE);
			this.loadView.setVisibility(View.GONE);
			this.noNetworkView.setVisibility(View.GONE);
			this.errorView.setVisibility(View.GONE);
			this.noDataiew.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	public ErrorView(Context context) {
		super(context);
		init(context);
	}

	public ErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Uses the view's own context, and the context argument is not read. The layout is
		// inflated without a parent, so addView supplies full width and height.
		View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_exception, null);

		loadView = root.findViewById(R.id.layout_exception_loading);
		noNetworkView = root.findViewById(R.id.layout_exception_no_network);
		errorView = root.findViewById(R.id.layout_exception_error);
		noDataiew = root.findViewById(R.id.layout_exception_no_data);

		noNetworkRetry = (Button) root.findViewById(R.id.layout_exception_no_network_retry);
		errorRetry = (Button) root.findViewById(R.id.layout_exception_error_retry);
		errorMsg = (TextView) root.findViewById(R.id.layout_exception_error_msg);

		noNetworkRetry.setOnClickListener(this);

		errorRetry.setOnClickListener(this);

		addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// Records the initial mode, so getMode never returns null and the view is hidden until a
		// state is chosen.
		setMode(ErrorMode.MODE_NORMAL);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			switch (v.getId()) {
			// Both retry buttons map to the same callback, so the listener can tell which panel
			// was showing only through getMode.
			case R.id.layout_exception_no_network_retry:
				listener.onRetryRequest();
				break;

			case R.id.layout_exception_error_retry:
				listener.onRetryRequest();
				break;

			default:
				break;
			}
		}

	}

	public ErrorMode getMode() {
		return mode;
	}

	public interface ErrorViewEventListener {
		void onRetryRequest();
	}

	/**
	 * Holds one listener, so a second call replaces the first.
	 */
	public void addErrorViewEventListener(ErrorViewEventListener listener) {
		this.listener = listener;
	}
}
