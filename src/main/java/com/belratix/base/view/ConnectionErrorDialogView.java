/*
 * Builds a dialog that reports a connection error. The constructor inflates a layout looked up by
 * name, finds its main and hidden buttons, and wires their clicks. The main button dismisses the
 * dialog and starts a new login through the application object stored in ConfigManager under
 * "AppBase". The hidden image button shows the stored message as a toast. getView creates the
 * dialog and sets its message in one call.
 */
package com.belratix.base.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.ViewUtil;

public class ConnectionErrorDialogView extends DialogView {
	protected Button mainButton;
	protected ImageView hiddenButton;
	protected String message;
  
	public ConnectionErrorDialogView(Context context) {
		super(context);
		
		LayoutInflater inflater = S8LayoutInflater.getInflater(context);
		// Inflated without a parent, then attached to this dialog by addView at the end of the
		// constructor.
		View innerView = inflater.inflate(ResourceHelper.getLayout("connection_error_dialog_view"), null, false);
		
		mainButton = (Button) innerView.findViewById(ResourceHelper.getId("main_button"));
		hiddenButton = (ImageView) innerView.findViewById(ResourceHelper.getId("hidden_button"));
		
		mainButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				tryAgain();
			}
		});
		
		hiddenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				hiddenButtonPressed();
			}
		});
		
		addView(innerView);
	}
	
	public void init(String message) {
		// Until this runs, message is null and the hidden button toasts null.
		this.message = message;
	}
	
	/**
	 * The dialog is dismissed before the login starts, and the processing indicator is switched on
	 * only if the game activity reports it is initialized.
	 */
	public void tryAgain() {
		this.dismiss();
		
	    RootAppBase applicationBase = (RootAppBase) ConfigManager.instance().getValue("AppBase");
	    applicationBase.login();
	    
	    if(CallCenter.getGameActivity().isInitialized())
	    	ViewUtil.setProcessing(true);
	}
	
	public void hiddenButtonPressed() {
		RootAppBase.toast(message);
	}
	
	public static ConnectionErrorDialogView getView(Context context, String message) {		
		ConnectionErrorDialogView dialogView = new ConnectionErrorDialogView(context);
		dialogView.init(message);
		
		return dialogView;
	}

}
