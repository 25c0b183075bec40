/*
 * Dialog that offers to unlock one or more items before the player reaches their required level.
 * The constructor totals unlockFp over the items whose minLevel is above the player's level and
 * finds the lowest such level for the message. unlockItem checks that total against the user's
 * favorAmount, calls tryUnlock on each still-locked item and reports each success to the delegate.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.Arrays;
import java.util.List;

public class UnlockDialogView extends DialogView {
    protected TextView headerLabel;
    protected TextView levelLabel;
    protected TextView costLabel;
    protected S8ImageView itemImageView;
    protected View mainButton;
    protected ImageButton closeButton;

    private List<Item> items;
    /**
     * The total is fixed at construction and is not recomputed when the button is pressed.
     */
    private int unlockFpSum;

   /**
    * Called once for every item whose tryUnlock returns true.
    */
   public ItemUnlockedProtocol itemUnlockedDelegate;

   public UnlockDialogView (Context context, List<Item> items, String header, String itemImageUrl, ItemUnlockedProtocol delegate) {
       super(context);
       initializeView();

       this.items = items;
       this.itemUnlockedDelegate = delegate;

       this.headerLabel.setText(header);
       this.itemImageView.setImageUrl(itemImageUrl);
       unlockFpSum = 0;

       // Example: at level 5, with items at minLevel 7 (fp 10), 9 (fp 20) and 4, the sum is 30 and
       // the level shown is 7; the level-4 item is skipped. If no item is above the player's
       // level, the level stays Integer.MAX_VALUE and the sum stays 0.
       int topLevelToUnlock = Integer.MAX_VALUE;
       UserInfo user = GameContext.instance().userInfo;
       int level = user.getLevel();

       for (Item item : this.items)
       {
           int itemlevel = item.minLevel;
           if (itemlevel > level)
           {
               unlockFpSum += item.unlockFp();
               if (itemlevel < topLevelToUnlock)
               {
                   topLevelToUnlock = itemlevel;
               }
           }
       }

       this.levelLabel.setText("will become available when you reach level " + topLevelToUnlock + ".");

       // The FASHION_STORY build shows only the amount followed by "?", without the question text.
       if (AppBase.FASHION_STORY())
       {
          this.costLabel.setText("" + unlockFpSum + "?");
       }
       else
       {
           this.costLabel.setText("Do you want to unlock it now for " + unlockFpSum + "?");
       }
   }

   /**
    * Wraps the single item in a fixed-size list and uses its name as the header and its thumbnail
    * URL as the image.
    */
   public UnlockDialogView (Context context, Item item, ItemUnlockedProtocol delegate)
   {
       this (context,
               Arrays.asList(item),
               item.name,
               ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath),
               delegate);
   }

   public static UnlockDialogView viewWithItem (Context context, Item item, ItemUnlockedProtocol delegate)
   {
       UnlockDialogView controller = new UnlockDialogView(context, item, delegate);
       return controller;
   }

    /**
     * The main constructor calls this before using any label, since every field here is null until
     * the layout is inflated into this view.
     */
    private void initializeView() {
      LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
      inflater.inflate(getLayout(), this, true);

      this.headerLabel = (TextView) findViewById(R.id.header_label);
      this.levelLabel = (TextView) findViewById(R.id.level_label);
      this.costLabel = (TextView) findViewById(R.id.cost_label);
      this.itemImageView = (S8ImageView) findViewById(R.id.item_image_view);
      this.itemImageView.setUsePrivateDrawable(true);
      this.mainButton = findViewById(R.id.main_button);
      this.closeButton = (ImageButton) findViewById(R.id.close_button);

      closeButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
      });

      mainButton.setOnClickListener (new OnClickListener () {
        public void onClick(View v) {
              unlockItem(v);
        }
      });
    }

    /**
     * findViewById looks up the same ids whatever layout this returns, so any other layout must
     * provide them.
     */
    protected int getLayout() {    
    	return R.layout.unlock_dialog_view;
    }

    /**
     * Does nothing when the list is empty. A balance equal to the sum is enough. Level and
     * unlockFp are checked again per item at click time, and the dialog is dismissed even if some
     * tryUnlock calls fail. When funds are short, the dialogInsufficientFP dialog is shown and
     * this one stays open.
     */
    public void unlockItem(View v) {

         if (items.size() > 0)
         {
             UserInfo user = GameContext.instance().userInfo;
             if (unlockFpSum <= user.favorAmount)
             {
                 int level = user.getLevel();
                 for (Item item: this.items)
                 {
                     if (level < item.minLevel &&
                      item.unlockFp() > 0 )
                     {
                         boolean tryUnlock = item.tryUnlock();
                         if (tryUnlock)
                             itemUnlockedDelegate.itemWasUnlocked(item);
                     }
                 }
                 this.dismiss();
             }
             else
             {
                 DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");
             }
         }
     }
}
