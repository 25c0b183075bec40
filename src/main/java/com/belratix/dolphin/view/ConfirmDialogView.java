/*
 * A yes/no dialog. On yes, it calls the method named by action on target through reflection,
 * passing object when object is non-null; on no, it simply dismisses. show also fills the guide
 * image when the game defines a guide.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;

import java.lang.reflect.Method;

public class ConfirmDialogView extends DialogView {
    protected ImageView titleImage;
    protected ImageView guideImageView;
    protected TextView descriptionLabel;
    protected Button yesButton;
    protected Button noButton;
    /**
     * target, action, object and paraType together describe the call that confirmed makes.
     */
    protected Object target;
    protected String action;
    protected Object object;
    protected Class<?> paraType;
    
    public ConfirmDialogView(Context context, String title, String description, Object target, String action, Object object, Class<?> paraType) {
        super(context);
        LayoutInflater inflater = S8LayoutInflater.getInflater(context);
        View view = inflater.inflate(ResourceHelper.getLayout("confirm_dialog_view"), this, true);
        
        titleImage = (ImageView)view.findViewById(R.id.confirm_dialog_title);
        guideImageView = (ImageView) findViewById(ResourceHelper.getId("guide_image_view"));
        descriptionLabel = (TextView)view.findViewById(R.id.confirm_dialog_description);
        yesButton = (Button)view.findViewById(R.id.confirm_dialog_yes_button);
        noButton = (Button)view.findViewById(R.id.confirm_dialog_no_button);
        
        S8Bitmap.setImageResource(titleImage, ResourceHelper.getDrawable("header_confirm"));
        descriptionLabel.setText(description);
        this.target = target;
        this.action = action;
        this.object = object;
        this.paraType = paraType;
        
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmed();
            }
        });
        
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    
    /**
     * Dismisses first, so the dialog closes even when the call fails. getMethod finds only public
     * methods, and paraType must equal the declared parameter type: for action "buyItem", paraType
     * Integer.class and object 5, this calls target.buyItem(Integer) with 5. When object is null,
     * the no-argument method is called instead.
     */
    public void confirmed() {
        this.dismiss();

        try {
            if (object != null) {
                Method m = target.getClass().getMethod(this.action, new Class[] { this.paraType });
                m.invoke(target, new Object[] { this.object });
            } else {
                Method m = target.getClass().getMethod(this.action, new Class[] { });
                m.invoke(target, new Object[]{ });
            }
        } catch (Exception e) {
            Log.e("Storm8", "Confirm Dialog Error!", e);
        }
    }
    
    @Override
    public void show()
    {
        // The guide image is set only when the guide text is non-null and non-empty and the layout
        // contains the guide view.
        if (GameContext.instance().appConstants.gameGuide() != null && 
            GameContext.instance().appConstants.gameGuide().length() > 0 && 
            guideImageView != null) {
            S8Bitmap.setImageResource(guideImageView, GameContext.instance().appConstants.guideImagePath());
        }
        super.show();
    }
}
