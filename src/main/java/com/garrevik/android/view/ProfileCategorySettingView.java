/*
 * Shows the user's category whitelist and blacklist as an expandable list of top-level categories
 * and their subcategories, with a whitelist toggle and a blacklist toggle on every row. refresh()
 * clears the list and calls loadMyProfile, which fetches the profile over REST or reuses the
 * cached one, then loadCategories asks CategoryManager for the categories and installs a new
 * adapter. The adapter reads mCategories through a weak reference to the view. A tapped toggle
 * calls updateWhitelist or updateBlacklist, which post or delete on the server and update the
 * locally stored whitelist. On success the adapter flips the Category flag, clears the cached
 * profile and marks the profile as changed in shared preferences.
 */
package com.garrevik.android.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garrevik.android.Garrevik;
import com.garrevik.android.Constants;
import com.garrevik.android.R;
import com.garrevik.android.model.Category;
import com.garrevik.android.model.GenericResponse;
import com.garrevik.android.model.Profile;
import com.garrevik.android.model.User;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.util.CategoryManager;
import com.garrevik.android.util.UserPreferences;
import com.garrevik.android.util.Util;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * List view offering category whitelist and blacklist settings, built on ExpandableListView.
 */
public class ProfileCategorySettingView extends ExpandableListView implements TabbedViewInterface {
    /**
     * Rows the adapter renders: groups are these categories, children are their subcategories.
     * Null until the first successful load, and the adapter shows zero groups while it is null.
     */
    private List<Category> mCategories;
    /**
     * Profile fetched by loadMyProfile and passed to getSortedCategories. The adapter's toggle
     * callbacks write null here directly.
     */
    private Profile mProfile;
    /**
     * Supplies the request parameters and JWT for every call in this view. The update callbacks
     * create their own UserPreferences instances for local whitelist edits.
     */
    private UserPreferences mUserPreferences = new UserPreferences();

    /**
     * One dialog shared by the profile load and both update methods. Touches outside it and cancel
     * requests do not close it, so it stays up until a callback dismisses it.
     */
    private ProgressDialog progressDialog;

    public ProfileCategorySettingView(final Context context) {
        this(context, null);
    }

