/*
 * Interface for objects that free their resources through an explicit dealloc call.
 */
package com.belratix.base;

public interface Deallocable {
	void dealloc();
}
