/*
 * A dialog asking whether to undo an action. The undo button reports the choice to the delegate
 * and then dismisses, while the keep button only dismisses. dismiss is overridden to play the tap
 * sound, and both buttons close through it.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;

public class ConfirmUndoDialogView extends DialogView {
    /**
     * Kept apart from the inherited delegate field, which the constructor also sets, so undoTapped
     * can call undoWasConfirmed without a cast.
     */
    public UndoActionDelegate undoActionDelegate;

    private TextView textLabel;
    private ImageButton undoButton;
    private ImageButton keepButton;
    
    public ConfirmUndoDialogView(Context context, UndoActionDelegate undoActionDelegate) {
        super(context);
        this.undoActionDelegate = undoActionDelegate;
        this.delegate = undoActionDelegate;
        
        LayoutInflater inflater = S8LayoutInflater.getInflater(context);
        inflater.inflate(ResourceHelper.getLayout("confirm_undo_dialog_view"), this, true);
        
        textLabel = (TextView)findViewById(ResourceHelper.getId("text_label"));
        undoButton = (ImageButton)findViewById(ResourceHelper.getId("undo_button"));
        undoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                undoTapped(v);
            }
        });
        keepButton = (ImageButton)findViewById(ResourceHelper.getId("keep_button"));
        keepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });   
    }
    
    public static ConfirmUndoDialogView dialogWithDelegate(Context context, UndoActionDelegate delegate) {
        return new ConfirmUndoDialogView(context, delegate);
    }
    
    /**
     * Works like the two-argument factory but also sets the label text, which is done after
     * construction because the label exists only once the layout is inflated.
     */
    public static ConfirmUndoDialogView dialogWithDelegate(Context context, UndoActionDelegate delegate, String text) {
        ConfirmUndoDialogView dialog = new ConfirmUndoDialogView(context, delegate);
        dialog.setText(text);
        return dialog;
    }
    
    /**
     * The delegate is told before the dialog closes.
     */
    public void undoTapped(View sender) {
    	undoActionDelegate.undoWasConfirmed(this);
        AppBase.instance().playTapSound();
        this.dismiss();
    }
    
    @Override
    public void dismiss() {
        AppBase.instance().playTapSound();
        super.dismiss();
    }

    public void setText(String text) {
        textLabel.setText(text);
    }
}
