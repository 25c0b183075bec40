package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.base.view.DialogView;

public class TutorialDialogView extends DialogView {
	protected ImageView tutorialArrowImageView;

	public TutorialDialogView(Context context) {
		super(context);
	}

	@Override
	public void show() {
		super.show();
		if (tutorialArrowImageView != null) {
			if (TutorialParser.instance().isUserInTutorial()) {
				tutorialArrowImageView.setVisibility(View.VISIBLE);
				TutorialParser.flashArrow(tutorialArrowImageView, 11.0f);
			} else {
				tutorialArrowImageView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void accepted() {
		dismiss();
		TutorialParser.instance().tappedOnAcceptButton();
	}
}
