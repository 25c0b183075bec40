/*
 * Base of scene primitives. It holds the owning DriveStar, which ownerRelease and dealloc both
 * clear, and it declares deep copying and positioning for subclasses.
 */
package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Vertex;

public abstract class Primitive {
	public DriveStar owner;

	public Primitive(DriveStar owner) {
		this.owner = owner;
	}

	/** The owner lets go of this primitive. */
	public void ownerRelease() {
		owner = null;
	}

	public void dealloc() {
		owner = null;
	}

	public abstract Primitive deepCopy();

	public abstract void setPosition(Vertex position);

	public abstract void setPosition(float x, float y, float z);

	public abstract Vertex getPosition();
}
