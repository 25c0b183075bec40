/*
 * Tutorial dialog with a single visit button. A tap dismisses the dialog, then either opens the
 * friend board for the given profile or, when there is no profile id, tells TutorialParser to
 * complete the tutorial.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;

public class TutorialVisitDialogView extends DialogView {
	private String profileId;
	
	public TutorialVisitDialogView (Context context, String profileId) {
		super(context);
		
		this.profileId = profileId;
		
		LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
        inflater.inflate(R.layout.tutorial_visit_dialog_view, this, true);
        
        View button = findViewById(R.id.visit_button);
        button.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View view) {
				visitButtonClicked();
			}
		});
	}
	public void visitButtonClicked() {
		dismiss();
		// A null or empty profileId takes the completion branch instead of navigating.
		if (this.profileId != null && this.profileId.length() > 0) {						
			CallCenter.getGameActivity().gotoFriendsBoard(profileId);
		} else {						
			TutorialParser.instance().complete();
		}	
	}
}
