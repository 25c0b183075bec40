/*
 * Drive model for a tutorial arrow that holds its animation type, position and visibility. Each
 * setter also sets the inherited associatedViewDirty flag.
 */
package com.belratix.dolphin.model;

import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;

public class TutorialArrowModel extends DriveModel {
	public enum AnimationType {
		BOUNCE_ANIMATION,
		FLASH_ANIMATION
	}

	private AnimationType animationType;
	private Vertex position;
	/**
	 * Starts hidden and stays so until setHidden(false) is called.
	 */
	private boolean hidden = true;

	public TutorialArrowModel(AnimationType animationType) {
		this.animationType = animationType;
	}

	public void setPosition(Vertex position) {
		this.position = position;
		associatedViewDirty = true;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		associatedViewDirty = true;
	}
}
