package com.belratix.dolphin.model;

// What a quest task counts (QuestTask.taskType, sent by ordinal).
public enum QuestTaskType {
	ItemGain,
	ItemHave,
	ItemPlace,
	ItemUpgrade,
	OnBoardCompleteItemHave,
	SpendItems,
	ContractStart,
	ContractHarvest,
	ContractHarvestUnique,
	Water,
	WaterNeighbor,
	Fertilize,
	GiftSend,
	GiftReceive,
	GiftRequest,
	NeighborInvite,
	NeighborHave,
	VisitNeighbor,
	VisitCommunity,
	UserHaveXP,
	UserHaveName,
	UserHaveS8Id,
	UserFbConnect,
	AvatarChange,
	PopulationHave,
	Expand,
	ExpandBlock,
	DailyBonus,
	CollectMicrotappable,
	ClearFoliage,
	InstallBinary,
	StatRating,
	StatOffense,
	StatDefense,
	MissionStart,
	MissionFinish,
	FightVictory,
	FightRob,
	CitizenGain,
	CitizenMove,
	CitizenCompleteEvolution,
	SpecificCitizenToFunRoom,
	AnimalFeed,
	AnimalBreedStart,
	AnimalBreedFinish,
	AnimalCrossbreedStart,
	AnimalCrossbreedFinish;

	// the code sent in the quest task change event
	public int value() {
		return ordinal();
	}
}
