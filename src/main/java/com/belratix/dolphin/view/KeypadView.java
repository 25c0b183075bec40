/*
 * Builds a numeric keypad that keeps a non-negative long amount and shows it formatted in a text
 * field. Digit buttons append to the amount, the delete button drops its last digit, and each of
 * those changes notifies every registered listener with the new amount. setAmount and reset change
 * the value without notifying listeners.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class KeypadView extends FrameLayout {
    public long amount;					//Current amount in keypad
    /**
     * Presses that would push the amount above this value are ignored.
     */
    public long maxAllowed = 100000000000000L; 		//Max amount allowed; larger inputs are ignored
    protected TextView amountTextField;

    public interface KeypadValueChangedListener {
        public void onValueChanged(long amount);
    }

    /**
     * Listeners are called in the order they were added.
     */
    protected List<KeypadValueChangedListener> valueChangeListeners = new ArrayList<KeypadValueChangedListener>();

    public KeypadView (Context context) {
        super(context);
        init();
    }

    public KeypadView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void addValueChangeListener(KeypadValueChangedListener listener) {
        valueChangeListeners.add(listener);
    }
    
    protected void notifyValueChangeListener() {
    	for(KeypadValueChangedListener listener: valueChangeListeners) {
    		listener.onValueChanged(this.amount);
    	}
    }

    protected void init() {
        LayoutInflater li = S8LayoutInflater.getInflater(getContext());
        li.inflate(ResourceHelper.getLayout("keypad_view"), this, true);
                       
        amountTextField = (TextView) findViewById(R.id.amount_text_field);
        
        // The ten digit buttons plus a double-zero button, all sharing one click handler that
        // reads each button's tag.
        int[] keys = {
        		ResourceHelper.getId("button0"),
        		ResourceHelper.getId("button1"),
                ResourceHelper.getId("button2"),
                ResourceHelper.getId("button3"),
                ResourceHelper.getId("button4"),
                ResourceHelper.getId("button5"),
                ResourceHelper.getId("button6"),
                ResourceHelper.getId("button7"),
                ResourceHelper.getId("button8"),
                ResourceHelper.getId("button9"),
                ResourceHelper.getId("button00")
        };
        
        View.OnClickListener numKeyPressListener = new View.OnClickListener() {
			public void onClick(View v) {
				numberButtonPressed(v);
			}
		};
        
        for(int key : keys) {
        	findViewById(key).setOnClickListener(numKeyPressListener);
        }
        
        findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteButtonPressed(v);
			}
		});
    }
    
    public void setAmount(long newAmount) {
        // Negative values are clamped to 0, and listeners are not notified.
        this.amount = newAmount < 0 ? 0 : newAmount;
        this.amountTextField.setText(StringUtil.stringWithAmount(this.amount));    
    }
    
    public void numberButtonPressed(View button) {
    	// The button's tag is parsed as its digit; a tag of 10 or more is treated as appending two
    	// zeros.
    	int digit = Integer.valueOf(button.getTag().toString());
    	// While the amount is 0, only digits 1 to 9 are accepted, so zero and double-zero cannot
    	// make leading zeros.
    	if (this.amount > 0 || (digit > 0 && digit < 10)) {
            long nextAmount = this.amount;		            
            nextAmount *= 10;
            if (digit < 10) {
                nextAmount += digit;
            } else {
                // Two zeros are appended: 12 becomes 120, then 1200.
                nextAmount *= 10;
            }	
            // A result above maxAllowed or below zero is dropped, leaving the amount, text and
            // listeners unchanged.
            if (nextAmount <= this.maxAllowed && nextAmount >= 0) {                    
                this.amount = nextAmount;
                this.amountTextField.setText(StringUtil.stringWithAmount(this.amount));                            
                this.notifyValueChangeListener();
            }		    
    	}
    }

    public void deleteButtonPressed(View button) {
        // Integer division drops the last digit (125 becomes 12); at 0 it stays 0, but listeners
        // are still notified.
        this.amount /= 10;
        this.amountTextField.setText(StringUtil.stringWithAmount(this.amount));
        this.notifyValueChangeListener();
    }

    public void reset() {
        this.amount = 0;
        // Writes "0" directly and sends no listener notification.
        this.amountTextField.setText("0");
    }
}
