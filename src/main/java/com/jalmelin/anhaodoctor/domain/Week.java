/*
 * Serializable int values for the am, pm and night slots.
 */
package com.jalmelin.anhaodoctor.domain;

import java.io.Serializable;

public class Week implements Serializable{
	private static final long serialVersionUID = -8162609524175813359L;
	public int am;
	public int pm;
	public int night;
}
