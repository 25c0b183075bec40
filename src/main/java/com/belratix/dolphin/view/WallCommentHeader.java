/*
 * Lets the user type and post a wall comment for the profile id given at construction. The
 * keyboard's done action and the post button both call sendWallMessage, which needs the user to
 * have a non-empty name first. Without a name it opens a name dialog with this view as delegate,
 * and dialogDidClose checks the name again when that dialog closes. sendMessage then hides the
 * keyboard, rejects text that contains a line break, and passes the comment and profile id to the
 * host, if the host is a ProfileActivity or a VisitingActivity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.activity.VisitingActivity;

public class WallCommentHeader extends RelativeLayout implements DialogView.Delegate {
    protected EditText messageLabel;
    protected Button button;
    protected String profileId;

    public WallCommentHeader(Context context, String profileId) {
        super(context);

        S8LayoutInflater.getInflater(getContext()).inflate(
                R.layout.wall_comment_header, this, true);

        this.messageLabel = (EditText) this.findViewById(R.id.message_label);
        this.button = (Button) this.findViewById(R.id.post_comment_button);
        this.profileId = profileId;

        // Padding is changed only when the build model string matches this one model exactly;
        // every other device keeps the padding from the layout.
        if ("Kindle Fire".equals(Build.MODEL))
            this.messageLabel.setPadding(4, 1, 0, 2);

        this.messageLabel.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the done action posts and reports the event as handled; any other action
                // returns false, so its default behaviour still runs.
                if (keyCode == EditorInfo.IME_ACTION_DONE) {
                    sendWallMessage();
                    handled = true;
                }
                return handled;
            }
        });

        this.button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View inView) {
                sendWallMessage();
            }
        });
    }

    /**
     * The keyboard is hidden before the text is checked, so even an empty field closes it. An
     * empty field posts nothing and shows no message.
     */
    private void sendMessage(){

        this.messageLabel.clearFocus();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

        String comment = this.messageLabel.getText().toString();

        if (comment != null && comment.length()!=0) {
            // A comment with a newline shows a failure dialog and stays in the field so the user
            // can edit it.
            if (comment.indexOf('\n') >= 0) {
                MessageDialogView.getViewWithFailureMessage(getContext(), getResources().getString(R.string.need_valid_wall_comment)).show();
            } else {
                if (getContext() instanceof ProfileActivity) {
                    ProfileActivity p = (ProfileActivity)getContext();
                    p.postComment(comment, profileId);
                }
                else if (getContext() instanceof VisitingActivity) {
                    VisitingActivity p = (VisitingActivity)getContext();
                    p.postComment(comment, profileId);
                }
                // The field is cleared after any valid comment, even when the host is neither
                // activity and nothing was posted.
                this.messageLabel.setText("");
            }
        }
    }

    public void sendWallMessage(){
        if (GameContext.instance().userInfo.name != null && GameContext.instance().userInfo.name.length() > 0) {
            sendMessage();
        } else {
            ChangeUserNameDialogView resultsDialog = new ChangeUserNameDialogView(AppBase.instance().currentActivity());
            resultsDialog.setDelegate(this);
            ViewUtil.showOverlay(resultsDialog);
        }
    }

    /**
     * Runs when the name dialog closes. If the dialog closed without a name being set, a failure
     * overlay appears instead of a post.
     */
    @Override
    public void dialogDidClose(View dialog) {
        if (GameContext.instance().userInfo.name != null && GameContext.instance().userInfo.name.length() > 0) {
            sendMessage();
        } else {
            StormHashMap messageDialogData = new StormHashMap();
            messageDialogData.put("headerImage", "header_failure.png");
            messageDialogData.put("description", getResources().getString(R.string.wall_need_name));
            ViewUtil.showOverlay(MessageDialogView.getView(getContext(), messageDialogData));
        }
    }
}
