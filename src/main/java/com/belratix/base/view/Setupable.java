/*
 * A contract for views that configure themselves from one arbitrary object.
 */
package com.belratix.base.view;

public interface Setupable {
	public void setup(Object object);
}
