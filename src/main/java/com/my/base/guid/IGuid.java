/*
 * Contract for a device identifier: init prepares it, and getGuid returns it.
 */
package com.my.base.guid;

public interface IGuid {
	public void init();
	public String getGuid();
}
