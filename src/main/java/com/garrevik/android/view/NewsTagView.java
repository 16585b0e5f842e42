/*
 * Shows a vertical list of news tags in a tab and, for a logged-in user, lets each tag be added to
 * or removed from the profile's whitelist through REST calls. Loading starts in refresh(): for a
 * logged-in user the profile is fetched first, then the tag list, and each tag is marked by
 * comparing its id with the profile's whitelist before the adapter is attached. The adapter holds
 * the view weakly and reads mTags through getTags() whenever it counts or binds rows. A whitelist
 * toggle calls updateWhitelist(), and only when that succeeds are the tag's flag and its icon
 * flipped. One modal progress dialog, built in the constructor, is shown before each request and
 * dismissed in every callback branch.
 */
package com.garrevik.android.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.garrevik.android.activity.MainActivity;
import com.garrevik.android.model.GenericResponse;
import com.garrevik.android.model.Profile;
import com.garrevik.android.model.Tag;
import com.garrevik.android.model.User;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.util.TagManagerUtils;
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

public class NewsTagView extends RecyclerView implements TabbedViewInterface {

	/**
	 * Source of login state, the JWT and the base request parameters; the adapter also reads it to
	 * decide whether the whitelist toggle is shown.
	 */
	private UserPreferences mUserPreferences = new UserPreferences();

	/**
	 * Tags from the last successful load, already marked against the whitelist; it stays null
	 * until then, and the adapter treats null as zero rows.
	 */
	private List<Tag> mTags;
	/**
	 * Set only by loadMyProfile(), so it stays null for a guest and every tag is then marked as
	 * not whitelisted.
	 */
	private Profile mProfile;
	
	private ProgressDialog progressDialog;
	/**
	 * While true, refresh() does nothing; the first time the window becomes visible the flag is
	 * cleared and the load starts, so a view built with lazyLoad true fetches nothing until it is
	 * shown.
	 */
	private boolean mLazyLoad = true;

	public NewsTagView(Context context, boolean lazyLoad) {
		this(context, lazyLoad, null);
	}

	public NewsTagView(Context context, boolean lazyLoad, AttributeSet attrs) {
		this(context, lazyLoad, attrs, 0);
	}

	public NewsTagView(Context context, boolean lazyLoad, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mLazyLoad = lazyLoad;
		setLayoutManager(new LinearLayoutManager(context));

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
		if (mLazyLoad) {
			return;
		}

		// Clearing the adapter removes the old rows while new data loads.
		setAdapter(null);
		// A logged-in user needs the profile first so tags can be marked; loadMyProfile() calls
		// loadTags() itself on success.
		if (mUserPreferences.isLoggedIn()) {
			loadMyProfile();
		} else {
			loadTags();
		}

	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Runs once: after mLazyLoad is cleared, later visibility changes no longer start a load.
		if (visibility == View.VISIBLE && mLazyLoad) {
			mLazyLoad = false;
			refresh();
		}
	}

