/*
 * Shows a dialog that finishes a land expansion's remaining growth at once for favor. The
 * constructor finds the views by resource name and wires the two buttons. initWithId then stores
 * the id, fills the countdown and cost, and starts a Timer. Each tick, the Timer thread posts
 * MaturityTimingRunnable to the UI thread, which refreshes the countdown and closes the dialog
 * once it reaches zero. dismiss cancels the Timer, so closing, a successful purchase and the
 * countdown ending all stop the updates.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.Expansion;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.model.UserExpansion;
import com.belratix.dolphin.utilities.DialogManager;

import java.util.Timer;
import java.util.TimerTask;

public class FertilizeBlockExpansionDialogView extends DialogView {
  /**
   * Safe to call repeatedly. Nulling the field lets initTimer create a new Timer later.
   */
  public void clearTimer() {
	if (this.timer != null) {
      this.timer.cancel();
      this.timer = null;
	}
  }

  /**
   * Creates at most one Timer; calling again while one exists does nothing. The first tick comes
   * after 100 ms and then one follows every 1000 ms at a fixed rate.
   */
  public void initTimer() {
	if (this.timer == null) {
      this.timer = new Timer("FertilizeBlockExpansionDialogView for expansion: " + this.expansionId);
      Runnable actualTask = new MaturityTimingRunnable(this);
      this.timer.scheduleAtFixedRate(
           new TimerTask() {
           private final Runnable task;
           {
             this.task = actualTask;
           }

           public void run() {
             // The label update touches views, so it is handed to the UI thread instead of running
             // on the Timer's own thread.
             AppBase.runOnUiThread(this.task);
		   }
		 },
		 100L, 1000L);
    }
  }

  protected int expansionId;
  protected boolean isForPendingExpansion;
  protected Button buyWithGemsButton;
  protected Button closeButton;
  protected TextView timingLabel;
  protected TextView description;
  protected TextView gemsLabel;
  protected Context context;
  private static final float REFRESHFREQUENCY = 1.0F;
  private Timer timer;

  public FertilizeBlockExpansionDialogView(Context con, int expansionId_, boolean isForPendingExpansion_) {
    super(con);
    this.context = con;

    LayoutInflater li = S8LayoutInflater.getInflater(getContext());

    li.inflate(ResourceHelper.getLayout("fertilize_block_expansion_dialog_view"), this, true);
    this.buyWithGemsButton = ((Button)findViewById(ResourceHelper.getId("buy_with_gems_button")));
    this.closeButton = ((Button)findViewById(ResourceHelper.getId("close_button")));
    this.timingLabel = ((TextView)findViewById(ResourceHelper.getId("timing_label")));
    this.description = ((TextView)findViewById(ResourceHelper.getId("description")));
    this.gemsLabel = ((TextView)findViewById(ResourceHelper.getId("gems_label")));

    this.buyWithGemsButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        FertilizeBlockExpansionDialogView.this
          .instantComplete();
      }
    });
    this.closeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        FertilizeBlockExpansionDialogView.this.closeButtonClicked();
      }
    });
    // Runs last because it needs the label fields already found above.
    initWithId(expansionId_, isForPendingExpansion_);
  }

  protected void initWithId(int expansionId_, boolean isForPendingExpansion_) {
   
    this.isForPendingExpansion = isForPendingExpansion_;
    this.expansionId = expansionId_;
    // The expansions map is keyed by the id's decimal string, so 12 is looked up as "12". The cost
    // label shows this definition's fertilizeCost.
    Expansion expansion = (Expansion)GameContext.instance().expansions.get(String.valueOf(this.expansionId));
    // Called before the Timer starts, so the countdown is filled in immediately rather than after
    // the first tick.
    setMaturityTimingLabel();
    this.gemsLabel.setText(String.valueOf(expansion.fertilizeCost));
    initTimer();
  }

  public static FertilizeBlockExpansionDialogView getViewWithId(Context con, int expansionId_, boolean isForPendingExpansion_) {
    return new FertilizeBlockExpansionDialogView(con, expansionId_, isForPendingExpansion_);
  }

  /**
   * A completed expansion leaves the label unchanged. A negative remaining time is clamped to zero
   * and treated as matured, so -3 seconds closes the dialog.
   */
  public void setMaturityTimingLabel() {
    UserExpansion userExpansion = GameContext.instance().board.userExpansion(this.expansionId);
    if (!userExpansion.isComplete()) {
      int timeToMaturity = userExpansion.secondsToMaturity();
      if (timeToMaturity < 0) timeToMaturity = 0;
      if (timeToMaturity == 0) {
        closeButtonClicked(); return;
      }
      String time = StringUtil.stringWithTimeFormat(timeToMaturity);
      this.timingLabel.setText(time);
    }
  }

  /**
   * Cancels the Timer before the dialog goes away; otherwise it would keep posting updates for a
   * view that is no longer shown.
   */
  public void dismiss()
  {
    clearTimer();
    super.dismiss();
  }

  /**
   * Reads the cost from the expansion definition at click time. Too little favor shows the
   * insufficient-favor dialog and keeps this one open, and if fertilizeExpansion returns false the
   * dialog stays open with no message. On success the land, the on-board expansion model and its
   * view are refreshed, a completion message is shown, and the dialog dismisses.
   */
  public void instantComplete()
  {
    UserExpansion userExpansion = GameContext.instance().board.userExpansion(this.expansionId);
    int fpCost = userExpansion.expansion().fertilizeCost;
    // Strictly less than, so favor exactly equal to the cost is enough.
    if (GameContext.instance().userInfo.favorAmount < fpCost) {
      DialogManager.instance().showDialog(this.context, "dialogInsufficientFP");
    } else if (BoardManager.instance().fertilizeExpansion(this.expansionId)) {
      GameContext.instance().board.getLand().refreshView();
      OnBoardExpansion.instance().refresh();
      OnBoardExpansion.instance().refreshView();

      CallCenter.getGameActivity().showInfoMessage(AppBase.instance().getBaseContext().getResources().
        getString(ResourceHelper.getString("s_expansion_completed")), 0, 2);

      dismiss();
    }
  }

  public void closeButtonClicked()
  {
    dismiss();
  }

  /**
   * Passed to the Timer task and run on the UI thread once per tick.
   */
  class MaturityTimingRunnable implements Runnable {
    private FertilizeBlockExpansionDialogView fbedView;

    public MaturityTimingRunnable(FertilizeBlockExpansionDialogView view) {
      this.fbedView = view;
    }

    public void run() {
      this.fbedView.setMaturityTimingLabel();
    }
  }
}
