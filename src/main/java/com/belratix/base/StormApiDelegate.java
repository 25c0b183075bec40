/*
 * Callback interface with one call before an API result and one after it.
 */
package com.belratix.base;

public interface StormApiDelegate {
	void willReceiveResult(StormHashMap result);

	void didReceiveResult(StormHashMap result);
}
