/*
 * Singleton model for the tappable reward billboards that float over board cells; its view,
 * RewardDriveStar, stores, stacks, hit-tests and removes them. Collection happens in two phases.
 * collect hides a billboard, credits its type and value to the delegate exactly once, and records
 * it in a set; removeCollectedRewards later deallocates the recorded billboards and drops cells
 * left empty. collectAll runs both phases at once, while collectWithinRadius runs only the first.
 * When the last reward is removed during the tutorial, the tutorial is told.
 */
package com.belratix.dolphin.controllers.InputHandling;

import android.graphics.Point;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.RewardBillboardPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InteractiveReward extends DriveModel {

    /**
     * The constant's lower-cased name plus "Texture" selects the texture key, so Cash reads
     * "cashTexture".
     */
    public enum RewardType {
        Cash,
        Experience,
        Karma,
        Food
    }

    public interface Delegate {
        void rewardCollected(RewardType aRewardType, int aReward);
    }

    /**
     * Created lazily on first call, with no synchronization.
     */
    private static InteractiveReward _instance = null;

    /**
     * Receives every credited reward; while it is null, collecting credits nothing.
     */
    public Delegate delegate;

    public static InteractiveReward instance() {
        if(_instance == null) {
            _instance = new InteractiveReward();
        }
        return _instance;
    }

    private InteractiveReward() {
    }

    public RewardDriveStar interactiveRewardDriveStar() {
        // Casts the associated view, which is expected to be the RewardDriveStar built by
        // driveStarInstanceForThisModel.
        return (RewardDriveStar)associatedView();
    }

    public void addReward(RewardType rewardType, int value, Cell cell) {
        // A zero value or a missing cell adds nothing. A negative value still gets a billboard.
        if(value == 0 || cell == null) {
            return;
        }
        interactiveRewardDriveStar().addReward(rewardType, value, cell);
    }

    public void instantlyCollectAll() {
        // A null type means every type.
        interactiveRewardDriveStar().collectAll(null);
    }

    public void instantlyCollectAll(RewardType rewardType) {
        interactiveRewardDriveStar().collectAll(rewardType);
    }

    public void cancelAll() {
        // Discards the rewards without crediting them.
        interactiveRewardDriveStar().removeAll();
    }

    // View methods
    @Override
    public DriveStar driveStarInstanceForThisModel() {
        return new RewardDriveStar(this);
    }

    /**
     * Holds the reward billboards by cell ("x,z" → list of RewardBillboardPrimitive).
     */
    public static class RewardDriveStar extends DriveStar {
        /**
         * Each key is a cell's "x,z" and maps to that cell's list of billboards; a cell at x 240,
         * z 360 uses "240,360".
         */
        public StormHashMap rewardBillboards = new StormHashMap();
        /** true while the market tabs are open: collected rewards fly to the market header */
        public boolean collectToMarketHeader;
        /**
         * Billboards that have been credited but not yet removed. The set blocks a second credit
         * and keeps these out of hit tests.
         */
        private final Set<RewardBillboardPrimitive> collected = new HashSet<RewardBillboardPrimitive>();
        /**
         * New billboards start hidden or shown to match this flag.
         */
        private boolean visible = true;

        public RewardDriveStar(DriveModel model) {
            super(model);
        }

        @SuppressWarnings("unchecked")
        protected List<RewardBillboardPrimitive> billboardsForKey(String key) {
            // Returns null for a key with no list, which addReward checks for.
            return (List<RewardBillboardPrimitive>)rewardBillboards.getArray(key);
        }

        protected List<RewardBillboardPrimitive> allBillboards() {
            List<RewardBillboardPrimitive> all = new ArrayList<RewardBillboardPrimitive>();
            for(String key : rewardBillboards.keySet()) {
                all.addAll(billboardsForKey(key));
            }
            return all;
        }

        public void addReward(RewardType rewardType, int value, Cell cell) {
            String key = cell.x + "," + cell.z;
            List<RewardBillboardPrimitive> billboards = billboardsForKey(key);
            if(billboards == null) {
                billboards = new ArrayList<RewardBillboardPrimitive>();
                rewardBillboards.put(key, billboards);
            }
            RewardBillboardPrimitive billboard = new RewardBillboardPrimitive(this, rewardType, value);
            // Display settings come from the "interactiveReward" entry of driveStarData, or from
            // an empty map when that entry is absent.
            StormHashMap view = GameContext.instance().driveStarData.getDictionary("interactiveReward", StormHashMap.EMPTY_MAP);
            billboard.setupWithView(view, true);
            billboard.setTextureFile(view.getString(rewardType.name().toLowerCase() + "Texture"));
            Vertex center = cell.getCenter();
            // rewards of one cell are stacked above each other
            billboard.setOffset(center.x, 0.5f + 0.4f * billboards.size(), center.z);
            billboard.setHidden(!visible);
            billboards.add(billboard);
        }

        /** credits one reward to the player (once) and marks it for removal */
        public void collect(RewardBillboardPrimitive billboard) {
            if(billboard == null || collected.contains(billboard)) {
                return;
            }
            collected.add(billboard);
            // The billboard is hidden at once but stays in its list until removeCollectedRewards
            // runs.
            billboard.setHidden(true);
            Delegate delegate = InteractiveReward.instance().delegate;
            if(delegate != null) {
                delegate.rewardCollected(billboard.rewardType, billboard.value);
            }
        }

        /** collects the tapped reward and every reward within radius (screen pixels) of it */
        public void collectWithinRadius(RewardBillboardPrimitive center, int radius) {
            // The tapped billboard is credited first. When the loop reaches it again, the
            // collected set skips it. Removal is left to a later removeCollectedRewards call.
            collect(center);
            // Projects the tapped billboard's center to screen coordinates, so the radius is
            // measured on screen.
            CGPoint centerPoint = DriveEngine.currentScene.screenCoordinatesForVertex(center.billboardCenter());
            for(RewardBillboardPrimitive billboard : allBillboards()) {
                if(billboard.isPointCenteredAbout(centerPoint, radius)) {
                    collect(billboard);
                }
            }
        }

        /** collects all rewards, or only those of one type */
        public void collectAll(RewardType rewardType) {
            for(RewardBillboardPrimitive billboard : allBillboards()) {
                if(rewardType == null || billboard.rewardType == rewardType) {
                    collect(billboard);
                }
            }
            // Unlike collectWithinRadius, this removes the collected billboards right away.
            removeCollectedRewards();
        }

        public void removeCollectedRewards() {
            // With nothing collected, nothing is removed and the tutorial is not notified.
            if(collected.isEmpty()) {
                return;
            }
            // Iterates over a copy of the keys because empty cells are removed from the map inside
            // the loop.
            for(String key : new ArrayList<String>(rewardBillboards.keySet())) {
                List<RewardBillboardPrimitive> billboards = billboardsForKey(key);
                // Walks backwards so that removing index i does not shift billboards not yet
                // visited.
                for(int i = billboards.size() - 1; i >= 0; i--) {
                    RewardBillboardPrimitive billboard = billboards.get(i);
                    if(collected.contains(billboard)) {
                        billboards.remove(i);
                        billboard.dealloc();
                    }
                }
                if(billboards.isEmpty()) {
                    rewardBillboards.remove(key);
                }
            }
            collected.clear();
            // The tutorial hears only when the last reward on the board is gone.
            if(rewardBillboards.isEmpty() && TutorialParser.instance().isUserInTutorial()) {
                TutorialParser.instance().interactiveRewardsCollected();
            }
        }

        /** drops every reward without crediting it */
        public void removeAll() {
            // Deallocates every billboard without calling the delegate.
            for(RewardBillboardPrimitive billboard : allBillboards()) {
                billboard.dealloc();
            }
            rewardBillboards.clear();
            collected.clear();
        }

        /** the rewards given out so far are in the change events that go to the server now */
        public void markAsSentToServer() {
            for(RewardBillboardPrimitive billboard : allBillboards()) {
                // Collected billboards that are still held are flagged too.
                billboard.sentToServer = true;
            }
        }

        public RewardBillboardPrimitive selectRewardAtScreenPoint(CGPoint point) {
            // Hidden or absent rewards cannot be tapped.
            if(!visible || rewardBillboards.isEmpty()) {
                return null;
            }
            // Casts a camera ray through the tap point; its coordinates are truncated to whole
            // pixels.
            Line ray = DriveEngine.currentScene.getCamera().getRay(new Point((int)point.x, (int)point.y));
            List<BillboardPrimitive> hits = new ArrayList<BillboardPrimitive>();
            for(RewardBillboardPrimitive billboard : allBillboards()) {
                if(!collected.contains(billboard) && billboard.intersectsWithRay(ray, Vertex.make())) {
                    hits.add(billboard);
                }
            }
            if(hits.isEmpty()) {
                return null;
            }
            // the front-most billboard is the tapped one
            Collections.sort(hits, DriveScene.billBoardComparator());
            // After sorting with the scene's comparator, the last element is taken.
            return (RewardBillboardPrimitive)hits.get(hits.size() - 1);
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
            for(RewardBillboardPrimitive billboard : allBillboards()) {
                // Collected billboards stay hidden when the rewards are shown again.
                if(!collected.contains(billboard)) {
                    billboard.setHidden(!visible);
                }
            }
        }

        public void updateCollectionTarget() {
            // Reads the game activity's market-tab flag and expects that activity to exist.
            collectToMarketHeader = CallCenter.getGameActivity().marketTabMode;
        }

        @Override
        public int billboardList(BillboardPrimitive[] newBillboards) {
            int count = 0;
            for(RewardBillboardPrimitive billboard : allBillboards()) {
                if(count >= newBillboards.length) {
                    break;
                }
                newBillboards[count++] = billboard;
            }
            return count;
        }
    }
}
