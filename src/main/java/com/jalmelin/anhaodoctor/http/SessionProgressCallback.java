/*
 * Adds start, end and error notifications on top of SessionCallback for requests that report
 * progress, such as bitmap downloads.
 */
package com.jalmelin.anhaodoctor.http;

import com.jalmelin.anhaodoctor.exception.AnhaoException;

public interface SessionProgressCallback extends SessionCallback {

	public void onStart();
	
	public void onEnd(RequestResult result);
	
	public void onError(AnhaoException e);
}
