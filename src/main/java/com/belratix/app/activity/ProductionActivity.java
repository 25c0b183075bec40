package com.belratix.app.activity;

import com.belratix.dolphin.activity.ProductionActivityBase;

/** The stove's menu: choosing the dish that the selected stove (factoryCell) cooks next. */
public class ProductionActivity extends ProductionActivityBase {
}
