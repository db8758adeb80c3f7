/*
 * Pairs a domain System notice with its unread count; toString prints both together.
 */
package com.jalmelin.anhaodoctor.domain;

public class SystemWrapper{
	public int missCount;
	public System system;
	
	@Override
	public String toString() {
		return "SystemWrapper [missCount=" + missCount + ", system=" + system
				+ "]";
	}

}
