/*
 * Serializable am, pm and night slots, each with a matching open flag, all as strings.
 */
package com.jalmelin.anhaodoctor.domain;

import java.io.Serializable;

public class TimeQuantum implements Serializable{
	
	private static final long serialVersionUID = -1472747204072566084L;
	public String am;
	public String pm;
	public String night;
	public String am_open;
	public String pm_open;
	public String night_open;
}
