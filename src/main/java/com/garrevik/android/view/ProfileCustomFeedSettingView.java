/*
 * Settings tab view that lists the user's custom feed URLs and lets the user add a feed, remove
 * one or assign it a category, syncing each change with the server through RESTClient. refresh()
 * drives loading: it fetches categories once, flattens them depth-first behind a placeholder entry
 * and caches them in mCategories, then fetches the user's profile and binds its custom feeds to a
 * RecyclerView. Each row has a category Spinner over the shared mCategories list and a close
 * button. Those controls and the add button all go through updateCustomFeed, which sends the
 * request and, on success, clears mProfile and calls refresh() to refetch. One non-cancelable
 * ProgressDialog covers every request, and the host Context must be an Activity because the
 * loading and update paths cast it.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrevik.android.Garrevik;
import com.garrevik.android.Constants;
import com.garrevik.android.R;
import com.garrevik.android.model.Category;
import com.garrevik.android.model.CustomFeed;
import com.garrevik.android.model.GenericResponse;
import com.garrevik.android.model.Profile;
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

public class ProfileCustomFeedSettingView extends LinearLayout implements TabbedViewInterface {

    /**
     * Flattened category list used by every row's Spinner, with a placeholder at index 0 that has
     * no id and then categories in depth-first order. It stays null until the first successful
     * category fetch and is then kept for later refreshes.
     */
    private List<Category> mCategories;
    /**
     * Profile whose custom feeds fill the list. When it is null, the next loadMyProfile refetches
     * it from the server; a successful update sets it back to null for that reason.
     */
    private Profile mProfile;
    private UserPreferences mUserPreferences = new UserPreferences();

    private EditText mCustomFeedEditText;
    private Button mCustomFeedButton;
    private RecyclerView mCustomFeedList;
    private ProgressDialog progressDialog;
    private SharedPreferences mSharedPreferences;

    public ProfileCustomFeedSettingView(Context context) {
        this(context, null);
    }

    public ProfileCustomFeedSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is inflated without a parent and then given explicit fill-parent params before it
     * is added, because it is not attached at inflation time. The dialog cannot be cancelled by
     * the user, so it stays up until a callback dismisses it.
     */
    public ProfileCustomFeedSettingView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        View view = inflate(context, R.layout.settings_profile_custom_feed, null);
        mCustomFeedEditText = view.findViewById(R.id.settings_profile_custom_feed_edit);
        mCustomFeedButton = view.findViewById(R.id.settings_profile_custom_feed_button);
        mCustomFeedList = view.findViewById(R.id.settings_profile_custom_feed_list);

        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        addView(view);

        mCustomFeedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CustomFeed customFeed = new CustomFeed();
                // The URL is trimmed before it is sent, so leading or trailing whitespace typed by
                // the user never reaches the "url" parameter.
                customFeed.setUrl(mCustomFeedEditText.getText().toString().trim());
                updateCustomFeed(customFeed, null, FeedUpdateMode.Add);
            }
        });

        mCustomFeedList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.common_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    public String getTitle() {
        return getContext().getString(R.string.profile_setting_custom_feed_tab_title);
    }

    /**
     * Removing the adapter first empties the list while data reloads. Categories are fetched only
     * on the first refresh; later refreshes skip straight to the profile fetch.
     */
    public void refresh() {
        mCustomFeedList.setAdapter(null);
        loadCategories();
    }

    /**
     * Step one of loading. It returns silently if the Activity is in the background or finishing.
     * It then either reuses cached categories or fetches them, and continues to loadMyProfile only
     * once categories exist, because the row Spinners index into mCategories.
     */
    private void loadCategories() {
        if (!Garrevik.isForeground(((Activity) getContext()))) {
            return;
        }

        if (((Activity) getContext()).isFinishing()) {
            return;
        }

        // Categories are cached after one successful fetch, so the network call and progress
        // dialog happen only once per view instance.
        if (mCategories != null) {
            loadMyProfile();
            return;
        }

        if (!Garrevik.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;

        } else {
            progressDialog.show();
        }

        LinkedHashMap<String, String> params = mUserPreferences.getUserParams();

        RESTClient.getInstance().getMethods().getCategories(
                Constants.API_KEY,
                params).enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {
                // An unsuccessful HTTP status and an empty body are handled the same way: a
                // generic error toast, and loading stops without fetching the profile.
                if ((!response.isSuccessful()) || response.body() == null) {
                    String err = getContext().getText(R.string.common_error).toString();
                    Toast.makeText(getContext(), err, Toast.LENGTH_SHORT).show();
                    Util.dismissDialogSafely(progressDialog);
                    return;
                }
                // The dialog is dismissed before loadMyProfile runs, because loadMyProfile may
                // show it again for its own request.
                sortCategories(response.body());
                Util.dismissDialogSafely(progressDialog);
                loadMyProfile();
            }

            @Override
            public void onFailure(Call<List<Category>> call, Throwable t) {
                String err = getContext().getText(R.string.common_error) + ":" + t.getLocalizedMessage();
                Toast.makeText(getContext(), err, Toast.LENGTH_SHORT).show();
                Util.dismissDialogSafely(progressDialog);
            }
        });
    }

    /**
     * Builds mCategories from the server list. Level-1 categories become roots, and children are
     * attached to them recursively. Roots and each child list are sorted by ordering, and the tree
     * is flattened parent-before-children. For example, roots A (ordering 2) and B (ordering 1),
     * where B has child B1, give [placeholder, B, B1, A]. Categories whose tree level is not 1
     * appear only if they are reached as descendants of a root. The input objects are changed in
     * place, since their subCategories are overwritten.
     */
    private void sortCategories(List<Category> categories) {
        List<Category> topMostCategories = new ArrayList<>();
        // A null or empty server list leaves mCategories as an empty list with no placeholder,
        // which is still non-null, so loadMyProfile proceeds.
        if (categories == null || categories.size() == 0) {
            mCategories = topMostCategories;
            return;
        }

        // Find top most categories and add children recursively
        for (Category category : categories) {
            // The null check comes first because tree level is a boxed Integer, and comparing a
            // null one with 1 would throw on unboxing.
            if (category.getTreeLevel() != null && category.getTreeLevel() == 1) {
                category.setSubCategories(findChildCategories(category, categories, 1));
                topMostCategories.add(category);
            }
        }

        // Sort top most categories
        Collections.sort(topMostCategories, new Comparator<Category>() {
            @Override
            public int compare(Category lhs, Category rhs) {
                return lhs.getOrdering().compareTo(rhs.getOrdering());
            }
        });

        // Sort hierarchically and add ordered set of categories to mCategories
        List<Category> orderedCategories = new ArrayList<>();
        addWholeCategories(orderedCategories, topMostCategories);

        // The placeholder has a level-1 tree level, so the drop-down draws it without extra
        // indent. It has no id, so a feed without a category never matches a real entry and its
        // Spinner stays on this row.
        Category defaultCategory = new Category();
        defaultCategory.setProperName(getContext().getString(R.string.profile_setting_custom_feed_spinner_select));
        defaultCategory.setTreeLevel(1);
        orderedCategories.add(0, defaultCategory);
        mCategories = orderedCategories;
    }

    /**
     * Recursively collects the categories whose parent id equals the parent's id and gives each of
     * them its own sorted children. The parentTreeLevel argument counts depth from the level-1
     * roots. It stops adding children once the parent's level reaches
     * Category.VALID_MAX_TREE_LEVEL, so a parent at that level gets an empty list.
     */
    private List<Category> findChildCategories(Category parentCategory, List<Category> categories, int parentTreeLevel) {
        List<Category> children = new ArrayList<>();

        if (parentCategory == null || categories == null) {
            return children;
        }

        // With a limit of N, a parent at level N-1 still gets children at level N, and a parent at
        // level N gets none. This also ends the recursion if parent links ever form a cycle.
        if (parentTreeLevel > Category.VALID_MAX_TREE_LEVEL - 1) {
            // Valid max tree level reached, return empty list
            return children;
        }

        // Find child categories
        for (Category category : categories) {
            if (category.getParentId().equals(parentCategory.getId())) {
                category.setSubCategories(findChildCategories(category, categories, parentTreeLevel + 1));
                children.add(category);
            }
        }
        // Sort child categories
        Collections.sort(children, new Comparator<Category>() {
            @Override
            public int compare(Category lhs, Category rhs) {
                return lhs.getOrdering().compareTo(rhs.getOrdering());
            }
        });

        return children;
    }

    /**
     * Pre-order walk: each category is appended before its subcategories, so children always
     * follow their parent directly in the flattened list.
     */
    private void addWholeCategories(List<Category> flattenedCategories, List<Category> nestedCategories) {
        if (flattenedCategories == null) {
            return;
        }

        for (Category nested : nestedCategories) {
            flattenedCategories.add(nested);
            addWholeCategories(flattenedCategories, nested.getSubCategories());
        }
    }

    /**
     * Step two of loading. It has the same foreground and finishing guards as loadCategories. It
     * binds a new adapter from the cached profile when there is one, and otherwise fetches the
     * user with the stored JWT and binds after the response.
     */
    private void loadMyProfile() {
        if (!Garrevik.isForeground(((Activity) getContext()))) {
            return;
        }

        if (((Activity) getContext()).isFinishing()) {
            return;
        }

        if (mProfile != null) {
            // Successfully retrieved earlier
            mCustomFeedList.setAdapter(new CustomFeedsRecyclerViewAdapter(this));
            return;
        }

        if (!Garrevik.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;

        } else {
            progressDialog.show();
        }

        LinkedHashMap<String, String> params = mUserPreferences.getUserParams();

        RESTClient.getInstance().getMethods().getUser(
                Constants.API_KEY,
                mUserPreferences.getJWT(),
                params).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if ((!response.isSuccessful()) || response.body() == null) {
                    String err = getContext().getText(R.string.common_error).toString();
                    Toast.makeText(getContext(), err, Toast.LENGTH_SHORT).show();
                    Util.dismissDialogSafely(progressDialog);
                    return;
                }

                Util.dismissDialogSafely(progressDialog);
                // The adapter reads feeds through getCustomFeeds on every call, so it must be
                // created only after mProfile is set for the list to show the new data.
                mProfile = response.body().getProfile();
                mCustomFeedList.setAdapter(new CustomFeedsRecyclerViewAdapter(ProfileCustomFeedSettingView.this));
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                String err = getContext().getText(R.string.common_error) + ":" + t.getLocalizedMessage();
                Toast.makeText(getContext(), err, Toast.LENGTH_SHORT).show();
                Util.dismissDialogSafely(progressDialog);
            }
        });
    }

    /**
     * Never returns null. Before a profile is loaded, or when it has no feeds, the result is an
     * empty list, which the adapter shows as zero rows.
     */
    public List<CustomFeed> getCustomFeeds() {
        if (mProfile != null && mProfile.getCustomFeeds() != null) {
            return mProfile.getCustomFeeds();
        }
        return new ArrayList<>();
    }

    /**
     * Single entry point for add, remove and category change. It hides the soft keyboard, checks
     * Activity state and connectivity, then builds parameters from the mode and sends a POST,
     * DELETE or PUT. The keyboard is hidden even when a later check aborts the request. On any
     * success the whole list is reloaded rather than patched locally.
     */
    public void updateCustomFeed(final CustomFeed customFeed, final String categoryId, final FeedUpdateMode mode) {
        // close virtual keyboard
        InputMethodManager imm = (InputMethodManager) ((Activity) getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(
                    (((Activity) getContext()).getCurrentFocus() == null ? null :
                            ((Activity) getContext()).getCurrentFocus().getWindowToken()),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if (!Garrevik.isForeground(((Activity) getContext()))) {
            return;
        }

        if (((Activity) getContext()).isFinishing()) {
            return;
        }

        if (!Garrevik.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        // Shared outcome handler for all three requests. Its failure path ignores the Throwable,
        // so a network error and an unsuccessful HTTP status show the same notice.
        final ProfileUpdateResult resultHandler = new ProfileUpdateResult() {
            @Override
            public void onSuccess() {
                mCustomFeedEditText.setText(null);
                // Clearing the profile forces refresh() to refetch the user, so the list shows the
                // server's state after the change. Categories stay cached.
                mProfile = null;
                refresh();

                // Mark the profile as changed
                SharedPreferences.Editor prefs = mSharedPreferences.edit();
                // Sets a flag in the default shared preferences recording that the profile
                // changed.
                prefs.putBoolean("pref_my_profile_changed", true);
                prefs.apply();
            }

            @Override
            public void onFailure(Throwable t) {
                String warning = getContext().getText(R.string.profile_setting_custom_feed_notice).toString();
                Toast.makeText(getContext(), warning, Toast.LENGTH_SHORT).show();
            }
        };

        progressDialog.show();
        LinkedHashMap<String, String> params = mUserPreferences.getUserParams();

        // Add sends the typed URL. Remove and UpdateCategory identify the existing feed by its id,
        // so those modes need a CustomFeed with a non-null id.
        if (mode == FeedUpdateMode.Add) {
            params.put("url", customFeed.getUrl());
        } else {
            params.put("feed_id", customFeed.getId().toString());
        }

        if (mode == FeedUpdateMode.UpdateCategory) {
            // A null categoryId comes from choosing the placeholder. The PUT is then sent with
            // only feed_id and no category_id.
            if (categoryId != null) {
                params.put("category_id", categoryId);
            }
        }

        switch (mode) {
            case Add:
                RESTClient.getInstance().getMethods().postCustomFeed(
                        Constants.API_KEY,
                        mUserPreferences.getJWT(),
                        params).enqueue(new Callback<GenericResponse>() {
                    @Override
                    public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                        // Each callback dismisses the dialog before calling the handler, because
                        // onSuccess calls refresh(), which may show the same dialog again for the
                        // reload.
                        if (!response.isSuccessful()) {
                            Util.dismissDialogSafely(progressDialog);
                            // Null is passed because an unsuccessful HTTP response has no
                            // Throwable; the handler does not use it.
                            resultHandler.onFailure(null);
                            return;
                        }

                        Util.dismissDialogSafely(progressDialog);
                        resultHandler.onSuccess();
                    }

                    @Override
                    public void onFailure(Call<GenericResponse> call, Throwable t) {
                        Util.dismissDialogSafely(progressDialog);
                        resultHandler.onFailure(t);
                    }
                });
                break;

            case Remove:
                RESTClient.getInstance().getMethods().deleteCustomFeed(
                        Constants.API_KEY,
                        mUserPreferences.getJWT(),
                        params).enqueue(new Callback<GenericResponse>() {
                    @Override
                    public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                        if (!response.isSuccessful()) {
                            Util.dismissDialogSafely(progressDialog);
                            resultHandler.onFailure(null);
                            return;
                        }

                        Util.dismissDialogSafely(progressDialog);
                        resultHandler.onSuccess();
                    }

                    @Override
                    public void onFailure(Call<GenericResponse> call, Throwable t) {
                        Util.dismissDialogSafely(progressDialog);
                        resultHandler.onFailure(t);
                    }
                });
                break;

            case UpdateCategory:
                RESTClient.getInstance().getMethods().putCustomFeed(
                        Constants.API_KEY,
                        mUserPreferences.getJWT(),
                        params).enqueue(new Callback<GenericResponse>() {
                    @Override
                    public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                        if (!response.isSuccessful()) {
                            Util.dismissDialogSafely(progressDialog);
                            resultHandler.onFailure(null);
                            return;
                        }

                        Util.dismissDialogSafely(progressDialog);
                        resultHandler.onSuccess();
                    }

                    @Override
                    public void onFailure(Call<GenericResponse> call, Throwable t) {
                        Util.dismissDialogSafely(progressDialog);
                        resultHandler.onFailure(t);
                    }
                });
                break;
        }
    }

    /**
     * Spinner adapter over the shared mCategories list. In the open drop-down it indents
     * subcategories. In the collapsed view it shows the plain name. The dark-theme flag is read
     * once from the "pref_dark_theme" preference, with true as the default.
     */
    private static class CategoryArrayAdapter extends ArrayAdapter<Category> {
        private final List<Category> mCategoryList;
        private final Context mContext;
        private final boolean mPrefDarkTheme;

        CategoryArrayAdapter(Context context, List<Category> categoryList) {
            super(context, R.layout.settings_profile_custom_feed_category_list_item, categoryList);
            mCategoryList = categoryList;
            mContext = context;
            mPrefDarkTheme = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("pref_dark_theme", true);
        }

        @Override
        public int getCount() {
            return mCategoryList.size();
        }

        @Override
        public Category getItem(int position) {
            // Positions past the end give null, and both view methods then clear the text instead
            // of throwing.
            if (position < mCategoryList.size()) {
                return mCategoryList.get(position);
            }
            return null;
        }

        /**
         * Drop-down row. With the dark theme on, the row background is set to black. Recycled rows
         * keep whatever background they had, since nothing resets it when the theme is off.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.settings_profile_custom_feed_category_list_item, null);
            }

            TextView textView = convertView.findViewById(R.id.category_title);
            if (mPrefDarkTheme) {
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.background_black));
            }

            Category category = getItem(position);
            if (category != null) {
                // The right padding is the base unit and is never changed by setPadding, so
                // recycled rows compute the same indent each time. For example, a right padding of
                // 16 gives level-1 rows a left padding of 16 and deeper rows 32. Every level below
                // 1 gets the same single extra step.
                int padding = textView.getPaddingRight();
                int leftPadding = category.getTreeLevel() == 1 ? padding : padding * 2;
                textView.setPadding(leftPadding, padding, padding, padding);
                textView.setText(category.getProperName());
            } else {
                textView.setText(null);
            }

            return convertView;
        }

        /**
         * Collapsed Spinner view. With the dark theme on, the text is set to black so it shows
         * against the control's own background.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.settings_profile_custom_feed_category_list_item, null);
            }

            TextView textView = convertView.findViewById(R.id.category_title);
            if (mPrefDarkTheme) {
                textView.setTextColor(mContext.getResources().getColor(R.color.black));
            }

            Category category = getItem(position);
            if (category != null) {
                textView.setText(category.getProperName());
            } else {
                textView.setText(null);
            }

            return convertView;
        }
    }

    /**
     * RecyclerView adapter with one row per custom feed. It holds the settings view through a
     * WeakReference, so rows that outlive the view do nothing instead of keeping it alive. It
     * reads the feed list from the view on every call rather than storing a copy.
     */
    private static class CustomFeedsRecyclerViewAdapter extends RecyclerView.Adapter<CustomFeedsRecyclerViewAdapter.CustomFeedViewHolder> {

        private WeakReference<ProfileCustomFeedSettingView> mView;

        public CustomFeedsRecyclerViewAdapter(ProfileCustomFeedSettingView view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public int getItemCount() {
            // Zero rows when the view has been collected or has no profile, because getCustomFeeds
            // then gives an empty list.
            return mView.get() != null && mView.get().getCustomFeeds() != null ? mView.get().getCustomFeeds().size() : 0;
        }

        @Override
        public CustomFeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_profile_custom_feed_list_item, parent, false);
            return new CustomFeedViewHolder(view);
        }

        /**
         * Binds one feed row: the URL text, a Spinner preselected to the feed's category, and a
         * close button that removes the feed. Rows with no feed at that position are hidden. The
         * row is made visible again at the end, because a recycled holder may have been hidden
         * earlier.
         */
        @Override
        public void onBindViewHolder(final CustomFeedViewHolder holder, int position) {
            if (mView == null || mView.get() == null) {
                return;
            }
            final CustomFeed customFeed = getItem(position);
            if (customFeed == null) {
                holder.baseLayout.setVisibility(GONE);
                return;
            }
            holder.feedTextView.setText(customFeed.getUrl());

            // Each bind builds a new Spinner adapter over the same shared list. That list is never
            // null here, because the adapter is created only after categories have loaded.
            CategoryArrayAdapter spinnerArrayAdapter = new CategoryArrayAdapter(mView.get().getContext(), mView.get().mCategories);

            holder.categorySpinner.setAdapter(spinnerArrayAdapter);

            int spinnerDefaultPosition = AdapterView.INVALID_POSITION;
            // Linear search for the entry whose id matches the feed's category. The placeholder
            // and any other entry with a null id are skipped. If nothing matches, the selection is
            // left unset and the Spinner shows its default entry.
            if (customFeed.getCategory() != null) {
                for (int i = 0; i < mView.get().mCategories.size(); i++){
                    Category category = mView.get().mCategories.get(i);
                    if (category.getId() != null && category.getId().equals(customFeed.getCategory().getId())) {
                        spinnerDefaultPosition = i;
                        break;
                    }
                }
            }

            if (spinnerDefaultPosition > AdapterView.INVALID_POSITION) {
                holder.categorySpinner.setSelection(spinnerDefaultPosition);
            }

            holder.categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                // Per-binding flag. The Spinner reports a selection once when its adapter and
                // initial position are applied, and that first callback is swallowed so binding a
                // row never sends an update request.
                private boolean hasInitialized = false;

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    if (!hasInitialized) {
                        hasInitialized = true;
                        return;
                    }

                    if (mView == null || mView.get() == null) {
                        return;
                    }

                    // The position indexes the same mCategories list the Spinner adapter wraps, so
                    // it maps straight to a category. Choosing the placeholder gives a null id.
                    Integer categoryId = mView.get().mCategories.get(pos).getId();
                    mView.get().updateCustomFeed(customFeed, categoryId != null ? categoryId.toString() : null, FeedUpdateMode.UpdateCategory);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // Do nothing
                }
            });

            holder.closeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCloseButtonClicked(customFeed);
                }
            });

            holder.baseLayout.setVisibility(VISIBLE);
        }

        /**
         * Range-checked lookup that returns null instead of throwing when the list has shrunk or
         * the view is gone.
         */
        private CustomFeed getItem(int position) {
            if (mView.get() != null
                    && mView.get().getCustomFeeds() != null
                    && mView.get().getCustomFeeds().size() > position) {
                return mView.get().getCustomFeeds().get(position);
            }

            return null;
        }

        /**
         * Removal is sent at once with no confirmation. The row disappears only after the server
         * succeeds and the list reloads.
         */
        private void onCloseButtonClicked(final CustomFeed customFeed) {
            if (mView.get() == null) {
                return;
            }
            mView.get().updateCustomFeed(customFeed, null, FeedUpdateMode.Remove);
        }

        /**
         * Holds the views of one feed row, looked up once when the holder is created.
         */
        static class CustomFeedViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout baseLayout;
            TextView feedTextView;
            Spinner categorySpinner;
            ImageView closeImage;

            CustomFeedViewHolder(View itemView) {
                super(itemView);
                baseLayout = itemView.findViewById(R.id.base_layout);
                feedTextView = itemView.findViewById(R.id.feed_title);
                categorySpinner = itemView.findViewById(R.id.category_spinner);
                closeImage = itemView.findViewById(R.id.close_button);
            }
        }
    }

    /**
     * Outcome callback for updateCustomFeed. The Throwable passed to onFailure is null when the
     * server answered with an unsuccessful status rather than failing at the network level.
     */
    private static abstract class ProfileUpdateResult {

        public abstract void onSuccess();

        public abstract void onFailure(Throwable t);
    }

    /**
     * Selects both the request parameters and the HTTP call in updateCustomFeed: Add posts the
     * "url", Remove deletes by "feed_id", and UpdateCategory puts "feed_id" plus an optional
     * "category_id".
     */
    private enum FeedUpdateMode {

        Add,

        Remove,

        UpdateCategory
    }

    /**
     * Reports that no update is in progress; it returns false whether or not a request is running.
     */
    public boolean isUpdating() {
        return false;
    }

}
