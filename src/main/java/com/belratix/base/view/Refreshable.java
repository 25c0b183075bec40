/*
 * Declares one no-argument refresh method for objects that can be told to update on demand.
 */
package com.belratix.base.view;

public interface Refreshable {
	public void refresh();
}
