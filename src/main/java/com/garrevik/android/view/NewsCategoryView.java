/*
 * Shows news categories in a RecyclerView and lets the user open a category, pin or unpin it as a
 * tab, or, when logged in, move it between a server-side whitelist and blacklist. refresh asks
 * CategoryManager to load the categories and stores the result in mCategories. It then installs a
 * new adapter, which reads that list through a weak reference to the view. With lazy loading, the
 * first real load waits until the window becomes visible. Long-pressing a row opens a dialog whose
 * buttons chain updateWhitelist and updateBlacklist calls; each call shows the shared progress
 * dialog while a Retrofit request runs and reports back through a ProfileUpdateResult.
 */
package com.garrevik.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrevik.android.Garrevik;
import com.garrevik.android.Constants;
import com.garrevik.android.R;
import com.garrevik.android.activity.MainActivity;
import com.garrevik.android.model.Category;
import com.garrevik.android.model.GenericResponse;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.util.CategoryManager;
import com.garrevik.android.util.TagManagerUtils;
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
 * Silences deprecation warnings for APIs used here such as ProgressDialog and
 * android.preference.PreferenceManager.
 */
@SuppressWarnings("deprecation")
public class NewsCategoryView extends RecyclerView implements TabbedViewInterface {

    /**
     * Callback for updateWhitelist and updateBlacklist. onFailure gets null when the server
     * answered with a non-success status, and the Throwable when the request itself failed.
     */
    private abstract static class ProfileUpdateResult {
        public abstract void onSuccess();

        public abstract void onFailure(Throwable e);
    }

    /**
     * Written only by refresh's callbacks. It stays null until the first load finishes, and the
     * adapter treats null as zero rows.
     */
    private List<Category> mCategories;
    private boolean mUpdating = false;
    /**
     * Supplies the user params and JWT sent with every whitelist and blacklist request.
     */
    private UserPreferences mUserPreferences = new UserPreferences();
    /**
     * One progress dialog shared by all requests. In a chained update, the second request shows it
     * again after the first request's callback has dismissed it.
     */
    private ProgressDialog progressDialog;

    /**
     * While true, refresh returns without loading. onWindowVisibilityChanged clears it the first
     * time the window is visible.
     */
    private boolean mLazyLoad;

    /**
     * Delegates to the four-argument constructor with null attrs and a default style of 0.
     */
    public NewsCategoryView(Context context, boolean lazyLoad) {
        this(context, lazyLoad, null);
    }

    public NewsCategoryView(Context context, boolean lazyLoad, AttributeSet attrs) {
        this(context, lazyLoad, attrs, 0);
    }

    /**
     * Stores the lazy flag and sets up the layout and dialog; no categories are loaded until
     * refresh runs.
     */
    public NewsCategoryView(Context context, boolean lazyLoad, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLazyLoad = lazyLoad;
        initView();
    }

