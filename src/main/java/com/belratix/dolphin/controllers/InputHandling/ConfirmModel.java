/*
 * Holds one shared suggestion, made of a mode number and an optional cell, and refreshes the
 * associated view whenever either changes. Mode 0 means no suggestion and clears the cell, and
 * reset clears both.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Cell;
import com.belratix.app.view.ConfirmDriveStar;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

public class ConfirmModel extends DriveModel {
    private static ConfirmModel _instance = null;

    public Cell attachedCell = null;
    public int suggestedMode;
    
    public static ConfirmModel instance() {
        if(_instance==null) {
            _instance = new ConfirmModel();
        }
        return _instance;
    }
    
    public void removeSuggestion() {
        suggestedMode = 0;
        setAttachedCell(null);
        // Refreshes even when nothing changed, so the view may be refreshed twice after
        // setAttachedCell has already refreshed it.
        associatedView().refresh();
    }
    
    public int getSuggestedMode() {
        return suggestedMode;
    }
    
    public void setSuggestedMode(int suggestedMode) {
        // The tutorial is told before the equality check, so it sees every call, repeated values
        // included.
        if (TutorialParser.instance().isUserInTutorial()) {
            TutorialParser.instance().suggestedMode(suggestedMode);
        }
        if (this.suggestedMode != suggestedMode) {
            this.suggestedMode = suggestedMode;
            // A mode of zero also drops the attached cell.
            if (this.suggestedMode == 0) {
                setAttachedCell(null);
            }
            associatedView().refresh();
        }
    }
    
    public void setAttachedCell(Cell cell) {
        // Compares references, so passing the same cell again skips the refresh.
        if (attachedCell!=cell) {
            attachedCell = cell;
            associatedView().refresh();
        }
    }
    
    public Cell getAttachedCell() {
        return attachedCell;
    }
    
    // DriveModel methods
    public void reset() {
        removeSuggestion();
    }    
    
    // View methods
    @Override
    public DriveStar driveStarInstanceForThisModel() {
        // Builds a new star on every call.
        return new ConfirmDriveStar(this);
    }

}
