/*
 * Builds a message dialog with a header image, an optional guide image, a description, a main
 * button and a close button. The static getView factories construct the view and call one of three
 * init variants. One variant takes resource ids, one takes image names it resolves through
 * ImageUtil, and one takes a StormHashMap of strings that it forwards to the name variant. Each
 * variant stores the action string. mainButtonClicked later passes that action to the
 * "DialogManager" delegate, then notifies the "GameController" and dismisses the dialog.
 */
package com.belratix.base.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.base.ConfigManager;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.controllers.RootGameController;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;

public class MessageDialogView extends DialogView {
    /**
     * This may be null when the inflated layout lacks it, and init checks for that. The
     * description, main button and close button are used without such checks.
     */
    protected ImageView headerImageView;
    protected ImageView guideImageView;
    protected TextView descriptionLabel;
    protected String action;
    protected View mainButton;
    protected MessageDialogDelegate messageDialogDelegate;
    public ImageButton closeButton;

    public MessageDialogView(Context context) {
        super(context);

        LayoutInflater inflater = S8LayoutInflater.getInflater(context);
        // getLayout is called from the superclass constructor chain, so an override runs before
        // the subclass's own fields are initialised and must not rely on them.
        inflater.inflate(getLayout(), this, true);

        this.headerImageView = (ImageView) findViewById(ResourceHelper.getId("header_image"));
        this.guideImageView = (ImageView) findViewById(ResourceHelper.getId("guide_image_view"));
        this.descriptionLabel = (TextView) findViewById(ResourceHelper.getId("description_label"));
        this.mainButton = findViewById(ResourceHelper.getId("main_button"));
        this.closeButton = (ImageButton) findViewById(ResourceHelper.getId("close_button"));

        this.closeButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                MessageDialogView.this.dismiss();
            }
        });

        this.mainButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mainButtonClicked();
            }
        });
    }
    
    /**
     * A layout returned by an override still needs the ids that the constructor looks up, at least
     * for the views used without null checks.
     */
    protected int getLayout(){
    	return ResourceHelper.getLayout("message_dialog_view");
    }

    /**
     * Text takes precedence over the image. With text, the image is cleared, or the background is
     * cleared for views that are not Buttons, and the text is set on TextViews. A Button, being a
     * TextView, gets the text but keeps its background. An ImageView loses its image and shows no
     * text.
     */
    protected void init(int headerImage, String description, String buttonText, int buttonImage, String action) {
        if (this.headerImageView != null) {
        	S8Bitmap.setImageResource(this.headerImageView, headerImage);
        }
        this.descriptionLabel.setText(description);

        if ((buttonText != null) && (buttonText.length() > 0)) {
            if ((this.mainButton instanceof ImageView)) {
                ((ImageView) this.mainButton).setImageResource(0);
            }
            else if (!(this.mainButton instanceof Button)) {
                this.mainButton.setBackgroundResource(0);
            }
            if (this.mainButton instanceof TextView) {
                ((TextView) this.mainButton).setText(buttonText);
            }

        }
        else if (buttonImage != 0) {
            if ((this.mainButton instanceof ImageView)) {
            	S8Bitmap.setImageResource((ImageView) this.mainButton, buttonImage);
            } else {
            	S8Bitmap.setBackgroundResource(this.mainButton, buttonImage);
        	}
        }

        this.action = action;
        // With no action there is nothing for the close button to skip, so it is hidden and the
        // main button remains the way out.
        if ((this.action == null) || (this.action.length() == 0)) {
            this.closeButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * This works like the int variant once the names are resolved to ids. It also shows the game's
     * guide image when the GameContext reports a non-empty game guide and the layout has a guide
     * view.
     */
    protected void init(String headerImage, String description, String buttonText, String buttonImage, String action) {
        int headerImageResource = ImageUtil.getResourceIdByName(getContext(), headerImage);
        int buttonImageResource = ImageUtil.getResourceIdByName(getContext(), buttonImage);

        if (this.headerImageView != null)
        	S8Bitmap.setImageResource(this.headerImageView, headerImageResource);
        this.descriptionLabel.setText(description);

        RootGameContext gameContext = (RootGameContext) ConfigManager.instance().getValue("GameContext");
        if ((gameContext.getGameGuide() != null) && (gameContext.getGameGuide().length() > 0) && (this.guideImageView != null))
        {
        	S8Bitmap.setImageResource(this.guideImageView, gameContext.getGuideImagePath());
        }

        if ((buttonText != null) && (buttonText.length() > 0)) {
            if ((this.mainButton instanceof ImageView))
                ((ImageView) this.mainButton).setImageResource(0);
            else if (!(this.mainButton instanceof Button))
                this.mainButton.setBackgroundResource(0);
            if (this.mainButton instanceof TextView)
                ((TextView) this.mainButton).setText(buttonText);
        }
        else if (buttonImageResource != 0) {
            if ((this.mainButton instanceof ImageView)) {
            	S8Bitmap.setImageResource((ImageView) this.mainButton, buttonImageResource);
            } else {
            	S8Bitmap.setBackgroundResource(this.mainButton, buttonImageResource);
        	}
        }

        this.action = action;
        if ((this.action == null) || (this.action.length() == 0))
            this.closeButton.setVisibility(View.INVISIBLE);
    }

    public void init(StormHashMap dict) {
        // Reads the keys headerImage, description, buttonText, buttonImage and action, then goes
        // through the name-based variant.
        init(dict.getString("headerImage"), dict.getString("description"), dict.getString("buttonText"), dict.getString("buttonImage"), dict.getString("action"));
    }

    public static MessageDialogView getView(Context context, String headerImage, String description, String buttonText, String buttonImage, String action) {
        MessageDialogView mdv = new MessageDialogView(context);
        mdv.init(headerImage, description, buttonText, buttonImage, action);
        return mdv;
    }

    public static MessageDialogView getView(Context context, int headerImage, String description, String buttonText, int buttonImage, String action) {
        MessageDialogView mdv = new MessageDialogView(context);
        mdv.init(headerImage, description, buttonText, buttonImage, action);
        return mdv;
    }

    public static MessageDialogView getView(Context context, StormHashMap dict) {
        MessageDialogView mdv = new MessageDialogView(context);
        mdv.init(dict);
        return mdv;
    }

    public static MessageDialogView getViewWithFailureMessage(Context context, String description) {
        // Null text and image keep the layout's default button. The null action hides the close
        // button, so only the main button closes this dialog.
        return getView(context, "header_failure.png", description, null, null, null);
    }

    public static MessageDialogView getViewWithFailureMessage(Context context, String description, String action) {
        return getView(context, "header_failure.png", description, null, null, action);
    }

    public static MessageDialogView getViewWithSuccessMessage(Context context, String description) {
        return getView(context, "header_success.png", description, null, null, null);
    }

    /**
     * This runs on every click. The delegate is fetched and handles the action first, but only
     * when the action is non-empty. The game controller is then always notified before the dialog
     * dismisses. The boolean from handleAction is ignored.
     */
    public void mainButtonClicked() {
        if ((this.action != null) && (this.action.length() > 0)) {
            this.messageDialogDelegate = ((MessageDialogDelegate) ConfigManager.instance().getValue("DialogManager"));
            this.messageDialogDelegate.handleAction(getContext(), this.action);
        }
        ((RootGameController) ConfigManager.instance().getValue("GameController")).mainDialogButtonClicked();
        dismiss();
    }

    /**
     * Implemented by whatever object is registered under "DialogManager" in ConfigManager, since
     * mainButtonClicked casts that value to this type.
     */
    public static abstract interface MessageDialogDelegate {
        public abstract boolean handleAction(Context context, String action);
    }
}
