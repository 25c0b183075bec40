/*
 * Shows a redeem-offer dialog with a header image, a description, an offer title and offer text, a
 * main button and a close button. Both getView factories build the view and then call an init
 * overload, fed either by separate arguments or by a StormHashMap with matching keys. The main
 * button dismisses at once when no action is set. Otherwise it passes the action name to
 * DialogManager and closes only if the action was handled.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.utilities.DialogManager;

public class RedeemDialogView  extends DialogView {
    protected ImageView headerImageView;
    protected TextView descriptionLabel;
    protected TextView offerTitleLabel;
    protected TextView offerDescriptionLabel;
    protected Button mainButton;
    protected ImageButton closeButton;
       
    protected String action;
    
    public RedeemDialogView(Context context) 
    {
		super(context);
		LayoutInflater inflater = S8LayoutInflater.getInflater(context);
		// Inflated without a parent and added as a child at the end of the constructor, after its
		// listeners are attached.
		View view = inflater.inflate(R.layout.redeem_dialog_view,null,false);
		
        headerImageView = (ImageView) view.findViewById(R.id.header_image);
        descriptionLabel = (TextView) view.findViewById(R.id.description_label);
        offerTitleLabel = (TextView) view.findViewById(R.id.offer_title_label);
        offerDescriptionLabel = (TextView) view.findViewById(R.id.offer_description_label);
        mainButton = (Button) view.findViewById(R.id.main_button);
        
        closeButton = (ImageButton) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
		mainButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	mainButtonClicked();    			
			}
		});
	
	this.addView(view);
    }
    
    /**
     * Resolves the header image from its file name to a resource id, fills the labels and stores
     * the action for mainButtonClicked.
     */
    protected void init(String headerImageFileName,String description,String offerTitle,String offerDescription,int mainButtonImage,String action)
    {
        int headerResourceId = ImageUtil.getResourceIdByName(this.getContext(), headerImageFileName);
        S8Bitmap.setImageResource(headerImageView, headerResourceId);
        
    	descriptionLabel.setText(description);
    	offerTitleLabel.setText(offerTitle);
    	offerDescriptionLabel.setText(offerDescription);

		// Zero keeps the layout's text button; any other value becomes the button's background,
		// and the text is cleared so it does not draw over the image.
		if(mainButtonImage != 0)
		{
			S8Bitmap.setBackgroundResource(mainButton, mainButtonImage);
			mainButton.setText("");
		}
    	
    	this.action = action;
    }
    
    @Override
    public void init(StormHashMap viewData)
    {    	
    	StormHashMap dataToUse = viewData;
    	
    	String headerImageFileName = dataToUse.getString("headerImage");
    	String description = dataToUse.getString("description");
    	String offerTitle = dataToUse.getString("offerTitle");
    	String offerDescription = dataToUse.getString("offerDescription");
    	int mainButtonImage = dataToUse.getInt("buttonImage");
    	String actionName = dataToUse.getString("action");
    	
    	this.init(headerImageFileName,description,offerTitle,offerDescription,mainButtonImage,actionName);
    	
    }
    
    public static RedeemDialogView getView(Context context,String headerImageFileName,String description,String offerTitle,String offerDescription,int mainButtonImage,String action)
	{    	
		RedeemDialogView rdv = new RedeemDialogView(context);
    	rdv.init(headerImageFileName,description,offerTitle,offerDescription,mainButtonImage,action);
		return rdv;
	}
    
    public static RedeemDialogView getView(Context context,StormHashMap viewData)
	{    	
		RedeemDialogView mdv = new RedeemDialogView(context);
    	mdv.init(viewData);
		return mdv;
	}
    
    /**
     * A null or empty action simply closes the dialog. An action that DialogManager does not
     * handle leaves the dialog open.
     */
    public void mainButtonClicked()
    {
    	if(action == null || action.length() == 0)
    	{
    		dismiss();
    		return;
    	}
    	
    	boolean handled = DialogManager.instance().handleAction(this.getContext(), action);
    	if(handled)
    	{
    		this.dismiss();
    	}
    }

}
