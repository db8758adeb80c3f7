/*
 * Checked exception that holds a numeric code from ExceptionType and a message built once, at
 * construction, by ExceptionUtils from the given Context's string resources.
 */
package com.jalmelin.anhaodoctor.exception;

import android.content.Context;

public class AnhaoException extends Exception {

	private static final long serialVersionUID = -8435469804075430603L;
	
	private int exceptionId = 0;
	private String message = null;
	
	/**
	 * No extra argument is passed. Codes whose text needs one (unknown, business and missing-file
	 * errors) throw an index error here.
	 */
	public AnhaoException(Context context, int exceptionId){
		message = ExceptionUtils.getExceptionDescribe(context, exceptionId);
		this.exceptionId = exceptionId;
	}
	
	public AnhaoException(Context context, int exceptionId, String other) {
		message = ExceptionUtils.getExceptionDescribe(context, exceptionId, other);
		this.exceptionId = exceptionId;
	}
	
	public int getExceptionId(){
		return exceptionId;
	}
	
	@Override
	public String getMessage(){
		return message;
	}
}
