/*
 * Walks the user through five tutorial pages, each a text and an image, with back and next buttons
 * and a counter. currentPage runs from 0 to MAX_PAGE_INDEX; the buttons move it by one, and
 * showTutorial redraws the page for that index. Finishing on the last page and cancelling the
 * dialog both mark the tutorial as done in the default preferences. On a first launch with
 * location ads enabled, both also start the activity's location service.
 */
package com.garrevik.android.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevik.android.R;
import com.garrevik.android.activity.MainBaseActivity;
import com.garrevik.android.alma.IAB;

import java.util.Locale;

public class TutorialDialog extends Dialog implements View.OnClickListener {

    private int currentPage = 0;
    /**
     * Index of the last page, so the counter's total is MAX_PAGE_INDEX + 1 = 5 and showTutorial
     * handles cases 0 to 4.
     */
    private final int MAX_PAGE_INDEX = 4;
    private MainBaseActivity mainBaseActivity;
    private TextView tutorialText;
    private ImageView tutorialImage;
    private TextView tutorialPager;
    private Button leftButton;
    private Button rightButton;
    /**
     * Read once in the constructor, so it still tells whether the tutorial had been done before
     * this dialog opened, even after finishing writes the done flag.
     */
    private boolean isFirstLaunch;

    public TutorialDialog(MainBaseActivity context) {
        super(context, R.style.CustomThemeHoloLightDefault);
        this.mainBaseActivity = context;
        View view = getLayoutInflater().inflate(R.layout.dialog_tutorial, null);
        this.tutorialText = view.findViewById(R.id.dialog_tutorial_text);
        this.tutorialImage = view.findViewById(R.id.dialog_tutorial_image);
        this.tutorialPager = view.findViewById(R.id.dialog_tutorial_pager);
        this.leftButton = view.findViewById(R.id.dialog_tutorial_left_button);
        this.rightButton = view.findViewById(R.id.dialog_tutorial_right_button);
        this.leftButton.setText(R.string.tutorial_back);
        this.leftButton.setOnClickListener(this);
        this.rightButton.setText(R.string.tutorial_next);
        this.rightButton.setOnClickListener(this);
        setTitle(R.string.tutorial_title);
        setContentView(view);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Cancelling by the back key or an outside touch counts as finishing: it sets the same
        // flag and may start the location service, just as the last page does.
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                e.putBoolean("pref_has_tutorial_done", true);
                e.apply();
                if (isFirstLaunch && IAB.isLocationEnabledForAd()) {
                    mainBaseActivity.startLocationService();
                    mainBaseActivity = null;
                }
            }
        });
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.isFirstLaunch = !preferences.getBoolean("pref_has_tutorial_done", false);
        showTutorial();
    }

    public void onClick(View v) {
        if (v.getId() == R.id.dialog_tutorial_left_button) {
            // The back button is hidden on page 0, so the index can't drop below zero.
            this.currentPage--;
            showTutorial();
        } else if (v.getId() == R.id.dialog_tutorial_right_button) {
            // On the last page the right button reads done and closes the dialog with dismiss.
            // dismiss does not fire the cancel listener, so the flag and the service start have to
            // be repeated here.
            if (this.currentPage == this.MAX_PAGE_INDEX) {
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                e.putBoolean("pref_has_tutorial_done", true);
                e.apply();
                if (isFirstLaunch && IAB.isLocationEnabledForAd()) {
                    mainBaseActivity.startLocationService();
                    mainBaseActivity = null;
                }
                dismiss();
            } else {
                this.currentPage++;
                showTutorial();
            }
        }
    }

    /**
     * Page 0 leaves the right button's text alone. It still reads next, either from the
     * constructor or from page 1, because only page 4 sets done and going back from it passes
     * through page 3.
     */
    private void showTutorial() {
        switch (this.currentPage) {
            case 0:
                this.tutorialText.setText(R.string.tutorial_login);
                this.tutorialImage.setImageResource(R.drawable.tutorial_login);
                this.leftButton.setVisibility(View.GONE);
                break;
            case 1:
                this.tutorialText.setText(R.string.tutorial_category);
                this.tutorialImage.setImageResource(R.drawable.tutorial_category);
                this.leftButton.setVisibility(View.VISIBLE);
                this.rightButton.setText(R.string.tutorial_next);
                break;
            case 2:
                this.tutorialText.setText(R.string.tutorial_tag);
                this.tutorialImage.setImageResource(R.drawable.tutorial_tag);
                this.leftButton.setVisibility(View.VISIBLE);
                this.rightButton.setText(R.string.tutorial_next);
                break;
            case 3:
                this.tutorialText.setText(R.string.tutorial_word_filter);
                this.tutorialImage.setImageResource(R.drawable.tutorial_word_filter);
                this.leftButton.setVisibility(View.VISIBLE);
                this.rightButton.setText(R.string.tutorial_next);
                break;
            case 4:
                this.tutorialText.setText(R.string.tutorial_custom_feed);
                this.tutorialImage.setImageResource(R.drawable.tutorial_custom_feed);
                this.leftButton.setVisibility(View.VISIBLE);
                this.rightButton.setText(R.string.tutorial_done);
                break;
        }
        // Shown one-based: page index 2 displays "3/5".
        this.tutorialPager.setText(String.format(Locale.getDefault(), "%d/%d", this.currentPage + 1, this.MAX_PAGE_INDEX + 1));
    }
}
