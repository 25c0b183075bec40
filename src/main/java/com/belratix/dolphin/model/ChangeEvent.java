/*
 * Models player actions as small record objects whose public fields the caller fills in, then
 * turns each into one comma-separated line through csv(). Each subclass writes the shared version
 * and time columns first, then a short action tag, then its own fields in a fixed order that
 * sometimes differs from the order they are declared in. Values are joined by string
 * concatenation, so ints and longs appear in decimal, booleans (where written) as 1 or 0, and a
 * null string as the text null. Only CantAffordMultipleObjects, CantAffordObject and
 * FertilizeAllWithVariableCost build lines of variable length from lists. A record holds nothing
 * but its fields, so csv() can be called repeatedly once they are set.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.utilities.PurchaseManager;

import java.util.List;

/**
 * Base of the change records; each subclass adds public fields and implements csv() to emit
 * version, time, its tag, then those fields, all separated by commas.
 */
public abstract class ChangeEvent {
    public static class AcceptGift extends ChangeEvent {
        public String giftId;

        @Override
        public String csv() {
            // Example: version 3, time 120 and giftId g9 give 3,120,ag,g9; a null giftId is
            // written as the text null.
            return version + "," + time + ",ag," + giftId;
        }
    }

    public static class AcceptGroupInvite extends ChangeEvent {
        public String profileId;

        @Override
        public String csv() {
            // The profile id string is appended unchanged after the agice tag, so any comma inside
            // it would become an extra column when the line is split.
            return version + "," + time + ",agice," + profileId;
        }
    }

