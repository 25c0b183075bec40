/*
 * StormHashMap that refuses writes: put, putAll, remove and clear each throw
 * UnsupportedOperationException. Every other StormHashMap method is inherited unchanged.
 */
package com.belratix.base;

import java.util.Map;

public class ImmutableStormHashMap extends StormHashMap {

	private static final long serialVersionUID = 4125765318279425321L;

	@Override
	public Object put(String key, Object value) {
		throw new UnsupportedOperationException("immutable map");
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> map) {
		throw new UnsupportedOperationException("immutable map");
	}

	@Override
	public Object remove(Object key) {
		throw new UnsupportedOperationException("immutable map");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("immutable map");
	}
}
