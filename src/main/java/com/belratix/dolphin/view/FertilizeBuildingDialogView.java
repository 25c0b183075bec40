/*
 * Shows a dialog that finishes a building cell's remaining wait at once for favor. The constructor
 * finds the views by resource name, wires the buttons and hands the cell to initWithCell.
 * initWithCell shows the countdown, the favor cost at the current game time and the item
 * thumbnail, then starts a Timer. Each tick, the Timer posts MaturityTimingRunnable to the UI
 * thread to refresh the countdown. Closing, a successful purchase and the countdown reaching zero
 * all pass through dismiss, which cancels the Timer.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.Timer;
import java.util.TimerTask;

public class FertilizeBuildingDialogView extends DialogView {
  public void clearTimer() {
	if (this.timer != null) {
      this.timer.cancel();
      this.timer = null;
	}
  }

  public void initTimer() {
	if (this.timer == null) {
      // The thread name reads cell.itemId, so cell must be set before this runs; initWithCell sets
      // it first.
      this.timer = new Timer("FertilizeBuildingDialogView for itemId" + this.cell.itemId);
      Runnable actualTask = new MaturityTimingRunnable(this);
      // The first tick comes after 100 ms and then one follows every 1000 ms. Each tick only posts
      // the task, because the label must be changed on the UI thread.
      this.timer.scheduleAtFixedRate(
           new TimerTask() {
           private final Runnable task;
           {
             this.task = actualTask;
           }

           public void run() {
             AppBase.runOnUiThread( this.task );
		   }
		 },
		 100L, 1000L);
    }
  }

  private Cell cell;
  protected Button buyWithGemsButton;
  protected Button closeButton;
  protected S8ImageView imageView;
  protected TextView timingLabel;
  protected TextView description;
  protected TextView gemsLabel;
  protected Context context;
  private static final float REFRESHFREQUENCY = 1.0F;
  private Timer timer;

  public FertilizeBuildingDialogView(Context con, Cell cell_) {
    super(con);
    this.context = con;

    LayoutInflater li = S8LayoutInflater.getInflater(getContext());

    li.inflate(ResourceHelper.getLayout("fertilize_building_dialog_view"), this, true);
    this.buyWithGemsButton = ((Button)findViewById(ResourceHelper.getId("buy_with_gems_button")));
    this.closeButton = ((Button)findViewById(ResourceHelper.getId("close_button")));
    this.imageView = ((S8ImageView)findViewById(ResourceHelper.getId("image_view")));
    this.timingLabel = ((TextView)findViewById(ResourceHelper.getId("timing_label")));
    this.description = ((TextView)findViewById(ResourceHelper.getId("description")));
    this.gemsLabel = ((TextView)findViewById(ResourceHelper.getId("gems_label")));

    this.buyWithGemsButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        FertilizeBuildingDialogView.this.instantComplete();
      }
    });
    this.closeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        FertilizeBuildingDialogView.this.closeButtonClicked();
      }
    });
    initWithCell(cell_);
  }

  protected void initWithCell(Cell cell_) {
    this.cell = cell_;
    setMaturityTimingLabel();
    // The cost depends on the current time and the Timer never updates it. instantComplete
    // recomputes it with the time of the click rather than reading this label.
    this.gemsLabel.setText(String.valueOf(this.cell.fertilizeBuildingCost(GameContext.instance().now())));
    this.imageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(this.cell.getItem().imagePath));
    initTimer();
  }

  public static FertilizeBuildingDialogView getViewWithCell(Context con, Cell cell_) {
    return new FertilizeBuildingDialogView(con, cell_);
  }

  public void setMaturityTimingLabel() {
    // The cell's start time is used as the maturity moment: a start of 1000 with now at 940 leaves
    // 60 seconds. A negative result is clamped to zero and closes the dialog.
    int timeToMaturity = this.cell.getStartTime() - GameContext.instance().now();
    if (timeToMaturity < 0) timeToMaturity = 0;
    if (timeToMaturity == 0) {
      closeButtonClicked(); return;
    }

    // Under ANIMAL_STORY, animals use the habitat format with the time only, and other items use
    // the building format with their name and time. Outside ANIMAL_STORY the same building format
    // key is given the time alone.
    if (AppBase.ANIMAL_STORY()) {
      if (this.cell.getItem().isAnimal()) {
        String time = StringUtil.stringWithTimeFormat(timeToMaturity);
        this.timingLabel.setText(String.format(this.context.getResources().getString(ResourceHelper.getString("s_habitat_maturity_time")), new Object[] { time }));
      } else {
        String time = StringUtil.stringWithTimeFormat(timeToMaturity);
        this.timingLabel.setText(String.format(this.context.getResources().getString(ResourceHelper.getString("s_building_maturity_time")), new Object[] { this.cell.getItem().name, time }));
      }
    } else {
      String time = StringUtil.stringWithTimeFormat(timeToMaturity);
      this.timingLabel.setText(String.format(this.context.getResources().getString(ResourceHelper.getString("s_building_maturity_time")), new Object[] { time }));
    }
  }

  /**
   * Stopping the Timer first keeps it from posting label updates after the dialog is gone.
   */
  public void dismiss()
  {
    clearTimer();
    super.dismiss();
  }

  /**
   * Too little favor shows the insufficient-favor dialog and leaves this one open. If
   * fertilizeBuilding returns false the dialog also stays open, without a message. On success the
   * cell's view is refreshed before dismissing.
   */
  public void instantComplete()
  {
    int fpCost = this.cell.fertilizeBuildingCost(GameContext.instance().now());
    if (GameContext.instance().userInfo.favorAmount < fpCost) {
      DialogManager.instance().showDialog(this.context, "dialogInsufficientFP");
    } else if (BoardManager.instance().fertilizeBuilding(this.cell)) {
      this.cell.refreshView();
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
    private FertilizeBuildingDialogView fbedView;

    public MaturityTimingRunnable(FertilizeBuildingDialogView view) {
      this.fbedView = view;
    }

    public void run() {
      this.fbedView.setMaturityTimingLabel();
    }
  }
}
