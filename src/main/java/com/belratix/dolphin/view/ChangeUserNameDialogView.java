/*
 * Shows a dialog for setting or changing the player's display name. When built it shows a free
 * note if the user has no name yet, and otherwise a paid panel with the gem cost from the app
 * constants. Submitting through the keyboard's Done action or the okay button checks that the text
 * is not empty, hides the keyboard, turns on the processing state and sends the name through
 * StormApi. The callback clears processing, shows the server's result dialog and, on success,
 * dismisses and refreshes the current activity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;

public class ChangeUserNameDialogView  extends DialogView {
    private EditText nameField;
    private View okayButton;
    private TextView freeView;
    private View paidView;
    private TextView gemCostView;
    
    public ChangeUserNameDialogView(Context context){
        // Builds the dialog with a null delegate.
        this(context, null);
    }

    public ChangeUserNameDialogView(Context context, final Delegate delegate){
        super(context);
        this.delegate = delegate;
        LayoutInflater inflater = S8LayoutInflater.getInflater(context);
        
        inflater.inflate(R.layout.change_user_name_dialog_view, this, true);
        
        nameField = (EditText)findViewById(R.id.nameField);
        okayButton = findViewById(R.id.okayButton);
        freeView = (TextView) findViewById(R.id.freeView);
        paidView = findViewById(R.id.paidView);
        gemCostView = (TextView) findViewById(R.id.gemCostView);
        
        // Checked only once at construction, so the free/paid panels do not change while the
        // dialog is open.
        if(needToSetUserName())
        {
            this.freeView.setVisibility(View.VISIBLE);
            this.paidView.setVisibility(View.INVISIBLE);
        }
        else
        {
            this.freeView.setVisibility(View.INVISIBLE);
            this.paidView.setVisibility(View.VISIBLE);
            // Shows the cost as plain digits, so a changeNameCost of 50 becomes "50".
            this.gemCostView.setText(new Integer(GameContext.instance().appConstants.changeNameCost).toString());
        }
        
        nameField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                
                // Only the Done action is consumed. Other actions return false and keep the
                // editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {                    
                    setUserName();
                    handled = true;                    
                }
                
                return handled;
            }
        });
        
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dismiss(); }
        });
        
        okayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { setUserName(); }
        });
        
        // Adjusts the field's padding for one specific device model string.
        if ("Kindle Fire".equals(Build.MODEL)) {
            nameField.setPadding(4, 1, 0, 2);
        }        
    }
    
    protected void setUserName(){
        // An empty field shows a failure message and sends no request; whitespace-only text passes
        // this check.
        if (nameField.getText() == null || nameField.getText().toString() == null || nameField.getText().toString().length() == 0){
            MessageDialogView.getViewWithFailureMessage(getContext(), getResources().getString(R.string.need_valid_name)).show();
        } else {                
            nameField.clearFocus();        
                                    
            // The keyboard is hidden before the request so the processing state and the result
            // dialog are not covered.
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
                                   
            ViewUtil.setProcessing(true);
            StormApi.instance().setUserName(nameField.getText().toString(), new StormApiRequestDelegate() { 
                @Override
                public void apiCalledWithResult(StormHashMap arguments) {
                    // Processing is cleared before the response is handled, so the result dialog
                    // is not shown under the busy state.
                    ViewUtil.setProcessing(false);
                    receiveSetUserNameResponse(arguments);
                }
            });
        }
    }
    
    public static boolean needToSetUserName(){
        UserInfo userInfo = GameContext.instance().userInfo;        
        // Returns true when the current user's name is null or empty, which selects the free
        // panel.
        return userInfo.name == null || userInfo.name.length() == 0;
    }
    
    protected void receiveSetUserNameResponse(StormHashMap arguments) {
        // The result dialog is shown for every response. On failure this dialog stays open so the
        // user can retry.
        DialogManager.instance().showDialog(getContext(), arguments);
                
        if (arguments.getBoolean("success")) {
            dismiss();
            // Refreshes the current activity so the new name is shown.
            AppBase.instance().currentActivity().refresh();
        }
    }

    public void dismiss(){
        // nameField is nulled below, so a second dismiss skips the keyboard step.
        super.dismiss();
        if (nameField != null){
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);            
            nameField = null;
        }
        
        okayButton = null;

        freeView = null;
        freeView = null;
        gemCostView = null;
    }
}
