/*
 * Shows every source in five alphabetical groups plus an ignored group, and lets the user put each
 * source on or take it off the profile's blacklist. refresh clears the adapter and calls
 * loadMyProfile, which fetches the user profile once and caches it in mProfile. It then calls
 * loadSources, which fetches the sources once, buckets them with sortSources into mSourceGroups
 * and installs an ExpandableSourceListAdapter. The adapter reads the groups back through a weak
 * reference to this view; tapping a row's blacklist button calls updateBlacklist, and on success
 * the adapter flips the source's flag, updates the ignored group and redraws. One shared
 * ProgressDialog is shown before each request and dismissed in every callback branch.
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
import com.garrevik.android.model.GenericResponse;
import com.garrevik.android.model.Profile;
import com.garrevik.android.model.Source;
import com.garrevik.android.model.User;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.util.UserPreferences;
import com.garrevik.android.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ProfileSourceSettingView extends ExpandableListView implements TabbedViewInterface {

    /**
     * Null until the first successful load; once set, loadSources reuses it instead of fetching
     * again. The last element is always the ignored group, and updateIgnoredList depends on that
     * position.
     */
    private List<SourceGroup> mSourceGroups;
    private UserPreferences mUserPreferences = new UserPreferences();
    /**
     * Cached after the first successful user request and never cleared, so later refreshes skip
     * the profile request.
     */
    private Profile mProfile;
    /**
     * A single dialog serves all three request types, so a second request started while one is
     * running reuses the same dialog.
     */
    private ProgressDialog progressDialog;

    public ProfileSourceSettingView(Context context) {
        this(context, null);
    }

    public ProfileSourceSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfileSourceSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Built with this view's context and made non-cancelable, so only the dismissDialogSafely
        // calls in the request callbacks close it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.common_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    @Override
    public boolean isUpdating() {
        // Always reports false, even while a request is in flight.
        return false;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.profile_setting_source_tab_title);
    }

    @Override
    public void refresh() {
        // clear the old adapter, a new one is set when loaded
        setAdapter((ExpandableListAdapter) null);
        // The adapter is dropped first, so the list stays empty until loadSources installs a new
        // adapter.
        loadMyProfile();
    }

    private void loadMyProfile() {
        // The context is cast to Activity, so this view must live inside an Activity; nothing is
        // loaded while it is in the background.
        if (!Garrevik.isForeground((Activity) getContext())) {
            return;
        }

        if (((Activity)getContext()).isFinishing()) {
            return;
        }

        // With a cached profile, go straight to the sources and make no network call here.
        if (mProfile != null) {
            loadSources();
        } else {
            if (!Garrevik.isNetworkAvailable(getContext())) {
                // Let the user know if he's offline.
                Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
                return;
            }
            progressDialog.show();

            LinkedHashMap<String, String> params = mUserPreferences.getUserParams();

            RESTClient.getInstance().getMethods().getUser(Constants.API_KEY, mUserPreferences.getJWT(), params).enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        Util.dismissDialogSafely(progressDialog);
                        // The profile is stored before loadSources runs because sortSources
                        // returns empty groups when mProfile is null.
                        mProfile = response.body().getProfile();
                        loadSources();
                    } else {
                        String errorText = getContext().getText(R.string.common_error).toString();
                        Toast.makeText(getContext(), errorText, Toast.LENGTH_SHORT).show();
                        Util.dismissDialogSafely(progressDialog);
                    }
                }

                @Override
                public void onFailure(Call<User> call, Throwable error) {
                    String errorText = getContext().getText(R.string.common_error) + ":" + error.getLocalizedMessage();
                    Toast.makeText(getContext(), errorText, Toast.LENGTH_SHORT).show();
                    Util.dismissDialogSafely(progressDialog);
                }
            });
        }
    }

    private void loadSources() {
        if (!Garrevik.isForeground((Activity) getContext())) {
            return;
        }

        if (((Activity)getContext()).isFinishing()) {
            return;
        }

        // Cached groups still need a fresh adapter, because refresh set the adapter to null.
        if (mSourceGroups != null) {
            setAdapter(new ExpandableSourceListAdapter(this));
        } else {
            if (!Garrevik.isNetworkAvailable(getContext())) {
                // Let the user know if he's offline.
                Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
                return;
            }
            progressDialog.show();

            LinkedHashMap<String, String> params = mUserPreferences.getUserParams();

            RESTClient.getInstance().getMethods().getSources(Constants.API_KEY, params).enqueue(new Callback<List<Source>>() {
                @Override
                public void onResponse(Call<List<Source>> call, Response<List<Source>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        Util.dismissDialogSafely(progressDialog);
                        // sortSources fills mSourceGroups before the adapter is built, since the
                        // adapter reads the groups through getSourceGroups rather than taking them
                        // as an argument.
                        sortSources(response.body());
                        setAdapter(new ExpandableSourceListAdapter(ProfileSourceSettingView.this));
                    } else {
                        String errorText = getContext().getText(R.string.common_error).toString();
                        Toast.makeText(getContext(), errorText, Toast.LENGTH_SHORT).show();
                        Util.dismissDialogSafely(progressDialog);
                    }
                }

                @Override
                public void onFailure(Call<List<Source>> call, Throwable error) {
                    String errorText = getContext().getText(R.string.common_error) + ":" + error.getLocalizedMessage();
                    Toast.makeText(getContext(), errorText, Toast.LENGTH_SHORT).show();
                    Util.dismissDialogSafely(progressDialog);
                }
            });
        }
    }

    /**
     * Sorts the sources by name, ignoring case, splits them into five letter ranges and adds an
     * ignored group. Blacklisted sources appear both in their letter group and in the ignored
     * group as the same object, so a flag change on one shows in both.
     */
    private void sortSources(List<Source> sources) {
        List<SourceGroup> sourceGroups = new ArrayList<SourceGroup>();

        // Without a profile the blacklist can't be checked, so the result is an empty group list
        // and the adapter shows no groups.
        if (mProfile == null) {
            mSourceGroups = sourceGroups;
            return;
        }

        if (sources == null || sources.size() == 0) {
            mSourceGroups = sourceGroups;
            return;
        }

        // order
        Collections.sort(sources, new Comparator<Source>() {
            @Override
            public int compare(Source lhs, Source rhs) {
                // The comparator writes an empty name into sources whose name is null, so the
                // sources themselves change during the sort.
                if (lhs.getName() == null) lhs.setName("");
                if (rhs.getName() == null) rhs.setName("");
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

        // Groups are added in a fixed order: indexes 0 to 4 are the letter ranges and index 5 is
        // the ignored group.
        List<Source> groupAToE = new ArrayList<Source>();
        sourceGroups.add(new SourceGroup("A - E", groupAToE));

        List<Source> groupFToJ = new ArrayList<Source>();
        sourceGroups.add(new SourceGroup("F - J", groupFToJ));

        List<Source> groupKToN = new ArrayList<Source>();
        sourceGroups.add(new SourceGroup("K - N", groupKToN));

        List<Source> groupOToS = new ArrayList<Source>();
        sourceGroups.add(new SourceGroup("O - S", groupOToS));

        List<Source> groupTToZ = new ArrayList<Source>();
        sourceGroups.add(new SourceGroup("T - Z", groupTToZ));

        List<Source> ignored = new ArrayList<Source>();
        sourceGroups.add(new SourceGroup(getContext().getString(R.string.profile_setting_source_ignored_group_title), ignored));

        for (Source source : sources) {
            // A single source is never passed to the comparator, so its name is filled here too.
            if (source.getName() == null) source.setName("");
            // The bounds are single letters, so a name goes to the first range whose next letter
            // it sorts below. For example, "delta" compared with "F" is negative and goes to A -
            // E. "Fox" has "F" as a prefix but is longer, so it compares greater and falls through
            // to F - J. Empty names and names starting with a digit also sort below "F" and land
            // in A - E, while anything sorting at or above "T" lands in T - Z.
            if (source.getName().compareToIgnoreCase("F") < 0) {
                groupAToE.add(source);
            } else if (source.getName().compareToIgnoreCase("K") < 0) {
                groupFToJ.add(source);
            } else if (source.getName().compareToIgnoreCase("O") < 0) {
                groupKToN.add(source);
            } else if (source.getName().compareToIgnoreCase("T") < 0) {
                groupOToS.add(source);
            } else {
                groupTToZ.add(source);
            }

            // The flag is set on the fetched object so each row can draw its icon from
            // source.isInBlacklist without searching the profile again.
            if (isInBlacklist(source)) {
                source.setIsInBlacklist(true);
                ignored.add(source);
            }
        }

        mSourceGroups = sourceGroups;
    }

    /**
     * Linear search of the profile's blacklist, matched by id with equals rather than object
     * identity, because blacklist entries and fetched sources are separate objects.
     */
    private boolean isInBlacklist(Source source) {
        if (mProfile == null) return false;
        List<Source> blacklist = mProfile.getSourceBlacklist();
        if (blacklist == null) return false;
        for (Source s : blacklist) {
            if (s.getId().equals(source.getId())) {
                return true;
            }
        }

        return false;
    }

    public List<SourceGroup> getSourceGroups() {
        return mSourceGroups;
    }

    public void setSourceGroups(List<SourceGroup> sourceGroups) {
        mSourceGroups = sourceGroups;
    }

    /**
     * When a list already exists it is cleared and refilled in place, so anyone holding the
     * mSourceGroups reference sees the new contents. Because of the clear, the argument must not
     * be the same list object as mSourceGroups, or the result would be empty.
     */
    public void swapSourceGroups(List<SourceGroup> newSourceGroups) {
        if (mSourceGroups == null) {
            mSourceGroups = newSourceGroups;
        } else {
            mSourceGroups.clear();
            mSourceGroups.addAll(newSourceGroups);
        }
    }

    /**
     * Adds or removes the source in the last group, which sortSources always makes the ignored
     * group. The group gets a new copied list rather than an edited one. contains and remove match
     * entries through Source's equals.
     */
    public void updateIgnoredList(Source source, boolean isBlacklisted) {
        if (mSourceGroups == null) {
            return;
        }

        // update ignored group
        SourceGroup ignoredGroup = mSourceGroups.get(mSourceGroups.size() - 1);
        List<Source> ignored = new ArrayList<Source>(ignoredGroup.getSources());
        // The contains check keeps a source from being listed twice when it is blacklisted again.
        if (isBlacklisted && !ignored.contains(source)) {
            ignored.add(source);
        } else if (!isBlacklisted) {
            ignored.remove(source);
        }
        ignoredGroup.setSources(ignored);
    }

    /**
     * A null source list is replaced with an empty one, so getSources never returns null and
     * callers can call size without checking.
     */
    private static class SourceGroup {
        private List<Source> sources;
        private String name;

        public SourceGroup(String name, List<Source> sources) {
            this.name = name;
            this.sources = (sources == null) ? new ArrayList<Source>() : sources;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<Source> getSources() {
            return sources;
        }

        public void setSources(List<Source> sources) {
            this.sources = (sources == null) ? new ArrayList<Source>() : sources;
        }
    }

    /**
     * Sends a POST to add the source to the blacklist or a DELETE to remove it, chosen by
     * isBlacklisted. Local state is not touched; the caller updates flags and groups in
     * result.onSuccess. If the activity is not in the foreground, is finishing or the device is
     * offline, the method returns without calling result at all.
     */
    public void updateBlacklist(final Source source, final boolean isBlacklisted, final ProfileUpdateResult result) {

        if (!Garrevik.isForeground((Activity) getContext())) {
            return;
        }

        if (((Activity)getContext()).isFinishing()) {
            return;
        }

        if (!Garrevik.isNetworkAvailable(getContext())) {
            // Let the user know if he's offline.
            Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();

        LinkedHashMap<String, String> params = mUserPreferences.getUserParams();
        // The same user parameter map is extended with the source id for both the add and the
        // remove request.
        params.put("source_id", source.getId().toString());

        if (isBlacklisted) {
            RESTClient.getInstance().getMethods().postSourceBlacklist(Constants.API_KEY, mUserPreferences.getJWT(), params).enqueue(new Callback<GenericResponse>() {
                @Override
                public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        Util.dismissDialogSafely(progressDialog);
                        result.onSuccess();
                    } else {
                        Util.dismissDialogSafely(progressDialog);
                        // An unsuccessful response or empty body is reported with a null error,
                        // which the adapter turns into the generic message with no detail.
                        result.onFailure(null);
                    }
                }

                @Override
                public void onFailure(Call<GenericResponse> call, Throwable error) {
                    Util.dismissDialogSafely(progressDialog);
                    result.onFailure(error);
                }
            });
        } else {
            RESTClient.getInstance().getMethods().deleteSourceBlacklist(Constants.API_KEY, mUserPreferences.getJWT(), params).enqueue(new Callback<GenericResponse>() {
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
                public void onFailure(Call<GenericResponse> call, Throwable error) {
                    Util.dismissDialogSafely(progressDialog);
                    result.onFailure(error);
                }
            });
        }
    }

    /*--------------------------------------------------------------------------------------------
      Adapter
    --------------------------------------------------------------------------------------------*/

    private static abstract class ProfileUpdateResult {
        /**
         * Completion callback for updateBlacklist; exactly one of the two methods runs once for
         * each request that is actually sent.
         */
        public abstract void onSuccess();
        public abstract void onFailure(Throwable error);
    }

    /**
     * Reads everything from the view's current mSourceGroups on each call, so replacing or editing
     * those groups followed by notifyDataSetChanged is enough to redraw.
     */
    private static class ExpandableSourceListAdapter extends BaseExpandableListAdapter {

        /**
         * Weak reference, so the adapter does not keep the view alive; every method checks for a
         * cleared reference and falls back to null, 0 or an early return.
         */
        private WeakReference<ProfileSourceSettingView> mView;

        /**
         * Static field that each new adapter overwrites with the default shared preferences for
         * the view's context.
         */
        private static SharedPreferences sharedPreferences;

        public ExpandableSourceListAdapter(ProfileSourceSettingView view) {
            mView = new WeakReference<ProfileSourceSettingView>(view);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        }

        @Override
        public Source getChild(int groupPosition, int childPosition) {
            // Out-of-range group or child positions yield null instead of throwing.
            if (mView.get() == null || mView.get().getSourceGroups() == null || mView.get().getSourceGroups().size() <= groupPosition) {
                return null;
            }
            if (mView.get().getSourceGroups().get(groupPosition).getSources().size() <= childPosition) {
                return null;
            }

            return mView.get().getSourceGroups().get(groupPosition).getSources().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            if (mView.get() == null || mView.get().getSourceGroups() == null || mView.get().getSourceGroups().size() <= groupPosition) {
                return 0;
            }
            if (mView.get().getSourceGroups().get(groupPosition).getSources().size() <= childPosition) {
                return 0;
            }

            // The source id is narrowed to int and then widened back to long.
            return mView.get().getSourceGroups().get(groupPosition).getSources().get(childPosition).getId().intValue();
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final Source source = getChild(groupPosition, childPosition);
            if (convertView == null) {
                if (mView.get() == null) {
                    return null;
                }
                LayoutInflater inflater = (LayoutInflater)mView.get().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Rows are inflated without a parent and reused through convertView when the list
                // recycles them.
                convertView = inflater.inflate(R.layout.settings_profile_list_item, null);
            }

            TextView label = convertView.findViewById(R.id.title_label);
            label.setText(source.getName());

            ImageView whitelistImage = convertView.findViewById(R.id.icon_toggle_whitelist);
            // whitelist toggle is not used for sources
            whitelistImage.setVisibility(View.GONE);

            final ImageView blacklistBtn = convertView.findViewById(R.id.icon_toggle_blacklist);
            // The icon and click listener are set on every bind, because a recycled row may have
            // shown a different source before.
            setBlacklistImage(blacklistBtn, source.isInBlacklist());
            blacklistBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBlacklistButtonClicked(blacklistBtn, source);
                }
            });

            return convertView;
        }

        private void onBlacklistButtonClicked(final ImageView btn, final Source source) {
            Timber.d("*** onBlacklistButtonClicked: %s", source.getName());

            if (mView.get() == null) {
                return;
            }

            // Requests the opposite of the current flag, so one button both adds to and removes
            // from the blacklist.
            mView.get().updateBlacklist(source, !source.isInBlacklist(), new ProfileUpdateResult() {
                @Override
                public void onSuccess() {
                    if (mView.get() == null) {
                        return;
                    }
                    // The icon and the ignored group use the negated old flag, and only then is
                    // the flag itself flipped, so this order matters. For example, a source with
                    // flag false gets the slashed icon, is added to the ignored group, then its
                    // flag becomes true. Flipping the flag first would invert both steps.
                    setBlacklistImage(btn, !source.isInBlacklist());
                    mView.get().updateIgnoredList(source, !source.isInBlacklist());
                    source.setIsInBlacklist(!source.isInBlacklist());

                    // The copy is needed because swapSourceGroups clears mSourceGroups before
                    // adding the argument's contents; passing the list itself would empty it.
                    mView.get().swapSourceGroups(new ArrayList<SourceGroup>(mView.get().getSourceGroups()));

                    notifyDataSetChanged();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Marks the profile as changed in the default shared preferences so other
                    // screens reading this key can react.
                    editor.putBoolean("pref_my_profile_changed", true);
                    editor.apply();
                }

                @Override
                public void onFailure(Throwable error) {
                    if (mView.get() == null) {
                        return;
                    }
                    // A null error means the server answered without success, so only the generic
                    // error text is shown.
                    final String errorDetail = (error == null) ? "" : ":" + error.getLocalizedMessage();
                    String errorText = mView.get().getContext().getText(R.string.common_error) + errorDetail;
                    Toast.makeText(mView.get().getContext(), errorText, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Both states use the same light gray tint; a blacklisted source gets the slashed eye on a
         * circle background, and resource id 0 removes the background otherwise.
         */
        private void setBlacklistImage(ImageView blacklistImage, boolean isBlacklisted) {
            if (mView.get() == null) {
                return;
            }
            if (isBlacklisted) {
                blacklistImage.setImageResource(R.drawable.ic_eye_slash);
                blacklistImage.setBackgroundResource(R.drawable.blacklist_circle_bg);
                blacklistImage.setColorFilter(ContextCompat.getColor(mView.get().getContext(),
                        R.color.light_gray));
            } else {
                blacklistImage.setImageResource(R.drawable.ic_eye);
                blacklistImage.setBackgroundResource(0);
                blacklistImage.setColorFilter(ContextCompat.getColor(mView.get().getContext(),
                        R.color.light_gray));
            }
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (mView.get() == null || mView.get().getSourceGroups() == null || mView.get().getSourceGroups().size() <= groupPosition) {
                return 0;
            } else {
                return mView.get().getSourceGroups().get(groupPosition).getSources().size();
            }
        }

        @Override
        public SourceGroup getGroup(int groupPosition) {
            if (mView.get() == null || mView.get().getSourceGroups() == null || mView.get().getSourceGroups().size() <= groupPosition) {
                return null;
            } else {
                return mView.get().getSourceGroups().get(groupPosition);
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are just positions, which matches hasStableIds returning false.
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return (mView.get() == null || mView.get().getSourceGroups() == null) ? 0 : mView.get().getSourceGroups().size();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            SourceGroup group = getGroup(groupPosition);
            if (convertView == null) {
                if (mView.get() == null) {
                    return null;
                }
                LayoutInflater inflater = (LayoutInflater)mView.get().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.settings_profile_list_simple_header, null);
            }

            TextView label = convertView.findViewById(R.id.title_label);
            label.setText(group.getName());

            ImageView arrowImg = convertView.findViewById(R.id.icon_disclosure);
            // The arrow is hidden for empty groups, for example the ignored group when nothing is
            // blacklisted.
            if (group.getSources().size() == 0) {
                // no items, no arrows needed.
                arrowImg.setVisibility(View.GONE);
            } else {
                arrowImg.setVisibility(View.VISIBLE);
                if (isExpanded) {
                    arrowImg.setImageResource(R.drawable.ic_arrow_up);
                } else {
                    arrowImg.setImageResource(R.drawable.ic_arrow_down);
                }
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are not stable, because group ids are positions and the ignored group's contents
            // change after each toggle.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows cannot be selected; the only interaction is the blacklist button in each row.
            return false;
        }
    }
}
