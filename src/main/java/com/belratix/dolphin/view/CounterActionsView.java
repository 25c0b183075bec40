/*
 * A dialog offering actions on a counter cell: clear it through the board manager, keep the item,
 * or close. The layout comes from an overridable method, so a subclass can substitute its own
 * layout with the same ids. Keep and close only dismiss. Clear asks the shared BoardManager
 * instance to clear the cell given to the constructor, then dismisses. Callers may swap the header
 * image and both captions after construction.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;

public class CounterActionsView extends DialogView {

    private Cell cell;

    private ImageView headerView;
    private TextView clearTextView;
    private TextView keepTextView;

    public CounterActionsView(Context context, Cell cell) {
        super(context);
        // The cell is stored before the listeners are made, and the clear handler reads it later
        // through the outer instance.
        this.cell = cell; 
        LayoutInflater inflater = S8LayoutInflater.getInflater(context);        
        // The layout is resolved through getLayout, so a subclass's layout is used. It must still
        // hold every id looked up below, or the setOnClickListener calls fail on null.
        inflater.inflate(this.getLayout(), this, true);

        View v = findViewById(R.id.clear_counter_button);
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The counter is cleared before the dialog is dismissed.
                BoardManager.instance().clearCounter(CounterActionsView.this.cell);
                CounterActionsView.this.dismiss();
            }
        });

        v = findViewById(R.id.keep_item_button);
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {                
                CounterActionsView.this.dismiss();
            }
        });

        v = findViewById(R.id.close_button);
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CounterActionsView.this.dismiss();
            }
        });
        
        // These views are looked up so overrideHeader can change them later. A layout without them
        // leaves the fields null.
        this.headerView = (ImageView) this.findViewById(R.id.header_image);
        this.clearTextView = (TextView) this.findViewById(R.id.clear_text_view);
        this.keepTextView = (TextView) this.findViewById(R.id.keep_text_view);

    }

    protected int getLayout() {
        return R.layout.counter_actions_view;
    }
    
    /**
     * Only valid after construction, since it writes to views found at the end of the constructor.
     * The image id must be a drawable resource.
     */
    public void overrideHeader(int imageId, String clearText, String keepText){
    	S8Bitmap.setImageResource(this.headerView, imageId);
    	clearTextView.setText(clearText);
    	keepTextView.setText(keepText);
    }

}