    public static class AddCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            // Columns after the tag are x, z, then itemId; for example x 4, z 7, item 200 at
            // version 1, time 50 give 1,50,a,4,7,200.
            return version + "," + time + ",a," + x + "," + z + "," + itemId;
        }
    }

    public static class AddExpansion extends ChangeEvent {
        public int expansionId;
        public boolean withFavor;

        @Override
        public String csv() {
            // withFavor is written as 1 or 0, not true or false, so every column after the tag
            // stays numeric.
            return version + "," + time + ",ae," + expansionId + "," + (withFavor ? 1 : 0);
        }
    }

    public static class BankBalance extends ChangeEvent {
        public long amount;

        @Override
        public String csv() {
            // amount is a long, so values beyond the int range are still written in full.
            return version + "," + time + ",bbce," + amount;
        }
    }

    public static class BoardMusicGenre extends ChangeEvent {
        public int musicGenre;

        @Override
        public String csv() {
            return version + "," + time + ",bmg," + musicGenre;
        }
    }

    public static class BreedAnimal extends ChangeEvent {
        public int itemId;
        public int slot;

        @Override
        public String csv() {
            // itemId comes before slot on the line.
            return version + "," + time + ",bac," + itemId + "," + slot;
        }
    }

    public static class BuildConstructable extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",bc," + x + "," + z + "," + itemId;
        }
    }

    public static class BuyAllConstructableParts extends ChangeEvent {
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",bacp," + itemId;
        }
    }

    public static class BuyAnimal extends ChangeEvent {
        public int itemId;
        public boolean withFavor;

        @Override
        public String csv() {
            // As in AddExpansion, the boolean is written as 1 or 0 after itemId.
            return version + "," + time + ",ba," + itemId + "," + (withFavor ? 1 : 0);
        }
    }

    public static class BuyCitizenToRoost extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;
        public int citizenItemId;

        @Override
        public String csv() {
            // Four numbers follow the tag: x, z, itemId, then citizenItemId.
            return version + "," + time + ",bctr," + x + "," + z + "," + itemId + "," + citizenItemId;
        }
    }

    public static class BuyItem extends ChangeEvent {
        public int itemId;
        public int quantity;

        @Override
        public String csv() {
            // Example: itemId 12 and quantity 5 end the line with ,bi,12,5.
            return version + "," + time + ",bi," + itemId + "," + quantity;
        }
    }

    public static class BuyMissingEquipments extends ChangeEvent {
        public int missionId;

        @Override
        public String csv() {
            return version + "," + time + ",bme," + missionId;
        }
    }

    public static class BuyPack extends ChangeEvent {
        public int packId;

        @Override
        public String csv() {
            return version + "," + time + ",bpac," + packId;
        }
    }

    public static class BuyPart extends ChangeEvent {
        public int itemId;
        public int quantity;
        public int constructableId;

        @Override
        public String csv() {
            // constructableId is the last column, after itemId and quantity.
            return version + "," + time + ",bp," + itemId + "," + quantity + "," + constructableId;
        }
    }

    public static class CancelContractCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            // This record uses the tag cfc while ClearContractCell uses clearfc; with identical x,
            // z, itemId columns, only the tag tells them apart.
            return version + "," + time + ",cfc," + x + "," + z + "," + itemId;
        }
    }

    /**
     * Records several unaffordable objects at once; costs, quantities and objectIds are parallel
     * lists read by index in csv().
     */
    public static class CantAffordMultipleObjects extends ChangeEvent {
        /**
         * Written with its toString; the BUY_ALL_CONSTRUCTABLE value also shifts how objectIds
         * lines up with costs.
         */
        public PurchaseManager.PurchaseType type;
        public String currency;
        /**
         * Its size drives the loop in csv(), so quantities must have at least as many elements.
         */
        public List<Long> costs;
        public List<Integer> quantities;
        /**
         * Indexed in step with costs, plus one leading id when type is BUY_ALL_CONSTRUCTABLE, so
         * it needs at least costs.size() + 1 elements in that case and costs.size() otherwise.
         */
        public List<Integer> objectIds;

        @Override
        public String csv() {
            // The header carries type and currency; a null currency is written as the text null.
            String csvToReturn = version + "," + time + ",camo," + type + "," + currency;
            // idOffset shifts the objectIds index so that cost entry i pairs with objectIds
            // element i + 1 once the leading id has been written.
            int idOffset = 0;
            // For BUY_ALL_CONSTRUCTABLE the first object id is written on its own, ahead of the cost entries
            if (type == PurchaseManager.PurchaseType.BUY_ALL_CONSTRUCTABLE) {
                csvToReturn += "," + objectIds.get(0);
                idOffset = 1;
            }
            // Each entry becomes cost#quantity#objectId inside one comma-separated column. Example
            // with BUY_ALL_CONSTRUCTABLE, currency coins, objectIds [500, 11, 12], costs [30, 40],
            // quantities [2, 1]: the line continues ,coins,500,30#2#11,40#1#12. An empty costs
            // list leaves only the header and any leading id. A shorter quantities or objectIds
            // list makes get throw IndexOutOfBoundsException.
            for (int i = 0; i < costs.size(); i++) {
                csvToReturn += "," + costs.get(i);
                csvToReturn += "#" + quantities.get(i);
                csvToReturn += "#" + objectIds.get(i + idOffset);
            }
            return csvToReturn;
        }
    }

    public static class CantAffordObject extends ChangeEvent {
        public PurchaseManager.PurchaseType type;
        public String currency;
        public long cost;
        public int quantity;
        public List<Integer> objectIds;

        @Override
        public String csv() {
            // Unlike the multiple-object record, cost and quantity are single values in the
            // header, and each id in objectIds then follows as its own column.
            String csvToReturn = version + "," + time + ",cao," + type + "," + currency + "," + cost + "," + quantity;
            // Example: cost 250, quantity 2 and objectIds [7, 8] end the line with ,250,2,7,8. An
            // empty list ends it at quantity, a null list throws NullPointerException in this
            // loop, and a null element is written as null.
            for (Integer i : objectIds) {
                csvToReturn += "," + i;
            }
            return csvToReturn;
        }
    }

    public static class CheckForItemCountAchievement extends ChangeEvent {
        public int newRanks;

        @Override
        public String csv() {
            // newRanks is the only value after the cfica tag.
            return version + "," + time + ",cfica," + newRanks;
        }
    }

    public static class CitizenNameChange extends ChangeEvent {
        public String changedName;
        public int citizenId;

        @Override
        public String csv() {
            // citizenId is written before changedName, the reverse of declaration order; the name
            // string goes last, unchanged.
            return version + "," + time + ",cncce," + citizenId + "," + changedName;
        }
    }

    public static class ClearAnimal extends ChangeEvent {
        public int slot;

        @Override
        public String csv() {
            // Only the slot number follows the tag.
            return version + "," + time + ",cac," + slot;
        }
    }

    public static class ClearCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",ccce," + x + "," + z + "," + itemId;
        }
    }

    public static class ClearContractCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            // Same three columns as CancelContractCell and ClearCell; the clearfc tag is what
            // distinguishes this record.
            return version + "," + time + ",clearfc," + x + "," + z + "," + itemId;
        }
    }

    public static class ClearCounterCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            // The ccc tag differs from the cc tag of Counter by one letter, so a reader has to
            // match the whole third column.
            return version + "," + time + ",ccc," + x + "," + z + "," + itemId;
        }
    }

    public static class ClearCrossBreedAnimal extends ChangeEvent {
        public int pen;

        @Override
        public String csv() {
            return version + "," + time + ",ccbac," + pen;
        }
    }

    public static class CollectAnimal extends ChangeEvent {
        public int slot;

        @Override
        public String csv() {
            return version + "," + time + ",ca," + slot;
        }
    }

    public static class CollectCrossBreedAnimal extends ChangeEvent {
        public int x;
        public int z;
        public int pen;

        @Override
        public String csv() {
            // x and z come first, then the pen number, while ClearCrossBreedAnimal writes only the
            // pen.
            return version + "," + time + ",ccba," + x + "," + z + "," + pen;
        }
    }

    public static class Counter extends ChangeEvent {
        public String payload;

        @Override
        public String csv() {
            // payload is appended verbatim after the cc tag, so any commas it contains become
            // further columns of the same line.
            return version + "," + time + ",cc," + payload;
        }
    }

    public static class CrossBreedAnimal extends ChangeEvent {
        public int pen;
        public int parent1Id;
        public int parent2Id;
        public int childId;

        @Override
        public String csv() {
            // The line order is childId, parent1Id, parent2Id, pen, which differs from field
            // order; a reader of this record must follow this order.
            return version + "," + time + ",cbac," + childId + "," + parent1Id + "," + parent2Id + "," + pen;
        }
    }

    public static class DevicePerformanceStats extends ChangeEvent {
        public int averageFrameRate;
        public int frameRateDeviation;
        public int worstFrameRate;
        public int bestFrameRate;
        public int numberOfFrameRateSamples;

        @Override
        public String csv() {
            // Five values follow the tag in the order average, deviation, worst, best, sample
            // count.
            return version + "," + time + ",dps," + averageFrameRate + "," + frameRateDeviation + "," +
                    worstFrameRate + "," + bestFrameRate + "," + numberOfFrameRateSamples;
        }
    }

    public static class DisplayBoard extends ChangeEvent {
        public int boardType;
        public String boardOwnerProfileId;

        @Override
        public String csv() {
            // boardOwnerProfileId is written before boardType, the reverse of declaration order.
            return version + "," + time + ",dbce," + boardOwnerProfileId + "," + boardType;
        }
    }

    public static class DoMission extends ChangeEvent {
        public int areaId;
        public int missionId;

        @Override
        public String csv() {
            // areaId precedes missionId.
            return version + "," + time + ",dmc," + areaId + "," + missionId;
        }
    }

    public static class FeedAnimal extends ChangeEvent {
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",fac," + itemId;
        }
    }

    public static class FeedCitizen extends ChangeEvent {
        public int citizenId;

        @Override
        public String csv() {
            return version + "," + time + ",fcc," + citizenId;
        }
    }

    public static class FertilizeAll extends ChangeEvent {
        @Override
        public String csv() {
            // No fields, so the whole line is version, time and fa.
            return version + "," + time + ",fa";
        }
    }

    public static class FertilizeAllWithVariableCost extends ChangeEvent {
        public List<Cell> cellsFertilized;
        public int fertilizeCost;

        @Override
        public String csv() {
            // The cell count is written right after the tag so a reader knows how many x,z,itemId
            // triples follow; a null list counts as 0 and writes no triples.
            StringBuilder sb = new StringBuilder(String.format("%d,%d,favc,%d", version, time, cellsFertilized == null ? 0 : cellsFertilized.size()));
            if (cellsFertilized != null) {
                // Example: cells (3,4,7) and (5,6,7) with cost 20 at version 1, time 9 give
                // 1,9,favc,2,3,4,7,5,6,7,20.
                for (Cell cell : cellsFertilized) {
                    sb.append(String.format(",%d,%d,%d", cell.x, cell.z, cell.itemId));
                }
            }
            // The cost is the final column whether or not any triples were written.
            sb.append(String.format(",%d", fertilizeCost));
            return sb.toString();
        }
    }

    public static class FertilizeAnimal extends ChangeEvent {
        public int slot;

        @Override
        public String csv() {
            return version + "," + time + ",fan," + slot;
        }
    }

    public static class FertilizeBuilding extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",fb," + x + "," + z + "," + itemId;
        }
    }

    public static class FertilizeCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;
        public int fertilizeCost;

        @Override
        public String csv() {
            // fertilizeCost is the last of four values after the tag, following x, z and itemId.
            return version + "," + time + ",f," + x + "," + z + "," + itemId + "," + fertilizeCost;
        }
    }

    public static class FertilizeContract extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;
        public int fertilizeCost;

        @Override
        public String csv() {
            // Same column layout as FertilizeCell, under the fccc tag.
            return version + "," + time + ",fccc," + x + "," + z + "," + itemId + "," + fertilizeCost;
        }
    }

    public static class FertilizeCrossBreedAnimal extends ChangeEvent {
        public int pen;

        @Override
        public String csv() {
            // Only the pen follows the tag, mirroring ClearCrossBreedAnimal.
            return version + "," + time + ",fcban," + pen;
        }
    }

    public static class FertilizeExpansion extends ChangeEvent {
        public int expansionId;
        public int fertilizeCost;

        @Override
        public String csv() {
            // expansionId then fertilizeCost.
            return version + "," + time + ",fe," + expansionId + "," + fertilizeCost;
        }
    }

    public static class FertilizeMetamorphosis extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;
        public int fertilizeCost;

        @Override
        public String csv() {
            // Same four-value layout as FertilizeCell, under the fm tag.
            return version + "," + time + ",fm," + x + "," + z + "," + itemId + "," + fertilizeCost;
        }
    }

    public static class FinishExpiredQuest extends ChangeEvent {
        public int questId;
        public boolean buyReward;

        @Override
        public String csv() {
            // buyReward is written as 1 or 0 after questId.
            return version + "," + time + ",feqc," + questId + "," + (buyReward ? 1 : 0);
        }
    }

    public static class FoliageCompleteRemoval extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            // The three foliage records share the x, z, itemId layout; only their tags fcrce,
            // ffrce and fsrce set them apart.
            return version + "," + time + ",fcrce," + x + "," + z + "," + itemId;
        }
    }

    public static class FoliageFertilizeRemoval extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",ffrce," + x + "," + z + "," + itemId;
        }
    }

    public static class FoliageStartRemoval extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",fsrce," + x + "," + z + "," + itemId;
        }
    }

    public static class GatherAllAnimalsTrees extends ChangeEvent {
        @Override
        public String csv() {
            // No fields, so the line ends at the gaat tag.
            return version + "," + time + ",gaat";
        }
    }

    public static class GatherAllWateredBuildings extends ChangeEvent {
        @Override
        public String csv() {
            // No fields, so the line ends at the gawb tag.
            return version + "," + time + ",gawb";
        }
    }

    public static class HarvestCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            // Single-letter tag h, followed by x, z, itemId.
            return version + "," + time + ",h," + x + "," + z + "," + itemId;
        }
    }

    public static class HarvestContractCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",hfc," + x + "," + z + "," + itemId;
        }
    }

    public static class HarvestGroundTile extends ChangeEvent {
        public int x;
        public int z;

        @Override
        public String csv() {
            // Only the coordinates follow the hgt tag; there is no itemId column.
            return version + "," + time + ",hgt," + x + "," + z;
        }
    }

    public static class HarvestHabitatCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;
        public long nowInMilliseconds;

        @Override
        public String csv() {
            // nowInMilliseconds is a long supplied by the caller and written last as given; csv()
            // reads no clock itself.
            return version + "," + time + ",hh," + x + "," + z + "," + itemId + "," + nowInMilliseconds;
        }
    }

    public static class HarvestRestaurantContractCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;
        public int counterX;
        public int counterZ;

        @Override
        public String csv() {
            // counterX and counterZ follow the cell's own x, z and itemId, giving five values
            // after the tag.
            return version + "," + time + ",hcfc," + x + "," + z + "," + itemId + "," + counterX + "," + counterZ;
        }
    }

    public static class HospitalRestore extends ChangeEvent {
        public long cost;

        @Override
        public String csv() {
            // cost is a long, written in full.
            return version + "," + time + ",hrce," + cost;
        }
    }

    public static class IgnoreGift extends ChangeEvent {
        public String giftId;

        @Override
        public String csv() {
            return version + "," + time + ",ig," + giftId;
        }
    }

    public static class MicroTappable extends ChangeEvent {
        public int tappableId;

        @Override
        public String csv() {
            // tappableId is the only value after the tag.
            return version + "," + time + ",mtce," + tappableId;
        }
    }

    public static class ModifyStateCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;
        public int delta;

        @Override
        public String csv() {
            // delta is a signed int, so a negative change appears with a leading minus sign, for
            // example ,msc,2,3,40,-1.
            return version + "," + time + ",msc," + x + "," + z + "," + itemId + "," + delta;
        }
    }

    public static class MoveCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;
        public int newX;
        public int newZ;
        public int newItemId;

        @Override
        public String csv() {
            // The old position and item come first, then newX, newZ and newItemId;
            // UpgradeAndMoveCell writes the same six columns under the um tag.
            return version + "," + time + ",m," + x + "," + z + "," + itemId + "," + newX + "," + newZ + "," + newItemId;
        }
    }

    public static class MoveCitizen extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;
        public int citizenId;

        @Override
        public String csv() {
            // citizenId is written last, after the cell's x, z and itemId.
            return version + "," + time + ",mci," + x + "," + z + "," + itemId + "," + citizenId;
        }
    }

    public static class MoveCitizenFromCellToCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;
        public int citizenItemId;
        public int citizenId;
        public int newX;
        public int newZ;
        public int newItemId;
        public String name;

        @Override
        public String csv() {
            // Eight numbers follow the tag: the old cell (x, z, itemId), citizenItemId, citizenId,
            // the new cell (newX, newZ, newItemId); the name string ends the line unchanged.
            return version + "," + time + ",mcfctcce," + x + "," + z + "," + itemId + "," + citizenItemId + "," + citizenId + "," + newX + "," + newZ + "," + newItemId + "," + name;
        }
    }

    public static class PerformAction extends ChangeEvent {
        public String action;

        @Override
        public String csv() {
            // action is appended as it is after the pace tag.
            return version + "," + time + ",pace," + action;
        }
    }

    public static class PrepareCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",pc," + x + "," + z + "," + itemId;
        }
    }

    public static class PrepareContractCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",pfc," + x + "," + z + "," + itemId;
        }
    }

    public static class QuestAction extends ChangeEvent {
        public int questId;
        public int itemId;

        @Override
        public String csv() {
            // questId precedes itemId.
            return version + "," + time + ",qa," + questId + "," + itemId;
        }
    }

    public static class QuestCompleted extends ChangeEvent {
        public int questId;

        @Override
        public String csv() {
            return version + "," + time + ",qc," + questId;
        }
    }

    public static class QuestTask extends ChangeEvent {
        public int questId;
        public int taskIndex;
        public int taskType;
        public int value;

        @Override
        public String csv() {
            // taskType and value are written before questId and taskIndex, not in declaration
            // order.
            return version + "," + time + ",qt," + taskType + "," + value + "," + questId + "," + taskIndex;
        }
    }

    public static class RedeemEnsemble extends ChangeEvent {
        public int ensembleId;

        @Override
        public String csv() {
            return version + "," + time + ",rec," + ensembleId;
        }
    }

    public static class RefillMeter extends ChangeEvent {
        public int delta;

        @Override
        public String csv() {
            // delta may be negative and is written with its sign.
            return version + "," + time + ",rm," + delta;
        }
    }

    public static class ReplaceGround extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;
        public boolean charged;

        @Override
        public String csv() {
            return version + "," + time + ",rg," + x + "," + z + "," + itemId;
        }
    }

    public static class ReplaceWallx extends ChangeEvent {
        public int x;
        public int itemId;
        public boolean charged;

        @Override
        public String csv() {
            // ReplaceWallx and ReplaceWallz share the rw tag; the next column is the literal
            // letter x or z, followed by the position along that axis and itemId.
            return version + "," + time + ",rw,x," + x + "," + itemId;
        }
    }

    public static class ReplaceWallz extends ChangeEvent {
        public int z;
        public int itemId;
        public boolean charged;

        @Override
        public String csv() {
            // Same rw layout as ReplaceWallx, with z as the axis letter.
            return version + "," + time + ",rw,z," + z + "," + itemId;
        }
    }

    public static class SellCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",s," + x + "," + z + "," + itemId;
        }
    }

    public static class SellCitizen extends ChangeEvent {
        public int citizenId;

        @Override
        public String csv() {
            // SellCitizen uses the tag fbci, and only citizenId follows it.
            return version + "," + time + ",fbci," + citizenId;
        }
    }

    public static class SellEquipment extends ChangeEvent {
        public int itemId;
        public int quantity;

        @Override
        public String csv() {
            return version + "," + time + ",se," + itemId + "," + quantity;
        }
    }

    public static class SellWallDecoration extends ChangeEvent {
        public int x;
        public int wallType;

        @Override
        public String csv() {
            // x then wallType, the same layout StoreWallDecoration writes under stw.
            return version + "," + time + ",swd," + x + "," + wallType;
        }
    }

    public static class ServeItemFromInventory extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",sifi," + x + "," + z + "," + itemId;
        }
    }

    public static class SetAvatar extends ChangeEvent {
        public String avatar;

        @Override
        public String csv() {
            // Each comma in avatar becomes a period so the value stays one column; a,b is written
            // as a.b. replaceAll treats the comma pattern as a regular expression that matches it
            // literally, and a null avatar throws NullPointerException here.
            return version + "," + time + ",sa," + avatar.replaceAll(",", ".");
        }
    }

    public static class SkipQuestTask extends ChangeEvent {
        public int questId;
        public int taskIndex;
        public int skipCost;

        @Override
        public String csv() {
            // skipCost is written last, after questId and taskIndex.
            return version + "," + time + ",sqt," + questId + "," + taskIndex + "," + skipCost;
        }
    }

    public static class StartContractCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;
        public int secondaryItemId;

        @Override
        public String csv() {
            // secondaryItemId follows itemId as the fourth value.
            return version + "," + time + ",sfc," + x + "," + z + "," + itemId + "," + secondaryItemId;
        }
    }

    public static class StartQuest extends ChangeEvent {
        public int questId;

        @Override
        public String csv() {
            return version + "," + time + ",sq," + questId;
        }
    }

    public static class StoreCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",st," + x + "," + z + "," + itemId;
        }
    }

    public static class StoreWallDecoration extends ChangeEvent {
        public int x;
        public int wallType;

        @Override
        public String csv() {
            return version + "," + time + ",stw," + x + "," + wallType;
        }
    }

    public static class TradeCitizenEgg extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",tcece," + x + "," + z + "," + itemId;
        }
    }

    public static class UnlockItem extends ChangeEvent {
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",ui," + itemId;
        }
    }

    public static class UnlockPen extends ChangeEvent {
        public int pen;

        @Override
        public String csv() {
            // Only the pen number follows the up tag.
            return version + "," + time + ",up," + pen;
        }
    }

    public static class UnlockSlot extends ChangeEvent {
        @Override
        public String csv() {
            // No fields, so the line ends at the usce tag.
            return version + "," + time + ",usce";
        }
    }

    public static class UnstoreCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",ust," + x + "," + z + "," + itemId;
        }
    }

    public static class UpdateCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;
        public int newItemId;

        @Override
        public String csv() {
            // itemId then newItemId, both at the same x and z.
            return version + "," + time + ",u," + x + "," + z + "," + itemId + "," + newItemId;
        }
    }

    public static class UpgradeAndMoveCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;
        public int newX;
        public int newZ;
        public int newItemId;

        @Override
        public String csv() {
            return version + "," + time + ",um," + x + "," + z + "," + itemId + "," + newX + "," + newZ + "," + newItemId;
        }
    }

    public static class UpgradeHabitat extends ChangeEvent {
        public int itemId;
        public boolean withFavor;

        @Override
        public String csv() {
            // withFavor is written as 1 or 0 after itemId.
            return version + "," + time + ",uh," + itemId + "," + (withFavor ? 1 : 0);
        }
    }

    public static class UseEnergyItem extends ChangeEvent {
        public int itemId;

        @Override
        public String csv() {
            return version + "," + time + ",uei," + itemId;
        }
    }

    public static class UseSkillPoint extends ChangeEvent {
        public int offenseNumIncrement;
        public int defenseNumIncrement;
        public int maxEnergyNumIncrement;
        public int maxStaminaNumIncrement;
        public int maxHealthNumIncrement;

        @Override
        public String csv() {
	        // Five increments in the order offense, defense, max energy, max stamina, max health.
	        return version + "," + time + ",uspc," + offenseNumIncrement + "," + defenseNumIncrement + "," + maxEnergyNumIncrement + "," + maxStaminaNumIncrement + "," + maxHealthNumIncrement;
        }
    }

    public static class UserInfo extends ChangeEvent {
        public String setting;
        public String value;

        @Override
        public String csv() {
            // setting and value are both strings appended as they are, giving user, then the
            // setting, then the value.
            return version + "," + time + ",user," + setting + "," + value;
        }
    }

    public static class WaterCell extends ChangeEvent {
        public int x;
        public int z;
        public int itemId;
        public String profileId;

        @Override
        public String csv() {
            // The profileId string ends the line after the cell coordinates and itemId; a null id
            // is written as null.
            return version + "," + time + ",w," + x + "," + z + "," + itemId + "," + profileId;
        }
    }

    public static class WaterGroundTile extends ChangeEvent {
        public int x;
        public int z;
        public String profileId;

        @Override
        public String csv() {
            // Like WaterCell, but with no itemId column between the coordinates and profileId.
            return version + "," + time + ",wgt," + x + "," + z + "," + profileId;
        }
    }

    /**
     * First column of each line produced by csv().
     */
    public int version;
    /**
     * Second column of each line; csv() writes it as the int it holds, with no conversion.
     */
    public int time;
    public int collectionItemId;

    /**
     * Each implementation returns a single line with no trailing newline, starting with version,
     * time and the subclass tag.
     */
    public abstract String csv();
}
