/*
 * Fills one market catalogue entry from the item held by the base class and handles taps on it.
 * Which rows are shown, and how they are worded, depends on the item's values and on which game
 * variant AppBase reports. The constructor looks up child views from the layout, and any of them
 * may be absent, so nearly every access checks for null. setup must run before a tap, since
 * adaptButtonEnabledState, itemButtonPressed and canAffordItem all read item. A tap first passes
 * canAffordItem, which shows a dialog and returns false when the user is short; then rewardType
 * and width pick the MarketActivity action.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.UserItemMastery;
import com.belratix.dolphin.utilities.DialogManager;

import java.util.List;

public class MarketItemView extends MarketItemViewBase {

	protected TextView populationLabel;
	protected TextView happinessLabel;

	protected ImageView populationImageView;
	protected ImageView happinessImageView;

	protected boolean isGift = false;
	protected boolean hasPopulation = false;
	protected boolean hasHappiness = false;

	protected TextView harvestTime;
	protected TextView harvestTimeLabel;
	protected ImageView harvestTimeClock;
	protected TextView experienceLabel;
	protected ImageView experienceImage;
	protected TextView extraInfoLabel;

	protected TextView costLabel;
	protected TextView incomeLabel;

	protected ImageView costImage;
	protected TextView timeLeftLabel;

	protected ImageView limitedTimeOverlay;
	protected ImageView incomeImage;

	protected View costView;

	protected ImageView saleImageView;
	protected ImageView newImageView;

	protected View messageOverlayView;
	protected TextView messageOverlayLabel;

	protected ImageButton constructableInfoButton;

	/**
	 * Runs super(context) first so the layout's children exist before lookup. Ids come either from
	 * R.id constants or from ResourceHelper.getId by name. A view the layout lacks stays null,
	 * which setup tolerates. The info button listener is attached only when that button exists.
	 */
	public MarketItemView(Context context) {

		super(context);

		harvestTime = (TextView) findViewById(R.id.harvest_time);
		harvestTimeLabel = (TextView) findViewById(R.id.harvest_time_label);
		harvestTimeClock = (ImageView) findViewById(R.id.timer_image);
		experienceLabel = (TextView) findViewById(R.id.experience_label);
		experienceImage = (ImageView) findViewById(ResourceHelper
				.getId("experience_image"));
		extraInfoLabel = (TextView) findViewById(R.id.extra_info_label);

		costLabel = (TextView) findViewById(R.id.cost_label);
		incomeLabel = (TextView) findViewById(R.id.income_label);

		costImage = (ImageView) findViewById(R.id.cost_image);
		timeLeftLabel = (TextView) findViewById(R.id.time_left_label);

		limitedTimeOverlay = (ImageView) findViewById(R.id.limited_time_overlay);
		incomeImage = (ImageView) findViewById(R.id.income_image);

		costView = findViewById(R.id.cost_view);

		saleImageView = (ImageView) findViewById(R.id.sale_image_view);

		constructableInfoButton = (ImageButton) findViewById(R.id.constructable_info_button);
		if (constructableInfoButton != null) {
			constructableInfoButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					constructableInfoButtonPressed();
				}
			});
		}

		messageOverlayView = findViewById(ResourceHelper
				.getId("message_overlay_view"));
		messageOverlayLabel = (TextView) findViewById(ResourceHelper
				.getId("message_overlay_label"));
		newImageView = (ImageView) findViewById(ResourceHelper
				.getId("new_image_view"));

	}

	protected int getLayout() {
		return R.layout.market_item_view;
	}

	protected float getLeftPadding() {
		return 12.0f;
	}

	/**
	 * Calls super first so item is in place for everything below. When item is null nothing else
	 * is touched, so the views keep whatever state they already had.
	 */
	public void setup(Object obj) {
		super.setup(obj);

		if (item != null) {

			// Enabling depends on the tutorial state, not on price; price is only checked when the
			// button is tapped.
			adaptButtonEnabledState();

			// Set the income amount.
			if (incomeLabel != null) {
				// A first value for the income label. The income block further down may replace it
				// with a mastery-multiplied amount or hide the label.
				incomeLabel.setText("+"
						+ StringUtil.stringWithAmount(item.income) + " Coins");
			}

			// The branches are tried in order, so a maturity time wins over variations, which win
			// over parts. The parts branch runs only when there is no info button, since the
			// button itself marks a constructable (see the end of setup).
			if (item.maturity > 0) {
				// If this item takes some time before it gives income back then
				// we display the maturity time.
				if (harvestTime != null) {
					harvestTime.setVisibility(View.VISIBLE);
				}
				if (harvestTimeClock != null) {
					harvestTimeClock.setVisibility(View.VISIBLE);
				}
				if (harvestTimeLabel != null) {
					harvestTimeLabel.setVisibility(View.VISIBLE);
				}

				// maturityStrings must return at least two entries: index 0 goes to harvestTime
				// and index 1 to harvestTimeLabel.
				List<String> strings = item.maturityStrings();
				if (harvestTime != null) {
					harvestTime.setText(strings.get(0));
				}
				if (harvestTimeLabel != null) {
					harvestTimeLabel.setText(strings.get(1));
				}
				if (harvestTimeClock != null) {
					S8Bitmap.setImageResource(harvestTimeClock, R.drawable.thumbnail_timer);
				}

			} else if (item.hasVariations()) {
				// This item has variations - display is as such
				if (harvestTime != null) {
					harvestTime.setVisibility(View.INVISIBLE);
				}
				if (harvestTimeClock != null) {
					harvestTimeClock.setVisibility(View.VISIBLE);
				}
				if (harvestTimeLabel != null) {
					harvestTimeLabel.setVisibility(View.INVISIBLE);
				}
				// The clock view is reused to hold a palette icon, while the time texts stay
				// hidden.
				if (harvestTimeClock != null) {
					S8Bitmap.setImageResource(harvestTimeClock, R.drawable.thumbnail_palette);
				}
			} else if (item.parts() != null && !item.parts().isEmpty() && constructableInfoButton == null) {
				// This is a constructable - display is as such
				if (harvestTime != null) {
					harvestTime.setVisibility(View.INVISIBLE);
				}
				if (harvestTimeClock != null) {
					harvestTimeClock.setVisibility(View.VISIBLE);
				}
				if (harvestTimeLabel != null) {
					harvestTimeLabel.setVisibility(View.INVISIBLE);
				}
				if (harvestTimeClock != null) {
					S8Bitmap.setImageResource(harvestTimeClock, R.drawable.thumbnail_build);
				}
			} else {
				// No maturity time to show, so the harvest time views are
				// hidden.
				if (harvestTime != null) {
					harvestTime.setVisibility(View.INVISIBLE);
				}
				if (harvestTimeClock != null) {
					harvestTimeClock.setVisibility(View.INVISIBLE);
				}
				if (harvestTimeLabel != null) {
					harvestTimeLabel.setVisibility(View.INVISIBLE);
				}
			}

			// Set the cost of buying this item
			if (item.favorCost > 0) {
				// We need to buy using favor so we display a gem by the cost.
				if (costImage != null) {
					// A positive favorCost takes over the cost display, so item.cost is not shown
					// even when it is set.
					S8Bitmap.setImageResource(costImage, R.drawable.gem_xsmall);
				}
				if (costLabel != null) {
					costLabel.setText(StringUtil
							.stringWithAmount(item.favorCost));
				}
			} else {
				// We need to buy using coins so we display a coin by the cost.
				if (costImage != null) {
					S8Bitmap.setImageResource(costImage, R.drawable.coins_xsmall);
				}
				if (costLabel != null) {
					costLabel.setText(StringUtil.stringWithAmount(item.cost));
				}
			}

			// Shows the sum of both experience values, worded per variant. For example, experience
			// 10 plus harvestExperience 5 gives "+15" for RPG, "Bonus +15 XP" for the animal
			// variant, and "+15 XP" otherwise; the farm variant formats the sum through
			// stringWithAmount.
			if ((item.experience + item.harvestExperience) > 0) {
				if (experienceLabel != null) {
					experienceLabel.setVisibility(View.VISIBLE);
					if (AppBase.RPG_STORY()) {
						experienceLabel.setText("+"
								+ (item.experience + item.harvestExperience));
					} else if (AppBase.ANIMAL_STORY()) {
						experienceLabel.setText("Bonus +"
								+ (item.experience + item.harvestExperience)
								+ " XP");
					} else if(AppBase.FARM_STORY()) {
						experienceLabel.setText("+"
								+ StringUtil.stringWithAmount(item.experience
								+ item.harvestExperience) + " XP");
					}	else {
						experienceLabel.setText("+"
								+ (item.experience + item.harvestExperience)
								+ " XP");
					}
				}
				if (experienceImage != null) {
					experienceImage.setVisibility(View.VISIBLE);
				}
			} else {
				if (experienceLabel != null) {
					experienceLabel.setVisibility(View.INVISIBLE);
				}
				// The experience image is hidden only for RPG; other variants leave it in its
				// previous state.
				if (experienceImage != null) {
					if (AppBase.RPG_STORY()) {
						experienceImage.setVisibility(View.INVISIBLE);
					}
				}
			}

			// Food counts as income here, so an item with food but no coins still reaches this
			// block. City and Empire hide the income row unless the item is a contract.
			if (item.income > 0 || item.food > 0) {
				if ((AppBase.CITY_STORY() || AppBase.EMPIRE_STORY())
						&& !item.isContract()) {
					if (incomeLabel != null) {
						incomeLabel.setVisibility(View.GONE);
					}
					if (incomeImage != null) {
						incomeImage.setVisibility(View.GONE);
					}
				} else {
					if (incomeLabel != null) {
						incomeLabel.setVisibility(View.VISIBLE);
					}
					if (incomeImage != null) {
						incomeImage.setVisibility(View.VISIBLE);
					}

					if (AppBase.BAKERY_STORY()) {
						// The mastery multiplier is applied and the product is cast to long, which
						// truncates. For example, multiplier 1.5 times income 25 gives 37.5, shown
						// as "+37".
						if (incomeLabel != null)
							incomeLabel.setText("+"
									+ StringUtil
											.stringWithAmount((long) (UserItemMastery
													.incomeMultiplier(item.id) * item.income)));
					} else if(AppBase.ZOO_STORY()) {
						// Service buildings swap the income and harvest rows for a
						// population-based exhibits line. This text survives the extra-info logic
						// below only when minGroupSize is at most 1.
						if (item.isServiceBuilding()) {
							if (incomeLabel != null) {
								incomeLabel.setVisibility(View.GONE);
							}
							if (incomeImage != null) {
								incomeImage.setVisibility(View.GONE);
							}
							if (harvestTimeLabel != null) {
								harvestTimeLabel.setVisibility(View.GONE);
							}
							if (harvestTime != null) {
								harvestTime
										.setVisibility(View.GONE);
							}
							if (harvestTimeClock != null) {
								harvestTimeClock
										.setVisibility(View.GONE);
							}
							if (extraInfoLabel != null) {
								extraInfoLabel.setVisibility(View.VISIBLE);
								extraInfoLabel.setText("+"
										+ StringUtil
												.stringWithAmount(item.population)
										+ " Animal\nExhibits Allowed");
							}
						} else if (item.isCrop() || item.isTree()) {
							// Crops and trees show their multiplied food value with a food icon
							// instead of coins.
							if (incomeLabel != null)
								incomeLabel
										.setText("+"
												+ StringUtil
														.stringWithAmount((long) (UserItemMastery
																.incomeMultiplier(item.id) * item.food)));
							if (incomeImage != null) {
								S8Bitmap.setImageResource(incomeImage,
										ResourceHelper
												.getDrawable("food_xsmall"));
							}
						} else {
							if (incomeLabel != null) {
								incomeLabel
										.setText("+"
												+ StringUtil
														.stringWithAmount((long) (UserItemMastery
																.incomeMultiplier(item.id) * item.income)));
							}
							if (incomeImage != null) {
								S8Bitmap.setImageResource(incomeImage,
										R.drawable.coins_xsmall);
							}
						}
					} else {
						if (incomeLabel != null) {
							incomeLabel.setText("+"
									+ StringUtil
											.stringWithAmount((long) (UserItemMastery
													.incomeMultiplier(item.id) * item.income))
									+ " Coins");
						}
					}
				}

				// For RPG this replaces any text set above with the multiplied income and no
				// suffix. Visibility stays as the branches above left it.
				if (AppBase.RPG_STORY()) {
					incomeLabel
							.setText("+"
									+ StringUtil
											.stringWithAmount((long) (UserItemMastery
													.incomeMultiplier(item.id) * item.income)));
				}
			} else {
				// No income at all, so the income views are hidden.
				if (incomeLabel != null) {
					incomeLabel.setVisibility(View.GONE);
				}
				if (incomeImage != null) {
					incomeImage.setVisibility(View.GONE);
				}
			}

			// Hide these, we will show them back if we meet the requirement below
			if (populationLabel != null) {
				populationLabel.setVisibility(View.INVISIBLE);
			}
			if (populationImageView != null) {
				populationImageView.setVisibility(View.INVISIBLE);
			}

			if (happinessLabel != null) {
				happinessLabel.setVisibility(View.INVISIBLE);
			}
			if (happinessImageView != null) {
				happinessImageView.setVisibility(View.INVISIBLE);
			}

			if (item.population > 0) {
				if (populationLabel != null) {
					populationLabel.setText(StringUtil
							.stringWithAmount(item.population));
				}
				if (populationLabel != null) {
					populationLabel.setVisibility(View.VISIBLE);
				}
				if (populationImageView != null) {
					populationImageView.setVisibility(View.VISIBLE);
				}
			} else if (item.happiness > 0) {
				if (happinessLabel != null) {
					happinessLabel.setText(StringUtil
							.stringWithAmount(item.happiness));
				}
				if (happinessLabel != null) {
					happinessLabel.setVisibility(View.VISIBLE);
				}
				if (happinessImageView != null) {
					happinessImageView.setVisibility(View.VISIBLE);
				}
			} else if (item.energy > 0) {
				// Energy reuses the population views, with the text in the form "+N Max".
				if (populationLabel != null) {
					populationLabel.setText("+" + item.energy + " Max");
				}
				if (populationLabel != null) {
					populationLabel.setVisibility(View.VISIBLE);
				}
				if (populationImageView != null) {
					populationImageView.setVisibility(View.VISIBLE);
				}
			}

			if (extraInfoLabel != null) {
				// The group size includes the item itself, so one fewer neighbor is needed. For
				// example, minGroupSize 3 gives "2 neighbors required" and 2 gives "1 neighbor
				// required".
				if (item.minGroupSize > 1) {
					extraInfoLabel.setVisibility(View.VISIBLE);
					int neighborsRequired = item.minGroupSize - 1;
					extraInfoLabel.setText("" + neighborsRequired
							+ (neighborsRequired > 1 ? " neighbors"
									: " neighbor") + " required");
				} else {
					// For zoo service buildings the label is shown again, so the exhibits text set
					// earlier stays visible.
					extraInfoLabel.setVisibility(View.GONE);
					if (AppBase.ZOO_STORY() && item.isServiceBuilding()) {
						extraInfoLabel.setVisibility(View.VISIBLE);
					}
				}
			}

			if (newImageView != null) {
				if (item.featured) {
					newImageView.setVisibility(View.VISIBLE);
				} else {
					newImageView.setVisibility(View.INVISIBLE);
				}
			}

			// Any positive expiryTime marks the item as limited; the time-left text comes from
			// item.getTimeLeft.
			if (item.expiryTime > 0) {
				if (limitedTimeOverlay != null) {
					limitedTimeOverlay.setVisibility(View.VISIBLE);
				}
				if (timeLeftLabel != null) {
					timeLeftLabel.setText(item.getTimeLeft());
					timeLeftLabel.setVisibility(View.VISIBLE);
				}
			} else {
				if (limitedTimeOverlay != null) {
					limitedTimeOverlay.setVisibility(View.GONE);
				}
				if (timeLeftLabel != null) {
					timeLeftLabel.setVisibility(View.GONE);
				}
			}

			// Backgrounds go on itemButtonBackgr when the layout has one, and otherwise on
			// itemButton.
			S8ImageButton tmpButton = itemButton;
			if (itemButtonBackgr != null) {
				tmpButton = itemButtonBackgr;
			}

			if (canBeOnSale()) {
				// Check if this item is on sale.
				boolean isInSale = false;
				GameContext gc = GameContext.instance();
				// A linear scan of the sale id list that stops at the first match.
				for (Integer itemId : gc.saleItems()) {
					if (item.id == itemId) {
						isInSale = true;
						break;
					}
				}

				if (isInSale) {
					// The item is on sale, display its thumb differently.
					S8Bitmap.setBackgroundResource(tmpButton, R.drawable.thumbnail_backgr_sale);
					// Show the sale banner.
					if (saleImageView != null) {
						saleImageView.setVisibility(View.VISIBLE);
					}
				} else {
					// The background for items not on sale depends on the variant. Petshop clears
					// it by passing resource 0. Crime picks a background by category. Bakery,
					// Restaurant, Fashion and Farm leave it untouched.
					if (AppBase.ZOO_STORY()) { // zoo
						S8Bitmap.setBackgroundResource(tmpButton, getBackgroundImageId());
					} else if (AppBase.PETSHOP_STORY()) { // petshop
						tmpButton.setBackgroundResource(0);
					} else if (AppBase.CRIME_STORY()) { // crime
						if (item.category == 12) {
							S8Bitmap.setBackgroundResource(tmpButton, ResourceHelper.getDrawable("thumbnail_backgr_equipment"));
						} else {
							S8Bitmap.setBackgroundResource(tmpButton, R.drawable.thumbnail_backgr);
						}
					} else if (AppBase.BAKERY_STORY() || AppBase.RESTAURANT_STORY() || AppBase.FASHION_STORY() || AppBase.FARM_STORY()) {
						// do nothing.
					} else {
						S8Bitmap.setBackgroundResource(tmpButton, getBackgroundImageId());
					}
					if (saleImageView != null) {
						saleImageView.setVisibility(View.INVISIBLE);
					}
				}
			}

			// The info button shows only for constructables and takes no space otherwise.
			if (constructableInfoButton != null) {
				constructableInfoButton.setVisibility(item.isConstructable() ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	/**
	 * ZOO2 looks its background up by name; every other variant uses the shared default.
	 */
	public int getBackgroundImageId() {
		if (AppBase.ZOO2_STORY()) {
			return ResourceHelper.getDrawable("thumbnail_backgr_animal");
		} else {
			return R.drawable.thumbnail_backgr;
		}
	}
	
	/**
	 * Always true here. A subclass returning false skips both the sale check and all background
	 * changes in setup.
	 */
	public boolean canBeOnSale() {
		return true;
	}
	
	/**
	 * Shows an overlay whose message is a resource format string filled in with the item's name.
	 */
	public void constructableInfoButtonPressed() {
		ViewUtil.showOverlay(MessageDialogView.getViewWithSuccessMessage(getContext(), String.format(getResources().getString(R.string.constructable_info_message), item.name)));
	}

	/**
	 * Does nothing when the item cannot be afforded, because canAffordItem has already shown the
	 * matching dialog. The static MarketActivity calls run whatever the current activity is. The
	 * instance calls happen only when the current activity is a MarketActivity, and are skipped
	 * silently otherwise.
	 */
	@Override
	protected void itemButtonPressed(View view) {

		if (canAffordItem()) {
			playTapSound();

			if (AppBase.instance().currentActivity() instanceof MarketActivity) {
				((MarketActivity) AppBase.instance().currentActivity())
						.hideTutorialArrow();
			}

			// rewardType is checked before width, so reward items never reach the width-based
			// paths. For rewardType 3, favorCost is passed on as the argument.
			if (item.rewardType == 3) {
				MarketActivity.fertilizerSelected(item.favorCost);
			} else if (item.rewardType == 4) {
				MarketActivity.fertilizeAll();
			} else if (item.rewardType == 6) {
				// Only the configured gather-all item triggers gathering; any other rewardType 6
				// item is selected like a placeable item.
				if (item.id == GameContext.instance().appConstants.gatherAllAnimalsTreesItemId) {
					if (AppBase.instance().currentActivity() instanceof MarketActivity) {
						((MarketActivity) AppBase.instance().currentActivity())
								.gatherAllAnimalsTrees();
					}
				} else {
					if (AppBase.instance().currentActivity() instanceof MarketActivity) {
						((MarketActivity) AppBase.instance().currentActivity())
								.itemSelected(item.id);
					}
				}
			} else if (item.rewardType == 5) {
				MarketActivity.buyCrate(item.id);
			} else if (item.width == 0) {
				MarketActivity.buyItem(item.id);
			} else {
				if (AppBase.instance().currentActivity() instanceof MarketActivity) {
					((MarketActivity) AppBase.instance().currentActivity())
							.itemSelected(item.id);
				}
			}
		}
	}

	/**
	 * Checks are made in order (gems, then cash, then level), and the first failure decides the
	 * result. For example, favorCost 5 against favorAmount 3 shows the insufficient gems dialog,
	 * and cash is never checked. The level check fails only for items that are also not unlocked;
	 * it logs instead of showing a dialog.
	 */
	public boolean canAffordItem() {
		GameContext gc = GameContext.instance();

		if (item.favorCost > gc.userInfo.favorAmount) {
			DialogManager.instance().showDialog(getContext(),
					"dialogInsufficientFP");
			return false;
		} else if (item.cost > gc.userInfo.cash) {
			DialogManager.instance().showInsufficientCashDialog(getContext(),
					item.id);
			return false;
		} else if (item.minLevel > gc.userInfo.getLevel() && !item.isUnlocked()) {
			// we should never get here because this item is locked
			Log.d("Storm8", "Should be unreachable");
			return false;
		}

		return true;
	}

	/**
	 * Disallowed items are drawn at alpha 128 out of 255, about half opacity, and cannot be
	 * tapped. Allowed items get full opacity back, which also undoes an earlier disabled state.
	 */
	public void adaptButtonEnabledState() {
		if (TutorialParser.instance().categoryAllowed(item.id)) {
			itemButton.setEnabled(true);
			itemButton.setAlpha(255);
		} else {
			itemButton.setEnabled(false);
			itemButton.setAlpha(128);
		}
	}

}
