/*
 * Turns dialog action strings into game navigation. A "showTabMarket:" action switches the game
 * screen into market mode, selects a tab and, given extra fields, queues a callback for the market
 * view. A "buyItemDirect:" action buys the parsed item id through MarketActivity. Both return to
 * the player's own farm first when a foreign board is shown. The single instance is created lazily
 * on the first instance() call, with no locking.
 */
package com.belratix.dolphin.controllers.helpers;

import android.util.Log;
import android.util.Pair;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.MarketTabView;

import java.util.ArrayList;
import java.util.List;

public class DialogManagerDelegateBase implements DialogManager.Delegate
{
    private static DialogManagerDelegateBase _instance = null;

    private DialogManagerDelegateBase() {}

    public static DialogManagerDelegateBase instance()
    {
        if(_instance == null)
        {
            _instance = new DialogManagerDelegateBase();
        }
        return _instance;
    }

    @Override
    public boolean handleAction(String actionName)
    {
        // Starts as true, so a null action name falls through and is reported as handled; only an
        // unrecognized non-null name sets it to false.
        boolean handled = true;

        if(actionName != null)
        {
            if(actionName.startsWith("showTabMarket:"))
            {
                // Leaves a foreign board before opening the market, so the market acts on the
                // player's own farm.
                if(GameContext.instance().isCurrentBoardForeign())
                {
                    CallCenter.getGameActivity().gotoMyFarm(null);
                }
                AppBase.jumpToPage("GameActivity", 0, R.anim.slide_left, 0);
                // Strips a prefix of the same length as the one tested above. For
                // "showTabMarket:2,,7" the remainder "2,,7" splits into ["2", "", "7"], giving tab
                // 2.
                String[] substrings = actionName.substring("showMarketTab:".length()).split(",");
                int tab = 0;

                if(substrings.length > 0)
                {
                    // An action with nothing after the colon splits into [""], and
                    // Integer.valueOf("") then throws NumberFormatException; non-numeric fields
                    // throw the same way.
                    tab = Integer.valueOf(substrings[0]);
                }

                CallCenter.getGameActivity().setMarketTabMode();

                MarketTabView mtView = CallCenter.getGameActivity().marketTabView;
                if(mtView != null)
                {
                    mtView.selectTab(tab);
                }

                // Needs at least three fields: tab, an empty marker and a number.
                if(substrings.length > 2) //got item type or id info
                {
                    String itemTypeOffet = substrings[1];
                    if(itemTypeOffet.equals(""))
                    {
                        // trigger gotoPageForItemRewardType(type) on market view initialization
                        int type = Integer.valueOf(substrings[2]);
                        // The callback is a method name followed by a (parameter type, value)
                        // pair, stored under MarketActivity's "onCreateCallback" key so it can run
                        // once that view is created.
                        List<Object> onCreateCallback = new ArrayList<Object>();
                        onCreateCallback.add("goToPageForItemRewardType");
                        onCreateCallback.add(new Pair(int.class, type));
                        CallCenter.set("MarketActivity", "onCreateCallback", onCreateCallback);
                    }
                    else if(itemTypeOffet.equals(""))
                    {
                        int itemId = Integer.valueOf(substrings[2]);
                        mtView.goToPageForItemId(itemId);
                    }
                }
            }
            else if(actionName.startsWith("buyItemDirect:"))
            {
                if(GameContext.instance().isCurrentBoardForeign())
                {
                    CallCenter.getGameActivity().gotoMyFarm(null);
                }
                // The rest of the action must be a plain integer; anything else throws
                // NumberFormatException before buyItem is reached.
                String strItemId = actionName.substring("buyItemDirect:".length());
                int itemId = (new Integer(strItemId)).intValue();
                MarketActivity.buyItem(itemId);
            }
            else
            {
                handled = false;
                Log.d("Storm8", "Unrecognized dialog action: " + actionName);
            }
        }

        return handled;
    }
}
