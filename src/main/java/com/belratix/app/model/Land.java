/*
 * Ties the land model to its view: each request for a drive star returns a new
 * BackgroundSceneDriveStar bound to this land.
 */
package com.belratix.app.model;

import com.belratix.app.view.BackgroundSceneDriveStar;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

public class Land extends DriveModel {
	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new BackgroundSceneDriveStar(this);
	}
}
