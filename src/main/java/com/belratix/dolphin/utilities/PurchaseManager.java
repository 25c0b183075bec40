/*
 * Checks whether the player's coins or gems cover a cost. When they don't, it records a
 * can't-afford change event, shows the matching insufficient-funds dialog through DialogManager,
 * and reports false.
 */
package com.belratix.dolphin.utilities;

import android.content.Context;

import com.belratix.app.model.GameContext;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManager {
	static PurchaseManager instance = null;

	public enum PurchaseType {
		BUY_MARKET_TAB_VIEW,
		COMPLETE_CONTRACT,
		COMPLETE_QUEST_TASK,
		SKIP_TASK,
		FINISH_EXPIRED_QUEST,
		BUY_ALL_CONSTRUCTABLE
	}

	public enum CurrencyType {
		CASH,
		FAVORPOINTS
	}

	public static PurchaseManager instance() {
		if (instance == null) instance = new PurchaseManager();
		return instance;
	}

	/**
	 * Wraps the single object id in a list for the list form.
	 */
	public boolean checkIfUserCanAfford(PurchaseType type, long cost, CurrencyType currency, int objectId) {
		List<Integer> objectIds = new ArrayList<Integer>();
		objectIds.add(objectId);
		return checkIfUserCanAfford(type, cost, currency, objectIds);
	}

	public boolean checkIfUserCanAfford(PurchaseType type, long cost, CurrencyType currency, List<Integer> objectIds) {
		GameContext gc = GameContext.instance();
		UserInfo userInfo = gc.userInfo;
		// FAVORPOINTS reads favorAmount; any other currency reads cash.
		long balance = currency == CurrencyType.CASH ? userInfo.cash : userInfo.favorAmount;
		// A cost equal to the balance counts as affordable.
		if (cost <= balance) {
			return true;
		}

		ChangeEvent.CantAffordObject event = new ChangeEvent.CantAffordObject();
		event.time = gc.now();
		event.type = type;
		event.currency = currency.toString();
		event.cost = cost;
		// The event always records quantity 1, whatever the number of object ids.
		event.quantity = 1;
		event.objectIds = objectIds;
		gc.addChangeEvent(event);

		Context context = AppBase.instance().currentActivity();
		if (currency == CurrencyType.CASH) {
			// For coins the dialog shows the shortfall, e.g. a cost of 100 with 60 coins gives 40.
			// For gems only the fixed gem dialog is shown.
			DialogManager.instance().showInsufficientCashDialogWithCashNeeded(context, cost - balance);
		} else {
			DialogManager.instance().showDialog(context, "dialogInsufficientFP");
		}
		return false;
	}
}
