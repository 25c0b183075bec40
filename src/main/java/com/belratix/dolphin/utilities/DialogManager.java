/*
 * Shows game dialogs and answers the actions their buttons carry. A server call result picks a
 * dialog view from the "view" string in its "dialog" dictionary. Named dialogs and the
 * insufficient-coins messages go through showMessage, which builds a failure-header message dialog
 * with one button image and an action name. handleAction handles four action names itself and
 * passes any other to the delegate set by setDelegate, while buyItem forwards to buyItemDelegate.
 * One shared instance is made lazily by instance().
 */
package com.belratix.dolphin.utilities;

import android.content.Context;
import android.util.Log;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.view.CrateResultView;
import com.belratix.dolphin.view.RedeemDialogView;

public class DialogManager implements MessageDialogView.MessageDialogDelegate {
	static DialogManager instance = null;

	public DialogBuyItemDelegate buyItemDelegate;
	protected Delegate delegate;

	public static DialogManager instance() {
		if (instance == null) instance = new DialogManager();
		return instance;
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Does nothing when the result or its "dialog" dictionary is absent. Any view name other than
	 * the two special ones falls back to the generic message dialog, which reads the same
	 * dictionary.
	 */
	public void showDialog(Context context, StormHashMap callResult) {
		if (callResult == null) {
			return;
		}
		StormHashMap dialog = callResult.getDictionary("dialog");
		if (dialog == null) {
			return;
		}
		String view = dialog.getString("view");
		if (view.equals("RedeemDialogView")) {
			RedeemDialogView.getView(context, dialog).show();
		} else if (view.equals("CrateResultView")) {
			CrateResultView.getView(context, dialog).show();
		} else {
			MessageDialogView.getView(context, dialog).show();
		}
	}

	// the named dialogs
	public void showDialog(Context context, String name) {
		// Each known name pairs a text with a button image and the action name that handleAction
		// later receives; an unknown name is only logged.
		if (name.equals("dialogInsufficientFP")) {
			showMessage(context, "You don't have enough gems.", R.drawable.dialog_button_buy_gems, "goToFPStore");
		} else if (name.equals("dialogInsufficientCash")) {
			showMessage(context, "You don't have enough coins.", R.drawable.dialog_button_buy, "goToCashStore");
		} else if (name.equals("dialogInsufficientNeighbors")) {
			showMessage(context, "You need more neighbors for this. Invite your friends!", R.drawable.dialog_button_invite, "inviteNeighbor");
		} else if (name.equals("dialogOutOfSync")) {
			showMessage(context, "Your restaurant is out of sync with the server and will be reloaded.", R.drawable.dialog_button_okay, "login");
		} else {
			Log.d("Storm8", "Unknown dialog: " + name);
		}
	}

	public void showInsufficientCashDialog(Context context, int itemId) {
		Item item = Item.loadById(itemId);
		// Coins still missing are the item cost minus the player's cash, e.g. 1000 - 400 = 600. An
		// unknown item gives 0, which leads to the generic message.
		long cashNeeded = item != null ? item.cost - GameContext.instance().userInfo.cash : 0;
		showInsufficientCashDialogWithCashNeeded(context, cashNeeded);
	}

	public void showInsufficientCashDialogWithCashNeeded(Context context, long cashNeeded) {
		// Zero or less gives no useful amount, so the fixed "not enough coins" dialog is shown
		// instead of a count.
		if (cashNeeded <= 0) {
			showDialog(context, "dialogInsufficientCash");
		} else {
			showMessage(context, "You need " + cashNeeded + " more coins.", R.drawable.dialog_button_buy, "goToCashStore");
		}
	}

	protected void showMessage(Context context, String description, int buttonImage, String action) {
		MessageDialogView.getView(context, R.drawable.header_failure, description, null, buttonImage, action).show();
	}

	@Override
	public boolean handleAction(Context context, String action) {
		// A null or empty action is reported unhandled without reaching the delegate.
		if (action == null || action.length() == 0) {
			return false;
		}
		if (action.equals("inviteNeighbor")) {
			// The social page is told which section to open before the jump, so it comes up on the
			// invite view.
			CallCenter.set("SocialActivity", "currentSection", "inviteFriend");
			AppBase.jumpToPage("SocialActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuSlideInSound);
			return true;
		} else if (action.equals("goToFPStore")) {
			CallCenter.getGameActivity().goToFPStore();
			return true;
		} else if (action.equals("goToCashStore")) {
			CallCenter.getGameActivity().goToCashStore();
			return true;
		} else if (action.equals("login")) {
			AppBase.instance().login();
			return true;
		}
		// Actions not known here go to the delegate, whose answer is returned as is; with no
		// delegate they are logged and reported unhandled.
		if (delegate != null) {
			return delegate.handleAction(action);
		}
		Log.d("Storm8", "Unhandled dialog action: " + action);
		return false;
	}

	public void buyItem(int itemId) {
		// Without a delegate the purchase request is dropped with no message.
		if (buyItemDelegate != null) {
			buyItemDelegate.buyItemDirect(itemId);
		}
	}

	public interface Delegate {
		boolean handleAction(String actionName);
	}

	public interface DialogBuyItemDelegate {
		void buyItemDirect(int itemId);
	}
}
