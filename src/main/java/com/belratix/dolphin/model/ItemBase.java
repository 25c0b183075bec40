/*
 * Abstract base for catalogue item definitions: public fields hold item data, and bit flags in
 * flags drive most of the yes/no queries. Rotated variants of an item share group and subgroup,
 * and their ids step by 100 from an unrotated id; rotations(), getRotation() and getRotatedItem()
 * find siblings by scanning the global item map in GameContext. Unlocking reads and changes the
 * shared UserInfo. tryUnlock checks the price, deducts favor, records a change event and then
 * calls forceUnlock, which stores the unrotated id. Several methods cast this to Item, so a
 * concrete subclass that is not an Item fails there with ClassCastException.
 */
package com.belratix.dolphin.model;

import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.utilities.ItemUpgradeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ItemBase
{
  public String name;
  public String namePlural;
  public String helpText;
  /**
   * Both start at -1 until assigned; isConstructablePart treats category 22 as a constructable
   * part.
   */
  public int category = -1;
  public int subcategory = -1;
  public int favorCost;
  public int group;
  public int subgroup;
  public int requiredEnergy;
  public int requiredToolId;
  public int requiredFood;
  public boolean featured;
  public int displayOrder;
  public boolean moveToFront;
  /**
   * Filled lazily by loadById only; the other methods call GameContext.instance() directly each
   * time.
   */
  private static GameContext gameContext;
  
  public static final int ITEM_REWARD_TYPE_NONE = 0;
  public static final int ITEM_REWARD_TYPE_EXPAND_BOARD = 1;
  public static final int ITEM_REWARD_TYPE_SPEND_CASH = 2;
  public static final int ITEM_REWARD_TYPE_FERTILIZER = 3;
  public static final int ITEM_REWARD_TYPE_FERTILIZE_ALL = 4;
  public static final int ITEM_REWARD_TYPE_CRATE = 5;
  public static final int ITEM_REWARD_TYPE_GATHER_HELPER = 6;
  public static final int ITEM_REWARD_TYPE_REFILL_ENERGY = 7;
  public static final int ITEM_REWARD_TYPE_TOOL = 8;
  public static final int ITEM_REWARD_TYPE_AVATAR_ITEM = 9;
  public static final int ITEM_REWARD_TYPE_AFFECT_STAT = 12;
  public static final int ITEM_REWARD_TYPE_PACK = 13;
  public static final int ITEM_REWARD_TYPE_GIFT_FAVOR = 14;
  public static final int ITEM_REWARD_TYPE_SPEND_FOOD = 15;
  
  public static final int QUEST_LOCKED_MIN_LEVEL_VALUE = 1000;
  
  public static final int ITEM_FLAG_NONE           = 0;
  /**
   * Each flag uses its own bit, so several can be combined in flags and tested with a mask; bits 8
   * and 9 are declared out of order, RANDOMIZE taking 8 and EASY taking 9.
   */
  public static final int ITEM_FLAG_FENCE          = 1 << 0;
  public static final int ITEM_FLAG_SHOWS_CONSTRUCTION = 1 << 1;
  public static final int ITEM_FLAG_LOOT           = 1 << 2;
  public static final int ITEM_FLAG_STORABLE       = 1 << 3;
  public static final int ITEM_FLAG_ROAD           = 1 << 4;
  public static final int ITEM_FLAG_RIVER          = 1 << 5;
  public static final int ITEM_FLAG_FAST           = 1 << 6;
  public static final int ITEM_FLAG_FOREVER        = 1 << 7;
  public static final int ITEM_FLAG_EASY           = 1 << 9;
  public static final int ITEM_FLAG_RANDOMIZE      = 1 << 8;
  public static final int ITEM_FLAG_OBSTACLE       = 1 << 10;
  public static final int ITEM_FLAG_VIRTUAL        = 1 << 11;
  public static final int ITEM_FLAG_CONSUMABLE     = 1 << 12;
  public static final int ITEM_FLAG_HAS_NIGHT_IMAGE= 1 << 13;
  public static final int ITEM_FLAG_BANK           = 1 << 14;
  public static final int ITEM_FLAG_HOSPITAL       = 1 << 15;
  public static final int ITEM_FLAG_SPECIAL        = 1 << 16;
  public static final int ITEM_FLAG_PATH           = 1 << 17;
  public static final int ITEM_FLAG_ROLLING_INCOME = 1 << 18;
  public static final int ITEM_FLAG_GROUND_LAYER   = 1 << 19;
  
  /**
   * Cell flags are a separate bit set from item flags; bits 4 to 7 are not assigned here.
   */
  public static final int CELL_FLAG_NONE           = 0;
  public static final int CELL_FLAG_WATERED        = 1 << 0;
  public static final int CELL_FLAG_FERTILIZED     = 1 << 1;
  public static final int CELL_FLAG_READY          = 1 << 2;
  public static final int CELL_FLAG_RECENTLY_CREATED = 1 << 3;
  public static final int CELL_FLAG_SHOW_EXTRA     = 1 << 10;
  public static final int CELL_FLAG_CONSTRUCTABLE  = 1 << 8;
  public static final int CELL_FLAG_ROBBABLE       = 1 << 11;
  public static final int CELL_FLAG_ROBBED         = 1 << 12;
  public static final int CELL_FLAG_DIRTY          = 1 << 13;
  public static final int CELL_FLAG_REMOVED        = 1 << 14;
  public static final int CELL_FLAG_IN_PREPARATION = 1 << 9;
  
  /**
   * cursorKey forces the cleared item to a 1x1 key, and action 8 in getCostForAction charges the
   * cleared item's cost.
   */
  public static final int ITEM_ID_CLEARED          = 2;
  public static final int ITEM_ID_HARVESTED        = 3;
  
  public static final int ITEM_COLOR_RED        = 1;
  public static final int ITEM_COLOR_ORANGE     = 2;
  public static final int ITEM_COLOR_YELLOW     = 3;
  public static final int ITEM_COLOR_GREEN      = 4;  
  public static final int ITEM_COLOR_BLUE       = 5;
  public static final int ITEM_COLOR_PURPLE     = 6;
  public static final int ITEM_COLOR_BROWN      = 7;
  public static final int ITEM_COLOR_DARKGRAY   = 8;
  public static final int ITEM_COLOR_LIGHTGRAY  = 9;
  
  public static final int ITEM_CATEGORY_HABITAT = 4;
  
  public int id;
  public int quantity;
  public long cost;
  public long income;
  public long sellingPrice;
  public int energy;
  public int food;
  public int defense;
  public int offense;
  public int casualtyRate;
  public int width;
  public int height;
  public int completeFp;
  public int expiryTime;
  
  public int harvestExperience;
  public int experience;
  public int harvestedItemId;
  
  public StormHashMap croppedImageInfo;
  public int maxAllowed;
  public int minGroupSize;
  
  public int happiness;
  
  public int itemChainType;  
  public static final int ITEM_CHAIN_TYPE_ROAD  = 1;
  public static final int ITEM_CHAIN_TYPE_RIVER = 2;
  
  public static final int ITEM_NOT_CHAINABLE    = 0;  
  
  public static final int ITEM_CREATION_TIME    = 30;  
  
  public StormHashMap parts;
  public int buildFertilizeCost;
  public int buildMaturity;
  public int restoreFp;
  
  public boolean isRotatable()
  {
    // During the tutorial rotation is always refused, whatever siblings exist.
    if(TutorialParser.instance().isUserInTutorial())
    {
      return false;
    }
    // Needs at least two rotation siblings; rotations() scans the whole item map on every call.
    return (rotations().size() > 1);
  }
  
  /**
   * Indexed by the ROTATION_ constants below, 0 to 3.
   */
  final public static String[] ROTATION_STRINGS = new String[]{"SW", "SE", "NE", "NW"};
  final public static int ROTATION_SW = 0;
  final public static int ROTATION_SE = 1;
  final public static int ROTATION_NE = 2;
  final public static int ROTATION_NW = 3;
  
  public int getUnrotatedItemId()
  {
    // Prefers subgroup, then group, then the item's own id; e.g. subgroup 0 and group 500 gives
    // 500.
    return subgroup > 0 ? subgroup : group > 0 ? group : id;
  }
  
  public int getRotatedItemId(int rotation)
  {
    // E.g. unrotated id 500 with ROTATION_NE (2) gives 700.
    return getUnrotatedItemId() + 100 * rotation;  
  }    
  
  public Item getRotatedItem()
  {
    ArrayList<Item> rotations = rotations();
    // indexOf compares with equals. A miss returns null below.
    int         pos = rotations.indexOf((Item) this);
    
    if(pos < 0)
    {
      return null;
    }
    else
    {
      // Steps to the next rotation and wraps; with the list [A, B, C] and this as C, the result is
      // A. An item without group or subgroup gets itself back.
      return (pos + 1) < rotations.size() ? rotations.get(pos + 1) : rotations.get(0);
    }
  }

  public static Item loadById(int id) 
  {
    if(gameContext == null)
    {
      gameContext = GameContext.instance();
    }
    // Returns null when the catalogue map has not been loaded yet.
    return gameContext.items != null ? gameContext.items.get(id) : null;
  }

  public static List<Item> loadItemsAtLevel(int level)
  {
    List<Item> itemsList = new ArrayList<Item>();
    
    Item item;

    for(Map.Entry<Integer, Item> entry : GameContext.instance().items.entrySet())
    {
      item = entry.getValue();
      // Keeps only items whose minLevel matches exactly, that cost no favor, and that the market
      // reports as visible; order follows the map's iteration order.
      if((item.minLevel == level) && (item.favorCost == 0) && (MarketActivity.staticIsItemVisible(item)))
      {
        itemsList.add(item);
      }
    }

    return itemsList;
  }

  public boolean hasItemMastery() 
  {
    boolean mastery = false;
    HashMap<String, ArrayList<ItemMastery>> itemMastery = GameContext.instance().itemMastery;
    
    if(itemMastery != null) 
    {
      // Keyed by the item id as a string; a present list counts as mastery even when it is empty.
      ArrayList<ItemMastery> im = itemMastery.get(String.valueOf(this.id));
      
      if(im != null) 
      {
        mastery = true;
      } 
    }  
    return mastery;
  }
  
  public ArrayList<Item> rotations()
  {
    ArrayList<Item>  rotations = new ArrayList<Item>();
    ArrayList<Item>  items;
    
    // An item with group or subgroup 0 has no siblings and is its own only rotation.
    if(this.group == 0 || this.subgroup == 0)
    {
      rotations.add((Item) this);
      return rotations;
    }
    
    items = new ArrayList<Item>();
    
    // Four placeholder slots, one per rotation, so siblings land in SW, SE, NE, NW order whatever
    // the map order.
    for(int i = 0; i < 4; i++)
    {
      items.add(null);
    }
    
    Item          item;
    
    for(Map.Entry<Integer, Item> entry : GameContext.instance().items.entrySet())
    {
      Object    object = entry.getValue();
      
      // Entries are typed Item, so this skips only null values, for which instanceof is false.
      if(!(object instanceof Item))
      {
        continue;
      }
      
      item = (Item) object;
      
      if(item.group != group || item.subgroup != subgroup)
      {
        continue;
      }
      
      // getRotation yields 0 to 3, so the index always falls within the four pre-filled slots.
      int rotation = item.getRotation();
      
      // A second item claiming an occupied slot is appended after the four slots instead of
      // replacing it.
      if(items.get(rotation) != null)
      {
        items.add(item);
      }
      else
      {
        items.set(rotation, item);
      }
    }
    
    // Empty slots are dropped, so an item missing its SE variant yields a list of SW, NE, NW.
    for(Item itemIterator : items)
    {
      if(itemIterator != null)
      {
        rotations.add(itemIterator);
      }
    }      

    return rotations;
  }
  
  public int getRotation()
  {
    int     rotation = 0;
    int     unrotatedItemId = getUnrotatedItemId();
    
    // Tries the unrotated id plus 0, 100, 200, 300; e.g. id 600 with subgroup 500 matches on the
    // second step and returns 1.
    for(int i = 0; i < 4; i++)
    {
      if(this.id == unrotatedItemId)
      {
        return rotation;
      }
      
      rotation++;
      unrotatedItemId += 100;
    }    

    // No matching rotation found
    return 0;
  }
  
  public boolean isFence()
  {
    // Compares against zero, which gives the same answer as the equality tests below because each
    // mask is a single bit.
    return (flags & ITEM_FLAG_FENCE) != 0;
  }
  
  public boolean isFactory()
  {
    // Returns false at this level; this and the other constant predicates can be overridden by a
    // subclass.
    return false;
  }
  
  public boolean isSpecialFactory()
  {    
    return false;
  }

  public boolean isHarvestable() 
  {
	  return false;
  }
  
  public boolean isContract()
  {    
	  return false;
  }

  public boolean isCollection() 
  {
    return false;
  }

  public boolean isCrop() 
  {
    return false;
  }
  
  public boolean isDoor()
  {    
      return false;
  }
  
  public boolean isItemUpgradeAvailable()
  {
    return false;
  }

  public boolean isAnimal() 
  {
    return false;
  }
  
  public boolean isTree() 
  {
    return false;
  }
  
  public boolean canWater() 
  {
    return false;
  }
  
  public boolean isRoad()
  {
    return (flags & ITEM_FLAG_ROAD) == ITEM_FLAG_ROAD;
  }

  public boolean isPath()
  {
    return (flags & ITEM_FLAG_PATH) == ITEM_FLAG_PATH;
  }
  
  public boolean isRiver()
  {
    return (flags & ITEM_FLAG_RIVER) == ITEM_FLAG_RIVER;
  }

  public boolean isGroundLayerItem()
  {
    return (flags & ITEM_FLAG_GROUND_LAYER) == ITEM_FLAG_GROUND_LAYER;
  }

  public boolean updatesFrame()
  {
      return false;
  }

  public boolean isServiceBuilding()
  {
	  return false;
  }

  public boolean isFood()
  {
    return false;
  }
  
  public boolean isEnergyRefill() 
  {
  	return false;
  }

  public boolean isChair()
  {
    return false;
  }

  public boolean isDiningTable()
  {
    return false;
  }

  public boolean isMakeUpStation()
  {
    return false;
  }

  public boolean isLoot()
  {
	  return (flags & ITEM_FLAG_LOOT) == ITEM_FLAG_LOOT;
  }

  public Item upgradedItem()
  {
    // These four calls all pass the unrotated id, so every rotation of an item resolves to the
    // same upgrade data.
    return ItemUpgradeHelper.instance().upgradedItem(getUnrotatedItemId());
  }
  
  public Item baseItem()
  {
    return ItemUpgradeHelper.instance().baseItem(getUnrotatedItemId());
  }
  
  public int itemLevel()
  {
    return ItemUpgradeHelper.instance().itemLevel(getUnrotatedItemId());
  }
  
  public int baseItemLevel()
  {
    return ItemUpgradeHelper.instance().baseItemLevel(getUnrotatedItemId());
  }

  public boolean showsConstruction()
  {
    return (flags & ITEM_FLAG_SHOWS_CONSTRUCTION) != ITEM_FLAG_NONE;
  }

  public boolean isEasy()
  {
    return (flags & ITEM_FLAG_EASY) != ITEM_FLAG_NONE;
  }
  
  /**
   * View settings read by key with getFloat in getOffsetDetail, getOffsetConfirm and getOffset.
   */
  public StormHashMap  itemView = new StormHashMap();
  
  /**
   * Built once by cursorKey and then reused; later changes to width or height do not refresh it.
   */
  private String _cursorKey = null;
  
  // Builds a key such as "2x1_5" from the size measured in 120-unit cells
  public String cursorKey()
  {
    if(_cursorKey == null)
    {
      int widthWhole;
      int widthDecimal;
      int heightWhole;
      int heightDecimal;

      // A cell here is 120 units; e.g. width 180 gives 1 whole cell.
      widthWhole = (int) ((float) width / 120);
      // The remainder is truncated to hundredths of a cell: width 180 gives 60 * 100 / 120 = 50,
      // and width 150 gives 25.
      widthDecimal = (int) (((float) (width % 120) * 100) / 120);
      
      // Trailing zeros are trimmed, so 50 becomes 5 and width 180 reads as 1_5.
      while(widthDecimal > 0 && widthDecimal % 10 == 0)
      {
        widthDecimal /= 10;
      }
      
      heightWhole = (int) ((float) height / 120);
      heightDecimal = (int) (((float) (height % 120) * 100) / 120);
      
      while(heightDecimal > 0 && heightDecimal % 10 == 0)
      {
        heightDecimal /= 10;
      }

      // The cleared item always gets the plain 1x1 key, whatever its size.
      if(id == ITEM_ID_CLEARED)
      {
        widthWhole = 1;
        heightWhole = 1;
        widthDecimal = 0;
        heightDecimal = 0;
      }

      // A _fraction segment is written only for a dimension that has one; e.g. width 180 and
      // height 120 give "1_5x1".
      if(widthDecimal == 0 && heightDecimal == 0)
      {
        _cursorKey = widthWhole + "x" + heightWhole;
      }
      else if(widthDecimal == 0)
      {
        _cursorKey = widthWhole + "x" + heightWhole + "_" + heightDecimal;
      }
      else if(heightDecimal == 0)
      {
        _cursorKey = widthWhole + "_" + widthDecimal + "x" + heightWhole;
      }
      else
      {
        _cursorKey = widthWhole + "_" + widthDecimal + "x" + heightWhole + "_" + heightDecimal;
      }
    }
    
    return _cursorKey;
  }
  
  public boolean isStorable() 
  {
    // Storing is refused during the tutorial; otherwise the storable flag decides.
    if(TutorialParser.instance().isUserInTutorial())
    {
      return false;
    }
    return (flags & ITEM_FLAG_STORABLE) != 0;
  }
  
  public float getOffsetDetail()
  {
    return itemView.getFloat("offsetDetail");
  }
  
  public float getOffsetConfirm()
  {
    return itemView.getFloat("offsetConfirm");
  }
  
  private boolean offsetSet = false;
  private Vertex offset = null;
  
  public Vertex getOffset()
  {
    // offsetSet, not a null test, marks the cache, so the three floats are read from itemView only
    // once.
    if(!offsetSet)
    {
      offset = Vertex.make(itemView.getFloat("offsetX"), itemView.getFloat("offsetY"), itemView.getFloat("offsetZ"));
      offsetSet = true;
    }
    // The cached value is passed through Vertex.make on each call rather than returned directly.
    return Vertex.make(offset);
  }

  public int getXWorldPointDenominator()
  {
    int worldPoint = 1;

    // Integer division for sizes of 1 to 120 units: width 60 gives 2, and width 50 also gives 2. A
    // width of 0 or above 120 keeps 1, which also avoids dividing by zero.
    if( width <= 120 && width >= 1 )
    {
      worldPoint = 120 / width;
    }

    return worldPoint;
  }
  
  public int getZWorldPointDenominator()
  {
    int worldPoint = 1;

    // Same rule as the X denominator, applied to height.
    if( height <= 120 && height >= 1 )
    {
      worldPoint = 120 / height;
    }

    return worldPoint;
  }  
    
  public int           flags;
  public String        previewImagePath;
  
  public int           minLevel;
  public int           lifespan;
  public int           color;
  public int           maturity;
  public int           requirementItemId;
  public int           population;
  public int           rewardValue;
  public int           rewardValue2;
  public int           rewardType;
      
  public long getCostForAction(int action)
  {
    long cost = 0;

    switch( action )
    {
      // Actions 2 and 7 charge the item's own cost. Action 8 charges the cleared item's cost and
      // needs that item loaded; any other action costs 0.
      case 2:
        cost = this.cost;
        break;
      case 7:
        cost = this.cost;
        break;
      case 8:
        cost = Item.loadById(ItemBase.ITEM_ID_CLEARED).cost;
        break;
      default:
        break;
    }

    return cost;
  }

  public int getFavorCostForAction(int action)
  {
    int favorCost = 0;
    
    switch( action )
    {
      // Unlike the cash cost, all three actions use this item's own favorCost here.
      case 2:
      case 7:
      case 8:
        favorCost = this.favorCost;
        break;
    }
    
    return favorCost;
  }
  
  public boolean isGroundTile()
  {
	  return false;
  }
  
  public boolean isWallDecoration()
  {
    return false;	  
  }
  
  public boolean isWallTile()
  {
    return false;
  }

  public boolean isVirtual()
  {
    return (flags & ITEM_FLAG_VIRTUAL) == ITEM_FLAG_VIRTUAL;
  }

  public boolean hasNightImage() {
    return ITEM_FLAG_HAS_NIGHT_IMAGE == (flags & ITEM_FLAG_HAS_NIGHT_IMAGE);
  }
  
  public ArrayList<Item> getVariations()
  {
    ArrayList<Item> variations = new ArrayList<Item>();
    
    if(this.group != 0)
    {
      Item    item;      
      
      for(Map.Entry<Integer, Item> entry : GameContext.instance().items.entrySet())
      {
        item = entry.getValue();

        // Only the head item of each subgroup, whose subgroup equals its own id, counts; this
        // lists one entry per variation, including this item's own, and stays empty when group is
        // 0.
        if(item.group == this.group && item.subgroup == item.id)
        {
          variations.add(item);
        }
      }
    }
    
    return variations;
  }
  
  public boolean  hasVariations()
  {
    // More than one is required because the item's own subgroup head is part of the list.
    return (getVariations().size() > 1);
  }
  
  public boolean isChainable()
  {
    return itemChainType != ITEM_NOT_CHAINABLE;
  }
  
  public boolean canChainWith(Item item)
  {
    // Both items must be chainable and of the same chain type, so a road never chains with a
    // river.
    return this.isChainable() && item.isChainable() && this.itemChainType == item.itemChainType;
  }
  
  public Object animationTimings = null;

  public int getPreprocessingStageCount()
  {
    int stages = 0;
    // A null or empty stage list counts as zero stages.
    if( preparationStages == null || preparationStages.size() <= 0 )
    {
      return stages;
    }
    for( StormHashMap hashMap : preparationStages )
    {
      // Stages flagged postPreparation are left out of the count.
      if( hashMap.getBoolean("postPreparation") == false )
      {
        stages++;
      }
    }
    return stages;
  }

  public float getMaturityMultiplier()
  {
    return 1.0f;
  }
    
  public String getTimeLeft()
  {    
    // Seconds remaining; expired or exactly zero leaves the empty string.
    int timeLeft = expiryTime - GameContext.instance().now();
    String timeLeftText = "";
    
    if(timeLeft > 0)
    {
      // Picks the largest unit below each limit and rounds up: 90 seconds gives "2 mins left", and
      // 3570 seconds gives ceil(59.5), shown as "60 mins left".
      if (timeLeft < 60) {
        timeLeftText = "" + timeLeft + (timeLeft != 1 ? " seconds" : " second") + " left";
      }
      else if (timeLeft < 60*60) {
        int time = (int)Math.ceil(timeLeft / 60.0f);
        timeLeftText = "" + time + (time != 1 ? " mins" : " min") + " left";
      }
      else if (timeLeft < 24*60*60) {
        int time = (int)Math.ceil(timeLeft / 3600.0f);
        timeLeftText = "" + time + (time != 1 ? " hours" : " hour") + " left";
      }
      else {
        int time = (int)Math.ceil(timeLeft / 86400.0f);
        timeLeftText = "" + time + (time != 1 ? " days" : " day") + " left";
      }
    }
    
    return timeLeftText;
  }
  
  public int getNumInStorage()
  {
    return BoardManager.instance().numberOfItemsInStorage(this.getUnrotatedItemId());
  }
  
  public boolean isDisplay()
  {
    return false;
  }
  
  public boolean isRack()
  {
    return false;
  }
  
  public static void sortByDisplayOrder(List<Object> items)
  {
    Collections.sort(items, new Comparator<Object>()
    {
      @Override
      public int compare(Object obj1, Object obj2)
      {
        int comparitor = 0;
        
        if(obj1 instanceof Item && obj2 instanceof Item)
        {
          GameContext context = GameContext.instance();

          // With the app setting on and the user at or above the minimum level, items marked
          // moveToFront sort ahead of unmarked ones.
          if (context.appConstants.moveCurrentLevelItemsToTheFront &&
             (context.userInfo.getLevel() >= context.appConstants.minLevelToMoveItemsToTheFront)) {
            if (((Item) obj1).moveToFront != ((Item) obj2).moveToFront) {
              return ((Item) obj1).moveToFront ? -1 : 1;                 
            }
          }
          // Otherwise the order is ascending displayOrder. A pair that is not both Item compares
          // as equal, and Collections.sort is stable, so those keep their relative order.
          comparitor = ((Item) obj1).displayOrder - ((Item) obj2).displayOrder;
        }
        
        return comparitor;
      }
    });
  }
  
  public StormHashMap  info;

  public String        productId()
  {
    // Null when no info map is attached.
    return info != null ? info.getString("product_id") : null;
  }
  
  public String        imagePath;
  
  /**
   * The stored favor price; it is read only through unlockFp(), which reports 0 when the item
   * cannot be unlocked.
   */
  private int          unlockFp;
  
  private boolean isUnlockable()
  {
    if(TutorialParser.instance().isUserInTutorial())
    {
      return false;
    }
    
    if(!AppBase.HAS_UNLOCK_FOR_GEMS())
    {
      return false;
    }
    
    // Beyond the tutorial and feature checks, only items with reward type 0 or the avatar item
    // type can be unlocked.
    return rewardType == 0 || rewardType == ITEM_REWARD_TYPE_AVATAR_ITEM;  
  }
  
  public int          unlockFp()
  {
    return isUnlockable() ? unlockFp : 0;
  }
  
  public boolean      isUnlocked()
  {
    UserInfo        userInfo = GameContext.instance().userInfo;
    List<Integer>   unlockedIds = userInfo.unlockedItemIds;
     
    // Unlocks are stored by unrotated id, so unlocking one rotation counts for all of them.
    return isUnlockable() && unlockedIds != null && unlockedIds.indexOf(getUnrotatedItemId()) >= 0;
  }
  
  public boolean      tryUnlock()
  {
    boolean     unlock = true;
    UserInfo    userInfo = GameContext.instance().userInfo;
    
    // Already unlocked, not unlockable, or too little favor leaves everything unchanged and
    // returns false; e.g. 7 favor against a price of 8 fails, while 10 favor leaves 2 after the
    // deduction.
    if(isUnlocked() || !isUnlockable() || userInfo.favorAmount < unlockFp())
    {
      unlock = false;
    }
    else
    {
      userInfo.favorAmount -= unlockFp();
      userInfo.totalSpentFavorPoints += unlockFp();
      UserAchievement.increaseRankIfNeeded(60, 
        true, true);
      
      // The event records this item's own id, while forceUnlock stores the unrotated id.
      ChangeEvent.UnlockItem   unlockChange = new ChangeEvent.UnlockItem();
      
      unlockChange.time = GameContext.instance().now();
      unlockChange.itemId = id;
      
      GameContext.instance().addChangeEvent(unlockChange);
      // Called last, after favor is deducted and the event is queued.
      forceUnlock();
    }
    
    return unlock;
  }
    
  public void      forceUnlock()
  {
    // Skips every price and eligibility check; the list is created on first use.
    UserInfo    userInfo = GameContext.instance().userInfo;
    
    if(userInfo.unlockedItemIds == null)
    {
      userInfo.unlockedItemIds = new ArrayList<Integer>();
    }
    
    // Appends without checking for an existing entry, so repeated calls add duplicates.
    userInfo.unlockedItemIds.add(getUnrotatedItemId());
  }
  
  public void setUnlockFp(int unlockFp)
  {
    this.unlockFp = unlockFp;
  }
  
  public void setUnlockFp(String unlockFp)
  {
    // Non-numeric or null text throws NumberFormatException and leaves the price unchanged.
    this.unlockFp = Integer.valueOf(unlockFp);
  }
  
  public String         avatarLocationKey()
  {
    return null;
  }
  
  public List<String> maturityStrings()
  {
    // Uses this item's maturity field.
    return maturityStrings( maturity );
  }

  /**
   *
   * @param  maturity the maturity in seconds
   * @return List with two items, the first being the maturity as an integer in its correct units
   *                  the second being a string identifying the units
   */
  public static List<String> maturityStrings( int maturity )
  {
    String      time;
    String      unit;

    // Boundaries fall at 60, 3600 and 86400 seconds, and values are rounded up: 90 gives ["2",
    // "Mins"], and 3600 gives ["1", "Hr"]. Zero or negative input stays in seconds.
    if(maturity < 60)
    {
      time = String.valueOf(maturity);
      unit = maturity == 1 ? "Sec" : "Secs";      
    }
    else if(maturity < 3600)
    {
      int     temp = (int) Math.ceil((double) maturity / 60);

      time = String.valueOf(temp);
      unit = temp == 1 ? "Min" : "Mins";
    }
    else if(maturity < 86400)
    {
      int     temp = (int) Math.ceil((double) maturity / 3600);

      time = String.valueOf(temp);
      unit = temp == 1 ? "Hr" : "Hrs";
    }
    else
    {
      int     temp = (int) Math.ceil((double) maturity / 86400);

      time = String.valueOf(temp);
      unit = temp == 1 ? "Day" : "Days";
    }
    ArrayList<String> ret = new ArrayList<String>(2);
    ret.add(time);
    ret.add(unit);
    return ret;
  }

  
  public boolean isConstructable()
  {    
    // A null or empty parts map means the item is not built from parts.
    return (parts != null) && (parts.size() > 0);
  }
  
  public boolean isConstructablePart()
  {
    return category == 22;
  }
  
  public StormHashMap parts()
  {
    int unrotatedId = this.getUnrotatedItemId();
    // A rotated variant reads the parts of its unrotated item, which must be present in the
    // catalogue.
    return unrotatedId == this.id ? this.parts : Item.loadById(unrotatedId).parts();
  }
   
  public int addToWorldExperience()
  {        
    // With preparation stages, placing the item earns one stage share. Without stages, a
    // constructable item earns nothing and any other item earns its full experience.
    if(preparationStages != null && !preparationStages.isEmpty()) 
    {
      return (int)Math.floor(preparationExperience());
    }
    else
    {
      return this.isConstructable() ? 0 : this.experience;      
    }
  }
  
  public int preparationExperience()
  {
    if(preparationStages == null || preparationStages.isEmpty())
    {
      return 0;
    }
    
    // Experience is split over the stages plus one finishing share; e.g. 100 experience with 3
    // stages gives floor(100 / 4.0) = 25.
    return (int) Math.floor(this.experience / (preparationStages.size() + 1.0));
  }
  
  public List<Integer> netFinishExperience()
  {
    ArrayList<Integer> exps = new ArrayList<Integer>();
    if(preparationStages == null || preparationStages.isEmpty())
    {
      exps.add(this.experience);
    }
    else
    {
      // The finishing share absorbs the rounding: 10 experience with 3 stages gives 2 per stage
      // and 10 - 6 = 4 at the end.
      exps.add(this.experience - this.preparationStages.size() * this.preparationExperience());
    }
    return exps;
  }
  
  @Override
  public String     toString()
  {
    return String.format("Item(%s,cat=%d,sub=%d))", name, category, subcategory);
  }
  
  public boolean allowRollingIncome()
  {
    return (this.flags & ITEM_FLAG_ROLLING_INCOME) != 0;
  }

  public long incomePerUnit()
  {
    // The raw income field; a subclass can override this.
    return this.income;
  }
  
  /**
   * Each map describes one stage; getPreprocessingStageCount reads its postPreparation key.
   */
  public ArrayList<StormHashMap> preparationStages;
}
