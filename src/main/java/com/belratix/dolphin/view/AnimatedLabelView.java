/*
 * Shows a floating label with up to five rows, each an amount and an icon, that animates and then
 * hides itself. A caller fills it either through setupAnimatedLabel, which clears the rows, adds
 * rows from amount/icon pairs and stores the screen center, or through initialize, the
 * single-resource setters and setCenter. floatUp then positions the view in its parent, shows it,
 * plays the animation and hides it again when the animation ends. position counts the filled rows:
 * setLabelAndIcon advances it and floatUp uses it to size the label.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;

public class AnimatedLabelView extends FrameLayout
{
	/**
	 * These sizes are in density-independent units; floatUp multiplies them by the display
	 * density.
	 */
	private final int ROW_WIDTH = 125;
	private final int ROW_HEIGHT = 28;
	private final int TOP_SPACING = 80;
	private final int ROW_SPACING = 7;
	private final int Y_DELTA = 50;

	/**
	 * Holds the next free row and the count of filled rows, from 0 up to the five rows found in
	 * the layout.
	 */
	private int position;
	
	private int centerX, centerY;

	private List<TextView> itemLabels;
	private List<ImageView> itemIcons;

	public AnimatedLabelView(Context context) {
		super(context);

		LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
		inflater.inflate(R.layout.animated_label_view, this, true);

		centerX = 0;
		centerY = 0;

		this.itemLabels = new ArrayList<TextView>();
		this.itemIcons = new ArrayList<ImageView>();

		this.itemLabels.add((TextView)this.findViewById(R.id.item_label1));
		this.itemLabels.add((TextView)this.findViewById(R.id.item_label2));
		this.itemLabels.add((TextView)this.findViewById(R.id.item_label3));
		this.itemLabels.add((TextView)this.findViewById(R.id.item_label4));
		this.itemLabels.add((TextView)this.findViewById(R.id.item_label5));
		
		this.itemIcons.add((ImageView)this.findViewById(R.id.item_icon1));
		this.itemIcons.add((ImageView)this.findViewById(R.id.item_icon2));
		this.itemIcons.add((ImageView)this.findViewById(R.id.item_icon3));
		this.itemIcons.add((ImageView)this.findViewById(R.id.item_icon4));
		this.itemIcons.add((ImageView)this.findViewById(R.id.item_icon5));

		// The view stays hidden until floatUp shows it.
		this.setVisibility(View.GONE);
	}

	public void setupAnimatedLabel(List<Long> data, Vertex point) 
	{
		// This mutates the caller's vertex: it is snapped, then shifted a quarter unit on x and z
		// before being projected to screen coordinates.
		point.snapToGrid();

		// shift the snapped point before projecting it to the screen
		point.x -= 0.25f;
		point.z -= 0.25f;

		CGPoint center = DriveEngine.currentScene.screenCoordinatesForVertex(point);	
		setupAnimatedLabel(data, center);
	}

	// data holds pairs of (amount, icon resource id)
	public void setupAnimatedLabel(List<Long> data, CGPoint point) 
	{
 
		initialize();

		// Walks the list in (amount, icon id) pairs and ignores a trailing unpaired element. For
		// example, [50, a, 0, b, -3, c] gives rows "+50" and "-3", because zero amounts take no
		// row. The format forces a sign and groups digits by the default locale, so 1500 becomes
		// "+1,500". A pair that throws, such as one with a null element, is logged and skipped.
		for (int i = 0; i < (data.size() - 1); i += 2)
		{
			try
			{
			    long amount = data.get(i);
			    if (amount != 0)
			    {
				    String val = String.format("%+,d", amount);
				    int resourceId = (int) data.get(i + 1).longValue();

				    if (val != null && resourceId >= 0)
				    {
				    	this.setLabelAndIcon(val, resourceId);
				    }
			    }
			}
			catch (Exception e)
			{
				Log.d("Storm8", "Data format exception", e);
			}
			
		}

		// The screen point is truncated to whole pixels.
		this.setCenter((int)point.x, (int)point.y);
	}


	
	/**
	 * Hides every row and restarts at the first slot. Without it, a new set of setter calls would
	 * append after the rows left from the previous use.
	 */
	public void initialize()
	{
		
		for (int i = 0; i < this.itemLabels.size(); ++i)
		{
			this.itemLabels.get(i).setVisibility(View.GONE);
		}
		for (int i = 0; i < this.itemIcons.size(); ++i)
		{
			this.itemIcons.get(i).setVisibility(View.GONE);
		}

		position = 0;
	}

	private void setLabelAndIcon( String label, int resourceId)
	{
		// Rows past the fifth are dropped silently.
		if (position < itemLabels.size())
		{
			itemLabels.get(position).setText(label);
			S8Bitmap.setImageResource(itemIcons.get(position) , resourceId);
			itemLabels.get(position).setVisibility( View.VISIBLE);
			itemIcons.get(position).setVisibility( View.VISIBLE);

			this.position++;
		}
	}

	/**
	 * This and the setters below append a row with a fixed icon and show the string exactly as
	 * given, with no formatting.
	 */
	public void setCoins(String str)
	{
		setLabelAndIcon(str, R.drawable.coins_small);
	}

	public void setGems(String str)
	{
		setLabelAndIcon(str, R.drawable.gem_small);
	}

	public void setExperience(String str)
	{
		setLabelAndIcon(str, R.drawable.exp_small);
	}

	public void setKarma(String str)
	{
		setLabelAndIcon(str, R.drawable.karma_small);
	}

	public void setWater(String str)
	{
		setLabelAndIcon(str, R.drawable.water_small);
	}

	public void setEnergy(String str)
	{
		setLabelAndIcon(str, R.drawable.energy_small);
	}

    public void floatUp()
    {
		float scale = this.getResources().getDisplayMetrics().density;

		// Height in unscaled units: 3 rows give 3 * 28 + 2 * 7 = 98.
		int height = this.position * this.ROW_HEIGHT + (this.position - 1) * this.ROW_SPACING;

		// The parent must be a ViewGroup; the view is later given RelativeLayout parameters for
		// it.
		ViewGroup group = (ViewGroup)this.getParent();
		Rect visibleArea = new Rect();

		group.getLocalVisibleRect(visibleArea);

		int extraPadding = 0;

		// With scale 2 and a height of 98, the top sits 98 px above centerY.
		int topY = centerY - (int)(height * scale / 2.0f);

		// check if inside visible rect
		if (visibleArea.bottom < topY)
		{
			// When the label's top is below the visible area, nothing is shown or animated.
			return;
		}
		else if (topY <= visibleArea.bottom && visibleArea.bottom < topY + height / 2 + (int)(Y_DELTA * scale / 2.0f))
		{
			// in visible rect and beyond half of the label below visible area.
			// Configure extra padding.
			 
			extraPadding = topY - visibleArea.bottom + (int)(height * scale);
			 
		}

		int x = centerX - (int)(ROW_WIDTH * scale / 2.0f);
		// extraPadding lifts the label when its lower part would fall past the visible bottom. For
		// example, topY 900, bottom 950, height 98 and scale 2 meet the check, since 950 < 900 +
		// 49 + 50. That gives extraPadding = 900 - 950 + 196 = 146 and y = 900 - 160 - 146 = 594.
		int y = topY - (int)(TOP_SPACING * scale) - extraPadding;

		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

		lparams.setMargins(x, y, 0, 0);
		this.setLayoutParams(lparams);

		// Raises the view above its siblings so the label is not drawn under other views.
		this.bringToFront();

		this.setVisibility(View.VISIBLE);
        
	 
		Animation anim = AnimationUtils.loadAnimation(this.getContext() , R.anim.animated_label);

		anim.setZAdjustment(Animation.ZORDER_TOP); 
		// Set a listener so we know when the animation finishes:
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Hiding the view at the end leaves it ready for the next setup and floatUp.
				AnimatedLabelView.this.setVisibility( View.GONE);
			}
		});
		this.startAnimation(anim);

    }
	public void setCenter(int x, int y)
	{
		centerX = x;
		centerY = y;
	}
 	/**
 	 * Pairs the amount/icon list with a screen center, matching the arguments of the CGPoint
 	 * overload of setupAnimatedLabel.
 	 */
 	public static class AnimatedLabelViewInfo
	{
		public List<Long> data = null;
		public CGPoint center;

		public AnimatedLabelViewInfo(List<Long> data_, CGPoint center_)
		{
			data = data_;
			center = center_;
		}
	}

}
