/*
 * Spawns collectible reward billboards at random cells of the board and its completed expansions
 * on a timer, and pays out their rewards when tapped. update() is polled: once the interval has
 * passed and fewer than the maximum are out, it picks a random 120-unit slot, and setPlacementInfo
 * pulls that slot away from the far edges, counts it, and adds a billboard with a random reward
 * index. collect() credits cash and experience, shows floating labels, records a change event,
 * removes the billboard and lowers the count. microTappableCount and previousMicroTappableTime are
 * shared by these steps.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.SoundEffect;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.UserExpansion;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.MicroTappableBillboardPrimitive;
import com.belratix.dolphin.view.MicroTappableDriveStar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MicroTappable extends DriveModel {
    private static MicroTappable _instance = null;
    
    /**
     * Distance in cells kept from the far board edges.
     */
    private static final int BORDER_BUFFER = 2;
    
    /**
     * Raised by every setPlacementInfo call and lowered by collect; update stops spawning once it
     * reaches the configured maximum.
     */
    protected int microTappableCount = 0;
    /**
     * Time of the last spawn in whole seconds since the epoch; it starts at 0, so the first update
     * spawns as soon as the interval check passes.
     */
    protected int previousMicroTappableTime = 0;
    
    public static MicroTappable instance() {
        if(_instance==null) {
            _instance = new MicroTappable();
        }
        return _instance;
    }

    private MicroTappable() {

    }
    
    public MicroTappableDriveStar microTappableDriveStar() {
        return (MicroTappableDriveStar)associatedView();
    }

    // keeps the placement away from the far board edges
    private void setPlacementInfo(int x, int z) {
        microTappableCount++;
        int xValue = x;
        int zValue = z;
        GameContext gcontext = GameContext.instance();

        // Clamps only values of at least 2 that lie past width minus 2, e.g. width 20 and x = 19
        // gives 18.
        if(xValue>=BORDER_BUFFER && xValue > gcontext.board.boundingBox().width - BORDER_BUFFER)
        {
            xValue = (int)gcontext.board.boundingBox().width - BORDER_BUFFER;
        } 
        if(zValue>=BORDER_BUFFER && zValue > gcontext.board.boundingBox().height - BORDER_BUFFER)
        {
            zValue = (int)gcontext.board.boundingBox().height - BORDER_BUFFER;
        }
            
        if(gcontext.microTappableRewardInfo.size() > 0) {
            // A uniform index in [0, size) into the reward list.
            int indexPicked = (int)(Math.random() * gcontext.microTappableRewardInfo.size());
            microTappableDriveStar().addMicroTappableBillboard(indexPicked,xValue,zValue);            
        }
    }
    
    // DriveModel
    public void update() {
        GameContext gcontext = GameContext.instance();
        
        if(((System.currentTimeMillis() / 1000) - previousMicroTappableTime) >= gcontext.appConstants.microtappableInterval &&
           microTappableCount < gcontext.appConstants.maxNumberMicroTappable) {

            // Integer division counts whole 120-unit cells, e.g. a 600 by 480 board gives 5 * 4 =
            // 20 slots.
            int possibleSlots = gcontext.board.width / 120 * (gcontext.board.height / 120);
            
            int totalExpansionSize = 0;
            List<UserExpansion> unlockedExpansions = new ArrayList<UserExpansion>();
            for (Object object : gcontext.board.userExpansions.values())
            {
                UserExpansion userExpansion = (UserExpansion)object;
                if (userExpansion != null && userExpansion.isComplete())
                {
                    unlockedExpansions.add(userExpansion);
                    
                    totalExpansionSize += (userExpansion.expansion().width / 120) * (userExpansion.expansion().height / 120);
                }
            }
            possibleSlots += totalExpansionSize;
            
            // One index over the main board's slots followed by each expansion's slots; with zero
            // slots the index is 0 and the placement stays at 0,0.
            int selectedSlotIndex = (int)(Math.random() * possibleSlots);
            int desiredX = 0;
            int desiredZ = 0;
            // Main-board indices map row by row, e.g. index 7 with 5 columns gives x = 2, z = 1.
            if (selectedSlotIndex < possibleSlots - totalExpansionSize)
            {
                desiredX = selectedSlotIndex % (gcontext.board.width / 120);
                desiredZ = selectedSlotIndex / (gcontext.board.width / 120);
            }
            else
            {
                // Otherwise the main-board count is removed and the expansions are walked in
                // order, each taking its own size off the index, until the index falls inside one;
                // that expansion's origin divided by 120 is then added to the local cell.
                selectedSlotIndex -= possibleSlots - totalExpansionSize;
                for (UserExpansion unlockedExpansion : unlockedExpansions)
                {
                    int expansionSize = (unlockedExpansion.expansion().width / 120) * (unlockedExpansion.expansion().height / 120); 
                    
                    if (selectedSlotIndex < expansionSize)
                    {
                        desiredX = selectedSlotIndex % (unlockedExpansion.expansion().width / 120);
                        desiredZ = selectedSlotIndex / (unlockedExpansion.expansion().width / 120);
                        
                        desiredX += (int)(unlockedExpansion.expansion().rect().x / 120.0f);
                        desiredZ += (int)(unlockedExpansion.expansion().rect().y / 120.0f);
                        
                        break;
                    }
                    
                    selectedSlotIndex -= expansionSize;
                }
            }
            
            setPlacementInfo(desiredX, desiredZ);
            
            // The timer restarts only after a spawn.
            previousMicroTappableTime = (int)(System.currentTimeMillis() / 1000);
        }
    }

    /**
     * Looks up the reward by the billboard's index, adds its cash and experience, shows each
     * amount beside its icon at the billboard's offset position, and logs the reward id as a
     * change event.
     */
    public void collect(MicroTappableBillboardPrimitive tappableBillboard) {
        GameContext gcontext = GameContext.instance();

        // get rewards from tappableBillboard.rewardIndex
        StormHashMap reward = (StormHashMap)gcontext.microTappableRewardInfo.get(tappableBillboard.rewardIndex);
        
        int rewardId = reward.getInt("id");

        // add experience points and cash for collecting
        int experienceReward = reward.getInt("experience");
        int cashReward = reward.getInt("cash");
        
        UserInfo userInfo = gcontext.userInfo;
        userInfo.cash += (long) cashReward;
        userInfo.setExperience(userInfo.experience + experienceReward);

        // display animated floating numbers showing rewards
        List<Long> resList = Arrays.asList(Long.valueOf(experienceReward),Long.valueOf(R.drawable.exp_small),Long.valueOf(cashReward),Long.valueOf(R.drawable.coins_small));
        CallCenter.getGameActivity().showAnimatedLabel(resList, tappableBillboard.getPosition().add(tappableBillboard.getOffset()) );
        
        // add ChangeEvent
        ChangeEvent.MicroTappable changeEvent = new ChangeEvent.MicroTappable();
        changeEvent.time = gcontext.now();
        changeEvent.tappableId = rewardId;
        gcontext.addChangeEvent(changeEvent);

        // cleanup
        microTappableDriveStar().collect(tappableBillboard);
        // Frees a slot so update can spawn again.
        microTappableCount--;

        SoundEffect.play("found_cash");
    }
        
    // View methods
    @Override
    public DriveStar driveStarInstanceForThisModel() {
        return new MicroTappableDriveStar(this);
    }
}
