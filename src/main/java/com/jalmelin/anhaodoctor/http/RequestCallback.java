/*
 * Success and failure callback pair. Success data is untyped, so receivers must cast it.
 */
package com.jalmelin.anhaodoctor.http;

import com.jalmelin.anhaodoctor.exception.AnhaoException;

public interface RequestCallback {

	public void onRequestSuccess(Object data);
	
	public void onRequestFailure(AnhaoException exception);
}
