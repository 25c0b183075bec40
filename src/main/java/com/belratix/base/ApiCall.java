/*
 * Holder for one API request: method, parameters, the delegate for the result, and a synchronous
 * flag, which the constructor leaves false.
 */
package com.belratix.base;

public class ApiCall {
	public String method;
	public StormHashMap parameters;
	public StormApiRequestDelegate delegate;
	public boolean synchronously;

	public ApiCall(String method, StormHashMap parameters, StormApiRequestDelegate delegate) {
		this.method = method;
		this.parameters = parameters;
		this.delegate = delegate;
	}
}