    /**
     * Uses a vertical linear layout. The progress dialog is indeterminate and cannot be cancelled
     * by back or by an outside touch, so only the request callbacks close it.
     */
    private void initView() {
        LayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        this.setLayoutManager(layoutManager);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getString(R.string.common_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    public String getTitle() {
        return this.getContext().getString(R.string.view_title_category);
    }

    public boolean isUpdating() {
        return mUpdating;
    }

    /**
     * Returns at once while lazy loading is pending. Otherwise it drops the current adapter, so
     * the old rows disappear while CategoryManager loads.
     */
    public void refresh() {
        if (mLazyLoad)
            return;
        
        this.setAdapter(null);
        CategoryManager categoryManager = CategoryManager.getInstance();
        categoryManager.loadCategory(getContext(), new CategoryManager.CategoryCallback() {
            @Override
            public void onLoadCategorySucceeded(List<Category> categories) {
                // Ignores the callback's list argument and takes the sorted list from the manager
                // singleton instead.
                mCategories = CategoryManager.getInstance().getSortedCategories();
                NewsCategoryView.this.setAdapter(new CategoryRecyclerViewAdapter(NewsCategoryView.this));
            }

            @Override
            public void onLoadCategoryFailed(Throwable e) {
                Timber.d("*** failed to load categories");
                // On failure it falls back to the unsorted categories the manager already holds,
                // and still installs an adapter; the list may be empty or stale.
                mCategories = CategoryManager.getInstance().getCategories();
                NewsCategoryView.this.setAdapter(new CategoryRecyclerViewAdapter(NewsCategoryView.this));
            }
        });
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE && mLazyLoad) {
            // Clears the flag before calling refresh, because refresh returns early while the flag
            // is set. This also makes the load happen only on the first visible change.
            mLazyLoad = false;
            refresh();
        }
    }

    public List<Category> getCategories() {
        return mCategories;
    }

    /**
     * Adds the category to the server whitelist when add is true and removes it otherwise. It does
     * nothing unless the hosting Activity is in the foreground and not finishing, and it shows a
     * toast and returns when there is no network. The context must be an Activity, or the cast
     * throws ClassCastException.
     */
    public void updateWhitelist(final Category category, boolean add, final ProfileUpdateResult result) {
        if (!Garrevik.isForeground((Activity) getContext()))
            return;

        if (((Activity) getContext()).isFinishing())
            return;

        if (!Garrevik.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();

        // Request body is the user params plus category_id. getId().toString() throws
        // NullPointerException when the category has no id.
        LinkedHashMap<String, String> params = mUserPreferences.getUserParams();
        params.put("category_id", category.getId().toString());

        if (add) {
            RESTClient.getInstance().getMethods()
                    .postCategoryWhitelist(Constants.API_KEY, mUserPreferences.getJWT(), params)
                    .enqueue(new Callback<GenericResponse>() {
                        @Override
                        public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                            // A non-2xx status counts as a failure with a null Throwable, which
                            // the dialog code shows as the bare error text.
                            if (!response.isSuccessful()) {
                                Util.dismissDialogSafely(progressDialog);
                                result.onFailure(null);
                                return;
                            }

                            // Mirrors the server change in local preferences, keyed by the
                            // category's proper name, through a fresh UserPreferences instance.
                            UserPreferences profile = new UserPreferences();
                            profile.addCategoryToWhiteList(category.getProperName());

                            // Dismisses before calling back, so a chained request can show the
                            // same dialog again.
                            Util.dismissDialogSafely(progressDialog);
                            result.onSuccess();
                        }

                        @Override
                        public void onFailure(Call<GenericResponse> call, Throwable t) {
                            // Transport or conversion failure: the Throwable is passed on so its
                            // message can be shown.
                            Util.dismissDialogSafely(progressDialog);
                            result.onFailure(t);
                        }
                    });
        }
        else {
            RESTClient.getInstance().getMethods()
                    .deleteCategoryWhitelist(Constants.API_KEY, mUserPreferences.getJWT(), params)
                    .enqueue(new Callback<GenericResponse>() {
                        @Override
                        public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                            if (!response.isSuccessful()) {
                                Util.dismissDialogSafely(progressDialog);
                                result.onFailure(null);
                                return;
                            }

                            UserPreferences profile = new UserPreferences();
                            // After a successful server delete, the local whitelist entry is
                            // removed by proper name as well.
                            profile.removeCategoryFromWhiteList(category.getProperName());

                            Util.dismissDialogSafely(progressDialog);
                            result.onSuccess();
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
     * Uses the same guards, dialog handling and result reporting as updateWhitelist, but calls the
     * blacklist endpoints.
     */
    public void updateBlacklist(final Category category, boolean add, final ProfileUpdateResult result) {
        if (!Garrevik.isForeground((Activity) getContext()))
            return;

        if (((Activity) getContext()).isFinishing())
            return;

        if (!Garrevik.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();

        LinkedHashMap<String, String> params = mUserPreferences.getUserParams();
        params.put("category_id", category.getId().toString());

        if (add) {
            RESTClient.getInstance().getMethods()
                    .postCategoryBlacklist(Constants.API_KEY, mUserPreferences.getJWT(), params)
                    .enqueue(new Callback<GenericResponse>() {
                        @Override
                        public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                            if (!response.isSuccessful()) {
                                Util.dismissDialogSafely(progressDialog);
                                result.onFailure(null);
                                return;
                            }

                            UserPreferences profile = new UserPreferences();
                            // After a successful blacklist add, only the local whitelist entry is
                            // removed here; this method writes nothing to a local blacklist.
                            profile.removeCategoryFromWhiteList(category.getProperName());

                            Util.dismissDialogSafely(progressDialog);
                            result.onSuccess();
                        }

                        @Override
                        public void onFailure(Call<GenericResponse> call, Throwable t) {
                            Util.dismissDialogSafely(progressDialog);
                            result.onFailure(t);
                        }
                    });
        }
        else {
            RESTClient.getInstance().getMethods()
                    .deleteCategoryBlacklist(Constants.API_KEY, mUserPreferences.getJWT(), params)
                    .enqueue(new Callback<GenericResponse>() {
                        @Override
                        public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                            if (!response.isSuccessful()) {
                                Util.dismissDialogSafely(progressDialog);
                                result.onFailure(null);
                                return;
                            }

                            // A successful blacklist delete changes no local preferences.
                            Util.dismissDialogSafely(progressDialog);
                            result.onSuccess();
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
     * Static, so it holds the view only through a WeakReference. Every callback rechecks that
     * reference and quits when the view is gone.
     */
    private static class CategoryRecyclerViewAdapter extends RecyclerView.Adapter<CategoryRecyclerViewAdapter.CategoryViewHolder> {

        private WeakReference<NewsCategoryView> mView;
        /**
         * Static, so each new adapter replaces the value for every instance.
         */
        private static SharedPreferences sp;

        public CategoryRecyclerViewAdapter(NewsCategoryView v) {
            mView = new WeakReference<>(v);
            sp = PreferenceManager.getDefaultSharedPreferences(v.getContext());
        }

        @Override
        public int getItemCount() {
            // Returns zero when the view has been collected or no categories are loaded yet.
            return ((mView.get() != null) && (mView.get().getCategories() != null)) ? mView.get().getCategories().size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // All rows use a single view type.
            return 0;
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the parent for layout params but does not attach, since RecyclerView
            // attaches rows itself.
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_category_list_item, parent, false);
            return new CategoryViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(final CategoryViewHolder holder, int position) {
            if (mView == null)
                return;
            if (mView.get() == null)
                return;

            // getItem returns null when the data is gone or the position is out of range. In that
            // case binding stops, and the row keeps whatever text and listeners it had.
            final Category category = getItem(position);
            if (category == null)
                return;

            // Level-1 categories show the name as is, and any other level is indented by two tab
            // characters. For example, a level-2 category named Sports is shown as two tabs
            // followed by Sports.
            String title = (category.getTreeLevel() == 1) ? category.getProperName() : "\t\t" + category.getProperName();
            holder.titleView.setText(title);

            // A tap opens the category in the hosting MainActivity and records the event; the
            // context must be a MainActivity for the cast to work.
            holder.itemView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if ((mView == null) || (mView.get() == null))
                        return;

                    MainActivity mainActivity = (MainActivity) mView.get().getContext();
                    mainActivity.viewCategory(category);

                    UserPreferences profile = new UserPreferences();
                    String profileName = profile.getCurrentProfileName();
                    // Records the open under the category's proper name.
                    TagManagerUtils.pushOpenCategoryFromLinkEvent(mView.get().getContext(), category.getProperName());
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    if ((mView == null) || (mView.get() == null))
                        return false;

                    openLongClickAlert(category);
                    // Returning true consumes the long press, so no click is delivered after it.
                    return true;
                }
            });
        }

        /**
         * Returns null when the view is gone, the categories are not loaded, or the position is at
         * or past the end of the list.
         */
        private Category getItem(int position) {
            if ((mView.get() == null) || (mView.get().getCategories() == null))
                return null;

            if (mView.get().getCategories().size() <= position)
                return null;

            return mView.get().getCategories().get(position);
        }

        // AlertDialog builder with custom view
        private void openLongClickAlert(final Category category) {
            // Builds a dialog from a three-button layout. Logged-in users get whitelist, blacklist
            // and tab-toggle buttons; other users get only the tab toggle, placed on the first
            // button.
            if ((mView == null) || (mView.get() == null))
                return;

            final UserPreferences profile = new UserPreferences();

            AlertDialog.Builder builder = new AlertDialog.Builder(mView.get().getContext());

            LayoutInflater inflater = (LayoutInflater) mView.get().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.news_category_long_click_alert, null);
            builder.setTitle(category.getProperName());
            builder.setView(layout);

            // The dialog is created before the listeners are set, so every listener can dismiss
            // it.
            final AlertDialog dialog = builder.create();

            if (profile.isLoggedIn()) {

                Button button1 = layout.findViewById(R.id.news_category_long_click_alert_button_1);
                button1.setText(R.string.category_add_to_whitelist);

                button1.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismisses before the view check, so the dialog closes even when the view
                        // is gone.
                        dialog.dismiss();

                        if ((mView == null) || (mView.get() == null))
                            return;

                        // Whitelisting is a chain: add to the whitelist, then on success remove
                        // from the blacklist, then on success refresh MainActivity's list. A
                        // failure at either step shows a toast and stops the chain, so an earlier
                        // server change stays in place.
                        mView.get().updateWhitelist(category, true, new ProfileUpdateResult() {
                            @Override
                            public void onSuccess() {
                                if ((mView == null) || (mView.get() == null))
                                    return;

                                mView.get().updateBlacklist(category, false, new ProfileUpdateResult() {
                                    @Override
                                    public void onSuccess() {
                                        if ((mView == null) || (mView.get() == null))
                                            return;

                                        MainActivity mainActivity = (MainActivity) mView.get().getContext();
                                        mainActivity.refreshMyList();
                                    }

                                    @Override
                                    public void onFailure(Throwable e) {
                                        if ((mView == null) || (mView.get() == null))
                                            return;

                                        // The message is the common_error text followed by a colon
                                        // and the exception message, or the text alone when e is
                                        // null, as it is for a non-success status.
                                        String msg = ((e == null) ? "" : (":" + e.getLocalizedMessage()));
                                        String error = mView.get().getContext().getText(R.string.common_error) + msg;
                                        Toast.makeText(mView.get().getContext(), error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                if ((mView == null) || (mView.get() == null))
                                    return;

                                String msg = ((e == null) ? "" : (":" + e.getLocalizedMessage()));
                                String error = mView.get().getContext().getText(R.string.common_error) + msg;
                                Toast.makeText(mView.get().getContext(), error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });

                Button button2 = layout.findViewById(R.id.news_category_long_click_alert_button_2);
                button2.setText(R.string.category_add_to_blacklist);

                button2.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        if ((mView == null) || (mView.get() == null))
                            return;

                        // Mirror of the whitelist chain: add to the blacklist, then remove from
                        // the whitelist, then refresh the list.
                        mView.get().updateBlacklist(category, true, new ProfileUpdateResult() {
                            @Override
                            public void onSuccess() {
                                if ((mView == null) || (mView.get() == null))
                                    return;

                                mView.get().updateWhitelist(category, false, new ProfileUpdateResult() {
                                    @Override
                                    public void onSuccess() {
                                        if ((mView == null) || (mView.get() == null))
                                            return;

                                        MainActivity mainActivity = (MainActivity) mView.get().getContext();
                                        mainActivity.refreshMyList();
                                    }

                                    @Override
                                    public void onFailure(Throwable e) {
                                        if ((mView == null) || (mView.get() == null))
                                            return;

                                        String msg = ((e == null) ? "" : (":" + e.getLocalizedMessage()));
                                        String error = mView.get().getContext().getText(R.string.common_error) + msg;
                                        Toast.makeText(mView.get().getContext(), error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                if ((mView == null) || (mView.get() == null))
                                    return;

                                String msg = ((e == null) ? "" : (":" + e.getLocalizedMessage()));
                                String error = mView.get().getContext().getText(R.string.common_error) + msg;
                                Toast.makeText(mView.get().getContext(), error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });

                Button button3 = layout.findViewById(R.id.news_category_long_click_alert_button_3);
                // The label reflects tab membership when the dialog is built. The listener checks
                // membership again at click time, because it may have changed by then.
                MainActivity mainActivity = (MainActivity) mView.get().getContext();
                if (mainActivity.isInCategoryTabList(category))
                    button3.setText(R.string.category_remove_tab);
                else
                    button3.setText(R.string.category_add_tab);

                button3.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        if ((mView == null) || (mView.get() == null))
                            return;

                        MainActivity mainActivity = (MainActivity) mView.get().getContext();
                        // Removal drops the category from both the tab list and the shown
                        // categories. Adding does the reverse and then confirms with a toast and
                        // an analytics event.
                        if (mainActivity.isInCategoryTabList(category)) {
                            mainActivity.removeFromCategoryTabList(category);

                            mainActivity.removeCategory(category.getProperName(), 0);
                        }
                        else {
                            mainActivity.addToCategoryTabList(category);
                            mainActivity.addCategory(category);

                            String messageFormat = mainActivity.getString(R.string.category_add_tab_message);
                            // Fills the category's proper name into the localized format string.
                            String message = String.format(messageFormat, category.getProperName());

                            Toast.makeText(mainActivity, message, Toast.LENGTH_LONG).show();

                            String profileName = profile.getCurrentProfileName();
                            TagManagerUtils.pushOpenCategoryFromLinkEvent(mainActivity, category.getProperName());
                        }
                    }
                });

            }
            else {
                // remove additional buttons
                Button button1 = layout.findViewById(R.id.news_category_long_click_alert_button_1);
                Button button2 = layout.findViewById(R.id.news_category_long_click_alert_button_2);
                Button button3 = layout.findViewById(R.id.news_category_long_click_alert_button_3);

                // For logged-out users the whitelist and blacklist actions are hidden, and the
                // first button takes over the tab toggle.
                button2.setVisibility(GONE);
                button3.setVisibility(GONE);

                MainActivity mainActivity = (MainActivity) mView.get().getContext();
                if (mainActivity.isInCategoryTabList(category))
                    button1.setText(R.string.category_remove_tab);
                else
                    button1.setText(R.string.category_add_tab);

                button1.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        if ((mView == null) || (mView.get() == null))
                            return;

                        MainActivity mainActivity = (MainActivity) mView.get().getContext();

                        // Same toggle logic as the third button in the logged-in branch.
                        if (mainActivity.isInCategoryTabList(category)) {
                            mainActivity.removeFromCategoryTabList(category);

                            mainActivity.removeCategory(category.getProperName(), 0);
                        }
                        else {
                            mainActivity.addToCategoryTabList(category);
                            mainActivity.addCategory(category);

                            String messageFormat = mainActivity.getString(R.string.category_add_tab_message);
                            String message = String.format(messageFormat, category.getProperName());

                            Toast.makeText(mainActivity, message, Toast.LENGTH_LONG).show();

                            String profileName = profile.getCurrentProfileName();
                            TagManagerUtils.pushOpenCategoryFromLinkEvent(mainActivity, category.getProperName());
                        }
                    }
                });
            }

            // Unlike the progress dialog, this dialog can be dismissed with back or by touching
            // outside it.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            Activity activity = null;
            if ((mView != null) && (mView.get() != null))
                activity = (Activity) mView.get().getContext();

            // Shows the dialog only while the Activity is alive, since a dialog on a finishing
            // Activity has no window to attach to.
            if ((activity != null) && !activity.isFinishing())
                dialog.show();
        }

        /**
         * Caches the title TextView, so binding a row does not repeat the findViewById lookup.
         */
        static class CategoryViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            CategoryViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.news_category_title);
            }
        }
    }
}
