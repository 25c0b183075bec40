package com.belratix.dolphin.view;

/** Told which item the player picked from a catalog. */
public interface ItemSelectedProtocol {
	public void itemSelected(int itemId);
}
