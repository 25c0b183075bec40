/*
 * Base thumbnail cell for one market item. The constructor inflates the layout that the subclass
 * picks and sends clicks on the image button, and on the optional background button, to the
 * subclass's itemButtonPressed. setup() binds an Item: it puts the item id on both buttons as
 * their tag, starts loading the thumbnail from a URL and shrinks the name's text size to fit.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

// holds thumbnail data for a single item.
public abstract class MarketItemViewBase extends RelativeLayout implements
		Setupable {

	public static final float ITEM_WIDTH = 150.0f;
	public static final float ITEM_HEIGHT = 170.0f;

	protected Item item;
	protected S8ImageButton itemButton;
	protected S8ImageButton itemButtonBackgr;

	protected TextView itemNameLabel;

	public MarketItemViewBase(Context context) {
		super(context);

		LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
		// getLayout() runs here, during super-construction, so a subclass override must not depend
		// on its own fields.
		inflater.inflate(getLayout(), this, true);

		itemButton = (S8ImageButton) findViewById(R.id.item_button);
		itemButton.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				itemButtonPressed(view);
			}
		});
		// This view is looked up by name and can be absent, so it may be null and every use of it
		// checks for that.
		itemButtonBackgr = (S8ImageButton) findViewById(ResourceHelper
				.getId("item_button_backgr"));
		if (itemButtonBackgr != null) {
			itemButtonBackgr
					.setOnClickListener(new android.view.View.OnClickListener() {

						public void onClick(View view) {
							itemButtonPressed(view);
						}
					});
		}

		itemNameLabel = (TextView) findViewById(R.id.name_label);

	}

	abstract protected int getLayout();

	protected abstract void itemButtonPressed(View view);

	public void setup(Object obj) {

		// A non-Item argument clears item and leaves every view unchanged.
		if (obj instanceof Item) {
			item = (Item) obj;
		} else {
			item = null;
			return;
		}

		// Tagging both buttons with the item id lets itemButtonPressed identify the item from
		// whichever view was tapped.
		itemButton.setTag(new Integer(item.id));
		// Clears any previous image so a reused cell doesn't show the old thumbnail while the new
		// URL loads.
		itemButton.setImageBitmap(null);
		itemButton.setImageUrl(ImageUtilExtensions
				.itemThumbnailImageUrlWithFileName(item.imagePath));
		if (AppBase.FASHION_STORY()) {
			itemButton.setPadding(0, 4, 0, 0);
		}

		if (itemButtonBackgr != null) {
			itemButtonBackgr.setTag(itemButton.getTag());
		}

		itemNameLabel.setText(item.name);

		float density = getResources().getDisplayMetrics().density;
		Paint mPaint = new Paint();

		// Shrink the text size until the name fits the label width
		int i;
		// Tries sizes 13 down to 5. If none fits, the loop ends with i = 4. Density scales both
		// sides, so the test is a measured width of at most 120. For example, a name measuring
		// about 150 at size 13 first fits at roughly size 10.
		for (i = 13; i > 4; i--) {
			mPaint.setTextSize(i);
			float length = mPaint.measureText(item.name) * density;
			if (length <= 120.0f * density) {
				break;
			}
		}
		itemNameLabel.setTextSize(i);

	}

	public void playTapSound() {
		AppBase.instance().playTapSound();
	}
}
