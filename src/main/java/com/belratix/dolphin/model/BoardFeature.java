/*
 * Board feature kinds and the prepare, refresh and clear-view calls.
 */
package com.belratix.dolphin.model;

public interface BoardFeature {
	public enum FeatureType {
		WALL_FEATURE_TYPE,
		GROUND_FEATURE_TYPE
	}

	void prepare();

	void refreshView();

	void clearAssociatedView();
}