    public ProfileCategorySettingView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors delegate here, so each view builds its loading dialog once and
     * reuses it for every request.
     */
    public ProfileCategorySettingView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.common_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.profile_setting_category_tab_title);
    }

    @Override
    public void refresh() {
        // The cast picks the ExpandableListView overload, because a bare null would match both
        // setAdapter methods. Clearing first keeps stale rows hidden while the reload runs.
        setAdapter((ExpandableListAdapter) null); // Clear view first
        loadMyProfile();
    }

    /**
     * Precondition for this method and both update methods: the view's context must be an
     * Activity, or these casts throw ClassCastException.
     */
    private void loadMyProfile() {
        // Both lifecycle checks return silently, with no toast and no dialog, so a refresh in the
        // background is simply dropped.
        if (!Garrevik.isForeground((Activity) getContext())) {
            return;
        }
        if (((Activity) getContext()).isFinishing()) {
            return;
        }
        // The profile is fetched once and kept until a list change succeeds, so later refresh()
        // calls skip the network round trip and only rebuild the category list from the cache.
        if (mProfile != null) { // Already loaded
            loadCategories();
            return;
        }
        // This check sits after the cache branch, so a cached profile is reused without testing
        // connectivity.
        if (!Garrevik.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        // Shown only on the network path. Each branch of the callback below dismisses it.
        progressDialog.show();

        final LinkedHashMap<String, String> params = mUserPreferences.getUserParams();
        final Call<User> call = RESTClient.getInstance().getMethods().getUser(Constants.API_KEY, mUserPreferences.getJWT(), params);

        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(final Call<User> call, final Response<User> response) {
                // A successful status with no body counts as an error. mProfile then stays null,
                // so the next refresh retries the fetch.
                if (response.isSuccessful() && response.body() != null) {
                    Util.dismissDialogSafely(progressDialog);
                    mProfile = response.body().getProfile();
                    loadCategories();
                } else {
                    final String errorMessage = getContext().getText(R.string.common_error).toString();
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    Util.dismissDialogSafely(progressDialog);
                }
            }

            @Override
            public void onFailure(final Call<User> call, final Throwable throwable) {
                // The message is the common error text, a colon, and the exception's localized
                // message, for example "<common_error>:timeout".
                final String errorMessage = getContext().getText(R.string.common_error) + ":" + throwable.getLocalizedMessage();
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                Util.dismissDialogSafely(progressDialog);
            }
        });
    }

    /**
     * Must run only after mProfile is set, because the sorted list is built from it. The
     * categories passed to the callback are not used; the list comes from getSortedCategories
     * instead.
     */
    private void loadCategories() {
        CategoryManager.getInstance().loadCategory(getContext(), new CategoryManager.CategoryCallback() {
            @Override
            public void onLoadCategorySucceeded(final List<Category> categories) {
                mCategories = CategoryManager.getInstance().getSortedCategories(mProfile);
                // A fresh adapter is created on each load. Its counts and items are read live from
                // mCategories through getCategories.
                setAdapter(new ExpandableCategoryListAdapter(ProfileCategorySettingView.this));
                Util.dismissDialogSafely(progressDialog);
            }

            @Override
            public void onLoadCategoryFailed(final Throwable throwable) {
                final String errorMessage = getContext().getText(R.string.common_error) + ":" + throwable.getLocalizedMessage();
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                Util.dismissDialogSafely(progressDialog);
            }
        });
    }

    /**
     * Returns false even while a request started by this view is still running.
     */
    @Override
    public boolean isUpdating() {
        return false;
    }

    /**
     * Returns the field itself, so the flag changes the adapter makes on these Category objects
     * are seen by every reader of this list.
     */
    public List<Category> getCategories() {
        return mCategories;
    }

    /**
     * Outcome of one update request. onFailure receives null when the server answered with a
     * non-success status, and the Throwable when the call itself failed.
     */
    private abstract static class ProfileUpdateResult {
        public abstract void onSuccess();
        public abstract void onFailure(Throwable throwable);
    }

    /**
     * isOn true adds the category on the server with a POST, false removes it with a DELETE. If
     * the activity is in the background or finishing, or the network is down, the method returns
     * before calling either result method, so the caller's icon and flag stay unchanged.
     */
    public void updateWhitelist(final Category category, final boolean isOn, final ProfileUpdateResult result) {
        if (!Garrevik.isForeground((Activity) getContext())) {
            return;
        }
        if (((Activity) getContext()).isFinishing()) {
            return;
        }
        if (!Garrevik.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();

        final LinkedHashMap<String, String> params = mUserPreferences.getUserParams();
        // The server identifies the category by its id. getId() must not be null here, or toString
        // throws.
        params.put("category_id", category.getId().toString());

        if (isOn) {
            final Call<GenericResponse> call = RESTClient.getInstance().getMethods().postCategoryWhitelist(Constants.API_KEY,
                    mUserPreferences.getJWT(), params);

            call.enqueue(new Callback<GenericResponse>() {
                @Override
                public void onResponse(final Call<GenericResponse> call, final Response<GenericResponse> response) {
                    if (!response.isSuccessful()) {
                        Util.dismissDialogSafely(progressDialog);
                        result.onFailure(null);
                        return;
                    }

                    // Add to the locally stored whitelist
                    new UserPreferences().addCategoryToWhiteList(category.getProperName());

                    Util.dismissDialogSafely(progressDialog);
                    result.onSuccess();
                }

                @Override
                public void onFailure(final Call<GenericResponse> call, final Throwable throwable) {
                    Util.dismissDialogSafely(progressDialog);
                    result.onFailure(throwable);
                }
            });
        } else {
            final Call<GenericResponse> call = RESTClient.getInstance().getMethods().deleteCategoryWhitelist(Constants.API_KEY,
                    mUserPreferences.getJWT(), params);

            call.enqueue(new Callback<GenericResponse>() {
                @Override
                public void onResponse(final Call<GenericResponse> call, final Response<GenericResponse> response) {
                    if (!response.isSuccessful()) {
                        Util.dismissDialogSafely(progressDialog);
                        result.onFailure(null);
                        return;
                    }

                    // Remove from whitelist
                    new UserPreferences().removeCategoryFromWhiteList(category.getProperName());

                    Util.dismissDialogSafely(progressDialog);
                    result.onSuccess();
                }

                @Override
                public void onFailure(final Call<GenericResponse> call, final Throwable throwable) {
                    Util.dismissDialogSafely(progressDialog);
                    result.onFailure(throwable);
                }
            });
        }
    }

    /**
     * Same guards and result contract as updateWhitelist, but it targets the blacklist endpoints.
     */
    public void updateBlacklist(final Category category, final boolean isOn, final ProfileUpdateResult result) {
        if (!Garrevik.isForeground((Activity) getContext())) {
            return;
        }
        if (((Activity) getContext()).isFinishing()) {
            return;
        }
        if (!Garrevik.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();

        final LinkedHashMap<String, String> params = mUserPreferences.getUserParams();
        params.put("category_id", category.getId().toString());

        if (isOn) {
            final Call<GenericResponse> call = RESTClient.getInstance().getMethods().postCategoryBlacklist(Constants.API_KEY, mUserPreferences.getJWT(), params);

            call.enqueue(new Callback<GenericResponse>() {
                @Override
                public void onResponse(final Call<GenericResponse> call, final Response<GenericResponse> response) {
                    if (!response.isSuccessful()) {
                        Util.dismissDialogSafely(progressDialog);
                        result.onFailure(null);
                        return;
                    }

                    // Remove from the whitelist
                    new UserPreferences().removeCategoryFromWhiteList(category.getProperName());

                    Util.dismissDialogSafely(progressDialog);
                    result.onSuccess();
                }

                @Override
                public void onFailure(final Call<GenericResponse> call, final Throwable throwable) {
                    Util.dismissDialogSafely(progressDialog);
                    result.onFailure(throwable);
                }
            });
        } else {
            final Call<GenericResponse> call = RESTClient.getInstance().getMethods().deleteCategoryBlacklist(Constants.API_KEY,
                    mUserPreferences.getJWT(), params);

            call.enqueue(new Callback<GenericResponse>() {
                @Override
                public void onResponse(final Call<GenericResponse> call, final Response<GenericResponse> response) {
                    if (!response.isSuccessful()) {
                        Util.dismissDialogSafely(progressDialog);
                        result.onFailure(null);
                        return;
                    }

                    Util.dismissDialogSafely(progressDialog);
                    result.onSuccess();
                }

                @Override
                public void onFailure(final Call<GenericResponse> call, final Throwable throwable) {
                    Util.dismissDialogSafely(progressDialog);
                    result.onFailure(throwable);
                }
            });
        }
    }

    /**
     * Static, so it holds no implicit reference to the outer view. It reaches the view only
     * through the WeakReference, and every method checks it for null before use.
     */
    private static class ExpandableCategoryListAdapter extends BaseExpandableListAdapter {
        private WeakReference<ProfileCategorySettingView> mView;

        private static final int CHILD_PADDING_DP = 24;
        /**
         * Static and recomputed by each new adapter from the current display density. For example,
         * 24 dp at density 2.0 gives 48 px.
         */
        private static int childPaddingPx;

        /**
         * Static, so it always holds the preferences from the context of the most recently built
         * adapter.
         */
        private static SharedPreferences sharedPreferences;

        public ExpandableCategoryListAdapter(final ProfileCategorySettingView view) {
            mView = new WeakReference<>(view);

            childPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CHILD_PADDING_DP,
                    view.getResources().getDisplayMetrics());
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        }

        /**
         * Returns null instead of throwing when the view is gone, the list is null, or either
         * position is past the end. The list can change between a count query and an item query.
         */
        @Override
        public Category getChild(final int groupPosition, final int childPosition) {
            if (mView.get() == null ||
                    mView.get().getCategories() == null ||
                    mView.get().getCategories().size() <= groupPosition) {
                return null;
            }

            if (mView.get().getCategories().get(groupPosition).getSubCategories().size() <= childPosition) {
                return null;
            }

            return mView.get().getCategories().get(groupPosition).getSubCategories().get(childPosition);
        }

        /**
         * Uses the same guards as getChild, with 0 as the fallback id.
         */
        @Override
        public long getChildId(final int groupPosition, final int childPosition) {
            if (mView.get() == null ||
                    mView.get().getCategories() == null ||
                    mView.get().getCategories().size() <= groupPosition) {
                return 0;
            }

            if (mView.get().getCategories().get(groupPosition).getSubCategories().size() <= childPosition) {
                return 0;
            }

            return mView.get().getCategories().get(groupPosition).getSubCategories().get(childPosition).getId();
        }

        /**
         * Zero when the view is gone, the list is null or the group is out of range, so that group
         * shows no children.
         */
        @Override
        public int getChildrenCount(final int groupPosition) {
            if (mView.get() == null ||
                    mView.get().getCategories() == null ||
                    mView.get().getCategories().size() <= groupPosition) {
                return 0;
            }

            return mView.get().getCategories().get(groupPosition).getSubCategories().size();
        }

        @Override
        public Category getGroup(final int groupPosition) {
            if (mView.get() == null ||
                    mView.get().getCategories() == null ||
                    mView.get().getCategories().size() <= groupPosition) {
                return null;
            }

            return mView.get().getCategories().get(groupPosition);
        }

        @Override
        public long getGroupId(final int groupPosition) {
            if (mView.get() == null || mView.get().getCategories() == null ||
                    mView.get().getCategories().size() <= groupPosition) {
                return 0;
            }

            return mView.get().getCategories().get(groupPosition).getId();
        }

        /**
         * Zero until loadCategories has set mCategories, so the list shows nothing before the
         * first load.
         */
        @Override
        public int getGroupCount() {
            return mView.get() == null || mView.get().getCategories() == null ? 0 : mView.get().getCategories().size();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Rows themselves do nothing when tapped; the only interaction is through the two toggle
         * icons.
         */
        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
                final ViewGroup parent) {
            final Category category = getGroup(groupPosition);

            // Inflates a row only when there is no recycled one. Everything below rebinds the row
            // fully, so a recycled row shows none of its old state.
            if (convertView == null) {
                if (mView.get() == null) {
                    return null;
                }
                final LayoutInflater inflater = (LayoutInflater) mView.get().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.settings_profile_list_header, null);
            }

            final TextView titleLabel = convertView.findViewById(R.id.title_label);
            titleLabel.setText(category.getProperName());

            final ImageView iconDisclosure = convertView.findViewById(R.id.icon_disclosure);
            // The arrow is hidden when a group has no subcategories. Otherwise it points up when
            // the group is expanded and down when it is collapsed.
            if (category.getSubCategories().size() == 0) {
                iconDisclosure.setVisibility(GONE);
            } else {
                iconDisclosure.setVisibility(VISIBLE);
                if (isExpanded) {
                    iconDisclosure.setImageResource(R.drawable.ic_arrow_up);
                } else {
                    iconDisclosure.setImageResource(R.drawable.ic_arrow_down);
                }
            }

            final ImageView whitelistImage = convertView.findViewById(R.id.icon_toggle_whitelist);
            setWhitelistImage(whitelistImage, category.isInWhiteList());

            final ImageView blacklistImage = convertView.findViewById(R.id.icon_toggle_blacklist);
            setBlacklistImage(blacklistImage, category.isInBlacklist());

            // The listeners are replaced on every bind, so a recycled row toggles the category it
            // shows now and not the one it was first bound to.
            whitelistImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    onWhitelistButtonClicked(whitelistImage, blacklistImage, category);
                }
            });

            blacklistImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    onBlacklistButtonClicked(whitelistImage, blacklistImage, category);
                }
            });

            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
                View convertView, final ViewGroup parent) {
            final Category category = getChild(groupPosition, childPosition);

            if (convertView == null) {
                if (mView.get() == null) {
                    return null;
                }
                final LayoutInflater inflater = (LayoutInflater) mView.get().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.settings_profile_list_item, null);
            }

            final TextView titleLabel = convertView.findViewById(R.id.title_label);
            titleLabel.setText(category.getProperName());
            // Only the left padding is set, to indent child titles by childPaddingPx. It is
            // reapplied on every bind and the other three sides are kept.
            titleLabel.setPadding(childPaddingPx, titleLabel.getPaddingTop(),
                    titleLabel.getPaddingRight(), titleLabel.getPaddingBottom());

            final ImageView whitelistImage = convertView.findViewById(R.id.icon_toggle_whitelist);
            setWhitelistImage(whitelistImage, category.isInWhiteList());

            final ImageView blacklistImage = convertView.findViewById(R.id.icon_toggle_blacklist);
            setBlacklistImage(blacklistImage, category.isInBlacklist());

            whitelistImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    onWhitelistButtonClicked(whitelistImage, blacklistImage, category);
                }
            });

            blacklistImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    onBlacklistButtonClicked(whitelistImage, blacklistImage, category);
                }
            });

            return convertView;
        }

        /**
         * Requests the opposite of the category's current whitelist flag. The flag and icon change
         * only after the server confirms, inside onSuccess.
         */
        private void onWhitelistButtonClicked(final ImageView whiteButton, final ImageView blackButton, final Category category) {
            Timber.d("*** onWhitelistButtonClicked: %s", category.getName());

            if (mView.get() == null) {
                return;
            }

            mView.get().updateWhitelist(category, !category.isInWhiteList(), new ProfileUpdateResult() {
                @Override
                public void onSuccess() {
                    if (mView.get() == null) {
                        return;
                    }

                    // The icon is set to the negated flag before the flag is flipped, so both end
                    // up in the same new state.
                    setWhitelistImage(whiteButton, !category.isInWhiteList());
                    category.setIsInWhiteList(!category.isInWhiteList());
                    // Dropping the cached profile makes the next refresh fetch it again instead of
                    // reusing stale lists.
                    mView.get().mProfile = null;

                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    // This flag in the default shared preferences records that the profile
                    // changed. This file only writes it.
                    editor.putBoolean("pref_my_profile_changed", true);
                    editor.apply();

                    // If whitelisted, remove from blacklisted
                    if (category.isInWhiteList() && category.isInBlacklist()) {
                        onBlacklistButtonClicked(whiteButton, blackButton, category);
                    }
                }

                @Override
                public void onFailure(final Throwable throwable) {
                    if (mView.get() == null) {
                        return;
                    }

                    // With a null throwable the message is only the common error text. Otherwise a
                    // colon and the localized message are appended.
                    final String errorText = (throwable == null ? "" : ":" + throwable.getLocalizedMessage());
                    final String errorMessage = mView.get().getContext().getText(R.string.common_error) + errorText;
                    Toast.makeText(mView.get().getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Mirror of onWhitelistButtonClicked: it toggles the blacklist flag only after server
         * success, then clears the cached profile and sets the changed flag.
         */
        private void onBlacklistButtonClicked(final ImageView whiteButton, final ImageView blackButton, final Category category) {
            Timber.d("*** onBlacklistButtonClicked: %s", category.getName());

            if (mView.get() == null) {
                return;
            }

            mView.get().updateBlacklist(category, !category.isInBlacklist(), new ProfileUpdateResult() {
                @Override
                public void onSuccess() {
                    if (mView.get() == null) {
                        return;
                    }

                    setBlacklistImage(blackButton, !category.isInBlacklist());
                    category.setIsInBlacklist(!category.isInBlacklist());
                    mView.get().mProfile = null;

                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("pref_my_profile_changed", true);
                    editor.apply();

                    // If blacklisted, remove whitelisted
                    if (category.isInWhiteList() && category.isInBlacklist()) {
                        onWhitelistButtonClicked(whiteButton, blackButton, category);
                    }
                }

                @Override
                public void onFailure(final Throwable throwable) {
                    if (mView.get() == null) {
                        return;
                    }

                    final String errorText = (throwable == null ? "" : ":" + throwable.getLocalizedMessage());
                    final String errorMessage = mView.get().getContext().getText(R.string.common_error) + errorText;
                    Toast.makeText(mView.get().getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * When on, the icon gets the circle background and a white tint. When off, background
         * resource 0 clears the background and the tint is light gray. Does nothing if the view is
         * gone, because the colors are resolved from its context.
         */
        private void setWhitelistImage(final ImageView whitelistImage, final boolean isOn) {
            if (mView.get() == null) {
                return;
            }

            if (isOn) {
                // shape from the XML resources
                whitelistImage.setBackgroundResource(R.drawable.favorite_circle_bg);
                whitelistImage.setColorFilter(ContextCompat.getColor(mView.get().getContext(), R.color.white));
            } else {
                // no shape
                whitelistImage.setBackgroundResource(0);
                whitelistImage.setColorFilter(ContextCompat.getColor(mView.get().getContext(), R.color.light_gray));
            }
        }

        /**
         * Unlike the whitelist icon, this swaps the image itself: a slashed eye when on and a
         * plain eye when off. The circle background appears only when on, and the tint is light
         * gray in both states.
         */
        private void setBlacklistImage(final ImageView blacklistImage, final boolean isOn) {
            if (mView.get() == null) {
                return;
            }

            if (isOn) {
                blacklistImage.setImageResource(R.drawable.ic_eye_slash);
                // shape from the XML resources
                blacklistImage.setBackgroundResource(R.drawable.blacklist_circle_bg);
                blacklistImage.setColorFilter(ContextCompat.getColor(mView.get().getContext(), R.color.light_gray));
            } else {
                blacklistImage.setImageResource(R.drawable.ic_eye);
                blacklistImage.setBackgroundResource(0); // no shape
                blacklistImage.setColorFilter(ContextCompat.getColor(mView.get().getContext(), R.color.light_gray));
            }
        }

    }
}
