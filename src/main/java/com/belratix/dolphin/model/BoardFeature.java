package com.belratix.dolphin.model;

// A part of a board that is not a cell (walls, ground tiles); the board keeps one of each type.
public interface BoardFeature {
	public enum FeatureType {
		WALL_FEATURE_TYPE,
		GROUND_FEATURE_TYPE
	}

	void prepare();

	void refreshView();

	void clearAssociatedView();
}
