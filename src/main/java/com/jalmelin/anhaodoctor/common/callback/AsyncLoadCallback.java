/*
 * Receives an asynchronous load's outcome: typed data on success, an AnhaoException on failure.
 */
package com.jalmelin.anhaodoctor.common.callback;

import com.jalmelin.anhaodoctor.exception.AnhaoException;

public interface AsyncLoadCallback<T>
{
    void onLoadSuccess(T data);

    void onLoadFailure(AnhaoException exception);
}
