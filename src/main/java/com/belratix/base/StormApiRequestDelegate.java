/*
 * Callback that receives the result map of an API request.
 */
package com.belratix.base;

public interface StormApiRequestDelegate {
	void apiCalledWithResult(StormHashMap result);
}
