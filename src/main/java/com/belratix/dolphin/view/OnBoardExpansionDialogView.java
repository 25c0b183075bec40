/*
 * Dialog offering a board expansion for coins or for favor points. The constructor inflates the
 * layout and wires the buttons, then init tags each buy button with its item id and fills the
 * labels from the two Item records, enabling the coin button only when the level and neighbor
 * requirements are met. Both buy buttons share buyExpansion, which reloads the item from the
 * tapped button's tag, checks the matching balance and either shows an insufficient-funds dialog
 * or buys and dismisses.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.utilities.DialogManager;

public class OnBoardExpansionDialogView extends DialogView {

	protected Context context;
	private View buyButton;
	private View buyWithGemsButton;
	private TextView coinsLabel;
	private TextView description;
	private TextView gemsLabel;
	private TextView neighborsLabel;

	public OnBoardExpansionDialogView(Context con, int[] expansions) {
		super(con);
		context = con;

		S8LayoutInflater.getInflater(context).inflate(R.layout.on_board_expansion_dialog_view, this, true);

		buyButton = findViewById(R.id.buy_button);
		buyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				buyExpansion(v);
			}
		});

		buyWithGemsButton = findViewById(R.id.buy_with_gems_button);
		// The gems button is optional in the layout, so it is wired and tagged only when present.
		if (buyWithGemsButton != null) {
			buyWithGemsButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					buyExpansion(v);
				}
			});
		}
		coinsLabel = (TextView) findViewById(R.id.coins_label);
		description = (TextView) findViewById(R.id.description_label);
		gemsLabel = (TextView) findViewById(R.id.gems_label);
		neighborsLabel = (TextView) findViewById(R.id.neighbors_label);

		ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Must run last, after every view field is found, since init writes to them.
		init(expansions);
	}

	private void init(int[] expansions) {
		// Anything but exactly two ids leaves the dialog with its layout defaults and untagged
		// buttons.
		if (expansions == null || expansions.length != 2) {
			return;
		}

		int expansionId = expansions[0];
		int gemsExpansionId = expansions[1];

		// The tag carries the item id that buyExpansion later reads back as an Integer.
		buyButton.setTag(expansionId);
		if (buyWithGemsButton != null) {
			buyWithGemsButton.setTag(gemsExpansionId);
		}

		Item expansion = Item.loadById(expansionId);
		Item gemsExpansion = Item.loadById(gemsExpansionId);

		// Integer division: rewardValue 1440 and rewardValue2 960 show "Expand to 12x8!".
		description.setText("Expand to " + expansion.rewardValue / 120 + "x" + expansion.rewardValue2 / 120 + "!");
		if (expansion.minLevel <= GameContext.instance().userInfo.getLevel()) {

			coinsLabel.setVisibility(VISIBLE);
			buyButton.setVisibility(VISIBLE);

			int groupMembersCount = 0;
			if (GameContext.instance().groupMembers != null) {
				groupMembersCount = GameContext.instance().groupMembers.size();
			}

			// The player counts as one group member on top of groupMembers.
			if (expansion.minGroupSize > groupMembersCount + 1) {

				int missingNeighbors = expansion.minGroupSize - groupMembersCount;
				neighborsLabel.setText(String.format("(%d more neighbor%s needed)", missingNeighbors, (missingNeighbors == 1) ? "" : "s"));
				neighborsLabel.setVisibility(VISIBLE);
				
				buyButton.setEnabled(false);
				// ImageView buttons fade through their own alpha and other buttons through their
				// background, 127 when disabled and 255 when enabled.
				if (buyButton instanceof ImageView) {
					((ImageView) buyButton).setAlpha(127);
				} else {
					buyButton.getBackground().setAlpha(127);
				}
			} else {
				neighborsLabel.setVisibility(GONE);
				buyButton.setEnabled(true);
				if (buyButton instanceof ImageView) {
					((ImageView) buyButton).setAlpha(255);
				} else {
					buyButton.getBackground().setAlpha(255);
				}
			}

		} else {
			neighborsLabel.setText("(Level " + expansion.minLevel + " Required)");
			neighborsLabel.setVisibility(VISIBLE);

			buyButton.setEnabled(false);
			if (buyButton instanceof ImageView) {
				((ImageView) buyButton).setAlpha(127);
			} else {
				buyButton.getBackground().setAlpha(127);
			}
		}

		// Price labels are set in every branch, even when the purchase is disabled.
		coinsLabel.setText("Expand for " + StringUtil.stringWithAmount(expansion.cost) + " Coins");
		gemsLabel.setText("Expand for " + gemsExpansion.favorCost + " " + getContext().getResources().getString(R.string.favor_points));
	}

	public static OnBoardExpansionDialogView viewWithExpansion(Context con, int expansionId_, int gemsExpansionId_) {

		return new OnBoardExpansionDialogView(con, new int[] { expansionId_, gemsExpansionId_ });
	}

	public void buyExpansion(View button) {

		Item expansion = Item.loadById((Integer) button.getTag());

		// A zero cost skips its balance check; cash is tested before favor points, so at most one
		// dialog appears.
		if ((expansion.cost > 0) && (expansion.cost > GameContext.instance().userInfo.cash)) {

			DialogManager.instance().showInsufficientCashDialog(context, expansion.id);
		} else if ((expansion.favorCost > 0) && (expansion.favorCost > GameContext.instance().userInfo.favorAmount)) {

			DialogManager.instance().showDialog(context, "dialogInsufficientFP");
		} else {

			// Processing is marked before buying, and the dialog closes without waiting for a
			// result.
			ViewUtil.setProcessing(true);
			MarketActivity.buyItem(expansion.id);
			dismiss();
		}
	}
}