	private void loadMyProfile() {
		// The context is cast to Activity, so the view needs an Activity context; while the
		// activity is in the background or finishing, the method returns without a message.
		if (!Garrevik.isForeground((Activity) getContext())) {
			return;
		}

		if (((Activity) getContext()).isFinishing()) {
			return;
		}

		if (!Garrevik.isNetworkAvailable(getContext())) {
			Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		progressDialog.show();

		LinkedHashMap<String, String> params = mUserPreferences.getUserParams();
		Call<User> call = RESTClient.getInstance().getMethods().getUser(Constants.API_KEY, mUserPreferences.getJWT(),
				params);

		call.enqueue(new Callback<User>() {
			@Override
			public void onResponse(Call<User> call, Response<User> response) {

				// A non-2xx response and an empty body both count as failure, and the tag list is
				// then not loaded at all.
				if (!response.isSuccessful() || response.body() == null) {
					String msg = getContext().getText(R.string.common_error).toString();
					Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
					Util.dismissDialogSafely(progressDialog);
					
				} else {
					Util.dismissDialogSafely(progressDialog);
					// mProfile must be set before loadTags() runs, because markWhitelistedTags()
					// reads it through isInWhitelist().
					mProfile = response.body().getProfile();
					loadTags();
				}
			}

			@Override
			public void onFailure(Call<User> call, Throwable t) {
				String msg = getContext().getText(R.string.common_error) + ":" + t.getLocalizedMessage();
				Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
				Util.dismissDialogSafely(progressDialog);
			}
		});
	}

	private void loadTags() {
		if (!Garrevik.isForeground((Activity) getContext())) {
			return;
		}

		if (((Activity) getContext()).isFinishing()) {
			return;
		}

		if (!Garrevik.isNetworkAvailable(getContext())) {
			Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		progressDialog.show();
		LinkedHashMap<String, String> params = mUserPreferences.getUserParams();
		Call<List<Tag>> call = RESTClient.getInstance().getMethods().getTags(Constants.API_KEY, params);

		call.enqueue(new Callback<List<Tag>>() {
			@Override
			public void onResponse(Call<List<Tag>> call, Response<List<Tag>> response) {
				if (!response.isSuccessful() || response.body() == null) {
					String msg = getContext().getText(R.string.common_error).toString();
					Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
					Util.dismissDialogSafely(progressDialog);

				} else {
					Util.dismissDialogSafely(progressDialog);
					// Marking must finish before the adapter is created, because the adapter reads
					// mTags and each tag's whitelist flag when binding.
					markWhitelistedTags(response.body());
					setAdapter(new TagRecyclerViewAdapter(NewsTagView.this));
				}
			}

			@Override
			public void onFailure(Call<List<Tag>> call, Throwable t) {
				String msg = getContext().getText(R.string.common_error) + ":" + t.getLocalizedMessage();
				Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
				Util.dismissDialogSafely(progressDialog);
			}
		});
	}

	/**
	 * Replaces mTags with a new list of the same Tag objects after setting each one's flag; null
	 * or empty input gives an empty list, not null. Example: with whitelist ids {3, 7} and tags 3,
	 * 5, 7, the flags become true, false, true.
	 */
	private void markWhitelistedTags(List<Tag> tags) {
		List<Tag> markedTags = new ArrayList<>();

		if (tags != null && tags.size() != 0) {
			for (Tag tag : tags) {
				tag.setIsInWhiteList(isInWhitelist(tag));
				markedTags.add(tag);
			}
		}
		mTags = markedTags;
	}

	/**
	 * Compares ids with equals in a linear scan, so the cost is the number of tags times the
	 * whitelist size; it returns false when there is no profile or no whitelist.
	 */
	private boolean isInWhitelist(Tag tag) {
		if (mProfile == null) {
			return false;
		}

		List<Tag> whiteTags = mProfile.getTagWhitelist();

		if (whiteTags == null) {
			return false;
		}

		for (Tag whiteTag : whiteTags) {
			if (whiteTag.getId().equals(tag.getId())) {
				return true;
			}
		}

		return false;
	}

	public List<Tag> getTags() {
		return mTags;
	}

	/**
	 * Adds the tag when isAdd is true and removes it otherwise, reporting the outcome only through
	 * result; it changes neither mTags nor the icon. If the foreground, finishing or network check
	 * fails it returns without calling result, so the caller's state stays as it was.
	 */
	public void updateWhitelist(Tag tag, boolean isAdd, final ProfileUpdateResult result) {
		if (!Garrevik.isForeground((Activity) getContext())) {
			return;
		}

		if (((Activity) getContext()).isFinishing()) {
			return;
		}

		if (!Garrevik.isNetworkAvailable(getContext())) {
			Toast.makeText(getContext(), getContext().getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		progressDialog.show();

		LinkedHashMap<String, String> params = mUserPreferences.getUserParams();
		params.put("tag_id", tag.getId().toString());

		if (isAdd) {
			Call<GenericResponse> call = RESTClient.getInstance().getMethods().postTagWhitelist(Constants.API_KEY,
					mUserPreferences.getJWT(), params);
			call.enqueue(new Callback<GenericResponse>() {
				@Override
				public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {

					// An unsuccessful response or empty body is reported with a null throwable,
					// which the adapter shows as the bare error text.
					if (!response.isSuccessful() || response.body() == null) {
						Util.dismissDialogSafely(progressDialog);
						result.onFailure(null);
					} else {
						Util.dismissDialogSafely(progressDialog);
						result.onSuccess();
					}
				}

				@Override
				public void onFailure(Call<GenericResponse> call, Throwable t) {
					Util.dismissDialogSafely(progressDialog);
					result.onFailure(t);
				}
			});
		} else {
			Call<GenericResponse> call = RESTClient.getInstance().getMethods().deleteTagWhitelist(Constants.API_KEY,
					mUserPreferences.getJWT(), params);
			call.enqueue(new Callback<GenericResponse>() {
				@Override
				public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {

					if (!response.isSuccessful() || response.body() == null) {
						Util.dismissDialogSafely(progressDialog);
						result.onFailure(null);
					} else {
						Util.dismissDialogSafely(progressDialog);
						result.onSuccess();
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
	 * Callback for updateWhitelist(); for each request that is sent, exactly one of its methods is
	 * called.
	 */
	private abstract static class ProfileUpdateResult {
		public abstract void onSuccess();

		public abstract void onFailure(Throwable t);
	}

	/**
	 * Rows come from NewsTagView.getTags() rather than a copy, so the count and the items follow
	 * whatever list mTags holds at bind time; each method returns early once the weak reference
	 * has been cleared.
	 */
	private static class TagRecyclerViewAdapter extends RecyclerView.Adapter<TagRecyclerViewAdapter.TagViewHolder> {

		private WeakReference<NewsTagView> mView;

		public TagRecyclerViewAdapter(NewsTagView view) {
			this.mView = new WeakReference<>(view);
		}

		@Override
		public int getItemViewType(int position) {
			// Every row uses the single news_tag_list_item layout.
			return 0;
		}

		@Override
		public int getItemCount() {
			return mView.get() != null && mView.get().getTags() != null ? mView.get().getTags().size() : 0;
		}

		@Override
		public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_tag_list_item, parent, false);
			return new TagViewHolder(v);
		}

		@Override
		public void onBindViewHolder(final TagViewHolder holder, int position) {
			if (mView == null || mView.get() == null) {
				return;
			}

			final Tag tag = getItem(position);
			if (tag == null) {
				return;
			}

			// Only logged-in users see the whitelist toggle; for guests it is GONE and takes no
			// space.
			if (mView.get().mUserPreferences.isLoggedIn()) {
				setWhitelistImage(holder.whitelistImage, tag.isInWhitelist());
				holder.whitelistImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onWhitelistButtonClicked(holder.whitelistImage, tag);
					}
				});
				holder.whitelistImage.setVisibility(View.VISIBLE);
			} else {
				holder.whitelistImage.setVisibility(View.GONE);
			}

			// The tag name is inserted into the common_tag_name format, and the same text is used
			// for the title and for the analytics event.
			final String tagName = String.format(mView.get().getContext().getString(R.string.common_tag_name),
					tag.getName());

			holder.titleView.setText(tagName);
			// Tapping the row opens the tag through MainActivity, so the context must be a
			// MainActivity, and then pushes an open-category event with the formatted name.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mView == null || mView.get() == null) {
						return;
					}

					((MainActivity) mView.get().getContext()).viewTag(tag);
					new UserPreferences().getCurrentProfileName();
					TagManagerUtils.pushOpenCategoryFromLinkEvent(mView.get().getContext(), tagName);
				}
			});
		}

		private void onWhitelistButtonClicked(final ImageView button, final Tag tag) {
			Timber.d("*** onWhitelistButtonClicked: %s", tag.getName());
			if (mView.get() == null) {
				return;
			}

			// The request direction comes from the flag at click time: a whitelisted tag is
			// removed and any other tag is added.
			mView.get().updateWhitelist(tag, !tag.isInWhitelist(), new ProfileUpdateResult() {
				@Override
				public void onSuccess() {
					if (mView.get() == null) {
						return;
					}

					// The icon is drawn for the new state before the flag is flipped, since both
					// read the old value; for example, a tag with flag false gets the highlighted
					// icon and then becomes true. The activity's list is then refreshed to match.
					setWhitelistImage(button, !tag.isInWhitelist());
					tag.setIsInWhiteList(!tag.isInWhitelist());
					((MainActivity) mView.get().getContext()).refreshMyList();
				}

				@Override
				public void onFailure(Throwable t) {
					if (mView.get() == null) {
						return;
					}

					// A null throwable, which comes from an unsuccessful response, shows the
					// generic error text with no colon.
					String exceptionMessageSubString = t == null ? "" : ":" + t.getLocalizedMessage();
					String msg = mView.get().getContext().getText(R.string.common_error) + exceptionMessageSubString;
					Toast.makeText(mView.get().getContext(), msg, Toast.LENGTH_SHORT).show();
				}
			});
		}

		private void setWhitelistImage(ImageView imageView, boolean inWhitelist) {
			if (mView.get() == null) {
				return;
			}

			// Whitelisted tags get the circular background and a white tint; other tags lose the
			// background (resource 0) and get a light gray tint.
			if (inWhitelist) {
				imageView.setBackgroundResource(R.drawable.favorite_circle_bg);
				imageView.setColorFilter(ContextCompat.getColor(mView.get().getContext(), R.color.white));
			} else {
				imageView.setBackgroundResource(0);
				imageView.setColorFilter(ContextCompat.getColor(mView.get().getContext(), R.color.light_gray));
			}
		}

		/**
		 * Returns null past the end of the current list or when there is no list, and
		 * onBindViewHolder then leaves the row unbound.
		 */
		private Tag getItem(int position) {
			if (mView.get() == null || mView.get().getTags() == null
					|| mView.get().getTags().size() <= position) {
				return null;
			}
			return mView.get().getTags().get(position);
		}

		static class TagViewHolder extends RecyclerView.ViewHolder {
			ImageView whitelistImage;
			TextView titleView;
			
			TagViewHolder(View itemView) {
				super(itemView);
				whitelistImage = itemView.findViewById(R.id.icon_toggle_whitelist);
				titleView = itemView.findViewById(R.id.title_label);
			}
		}
	}

	/**
	 * Always reports no update in progress, even while a request's progress dialog is showing.
	 */
	@Override
	public boolean isUpdating() {
		return false;
	}

}
