/*
 * Manages counters and wall placement on the cafe board, and batches changes to counter quantities
 * before they go out as change events. updateCounter records each change in cachedQuantityChanges
 * under an "x,z,itemId,secondaryItemId" key. flushCachedQuantityChanges turns every entry into a
 * ModifyStateCell event and empties the cache. Several paths flush first so that pending deltas
 * are sent before their own change: counter updates and moves, counter clearing, merging, and
 * contract starts that cost more than the cash left after pending changes. Serving an item looks
 * for an empty counter or one already holding that item, and merges duplicate counters through
 * collapseCounters when neither is found.
 */
package com.belratix.cafe;

import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardFeature;
import com.belratix.dolphin.model.BoardManagerBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.model.WallFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CafeBoardManager extends BoardManagerBase
{
    /**
     * Pending quantity deltas per counter and served item, keyed "x,z,itemId,secondaryItemId". A
     * negative value means the counter's quantity dropped since the last event was sent.
     */
    private Map<String, Integer>cachedQuantityChanges;
    
    public CafeBoardManager()
    {
        cachedQuantityChanges = new HashMap<String, Integer>( 100 );
    }

    @Override
    public void reset() {
    	cachedQuantityChanges.clear();
    }
    
    @Override
    public int cachedCashDelta()
    {
        int ret = 0;

        for (Map.Entry<String, Integer> pair : cachedQuantityChanges.entrySet()) 
        {
            
           String key = pair.getKey();
           int quantityToAdd = pair.getValue().intValue();
           String[] locationArray = key.split(",");

            // Each pending delta is priced by the served item's income per unit and negated. A
            // delta of -3 for an item earning 10 per unit adds 30, so the result is the cash from
            // unreported reductions.
            if (locationArray.length >= 4)
            {
                int secondaryItemId = Integer.parseInt(locationArray[3]);
                
                Item item = Item.loadById(secondaryItemId);
            
                if (item != null)
                    ret -= quantityToAdd * item.getIncomePerUnit();
            }
        }
        return ret;
    }
    
    @Override
    public void flushCachedQuantityChanges()
    {
        for (Map.Entry<String, Integer> pair : cachedQuantityChanges.entrySet()) 
       {
            String key = pair.getKey();
            int quantityToAdd = pair.getValue().intValue();
            String[] locationArray = key.split(",");

            // Only x, z and the counter's item id go into the event. The served item id in the
            // fourth field is not sent.
            if (locationArray.length >= 3)
            {
            	int x = Integer.parseInt(locationArray[0]);
                int z = Integer.parseInt(locationArray[1]);
                int itemId = Integer.parseInt(locationArray[2]);
                
                ChangeEvent.ModifyStateCell change = new ChangeEvent.ModifyStateCell();
                
                change.time = GameContext.instance().now();
                change.x = x;
                change.z = z;
                change.itemId = itemId;
                change.delta = quantityToAdd;

                GameContext.instance().addChangeEvent(change);
            }
        }

        // The cache is cleared after the loop, so each entry is sent once per flush.
        cachedQuantityChanges.clear();
    }

    @Override
    public int allowedWidth()
    {
        // Width of the current board, or 0 when there is no current board.
        int boardWidth = 0;
        if ( Board.currentBoard() != null )
        	boardWidth = Board.currentBoard().width;
        
        int maxWidth = 0;
        
        if (maxWidth > 0 && boardWidth > maxWidth)
            boardWidth = maxWidth;
       
        return boardWidth;
    }

    @Override
    public int allowedHeight()
    {
    	int boardHeight = 0;
        if ( Board.currentBoard() != null )
        	boardHeight = Board.currentBoard().height;
        
        int maxHeight = 0;
        
        if (maxHeight > 0 && boardHeight > maxHeight)
            boardHeight = maxHeight;
       
        return boardHeight;
    }

    @Override
    public boolean canOccupyCell(Vertex point, int itemId, Cell cellToIgnore)
    {
        // Item id 2, unknown items, wall tiles, ground tiles and wall decorations are all refused
        // here. Any other item is left to the base placement check.
        if (itemId == 2)
            return false;
        
        boolean result = false;
        
        Item item = Item.loadById(itemId);
        if (item != null)
        {
            if (item.isWallTile() == false &&
                item.isGroundTile() == false &&
                item.isWallDecoration() == false)
            {
                 result = super.canOccupyCell(point, itemId, cellToIgnore);
            }
        }
        
        return result;
    }

    @Override
    public boolean updateCell( Cell cell, int newItemId )
    {
        // Pending deltas are sent while the cache keys, which embed the counter's position and
        // item ids, still match this counter.
        if ( cell.getItem().isCounter() )
            flushCachedQuantityChanges();

        return super.updateCell(cell, newItemId);
    }
    
    @Override
    public boolean moveCell( Cell cell, Vertex point, int newItemId )
    {
    	if ( cell.getItem().isCounter() )
            flushCachedQuantityChanges();

        return super.moveCell(cell, point, newItemId);
    }
    

    public List<Cell> counters()
    {
        return getCells( 8, 1 );
    }
    
    public List<Cell> nonEmptyCounters()
    {
        List<Cell> allCounters = counters();
        List<Cell> nonEmptyCounters = new ArrayList<Cell>();
        
        // A counter counts as non-empty when it has a served item, whatever its quantity.
        for (Cell cell : allCounters)
            if (cell.secondaryItemId > 0)
                nonEmptyCounters.add(cell);
        
        return nonEmptyCounters;
    }
    
    public boolean serveItemFromInventory( int itemId )
    {
        GameContext gcontext = GameContext.instance();
        UserItem userItem = gcontext.storedItems().get(String.valueOf(itemId));
        // The whole stored count is served, and a missing inventory entry serves 0.
        Cell theCounter = serveItem(itemId, userItem == null?0:userItem.count );
        if ( theCounter != null )
        {
            ChangeEvent.ServeItemFromInventory change = new ChangeEvent.ServeItemFromInventory();
            change.time = gcontext.now();
            change.x = theCounter.x;
            change.z = theCounter.z;
            change.itemId = itemId;
            gcontext.addChangeEvent(change);
            
            // The stored entry is removed entirely, since its full count went onto the counter.
            gcontext.storedItems().remove(new Integer(itemId).toString());
            return true;
        }
        return false;
    }

    public Cell freeCounterForItemId( int itemId )
    {
        Cell counterWithServingOfSameItem = null;
        
        // Returns the first empty counter at once. Otherwise it remembers the last counter already
        // serving the same item.
        for ( Cell cell : counters() )
        {
        	if ( cell.secondaryItemId <= 0 ) // Free counter
        	{
        		return cell;
        	}
        	
        	if ( cell.secondaryItemId == itemId )
        	{
        		counterWithServingOfSameItem = cell;
        	}
        }
        
        // If the merge frees no counter, the second pass finds nothing and null is returned.
        if ( counterWithServingOfSameItem == null )
        {
            // No counters that are available were found.  Let's see if any counters are empty or can be collapsed bec they are empty
            collapseCounters();
           
            for ( Cell cell : counters() )
            {
                if ( cell.secondaryItemId <= 0 ) // Free counter
                {
                    return cell;
                }
            }
        }
        
        return counterWithServingOfSameItem;
    }
    
    public Cell serveItem( int itemId, int quantity )
    {
        Cell theCounter = freeCounterForItemId( itemId );
            
        if ( theCounter == null )
        {
            return null;    
        }
        else
        {
        	// An empty counter takes the item, while a counter already serving it just adds
        	// quantity. For example, 4 plus 3 gives state 7.
        	if ( theCounter.secondaryItemId <= 0 )
        	{
        		theCounter.secondaryItemId = itemId;
        	}
        	theCounter.setState(theCounter.getState() + quantity);
        	theCounter.refreshView();
        }
        
        return theCounter;
    }

    public boolean updateCounter( Cell cell, int delta )
    {
        // delta is the counter's new absolute quantity, not an increment. Non-counters, counters
        // with no served item and negative values are refused.
        if (!cell.getItem().isCounter() || cell.getSecondaryItem().id <= 0)
            return false;
        if (delta < 0) 
            return false;
        
        String key = new StringBuilder(String.valueOf(cell.x)).append(",").append(cell.z).append(",").append(cell.itemId).append(",").append(cell.secondaryItemId).toString();
        
        int quantityDifference = 0;

        // Any earlier pending change for this key is the starting point, so repeated updates
        // accumulate.
        if ( cachedQuantityChanges.containsKey(key) )
        {
            quantityDifference = cachedQuantityChanges.get(key).intValue();
        }

        // A zero quantity empties the counter and reports the whole change at once, then drops the
        // key. A cached -3 with state 7 gives an event delta of -10.
        if (delta <= 0)
        {
            quantityDifference -= cell.getState();
            
            cell.setState(0);
            cell.secondaryItemId = 0;
            cell.flags = 0;
            cell.setStartTime(0);
            
            if ( !GameContext.instance().isCurrentBoardForeign() )
            {
            	ChangeEvent.ModifyStateCell change = new ChangeEvent.ModifyStateCell();
            	change.time = GameContext.instance().now();
            	change.x = cell.x;
            	change.z = cell.z;
            	change.itemId = cell.itemId;
            	change.delta = quantityDifference;
            
            	GameContext.instance().addChangeEvent(change);
            
            	cachedQuantityChanges.remove(key);
            }
        }
        else
        {
            // On a foreign board only the local cell changes, and nothing is cached. Otherwise,
            // state 10 with nothing cached and a new quantity of 7 caches -3, and a later 5 caches
            // -3 + 5 - 7 = -5.
            if ( !GameContext.instance().isCurrentBoardForeign() )
                cachedQuantityChanges.put(key, quantityDifference + delta - cell.getState());
            cell.setState(delta);
        }

        cell.refreshView();
        
        return true;
    }

    public boolean clearCounter( Cell cell )
    {
        // Refused for non-counters, counters with no served item, or a quantity of zero.
        if ( !cell.getItem().isCounter() || cell.getSecondaryItem().id == 0 || cell.getState() == 0 )
        {
            return false;
        }
        else
        {
            // Pending deltas go out first, so they come before the ClearCounterCell event for this
            // counter.
            flushCachedQuantityChanges();
            
            cell.secondaryItemId = 0;
            cell.setState(0);
            cell.setStartTime(0);
            cell.flags = 0;
            
            cell.refreshView();
            
            ChangeEvent.ClearCounterCell change = new ChangeEvent.ClearCounterCell();
            change.time = GameContext.instance().now();
            change.x = cell.x;
            change.z = cell.z;
            change.itemId = cell.itemId;
            GameContext.instance().addChangeEvent(change);
            return true;
        }
    }

    @Override
    public boolean startContractCell(Cell cell, int secondaryItemId)
    {
    	Item newItem = Item.loadById( secondaryItemId );
    	
    	// When the item costs more than the user's cash minus the pending cash delta, pending
    	// changes are flushed before the contract starts.
    	if ( newItem != null && newItem.cost > (GameContext.instance().userInfo.cash - cachedCashDelta() ) )
    		flushCachedQuantityChanges();
    	
    	return super.startContractCell(cell, secondaryItemId);
    }

    public void collapseCounters()
    {
    	boolean cachedChanges = false;
    	StormHashMap map = new StormHashMap();
    	// The first counter seen for each served item keeps it, and each later counter with the
    	// same item pours its quantity in and is emptied. Counters holding 4 and 3 of one item
    	// become 7 and 0: +3 is cached for the first, while the second's -3 is sent at once.
    	for ( Cell theCounter : BoardManager.instance().nonEmptyCounters() )
    	{
    		Cell counterWithServingOfSameItem = (Cell)map.get( new Integer( theCounter.secondaryItemId ).toString() );
    		if ( counterWithServingOfSameItem == null )
    		{
    			map.put(new Integer( theCounter.secondaryItemId ).toString(), theCounter );
    		}
    		else
    		{
    			cachedChanges = true;
    			updateCounter(counterWithServingOfSameItem, counterWithServingOfSameItem.getState() + theCounter.getState() );
    			updateCounter(theCounter, 0);
    			CallCenter.getGameActivity().showInfoMessage(String.format(AppBase.instance().getBaseContext().getResources().getString(R.string.counters_merged), counterWithServingOfSameItem.getSecondaryItem().name) , 1, 3);
    		}
    	}
    	
    	// The final flush sends the deltas cached for the counters that received quantity.
    	if ( cachedChanges )
            flushCachedQuantityChanges();
    }
    
    public static List<Long> setupHarvestAnimationData( int secondaryItemId, long incomePerUnit, long exp, int currentLevel, int counterQuantity )
    {
        Item secondaryItem = Item.loadById(secondaryItemId);
        // Entries come in value-and-icon pairs: coins, then experience. A third pair holds the
        // counter quantity when the level reaches the mastery minimum and the item has mastery,
        // giving 4 or 6 entries.
        LinkedList<Long> animationData = new LinkedList<Long>();
        
        animationData.add( Long.valueOf( incomePerUnit ) );
        animationData.add( Long.valueOf(R.drawable.icon_coins) );
        animationData.add( Long.valueOf( exp ) );
        animationData.add( Long.valueOf(R.drawable.icon_exp) );
        if ( currentLevel >= GameContext.instance().appConstants.minimumLevelForItemMastery && secondaryItem.hasItemMastery() )
        {
            animationData.add( Long.valueOf( counterQuantity ) );
            animationData.add( Long.valueOf(R.drawable.icon_venn) );
        }
        
        return animationData;
    }
    
    @Override
    public boolean canPlaceOnWall(Vertex point, int itemId, int direction)
    {
    	// Items that can be neither unstored nor bought are refused first.
    	if (!canUnstoreOrBuyItemId(itemId))
        	return false;
        
        Item itemObject = Item.loadById( itemId );
        WallFeature wallFeature = (WallFeature)Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
        
        if ( itemObject == null )
        	return false;
        // Only wall tiles pass this check, plus wall decorations where no decoration already sits
        // at this point and direction.
        if ( itemObject.isWallTile() == false && 
        		(itemObject.isWallDecoration() == false
        		|| (wallFeature != null && wallFeature.isWallDecorationAtPoint(point, direction)) ))
        	return false; 
        if ( wallFeature == null || wallFeature.isValidWallPoint(point) == false )
        	return false;
        // The point must lie on one of the two wall axes: x is 0 with z at least 0, or z is 0 with
        // x at least 0. For example, (0,5) passes, while (3,2) and (-1,0) fail.
        if ((point.x != 0 && point.z != 0) 
                				|| (point.x == 0 && point.z < 0 ) 
                				|| (point.z == 0 && point.x < 0))
        	return false;
        
        return true;
    }
    

    public boolean canAddCellCheckStorage(int itemId)
    {
        // itemId is itemID which is set in cell
        return (numberOfItemsInStorage(itemId) > 0);
    }
}
