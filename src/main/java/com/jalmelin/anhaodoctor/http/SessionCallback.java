/*
 * Receives a session's outcome: a validation or connectivity error, a coded failure, or the
 * response data tagged with its action.
 */
package com.jalmelin.anhaodoctor.http;

import com.jalmelin.anhaodoctor.exception.AnhaoException;

public interface SessionCallback {

	public void validateError();
	
	public void noNetworkError();
	
	public void responseError(AnhaoException exception);
	
	public void responseData(String action, RequestResult data);
}
