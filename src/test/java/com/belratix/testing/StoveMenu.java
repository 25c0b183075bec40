package com.belratix.testing;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.ProductionActivity;
import com.belratix.app.model.Cell;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** A stove's menu (ProductionActivity) as the player opens it from the board and picks a dish on it. */
public class StoveMenu {
	private StoveMenu() {
	}

	public static void pickDish(GameActivity activity, Cell stove, String dish) {
		clickDish(openMenu(activity, stove), dish);
		GameSession.idleUntil(() -> GameSession.inputHandled() && stove.secondaryItemId > 0
				&& dish.equals(stove.getSecondaryItem().name), 5000);
	}

	/** Taps the empty stove, or opens its menu the way "cancel" of the stove's actions does. */
	public static ProductionActivity openMenu(GameActivity activity, Cell stove) {
		if (stove.secondaryItemId <= 0) {
			CellTaps.tap(stove);
		} else {
			// the stove offers its actions once the dish has cooked a moment
			GameSession.idleUntil(() -> stove.percentCompleted() > 0, 10000);
			CellTaps.tap(stove);
			activity.findViewById(R.id.cancel_dish_button).performClick();
		}
		GameSession.idleUntil(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null, 10000);
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		assertNotNull("the stove's menu did not open", next);
		ProductionActivity menu = Robolectric.buildActivity(ProductionActivity.class, next).setup().get();
		GameSession.idleUntil(() -> menu.findViewById(R.id.item_button) != null, 10000);
		return menu;
	}

	public static void clickDish(Activity menu, String dish) {
		View label = findText(menu.getWindow().getDecorView(), dish);
		assertNotNull(dish + " is not on the menu", label);
		View tile = label;
		while (tile.findViewById(R.id.item_button) == null) {
			tile = (View) tile.getParent();
		}
		tile.findViewById(R.id.item_button).performClick();
	}

	private static View findText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
