/*
 * Lazily creates, caches and tears down one DriveStar view per model. Setting associatedViewDirty
 * makes the next associatedView() call deallocate the old view and build a fresh one through
 * driveStarInstanceForThisModel, which subclasses may override; each new view is refreshed once on
 * creation.
 */
package com.belratix.dolphin.drive;

public class DriveModel {
	
    public DriveStar associatedView() {
        if ((associatedView == null) || (associatedViewDirty == true)) {
            if (associatedView != null) {
                associatedView.dealloc();
                associatedView = null;
            }
            
            associatedView = driveStarInstanceForThisModel();
            
            associatedViewDirty = false;
            if (associatedView != null) {
                associatedView.refresh();
            }
        }
        return associatedView;
    }
    
    public void refreshView() {
        // A view that was just created here gets a second refresh.
        if (associatedView() != null) {
            associatedView.refresh();
        } else {
            associatedView();
        }
    }
    
    public void clearAssociatedView() {
        if (associatedView != null) {
            associatedView.clear();
            associatedView.dealloc();
            associatedView = null;
        }
    }
    
    public void dealloc() {
        clearAssociatedView();
    }
    
    public boolean associatedViewDirty = true;
    protected DriveStar associatedView = null;

    /**
     * Returning null leaves the model without a view, and associatedView() then tries again on
     * every call since the cached value stays null.
     */
    public DriveStar driveStarInstanceForThisModel() { return new DriveStar(this); }
    
}
