/*
 * Shows the signed-in user's tags as a list in which the user can add or remove each tag from the
 * profile's whitelist. A refresh first fetches the user's profile, then the full tag list. It
 * sorts the tags so whitelisted ones come first, then a header row, then the rest, and hands the
 * result to an inner adapter. A tap on a tag row sends a POST or DELETE for that tag. On success
 * the adapter flips the tag's flag, moves it across the header, swaps in a copy of the list and
 * redraws. The profile, the sorted list and one progress dialog are shared by all requests and
 * cached across refreshes.
 */
package com.garrevik.android.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrevik.android.Garrevik;
import com.garrevik.android.Constants;
import com.garrevik.android.R;
import com.garrevik.android.model.GenericResponse;
import com.garrevik.android.model.Profile;
import com.garrevik.android.model.Tag;
import com.garrevik.android.model.User;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.util.UserPreferences;
import com.garrevik.android.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ProfileTagSettingView extends RecyclerView implements TabbedViewInterface {
    /**
     * Ordered rows backing the adapter, header included; null until the first tag load, after
     * which loadTags reuses it instead of fetching again.
     */
    private List<Tag> mTags;
    /**
     * Set only from a successful profile response; once non-null, later refreshes skip the profile
     * request and go straight to loadTags.
     */
    private Profile mProfile;
    /**
     * One modal dialog shared by the profile, tag and whitelist requests; it is not cancelable, so
     * it stays up until a callback dismisses it.
     */
    private ProgressDialog progressDialog;

    private UserPreferences mUserPreferences = new UserPreferences();

    public ProfileTagSettingView(Context context) {
        this(context, null);
    }

    public ProfileTagSettingView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every load and update method casts getContext() to Activity, so this view must be inflated
     * with an Activity context.
     */
    public ProfileTagSettingView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setLayoutManager(new LinearLayoutManager(context));

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.common_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.profile_setting_tag_tab_title);
    }

    @Override
    public void refresh() {
        // Detaching the adapter leaves the list empty until loadTags attaches a new one; if any
        // guard returns early, the list stays empty.
        setAdapter(null);
        loadMyProfile();
    }

    @Override
    public boolean isUpdating() {
        // Reports false even while a request is in flight.
        return false;
    }

    /**
     * Runs only while the Activity is in the foreground and not finishing. A cached profile goes
     * straight to loadTags without a network check, so only the first load needs connectivity.
     */
    private void loadMyProfile() {
        if (!Garrevik.isForeground((Activity) getContext())) {
            return;
        }

        if (((Activity) getContext()).isFinishing()) {
            return;
        }

        if (mProfile != null) {
            loadTags();
            return;
        }

        if (!Garrevik.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();

        final LinkedHashMap<String, String> params = mUserPreferences.getUserParams();

        // The profile request is authenticated with the stored JWT plus the user parameters from
        // preferences.
        RESTClient.getInstance().getMethods().getUser(Constants.API_KEY, mUserPreferences.getJWT(), params)
                .enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        if (response.isSuccessful() && response.body() != null) {

                            // Dismissed before loadTags, which may show the same dialog again for
                            // the tag request.
                            Util.dismissDialogSafely(progressDialog);

                            mProfile = response.body().getProfile();

                            loadTags();
                        } else {
                            // On a non-2xx status or an empty body, mProfile stays null, so the
                            // next refresh retries the profile request.
                            String errorMessage = getContext().getText(R.string.common_error).toString();

                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();

                            Util.dismissDialogSafely(progressDialog);
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        String errorMessage = getContext().getText(R.string.common_error) + ":" + t.getLocalizedMessage();
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();

                        Util.dismissDialogSafely(progressDialog);
                    }
                });
    }

    /**
     * Same guards as loadMyProfile. When mTags is already set, a new adapter is built over the
     * cached list and nothing is fetched. The tag request sends only the API key and the user
     * parameters, not the JWT.
     */
    private void loadTags() {
        if (!Garrevik.isForeground((Activity) getContext())) {
            return;
        }

        if (((Activity) getContext()).isFinishing()) {
            return;
        }

        if (mTags != null) {
            setAdapter(new TagRecyclerViewAdapter(this));

            return;
        }

        if (!Garrevik.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();

            return;
        }

        progressDialog.show();

        final LinkedHashMap<String, String> params = mUserPreferences.getUserParams();

        RESTClient.getInstance().getMethods().getTags(Constants.API_KEY, params)
                .enqueue(new Callback<List<Tag>>() {
                    @Override
                    public void onResponse(Call<List<Tag>> call, Response<List<Tag>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            Util.dismissDialogSafely(progressDialog);

                            // sortTags assigns mTags before the adapter is built, because the
                            // adapter reads rows through getTags() rather than taking a list.
                            sortTags(response.body());

                            setAdapter(new TagRecyclerViewAdapter(ProfileTagSettingView.this));
                        } else {
                            String errorMessage = getContext().getText(R.string.common_error).toString();

                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();

                            Util.dismissDialogSafely(progressDialog);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Tag>> call, Throwable t) {
                        String errorMessage = getContext().getText(R.string.common_error) + ":" + t.getLocalizedMessage();
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();

                        Util.dismissDialogSafely(progressDialog);
                    }
                });
    }

    // Whitelisted tags first, then a header item, then the remaining tags
    private void sortTags(List<Tag> tags) {
        // With no profile or no tags the result is an empty list with no header row. Otherwise
        // server order is kept within each group: tags A, B, C with whitelist {B} become [B,
        // header, A, C]. With an empty whitelist they become [header, A, B, C].
        List<Tag> selectedTags = new ArrayList<>();
        List<Tag> notSelectedTags = new ArrayList<>();

        if (mProfile == null) {
            mTags = notSelectedTags;
            return;
        }

        if (tags == null || tags.size() == 0) {
            mTags = notSelectedTags;
            return;
        }

        for (Tag tag : tags) {
            // The flag is stored on the Tag itself; the adapter reads it for view type and icon
            // state, and the toggle flips it after a successful request.
            tag.setIsInWhiteList(isInWhitelist(tag));

            if (tag.isInWhitelist()) {
                selectedTags.add(tag);
            } else {
                notSelectedTags.add(tag);
            }
        }

        // The header is a synthetic Tag marked only by its header flag and name;
        // updateSelectedList finds it by that flag, not by position.
        Tag headerItem = new Tag();
        headerItem.setIsHeaderItem(true);
        headerItem.setName(getContext().getString(R.string.profile_setting_tag_not_selected_title));

        selectedTags.add(headerItem);
        selectedTags.addAll(notSelectedTags);

        mTags = selectedTags;
    }

    /**
     * Linear scan matching by id with equals, so membership depends on ids, not on object
     * identity; a null profile or whitelist counts as not whitelisted.
     */
    private boolean isInWhitelist(Tag tag) {
        if (mProfile == null) {
            return false;
        }

        List<Tag> whitelistedTags = mProfile.getTagWhitelist();

        if (whitelistedTags == null) {
            return false;
        }

        for (Tag whitelistTag : whitelistedTags) {
            if (whitelistTag.getId().equals(tag.getId())) {
                return true;
            }
        }

        return false;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    /**
     * addToWhitelist picks a POST or a DELETE, both carrying the tag id as "tag_id". If a guard
     * returns early, no request is sent and result is never called, so callers must not rely on a
     * callback always arriving. A non-success response calls result.onFailure with null.
     */
    public void updateWhitelist(final Tag tag, boolean addToWhitelist, final ProfileUpdateResult result) {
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
        params.put("tag_id", tag.getId().toString());

        if (addToWhitelist) {
            RESTClient.getInstance().getMethods().postTagWhitelist(Constants.API_KEY, mUserPreferences.getJWT(), params)
                    .enqueue(new Callback<GenericResponse>() {
                        @Override
                        public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                Util.dismissDialogSafely(progressDialog);

                                result.onSuccess();
                            } else {
                                Util.dismissDialogSafely(progressDialog);

                                result.onFailure(null);
                            }
                        }

                        @Override
                        public void onFailure(Call<GenericResponse> call, Throwable t) {
                            Util.dismissDialogSafely(progressDialog);

                            result.onFailure(t);
                        }
                    });
        } else {
            RESTClient.getInstance().getMethods().deleteTagWhitelist(Constants.API_KEY, mUserPreferences.getJWT(), params)
                    .enqueue(new Callback<GenericResponse>() {
                        @Override
                        public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                Util.dismissDialogSafely(progressDialog);

                                result.onSuccess();
                            } else {
                                Util.dismissDialogSafely(progressDialog);

                                result.onFailure(null);
                            }
                        }

                        @Override
                        public void onFailure(Call<GenericResponse> call, Throwable t) {
                            Util.dismissDialogSafely(progressDialog);

                            result.onFailure(t);
                        }
                    });
        }
    }

    /**
     * Inserts go relative to the header, which sortTags adds whenever any tag row exists. Adding A
     * to [B, header, C] puts it at index 1: [B, A, header, C]. Removing B from [B, A, header, C]
     * puts it at index 2: [A, header, B, C].
     */
    public void updateSelectedList(Tag tag, boolean addToWhitelist) {
        if (mTags == null) {
            return;
        }

        // Removed first so the header index found below is measured without the moved tag.
        mTags.remove(tag);

        int headerPosition = -1;

        for (Tag t : mTags) {
            if (t.isHeaderItem()) {
                headerPosition = mTags.indexOf(t);
                break;
            }
        }

        if (addToWhitelist) {
            mTags.add(headerPosition, tag);
        } else {
            mTags.add(headerPosition + 1, tag);
        }
    }

    /**
     * With an existing list, its contents are replaced in place, so the list object the adapter
     * reads stays the same. The caller passes a copy of getTags(), because clearing the list would
     * otherwise empty the source before addAll reads it.
     */
    public void swapTags(List<Tag> tags) {
        if (mTags == null) {
            mTags = tags;

            return;
        }

        mTags.clear();
        mTags.addAll(tags);
    }

    /**
     * Holds the view only through a weak reference and reads rows through getTags() on every call,
     * so it keeps no list of its own. The static preferences field is reassigned by each new
     * adapter.
     */
    private static class TagRecyclerViewAdapter extends RecyclerView.Adapter<TagRecyclerViewAdapter.TagViewHolder> {
        private WeakReference<ProfileTagSettingView> mView;
        private static SharedPreferences sharedPreferences;

        /**
         * The int values are the RecyclerView view types; only HEADER gets a different layout,
         * while SELECTED and NORMAL share one and differ only at bind time.
         */
        private enum TagViewType {
            NONE(0),
            HEADER(1),
            SELECTED(2),
            NORMAL(3);

            private final int value;

            TagViewType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        public TagRecyclerViewAdapter(ProfileTagSettingView view) {
            mView = new WeakReference<>(view);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        }

        @Override
        public int getItemCount() {
            // Reports zero rows once the view has been collected or before tags are loaded.
            return (mView.get() != null && mView.get().getTags() != null) ? mView.get().getTags().size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            Tag tag = getItem(position);

            // Null comes from getItem for a missing view, missing list or out-of-range position.
            if (tag == null) {
                return TagViewType.NONE.getValue();
            }

            if (tag.isHeaderItem()) {
                return TagViewType.HEADER.getValue();
            } else if (tag.isInWhitelist()) {
                return TagViewType.SELECTED.getValue();
            }

            return TagViewType.NORMAL.getValue();
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout;

            if (viewType == TagViewType.HEADER.getValue()) {
                layout = R.layout.settings_profile_list_divider_header;
            } else {
                layout = R.layout.settings_profile_list_header;
            }

            final View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

            return new TagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final TagViewHolder holder, int position) {
            if (mView == null || mView.get() == null) {
                return;
            }

            final Tag tag = getItem(position);
            final int viewType = getItemViewType(position);

            // A recycled holder may still show an earlier tag, so the title is cleared and all
            // icons are hidden.
            if (tag == null || viewType == TagViewType.NONE.getValue()) {
                holder.titleView.setText(null);

                holder.whitelistImage.setVisibility(GONE);
                holder.blacklistImage.setVisibility(GONE);

                holder.disclosureImage.setVisibility(GONE);

                return;
            }

            // Header rows get only their title; their icons are left untouched.
            if (viewType == TagViewType.HEADER.getValue()) {
                holder.titleView.setText(tag.getName());
            } else {
                holder.titleView.setText(
                        String.format(mView.get().getContext().getString(R.string.common_tag_name),
                                tag.getName()));

                setWhitelistImage(holder.whitelistImage, tag.isInWhitelist());

                // The listener is set again on every bind, so a recycled row always toggles the
                // tag it currently shows.
                holder.whitelistImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onWhitelistButtonClicked(holder.whitelistImage, tag);
                    }
                });

                holder.whitelistImage.setVisibility(VISIBLE);

                // This tab edits only the whitelist, so the blacklist and disclosure icons are
                // hidden on tag rows.
                holder.blacklistImage.setVisibility(GONE);

                holder.disclosureImage.setVisibility(GONE);
            }
        }

        private Tag getItem(int position) {
            if (mView.get() == null || mView.get().getTags() == null || mView.get().getTags().size() <= position) {
                return null;
            }

            return mView.get().getTags().get(position);
        }

        private void onWhitelistButtonClicked(final ImageView button, final Tag tag) {
            Timber.d("*** onWhitelistButtonClicked: %s", tag.getName());

            if (mView.get() == null) {
                return;
            }

            // Requests the opposite of the tag's current state. Nothing changes locally until the
            // server confirms.
            mView.get().updateWhitelist(tag, !tag.isInWhitelist(), new ProfileUpdateResult() {
                @Override
                public void onSuccess() {
                    if (mView.get() == null) {
                        return;
                    }

                    // The icon is set before the flag flips, so the negated flag here is already
                    // the new state.
                    setWhitelistImage(button, !tag.isInWhitelist());

                    tag.setIsInWhiteList(!tag.isInWhitelist());

                    // Moves the tag across the header to match its new flag, then swaps in a copy
                    // and redraws every row, since the tag's position has changed.
                    mView.get().updateSelectedList(tag, tag.isInWhitelist());

                    mView.get().swapTags(new ArrayList<>(mView.get().getTags()));
                    notifyDataSetChanged();

                    // Records in the default shared preferences that the profile was changed.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("pref_my_profile_changed", true);
                    editor.apply();
                }

                @Override
                public void onFailure(Throwable t) {
                    if (mView.get() == null) {
                        return;
                    }

                    // A null throwable means the server returned a non-success or empty response,
                    // so only the generic error text is shown.
                    String errorMessage = (t == null ? "" : ":" + t.getLocalizedMessage());

                    errorMessage = mView.get().getContext().getText(R.string.common_error) + errorMessage;
                    Toast.makeText(mView.get().getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }


        /**
         * On shows a circle background with a white tint; off clears the background with resource
         * 0 and tints it light gray.
         */
        private void setWhitelistImage(ImageView whitelistImage, boolean isOn) {
            if (mView.get() == null) {
                return;
            }

            if (isOn) {
                whitelistImage.setBackgroundResource(R.drawable.favorite_circle_bg);
                whitelistImage.setColorFilter(ContextCompat.getColor(mView.get().getContext(), R.color.white));
            } else {
                whitelistImage.setBackgroundResource(0);
                whitelistImage.setColorFilter(ContextCompat.getColor(mView.get().getContext(), R.color.light_gray));
            }
        }

        /**
         * Used for both layouts; it looks up each child view by id when the row is created.
         */
        static class TagViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            ImageView whitelistImage;
            ImageView blacklistImage;
            ImageView disclosureImage;

            TagViewHolder(View itemView) {
                super(itemView);

                whitelistImage = itemView.findViewById(R.id.icon_toggle_whitelist);
                blacklistImage = itemView.findViewById(R.id.icon_toggle_blacklist);

                titleView = itemView.findViewById(R.id.title_label);

                disclosureImage = itemView.findViewById(R.id.icon_disclosure);
            }
        }
    }

    /**
     * Each request that is actually sent ends with one call: onSuccess, or onFailure with the
     * throwable, or with null for a rejected response.
     */
    private abstract static class ProfileUpdateResult {
        public abstract void onSuccess();

        public abstract void onFailure(Throwable t);
    }
}
