/*
 * Drives a settings row that pairs a stored boolean with a checkbox, a profile-name label with its
 * title, and a separate select-profile button. Each setter stores its value in a field and also
 * pushes it into the bound view if one exists. onBindView reapplies every stored value whenever
 * the framework binds or rebinds the row, so values set before binding are not lost. Toggling the
 * checkbox goes through setChecked, which updates the field and persists the boolean; the profile
 * views are shown only when the preference is checked at bind time.
 */
package com.garrevik.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class ProfileCheckBoxPreference extends Preference {

    private String mProfileName;
    /**
     * Holds a color resource id that is passed to getColor, not a color value; 0 means none was
     * set, so bind leaves the text view's current color.
     */
    private int mProfileNameColor;
    private TextView mProfileTitleTextView;
    private TextView mProfileNameTextView;
    private boolean mChecked;
    private CheckBox mProfileCheckBox;
    private Button mSelectProfileButton;
    private View.OnClickListener mSelectProfileButtonClickListener;
    private String mSelectProfileButtonTitle;

    /**
     * Defaults to true, so the button shows unless a caller hides it before or after binding.
     */
    private boolean mSelectProfileButtonVisibility = true;

    public ProfileCheckBoxPreference(Context context) {
        this(context, null);
    }

    public ProfileCheckBoxPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfileCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.settings_profile_checkbox);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        mProfileTitleTextView = view.findViewById(R.id.profile_checkbox_profile_name_title);
        mProfileNameTextView = view.findViewById(R.id.profile_checkbox_profile_name);
        mProfileCheckBox = view.findViewById(R.id.profile_checkbox);
        mSelectProfileButton = view.findViewById(R.id.profile_checkbox_select_profile_button);
        // A recycled row still holds the listener of the preference it showed before. It is
        // removed, and the state applied before this one's listener is attached, so binding does
        // not trigger setChecked or a persist.
        mProfileCheckBox.setOnCheckedChangeListener(null);
        mProfileCheckBox.setChecked(mChecked);

        // Profile visibility follows the checked state only here; a later toggle calls setChecked,
        // which does not touch it, so the views stay as bound until the next bind or a
        // setProfileVisibility call.
        setProfileVisibility(mChecked);

        mProfileCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setChecked(isChecked);
            }
        });

        // The listener and title may still be null if never set; they are applied anyway, so the
        // button does not keep values from a row it showed before.
        mSelectProfileButton.setOnClickListener(mSelectProfileButtonClickListener);
        mSelectProfileButton.setText(mSelectProfileButtonTitle);
        if(mSelectProfileButtonVisibility) {
            mSelectProfileButton.setVisibility(View.VISIBLE);
        } else {
            mSelectProfileButton.setVisibility(View.GONE);
        }
        mProfileNameTextView.setText(mProfileName);
        // For example, with no setProfileNameColor call the field stays 0 and the text keeps the
        // layout's color.
        if(mProfileNameColor != 0) {
            mProfileNameTextView.setTextColor(getContext().getResources().getColor(mProfileNameColor));
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a boolean, with false when it cannot be read as one.
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A stored value wins over the default; otherwise the default is taken and written out at
        // once, so later reads find it.
        if (restoreValue) {
            mChecked = getPersistedBoolean(false);
        } else {
            mChecked = (Boolean) defaultValue;
            persistBoolean(mChecked);
        }
    }

    /**
     * Acts only after bind has found both views; called earlier it does nothing, and bind applies
     * the checked state instead.
     */
    public void setProfileVisibility(boolean isVisible) {
        // Hide/Show profile related views if exists
        if(mProfileTitleTextView == null || mProfileNameTextView == null) {
            return;
        }
        if(isVisible) {
            mProfileTitleTextView.setVisibility(View.VISIBLE);
            mProfileNameTextView.setVisibility(View.VISIBLE);
        } else {
            mProfileTitleTextView.setVisibility(View.GONE);
            mProfileNameTextView.setVisibility(View.GONE);
        }
    }

    public void setSelectProfileButtonListener(View.OnClickListener clickListener){
        mSelectProfileButtonClickListener = clickListener;
        if(mSelectProfileButton != null){
            mSelectProfileButton.setOnClickListener(clickListener);
        }

    }

    public void setSelectProfileButtonTitle(String title){
        mSelectProfileButtonTitle = title;
        if(mSelectProfileButton != null){
            mSelectProfileButton.setText(title);
        }
    }

    public void setSelectProfileButtonVisibility(boolean isVisible){
        mSelectProfileButtonVisibility = isVisible;
        if(mSelectProfileButton != null){
            if(isVisible){
                mSelectProfileButton.setVisibility(View.VISIBLE);
            } else {
                mSelectProfileButton.setVisibility(View.GONE);
            }
        }
    }

    public void setProfileName(String profileName){
        mProfileName = profileName;
        if(mProfileNameTextView != null){
            mProfileNameTextView.setText(profileName);
        }
    }

    public void setProfileNameColor(int profileNameColor){
        mProfileNameColor = profileNameColor;
        if(mProfileNameTextView != null){
            mProfileNameTextView.setTextColor(getContext().getResources().getColor(profileNameColor));
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Before the row is bound, only the field changes and nothing is persisted. Once bound,
     * changing the box fires its listener, which re-enters this method with the same value; the
     * inner call finds the box already in that state, so the recursion stops after one level.
     */
    public void setChecked(boolean checked) {
        mChecked = checked;

        if (mProfileCheckBox != null) {
            mProfileCheckBox.setChecked(checked);
            if (shouldPersist()) {
                persistBoolean(checked);
            }
        }
    }
}
