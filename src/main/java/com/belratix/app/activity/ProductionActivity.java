package com.belratix.app.activity;

import com.belratix.app.model.Item;
import com.belratix.dolphin.activity.ProductionActivityBase;

public class ProductionActivity extends ProductionActivityBase {

	// the stove's menu lists the dishes (its subcategory buttons are the contractCategories)
	@Override
	public void onCreate() {
		currentCategory = Item.CATEGORY_DISH;
		super.onCreate();
	}
}
