/*
 * Shows and edits the signed-in user's word filters inside a tab. A text field adds a word, three
 * check boxes stand for the marks ?, ! and ", and a wrapping list shows every other stored word
 * with a remove button. refresh fetches the user only while no profile is cached, then attaches an
 * adapter that reads the filters back through getWordFilters. Every add or remove goes through
 * updateWordFiltering, which sends a put or delete request and, only on success, edits the cached
 * list with updateWordFilteringList and redraws the list. The view's context must be an Activity,
 * because both the load and the update paths cast it to one.
 */
package com.garrevik.android.view;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.garrevik.android.Garrevik;
import com.garrevik.android.Constants;
import com.garrevik.android.R;
import com.garrevik.android.model.GenericResponse;
import com.garrevik.android.model.ItemWordFilter;
import com.garrevik.android.model.Profile;
import com.garrevik.android.model.User;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.util.UserPreferences;
import com.garrevik.android.util.Util;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ProfileWordFilteringSettingView extends LinearLayout implements TabbedViewInterface {

    private EditText mWordEditText;
    private Button mWordButton;
    private RecyclerView mWordList;
    /**
     * Each mark box mirrors whether its mark is stored as a word filter. The adapter ticks it when
     * it binds that mark, and a failed update sets it back to its earlier state.
     */
    private CheckBox mMarkQuestionCheckBox;
    private CheckBox mMarkExclamationCheckBox;
    private CheckBox mMarkQuoteCheckBox;

    /**
     * Set by the first successful user load and kept afterwards. While it is null, getWordFilters
     * yields an empty list and a successful update leaves the local list untouched.
     */
    private Profile mProfile;
    /**
     * One modal dialog shared by the load and by both update requests. It can't be cancelled, so
     * the user can't start another change while a request is in flight, and every callback path
     * dismisses it.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences mSharedPreferences;
    private UserPreferences mUserPreferences = new UserPreferences();

    public ProfileWordFilteringSettingView(Context context) {
        this(context, null);
    }

    public ProfileWordFilteringSettingView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    @SuppressLint("InflateParams")
    public ProfileWordFilteringSettingView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Inflated with no parent, then added with match-parent params, so the inflated layout
        // fills this LinearLayout.
        View v = inflate(context, R.layout.settings_profile_word_filtering, null);
        mWordEditText = v.findViewById(R.id.settings_profile_word_filtering_word_edit);
        mWordButton = v.findViewById(R.id.settings_profile_word_filtering_word_button);
        mWordList = v.findViewById(R.id.settings_profile_word_filtering_word_list);
        mMarkQuestionCheckBox = v.findViewById(R.id.settings_profile_word_filtering_mark_question_checkbox);
        mMarkExclamationCheckBox = v.findViewById(R.id.settings_profile_word_filtering_mark_exclamation_checkbox);
        mMarkQuoteCheckBox = v.findViewById(R.id.settings_profile_word_filtering_mark_quote_checkbox);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(v);
        mWordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The typed word is trimmed before sending, so " cat " is sent as "cat", and an
                // empty field sends an empty string.
                updateWordFiltering(mWordEditText.getText().toString().trim(), true);
            }
        });
        // These are click listeners, not check-change listeners, so only a user tap sends a
        // request; the setChecked calls from the adapter and the update callbacks start none.
        // isChecked already holds the new state inside onClick, so ticking a box sends an add and
        // unticking sends a delete.
        mMarkQuestionCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateWordFiltering("?", mMarkQuestionCheckBox.isChecked());
            }
        });
        mMarkExclamationCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateWordFiltering("!", mMarkExclamationCheckBox.isChecked());
            }
        });
        mMarkQuoteCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateWordFiltering("\"", mMarkQuoteCheckBox.isChecked());
            }
        });
        // Flexbox rows let the word chips wrap onto new lines, starting from the left edge.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        mWordList.setLayoutManager(layoutManager);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.common_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.profile_setting_word_filtering_tab_title);
    }

    @Override
    public void refresh() {
        // Dropping the adapter first clears the old chips while loadMyProfile decides whether to
        // rebuild from the cache or wait for the network.
        mWordList.setAdapter(null);
        loadMyProfile();
    }

    private void loadMyProfile() {
        // All work is skipped while the activity is in the background or closing, so no dialog or
        // toast appears over a leaving screen.
        if (!Garrevik.isForeground((Activity) getContext())) {
            return;
        }
        if (((Activity) getContext()).isFinishing()) {
            return;
        }
        // A cached profile is reused without any request; only the adapter is rebuilt.
        if (mProfile != null) {
            mWordList.setAdapter(new FilteringWordRecyclerViewAdapter(ProfileWordFilteringSettingView.this));
            return;
        }

        if (!Garrevik.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();
        // The user is fetched with the stored token and user params. Any failure only shows a
        // toast and leaves mProfile as it was, so the next refresh tries again.
        LinkedHashMap<String, String> params = mUserPreferences.getUserParams();
        RESTClient.getInstance().getMethods().getUser(Constants.API_KEY, mUserPreferences.getJWT(), params).enqueue(new Callback<User>() {

            public void onResponse(Call<User> call, Response<User> response) {
                // A non-success status or an empty body counts as an error, and the dialog is
                // dismissed on this path too.
                if (!response.isSuccessful() || response.body() == null) {
                    String errorMessage = getContext().getText(R.string.common_error).toString();
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    Util.dismissDialogSafely(progressDialog);
                    return;
                }

                Util.dismissDialogSafely(progressDialog);
                mProfile = response.body().getProfile();
                mWordList.setAdapter(new FilteringWordRecyclerViewAdapter(ProfileWordFilteringSettingView.this));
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
     * Outcome of one put or delete. It is built once per update, so both request branches share a
     * single success handler and a single failure handler.
     */
    private abstract static class ProfileUpdateResult {

        public abstract void onSuccess();

        public abstract void onFailure(Throwable t);
    }

    /**
     * Never returns null: with no profile or no filter list it returns a new empty list. The
     * adapter calls this on every count, bind and lookup rather than keeping its own copy.
     */
    public List<ItemWordFilter> getWordFilters() {
        if (mProfile != null && mProfile.getItemWordFilters() != null) {
            return mProfile.getItemWordFilters();
        }
        return new ArrayList<>();
    }

    public void updateWordFiltering(final String wordFilter, final boolean addToList) {
        // The keyboard is hidden before any check, so it closes even when the request is then
        // skipped. With no focused view, a null token is passed.
        Activity activity = (Activity) getContext();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(
                    activity.getCurrentFocus() == null ? null : activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // These are the same guards as in loadMyProfile, so no request is sent from a background
        // or closing screen.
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

        // Runs only after the server accepted the change. It unticks all three boxes before
        // redrawing, and notifyDataSetChanged then rebinds rows, letting the adapter tick again
        // each box whose mark is still in the list. For example, after "?" is added its box ends
        // up ticked, and after it is removed the box stays clear.
        final ProfileUpdateResult result = new ProfileUpdateResult() {

            @Override
            public void onSuccess() {
                mWordEditText.setText(null);
                mMarkQuestionCheckBox.setChecked(false);
                mMarkExclamationCheckBox.setChecked(false);
                mMarkQuoteCheckBox.setChecked(false);
                updateWordFilteringList(wordFilter, addToList);
                // The adapter is null until the profile has loaded at least once.
                if (mWordList.getAdapter() != null) {
                    mWordList.getAdapter().notifyDataSetChanged();
                }
                // apply writes the flag to memory at once and saves it to disk in the background,
                // so the UI thread is not blocked.
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean("pref_my_profile_changed", true);
                editor.apply();
            }

            @Override
            public void onFailure(Throwable t) {
                // The throwable is not read, so the null passed from the unsuccessful-response
                // paths is handled the same as a network failure.
                String errorMessage = getContext().getText(R.string.profile_setting_word_filtering_word_notice).toString();
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                // A mark's box goes back to the state the server still holds.
                if (wordFilter.equals("?")) mMarkQuestionCheckBox.setChecked(!addToList);
                if (wordFilter.equals("!")) mMarkExclamationCheckBox.setChecked(!addToList);
                if (wordFilter.equals("\"")) mMarkQuoteCheckBox.setChecked(!addToList);
            }
        };

        progressDialog.show();
        // The filter is URL-encoded into the params. If encoding fails, the error is only logged
        // and the request still goes out without a filter entry added here.
        LinkedHashMap<String, String> params = mUserPreferences.getUserParams();
        try {
            params.put("filter", Util.URLEncode(wordFilter));
        } catch (UnsupportedEncodingException ex) {
            Timber.d("*** Failed to URLEncode filter param: %s", ex.getLocalizedMessage());
        }
        // addToList picks the endpoint: put adds the filter and delete removes it. Both branches
        // handle their responses in the same way.
        if (addToList) {
            RESTClient.getInstance().getMethods()
                    .putWordFilter(Constants.API_KEY, mUserPreferences.getJWT(), params)
                    .enqueue(new Callback<GenericResponse>() {

                        public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                            // A non-success status or an empty body is passed on as a failure with
                            // a null throwable.
                            if (!response.isSuccessful() || response.body() == null) {
                                Util.dismissDialogSafely(progressDialog);
                                result.onFailure(null);
                                return;
                            }

                            Util.dismissDialogSafely(progressDialog);
                            result.onSuccess();
                        }

                        @Override
                        public void onFailure(Call<GenericResponse> call, Throwable t) {
                            Util.dismissDialogSafely(progressDialog);
                            result.onFailure(t);
                        }
                    });
        } else {
            RESTClient.getInstance().getMethods()
                    .deleteWordFilter(Constants.API_KEY, mUserPreferences.getJWT(), params)
                    .enqueue(new Callback<GenericResponse>() {

                        public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                            if (!response.isSuccessful() || response.body() == null) {
                                Util.dismissDialogSafely(progressDialog);
                                result.onFailure(null);
                                return;
                            }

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
     * Mirrors an accepted change in the cached list. It finds the first filter whose text equals
     * wordFilter, adds a new entry only when none matches, and on delete removes only that first
     * match. For example, with [cat, ?], adding cat changes nothing and removing ? leaves [cat].
     * With no cached profile or a null word it does nothing, and a missing list is created first.
     */
    public void updateWordFilteringList(String wordFilter, boolean isAdded) {
        if (mProfile == null) {
            return;
        }
        if (wordFilter == null) {
            return;
        }
        if (mProfile.getItemWordFilters() == null) {
            mProfile.setItemWordFilters(new ArrayList<ItemWordFilter>());
        }
        int indexToBeModified = -1;
        for (int i = 0; i < mProfile.getItemWordFilters().size(); ++i) {
            if (wordFilter.equals(mProfile.getItemWordFilters().get(i).getText())) {
                indexToBeModified = i;
                break;
            }
        }
        if (isAdded) {
            if (indexToBeModified > -1) {
                return;
            }
            ItemWordFilter itemWordFilter = new ItemWordFilter();
            itemWordFilter.setText(wordFilter);
            mProfile.getItemWordFilters().add(itemWordFilter);
        } else {
            if (indexToBeModified > -1) {
                mProfile.getItemWordFilters().remove(indexToBeModified);
            }
        }
    }

    /**
     * Always reports that no update is in progress, even while a request's dialog is showing.
     */
    @Override
    public boolean isUpdating() {
        return false;
    }

    /**
     * Lays out one row per stored filter, but turns each mark entry into a ticked box instead of a
     * visible chip. It holds the view only through a weak reference, and each method checks that
     * the view still exists before using it.
     */
    private static class FilteringWordRecyclerViewAdapter extends RecyclerView.Adapter<FilteringWordRecyclerViewAdapter.WordFilteringViewHolder> {

        private WeakReference<ProfileWordFilteringSettingView> mView;

        public FilteringWordRecyclerViewAdapter(ProfileWordFilteringSettingView view) {
            this.mView = new WeakReference<>(view);
        }

        @Override
        public int getItemCount() {
            // Once the view has been collected, the list counts as empty.
            return mView.get() == null || mView.get().getWordFilters() == null ? 0 : mView.get().getWordFilters().size();
        }

        @Override
        public WordFilteringViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.settings_profile_word_filtering_list_item, parent, false);
            return new WordFilteringViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final WordFilteringViewHolder holder, int position) {
            if (mView == null || mView.get() == null) {
                return;
            }
            // getItem returns null past the end of the list, and such a row is hidden.
            final ItemWordFilter wordfilter = getItem(position);
            if (wordfilter == null) {
                holder.baseLayout.setVisibility(View.GONE);
                return;
            }
            // A mark entry ticks its box as a side effect of binding and keeps a hidden row, so
            // the three marks never show as chips.
            if ("?".equals(wordfilter.getText())) {
                mView.get().mMarkQuestionCheckBox.setChecked(true);
                holder.baseLayout.setVisibility(View.GONE);
                return;
            }
            if ("!".equals(wordfilter.getText())) {
                mView.get().mMarkExclamationCheckBox.setChecked(true);
                holder.baseLayout.setVisibility(View.GONE);
                return;
            }
            if ("\"".equals(wordfilter.getText())) {
                mView.get().mMarkQuoteCheckBox.setChecked(true);
                holder.baseLayout.setVisibility(View.GONE);
                return;
            }
            holder.titleView.setText(wordfilter.getText());
            // Removing a chip goes through updateWordFiltering with addToList false, so the chip
            // disappears only after the delete succeeds and the list is redrawn.
            holder.closeImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onCloseButtonClicked(wordfilter);
                }
            });
            // Visibility is set back explicitly, because a recycled holder may have been hidden
            // earlier for a mark or a missing item.
            holder.baseLayout.setVisibility(View.VISIBLE);
        }

        private ItemWordFilter getItem(int position) {
            return mView.get() == null || mView.get().getWordFilters() == null || mView.get().getWordFilters().size() <= position ? null :
                    mView.get().getWordFilters().get(position);
        }

        private void onCloseButtonClicked(final ItemWordFilter wordfilter) {
            if (mView.get() == null) {
                return;
            }
            mView.get().updateWordFiltering(wordfilter.getText(), false);
        }

        static class WordFilteringViewHolder extends RecyclerView.ViewHolder {

            FrameLayout baseLayout;
            TextView titleView;
            ImageView closeImage;

            WordFilteringViewHolder(View view) {
                super(view);
                baseLayout = view.findViewById(R.id.base_layout);
                titleView = view.findViewById(R.id.token_title);
                closeImage = view.findViewById(R.id.close_button);
            }
        }
    }
}
