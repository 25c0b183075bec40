/*
 * Keeps the client's game state: public fields hold server data, and a list queues change events
 * for sending. mergeChanges copies server keys into same-named public fields by reflection, and
 * setItems turns the item map into integer keys. Each change event gets the next version from
 * userInfo; getChangeEvents joins the queue into one string and empties it, and
 * validateChangeEvents drops events up to the stored version. Board accessors follow the current
 * board type. now, addChangeEvent and most overrides read userInfo with no null check, so it must
 * be assigned before they are called.
 */
package com.belratix.dolphin.model;

import android.util.Log;

import com.belratix.app.model.Board;
import com.belratix.app.model.Item;
import com.belratix.base.DisplayNotice;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GameContextBase extends RootGameContext {
    public Object currentIsland;
    public Object currentUserIsland;
    /**
     * Volatile so other threads see the newest reference; its clientTime/serverTime drive now()
     * and its changeEventVersion numbers every queued event.
     */
    public volatile UserInfo userInfo;

    public ProfileInfo foreignProfileInfo;
    public Board foreignBoard;
    public HashMap<String, CategorySlot> categorySlots, cachedCategorySlots;
    public ArrayList<Object> bankSchedule;
    public ArrayList<Object> karmaList;
    public StormHashMap expansions;
    public ArrayList<Object> contractCategories;
    public ArrayList<Object> levelSchedule;
    public ArrayList<Object> microTappableRewardInfo;
    public ArrayList<Integer> saleItems;
    public LoginInfo loginInfo;
    public ArrayList<Ensemble> ensembles;
    public StormHashMap visitedIslandOverviews;
    public StormHashMap islandOverviews;
    public ArrayList<Object> groupInvites;
    public ArrayList<Object> suggestedGroupInvites;
    public ArrayList<StormHashMap> groupMembers;
    public StormHashMap healthSchedule;
    public StormHashMap energySchedule;
    public StormHashMap factorySchedule;
    public StormHashMap offerItems;
    public StormHashMap quests, cachedQuests;
    public ArrayList<StormHashMap> tutorialData;
    /**
     * Keyed by integer item id; mergeChanges routes the "items" key through setItems instead of
     * assigning the raw map.
     */
    public HashMap<Integer, Item> items, cachedItems;
    public ArrayList<Object> receivedGifts;
    public StormHashMap spriteGroupTypes;
    public HashMap<String, GiftItem> giftItems;
    public HashMap<String, Achievement> achievements;
    public String groupMarker;
    public UserAchievement userAchievements;
    public StormHashMap foreignUserAnimals;
    public Quest tutorialQuest;
    public ArrayList<ProductInfo> androidMarketProductInfos;
    public StormHashMap androidPointPackages;
    public ArrayList<Object> appleStoreProductIds;
    public ArrayList<Object> giftCategories;
    public StormHashMap userAnimals;
    public StormHashMap crossBreedingInfos;
    public StormHashMap hotTip;
    public ArrayList<DisplayNotice> optionalNotices;
    public StormHashMap appResources;
    public String systemDataVersion;
    public String cachedSystemDataVersion;
    public StormHashMap breedingUnlockCostArray;
    public StormHashMap crossBreedingUnlockCostArray;
    public String serverReferenceTime;

    /**
     * Protected, so mergeChanges cannot set it: Class.getField only finds public fields. It
     * changes only through setBoardType.
     */
    protected CurrentBoardType boardType;

    /**
     * Guarded by locking on the list object itself; validateChangeEvents swaps in a new instance,
     * so a lock covers only the list that was read when it was taken.
     */
    public ArrayList<ChangeEvent> changeEvents;

    public int lastSimulationTime;

    public HashMap<String, Object> catalogs;

    public HashMap<String, UserItem> storedItems;
    public HashMap<String, UserItemMastery> userItemMastery;
    public HashMap<String, Object> userAttractions;
    public String offersHtml;

    public StormHashMap userPens;
    public StormHashMap userSlots;
    public StormHashMap breedingSlotsSchedule;

    // breeding
    protected StormHashMap crossBreedingParents;

    public ArrayList<GameAppDescription> availableGameApps;

    // item mastery
    public HashMap<String, ArrayList<ItemMastery>> itemMastery;

    public HashMap<String, UserEnsembleMastery> userEnsembleMastery;

    public StormHashMap driveStarData;

    public ArrayList<AvatarMarketTab> avatarMarketTabs;

    public ArrayList<MarketTab> marketTabs;

    public HashMap<String, Object> djSets;

    public StormHashMap ensemblePartFrequencies;

    public StormHashMap cashRedemptionSchedule;

    public Board board;

    /**
     * Home maps to board, Foreign and Rival both map to foreignBoard, and RpgArea, Arena or an
     * unset (null) type give null.
     */
    public Board currentBoard() {
        Board board = null;
        if (boardType == CurrentBoardType.Home) {
            board = this.board;
        } else if (boardType == CurrentBoardType.RpgArea || boardType == CurrentBoardType.Arena) {
            // rpg and arena areas have no board here
        } else if (boardType == CurrentBoardType.Foreign) {
            board = this.foreignBoard;
        } else if (boardType == CurrentBoardType.Rival) {
            board = this.foreignBoard;
        }

        return board;
    }

    public CurrentBoardType boardType() {
        return boardType;
    }

    /**
     * The type is stored before currentBoard() runs so the board for the new type is found; rpg
     * and arena types have no board, so the cell update is skipped.
     */
    public void setBoardType(CurrentBoardType value) {
        boardType = value;
        Board curBoard = currentBoard();
        if (curBoard != null) {
            curBoard.setCellsToBoardType(value);
        }
    }

    public boolean isCurrentBoardForeign() {
        return boardType == CurrentBoardType.Foreign;
    }

    public boolean isCurrentBoardHome() {
        return boardType == CurrentBoardType.Home;
    }

    public boolean isCurrentBoardRpgArea() {
        return boardType == CurrentBoardType.RpgArea;
    }

    public boolean isCurrentBoardRival() {
        return boardType == CurrentBoardType.Rival;
    }

    public boolean isCurrentBoardArena() {
        return boardType == CurrentBoardType.Arena;
    }

    public StormHashMap selectSpriteGroupTypeIds;

    /**
     * Only the event list is created here so hasChangeEvents and the other queue methods work at
     * once; other collections stay null until merged or lazily built.
     */
    public GameContextBase() {

        changeEvents = new ArrayList<ChangeEvent>();
    }

    /**
     * Seconds elapsed on the device since clientTime are added to serverTime: device 1000,
     * clientTime 900, serverTime 5000 gives 5100. Integer division drops milliseconds.
     */
    public int now() {
        return (int)((System.currentTimeMillis() / 1000) - userInfo.clientTime) + userInfo.serverTime;
    }

    /**
     * Same sum as now() but in fractional seconds, so 1000.75 on the device gives 5100.75.
     */
    public double nowAsDouble() {
        return (System.currentTimeMillis() / 1000.0) - userInfo.clientTime + userInfo.serverTime;
    }

    @Override
    public boolean hasChangeEvents() {
        return !changeEvents.isEmpty();
    }

    public int getNumberOfChangeEvents() {
        return changeEvents.size();
    }

    /**
     * The collection hook runs outside the lock, only when collection is enabled and the player is
     * at least level 4. Inside the lock the stored version is bumped and copied, so concurrent
     * adds get distinct consecutive numbers: stored 7 gives this event 8 and leaves 8 stored.
     */
    public void addChangeEvent(ChangeEvent ce) {
        if (appConstants.isCollectionEnabled && userInfo.getLevel() >= 4) {
            CollectionManager.instance().selectCollectibleItem(ce);
        }
        synchronized (changeEvents) {
            int v = userInfo.changeEventVersion + 1;
            ce.version = v;
            userInfo.changeEventVersion = v;

            changeEvents.add(ce);
        }
    }

    /**
     * Joins each event as its csv plus ",collectionItemId", separated by ";", e.g. two events give
     * "csvA,idA;csvB,idB". The queue is cleared inside the same lock, so each event is returned
     * once; an empty queue gives "".
     */
    public String getChangeEvents() {
        StringBuilder changes = new StringBuilder(1000);
        synchronized (changeEvents) {
            if (changeEvents.size() > 0) {
                for (ChangeEvent ce : changeEvents) {
                    if (changes.length() > 0)
                        changes.append(";");

                    changes.append(ce.csv());
                    changes.append("," + ce.collectionItemId);
                }

                changeEvents.clear();
            }
        }

        return changes.toString();
    }

    public void resetChangeEvents() {
        synchronized (changeEvents) {
            changeEvents.clear();
        }
    }

    /**
     * Keeps events with version 0 or above userInfo.changeEventVersion: with version 5, events 4
     * and 5 are dropped while 6 and 0 stay. Does nothing while userInfo is null.
     */
    public void validateChangeEvents() {
        if (userInfo != null) {
            ArrayList<ChangeEvent> oldChangeEvents = changeEvents;
            synchronized (oldChangeEvents) {
                int version = userInfo.changeEventVersion;

                changeEvents = new ArrayList<ChangeEvent>(oldChangeEvents.size());
                synchronized (changeEvents) {
                    for (ChangeEvent ce : oldChangeEvents) {
                        if (ce.version != 0 && ce.version <= version)
                            continue;

                        changeEvents.add(ce);
                    }
                }
            }
        }
    }

    /**
     * These getters create an empty collection on first use so callers never get null; a null
     * passed to setStoredItems is replaced on the next call.
     */
    public HashMap<String, UserItem> storedItems() {
        if (storedItems == null) {
            storedItems = new HashMap<String, UserItem>();
        }

        return storedItems;
    }

    public void setStoredItems(HashMap<String, UserItem> value) {
        storedItems = value;
    }

    public HashMap<String, UserItemMastery> userItemMastery() {
        if (userItemMastery == null) {
            userItemMastery = new HashMap<String, UserItemMastery>();
        }

        return userItemMastery;
    }

    public HashMap<String, Object> userAttractions() {
        if (userAttractions == null) {
            userAttractions = new HashMap<String, Object>();
        }
        return userAttractions;
    }

    public ArrayList<Integer> saleItems() {
        if (saleItems == null) {
            saleItems = new ArrayList();
        }
        return saleItems;
    }

    /**
     * Each key names a public field. "[empty]" sets it to null and removes its timestamp.
     * JSONObject.NULL sets null. A Java null or the text "null" puts a new default instance from
     * the no-arg constructor. String fields get toString(), and other values go in as they are.
     * Unknown keys are logged at debug level and skipped.
     */
    @Override
    public void mergeChanges(StormHashMap data) {
        Class<?> t = getClass();

        for (String fieldName : data.keySet()) {
            Object fieldValue = data.get(fieldName);

            if (fieldName.equals("items")) {
                // "[empty]" clears items, a StormHashMap is converted, and any other value type
                // leaves items unchanged.
                if ("[empty]".equals(fieldValue)) {
                    items = null;
                } else if (fieldValue.getClass() == StormHashMap.class) {
                    StormHashMap curValue = (StormHashMap)fieldValue;
                    setItems(curValue);
                }
            } else {
                Field field = null;
                try {
                    field = t.getField(fieldName);
                    Class<?> fieldClassValue = field.getType();
                    // Watch out!!! if fieldClassValue is a custom class, then it has to include a default empty constructor!!!
                    if (field != null) {
                        if ("[empty]".equals(fieldValue)) {
                            field.set(this, null);
                            removeTimestampForKey(fieldName);
                            continue;
                        } else if (fieldValue == JSONObject.NULL) {
                            field.set(this, null);
                        } else if (fieldValue == null || fieldValue.toString().equals("null")) {
                            field.set(this, fieldClassValue.newInstance());
                        } else {
                            if (fieldClassValue == String.class) {
                                field.set(this, fieldValue.toString());
                            } else {
                                field.set(this, fieldValue);
                            }
                        }
                        // Every successful set except "[empty]" refreshes the key's timestamp,
                        // including the JSONObject.NULL case.
                        updateTimestampForKey(fieldName);
                    }
                } catch (java.lang.InstantiationException e) {
                    Log.e("Storm8", "unable to instantiate default empty constructor of type " + field.getType().toString() + " for " + fieldName);
                } catch (SecurityException e) {
                    Log.e("Storm8", "", e);
                } catch (NoSuchFieldException e) {
                    Log.d("Storm8", "need to add " + fieldName + " into GameContext : " + e.getMessage());
                } catch (IllegalArgumentException e) {
                    // A value whose type does not match the field makes Field.set throw, so that
                    // key is logged and left unchanged while the loop goes on.
                    Log.e("Storm8", "wrong value type for " + fieldName + "[" + field.getType().toString() + "]: " + fieldValue.getClass());
                } catch (IllegalAccessException e) {
                    Log.e("Storm8", "", e);
                }
            }
        }
    }

    /**
     * Each string key is parsed with Integer.valueOf, so a non-numeric key throws
     * NumberFormatException. The map is filled fully before being assigned, so items never holds a
     * half-built map.
     */
    public void setItems(StormHashMap curValue) {
        // convert stormhashmap to hashmap
        HashMap<Integer, Item> i = new HashMap<Integer, Item>(curValue.size());
        for (Map.Entry<String, Object> e : curValue.entrySet()) {
            i.put(Integer.valueOf(e.getKey()), (Item)e.getValue());
        }
        items = i;
    }

    /**
     * Built once from userInfo.achievementRanks; later rank changes reach it only if the field is
     * reset to null.
     */
    public UserAchievement userAchievements() {
        if (userAchievements == null)
            userAchievements = new UserAchievement(userInfo.achievementRanks);
        return userAchievements;
    }

    /**
     * Flattens the two-level crossBreedingInfos into one key set with null values:
     * {"A":{"B":x,"C":y}} gives A, B and C. It is cached after the first call, so later changes to
     * crossBreedingInfos are not seen.
     */
    public StormHashMap crossBreedingParents() {
        if (crossBreedingParents == null) {
            crossBreedingParents = new StormHashMap();
            if (crossBreedingInfos != null) {
                for (Object obj : crossBreedingInfos.keySet()) {
                    String firstKey = obj.toString();
                    crossBreedingParents.put(firstKey, null);
                    StormHashMap dic = (StormHashMap)crossBreedingInfos.get(firstKey);

                    if (dic != null) {
                        for (Object obj2 : dic.keySet()) {
                            String secondKey = obj2.toString();
                            crossBreedingParents.put(secondKey, null);
                        }
                    }
                }
            }
        }
        return crossBreedingParents;
    }

    public void setCashRedemptionSchedule(StormHashMap value) {
        cashRedemptionSchedule = value;
    }

    // -------------------------------------- implement functions from RootGameContext

    @Override
    public void cacheUserInfo() {
        userInfo.cacheSettings();
    }

    @Override
    public float getNewbieHelpTextDelayMultiplierInSeconds() {
        // At or below newbieLevel the multiplier is read as milliseconds and turned into seconds,
        // so 2000 becomes 2.0; higher levels get 1.0.
        return userInfo.getLevel() <= appConstants.newbieLevel ? appConstants.newbieHelpTextDelayMultiplier / 1000.0f : 1.0f;
    }

    @Override
    public float getZoomMinRatio() {
        return appConstants.zoomMinRatio;
    }

    @Override
    public String getGameGuide() {
        // Only this getter allows appConstants to be null; the others dereference it directly.
        return appConstants != null ? appConstants.gameGuide() : null;
    }

    @Override
    public int getGuideImagePath() {
        return appConstants.guideImagePath();
    }

}
