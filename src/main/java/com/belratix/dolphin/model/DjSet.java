package com.belratix.dolphin.model;

// A music set a board can play (gameData.djSets); the restaurant reads none of its fields.
public class DjSet {
}
