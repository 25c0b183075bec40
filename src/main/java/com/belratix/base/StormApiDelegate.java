package com.belratix.base;

// Told of every call result by StormApiBase, before and after the call's own delegate.
public interface StormApiDelegate {
	void willReceiveResult(StormHashMap result);

	void didReceiveResult(StormHashMap result);
}
