package com.belratix.dolphin.view;

public interface ItemSelectedProtocol {
	public void itemSelected(int itemId);
}
