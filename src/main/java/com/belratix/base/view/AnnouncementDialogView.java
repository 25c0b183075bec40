/*
 * Shows an announcement as a dialog whose size, positions, text, colours and button behaviour are
 * all read from an AnnouncementNotice. The constructor inflates the layout, looks up the child
 * views, wires the two buttons and then calls refresh, which sizes and places every child from the
 * notice's dp values. The main button passes the notice's action to DialogManager and then
 * dismisses. Both buttons end in dismiss, which clears the notice's showing flag before closing.
 */
package com.belratix.base.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.AnnouncementNotice;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StormUtil;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.utilities.DialogManager;

public class AnnouncementDialogView extends DialogView {
	public AnnouncementNotice notice;
	
	protected S8ImageView imageView;
	protected TextView labelView;
	protected S8ImageButton mainButton;
	protected S8ImageButton closeButton;
	protected View dynamicPositionView;
	protected Button fullDialogButton;
	
	public AnnouncementDialogView(Context context, AnnouncementNotice notice) {
		super(context);
		
		// Inflating with attach set to true makes this view the parent, so the findViewById
		// lookups below search the inflated children.
		LayoutInflater inflater = S8LayoutInflater.getInflater(context);
		inflater.inflate(getLayout(), this, true);
		
		fullDialogButton = (Button) findViewById(ResourceHelper.getId("full_dialog_button"));
		imageView = (S8ImageView) findViewById(ResourceHelper.getId("image_view"));
		labelView = (TextView) findViewById(ResourceHelper.getId("label_view"));
		dynamicPositionView = findViewById(ResourceHelper.getId("dynamic_position_view"));
		mainButton = (S8ImageButton)findViewById(ResourceHelper.getId("main_button"));
		closeButton = (S8ImageButton) findViewById(ResourceHelper.getId("close_button"));
		
		if(this.closeButton != null)
		{
			this.closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					closeButtonTapped();
				}
			});
		}
		
		if (mainButton != null) {
			mainButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					mainButtonClicked();
				}
			});
		}
		
		// The notice must be assigned before refresh, because refresh reads nearly every field of
		// it.
		this.notice = notice;
		
		this.refresh();
	}
	
	/**
	 * The constructor calls this before any view lookup, so an override runs before the subclass's
	 * own fields are initialised.
	 */
	protected int getLayout() {
		return ResourceHelper.getLayout("announcement_dialog_view");
	}
	
	public void mainButtonClicked() {
		DialogManager.instance().handleAction(this.getContext(), notice.action);
		
		this.dismiss();
	}
	
	public void closeButtonTapped() {
		this.dismiss();
	}
	
	public void dismiss() {
		notice.showingNotice = false;
		super.dismiss();
	}
	
	/**
	 * Converts dp to pixels by multiplying by the screen density and truncating; e.g. density 1.5
	 * with x=10, y=20, w=33, h=50 gives margins of 15 and 30 and a size of 49 by 75.
	 */
	protected static RelativeLayout.LayoutParams layoutParams(int x, int y, int w, int h)
	{
		float density = ScreenMetrics.density;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(density * w), (int)(density * h));
		layoutParams.leftMargin = (int)(density * x);
		layoutParams.topMargin = (int)(density * y);
		
		return layoutParams;
	}

	@Override
	public void refresh() {
		// One params object sized to the notice is shared by the positioning view, the background
		// image and the full-dialog button, all anchored at 0,0.
		RelativeLayout.LayoutParams dialogLayoutParams = layoutParams(0, 0, notice.width, notice.height);
		
		dynamicPositionView.setLayoutParams(dialogLayoutParams);
		
		if(notice.backgroundImageUrl != null && notice.backgroundImageUrl.length() > 0) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageUrl(notice.backgroundImageUrl);
			imageView.setLayoutParams(dialogLayoutParams);
		} else {
			// A missing background is reported through S8Assert and the dialog is dismissed, but
			// the rest of the setup below still runs.
			StormUtil.S8Assert(false, "Error! Invalid backgroundImageUrl sent down for announcement dialog");
			this.dismiss();
		}
		
		if(notice.text != null && notice.text.length() > 0) {
			labelView.setVisibility(View.VISIBLE);
			labelView.setText(notice.text);
			labelView.setLayoutParams(layoutParams(notice.textX, notice.textY, notice.textW, notice.textH));
			
			// A font size of zero or less keeps the layout's default text size.
			if(notice.textFontSize > 0)
				labelView.setTextSize(notice.textFontSize);
			
			// The channels are passed in the constructor's R, G, B, A order and packed into an
			// ARGB int for the TextView.
			Color textColor = new Color(notice.textR, notice.textG, notice.textB, notice.textA);
			labelView.setTextColor(textColor.toARGB());
		} else 
			labelView.setVisibility(View.INVISIBLE);
		
		mainButton.setVisibility(View.VISIBLE);
		mainButton.setLayoutParams(layoutParams(notice.buttonX, notice.buttonY, notice.buttonW, notice.buttonH));
		
		if(notice.closeButtonVisible)
		{
			this.closeButton.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams closeLayoutParams;
			
			if(notice.closeButtonImageUrl != null)
			{
				String url = notice.closeButtonImageUrl.trim();
				if(url.length() > 0)
				{
					this.closeButton.setImageUrl(notice.closeButtonImageUrl);
				}
			}
			
			closeLayoutParams = layoutParams(notice.closeX, notice.closeY, notice.closeW, notice.closeH);
			this.closeButton.setLayoutParams(closeLayoutParams);
			
			if(notice.closeDelay > 0.0)
			{
				// closeDelay is in seconds; for example, 1.5 becomes a 1500 ms start offset before
				// the fade-in begins.
				Animation fade = AnimationUtils.loadAnimation(this.getContext(), R.anim.promotion_fade_in);
				fade.setStartOffset((long) (notice.closeDelay * 1000));
				
				closeButton.startAnimation(fade);
			}
			else
				closeButton.setAlpha(255);
		}
		else
			this.closeButton.setVisibility(View.INVISIBLE);
		
		fullDialogButton.setLayoutParams(dialogLayoutParams);
		// The full-dialog button covers the whole notice area and is shown only when the notice
		// marks the screen as tappable.
		if(notice.isScreenTappable)
		{
			fullDialogButton.setVisibility(View.VISIBLE);
		}
		else
		{
			fullDialogButton.setVisibility(View.INVISIBLE);
		}
	}

}
