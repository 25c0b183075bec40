/*
 * Switches input to cursor-drag mode when a drag happens while the cursor holds a phantom cell,
 * then lets the base handler process the drag in that mode.
 */
package com.belratix.app.controllers.InputHandling;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.controllers.InputHandling.GameInputHandlerBase;
import com.belratix.dolphin.drive.geometry.CGPoint;

public class GameInputHandler extends GameInputHandlerBase {

    @Override
    protected void dragged(CGPoint point1, CGPoint point2, boolean scrollScreen) {
        Cell cell = Cursor.instance().getAttachedCell();
        if(cell != null && cell.phantom) {
            inputMode = InputWrapper.InputModeDragCursor;
        }
        super.dragged(point1, point2, scrollScreen);
    }
}
