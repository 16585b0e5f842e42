/*
 * Shows a TV listing as a scrolling list inside a tab: either a category feed named by a view
 * string, or one channel's schedule. Tapping a row opens a details dialog. Each instance starts
 * with a progress adapter; one of two fetch methods then enqueues a Retrofit call, turns the
 * response into date header rows plus program rows, and swaps in a new adapter. The mUpdating flag
 * is raised before each list request and cleared in both of its callbacks, and each change is
 * reported to the hosting TvActivity. With lazy loading, the fetch methods return early until the
 * view first becomes visible. Tapping a non-header row sends a second request for that program and
 * fills the dialog's time, description and link buttons from the reply.
 */
package com.garrevik.android.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevik.android.Garrevik;
import com.garrevik.android.Constants;
import com.garrevik.android.R;
import com.garrevik.android.adapter.ProgressAdapter;
import com.garrevik.android.adapter.TvCategoryAdapter;
import com.garrevik.android.adapter.TvItemAdapter;
import com.garrevik.android.model.tv.TVCategory;
import com.garrevik.android.model.tv.TVProgramInfo;
import com.garrevik.android.model.tv.TvInfo;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.util.TimeStampService;
import com.garrevik.android.view.TabbedViewInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Built with either a view name or a channel. The other one stays null, and which one is set
 * decides the request that init and refresh use. getTitle and isUpdating expose the tab title and
 * the in-flight state through TabbedViewInterface.
 */
public class TvView extends ListView implements TabbedViewInterface {
    /**
     * Always holds this. The anonymous callbacks use it to set the adapter and click listener on
     * the list itself.
     */
    private TvView mThis;
    /**
     * Used for adapters, dialogs, toasts and inflation. It is also cast to TvActivity to report
     * update changes, so it must be a TvActivity or the cast throws.
     */
    private Context mContext;
    private String mTitle;
    /**
     * While true, both fetch methods return without sending a request. It is cleared once, on the
     * first change to a visible window.
     */
    private boolean mLazyLoad;
    /**
     * Kept so the error callbacks of the channel request can put an error message into the same
     * loading row instead of creating a new adapter.
     */
    private ProgressAdapter mProgressAdapter;
    /**
     * True from the moment a list request is enqueued until its response or failure arrives. The
     * detail requests for a tapped row never change it.
     */
    private boolean mUpdating;
    /**
     * Set only by the view constructor. The values "movies" and "sports" load the category list;
     * any other non-null value sends no request and leaves the loading row in place.
     */
    private String mView;
    /**
     * Set only by the channel constructor and passed unchanged to the schedule request. It stays
     * null for view-based instances.
     */
    private Integer mChannel;
    /**
     * The view constructor assigns mView before calling init, because init reads it to pick the
     * request.
     */
    public TvView(Context context, String title, boolean lazyLoad, String view) {
        super(context, null, 0);
        mView = view;
        init(context,title,lazyLoad);
    }
    /**
     * Leaves mView null, so init and refresh take the channel schedule path with this channel.
     */
    public TvView(Context context, String title, boolean lazyLoad, Integer channel) {
        super(context, null, 0);
        mChannel = channel;
        init(context,title,lazyLoad);
    }
    /**
     * Shared by both constructors. It installs the loading row first, so the list is never blank
     * while waiting, then starts the first request unless lazy loading defers it.
     */
    private void init(Context context, String title, boolean lazyLoad) {

        mThis = this;
        mContext = context;
        mTitle = title;
        mLazyLoad = lazyLoad;

        //Start by showing a progress spinner until we get content from API endpoint
        mProgressAdapter = new ProgressAdapter(context, R.layout.simple_list_item_with_progress);
        mThis.setAdapter(mProgressAdapter);

        // Same branching as refresh: a null mView means a channel instance.
        if (mView != null){
            if(mView.equals("movies") || mView.equals("sports")){
                getCategoryItemsFromNewApi();
            }
        }
        else {
            getTvItemsFromNewApi();
        }

    }

    /**
     * With lazy loading, nothing is fetched until the window first becomes VISIBLE. The flag is
     * cleared before refresh so the fetch methods no longer return early, and later visibility
     * changes do not fetch again.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if(visibility == VISIBLE && mLazyLoad) {
            mLazyLoad = false;
            refresh();
        }
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isUpdating() {
        return mUpdating;
    }

    /**
     * Reloads using the same choice as init. The current adapter stays on screen until the new
     * response replaces it; the loading row is not reinstalled.
     */
    @Override
    public void refresh() {
        if (mView != null){
            if(mView.equals("movies") || mView.equals("sports")){
                getCategoryItemsFromNewApi();
            }
        }
        else {
            getTvItemsFromNewApi();
        }
    }

    /**
     * Requests up to 50 entries of the category named by mView. On success it rebuilds the list as
     * date headers followed by rows with time, title, IMDb rating and channel. On a non-success
     * reply, an empty body or a failure, only a toast is shown and the list keeps whatever adapter
     * it already had.
     */
    private void getCategoryItemsFromNewApi(){
        if(mLazyLoad) {
            return;
        }
        LinkedHashMap<String, String> queryParams = new LinkedHashMap<String, String>();
        queryParams.put("limit", "50");
        // Raised before enqueueing, so the activity, notified on the next line, already sees the
        // request as in flight.
        mUpdating = true;
        ((TvActivity) mContext).viewUpdateStatusChanged();
        RESTClient.getInstance().getMethods().getTVCategoryNewApi(Constants.API_KEY, mView, queryParams)
                .enqueue(new Callback<List<TVCategory>>() {
                    @Override
                    public void onResponse(Call<List<TVCategory>> call, Response<List<TVCategory>> response) {
                        // A successful reply with an empty list still builds an adapter, holding
                        // just one header for today.
                        if (response.isSuccessful() && response.body() != null) {
                            TvView.this.mUpdating = false;
                            ((TvActivity) mContext).viewUpdateStatusChanged();

                            //TV categories
                            List<TVCategory> responseJson = response.body();
                            ArrayList<TVCategory> items = new ArrayList<TVCategory>();
                            TvCategoryAdapter adapter = new TvCategoryAdapter(mContext, items);

                            // The first header uses the first entry's timestamp. If the list is
                            // empty or that entry has none, it uses the current time, so the list
                            // still starts with a date header for today.
                            long lastTimestamp = responseJson.size() > 0 && responseJson.get(0).getTimestamp() != null ? responseJson.get(0).getTimestamp() : new Date().getTime() / 1000;
                            String date = new TimeStampService().getDayAndDate(lastTimestamp);
                            TVCategory currentDate = new TVCategory(date);
                            adapter.add(currentDate);

                            // A divider is added only when getNewDayAndDateIfNeeded returns a
                            // non-empty string for the last header's timestamp and the current
                            // one. lastTimestamp then moves to this entry, so each later
                            // comparison is against the most recent divider. Entries without a
                            // timestamp never start a new day.
                            for (TVCategory tvCategory : responseJson) {
                                //Show date divider when day has changed from previous day
                                if (tvCategory.getTimestamp() != null && !new TimeStampService().getNewDayAndDateIfNeeded(lastTimestamp, tvCategory.getTimestamp().longValue()).equals("")) {
                                    lastTimestamp = tvCategory.getTimestamp();
                                    date = new TimeStampService().getDayAndDate(lastTimestamp);
                                    TVCategory dateDivider = new TVCategory(date);
                                    adapter.add(dateDivider);
                                }
                                // Both branches build the same row. The only difference is that a
                                // missing IMDb rating is passed as an explicit null. An entry
                                // without a timestamp shows no time.
                                String time = tvCategory.getTimestamp() != null ? new TimeStampService().getTime(tvCategory.getTimestamp()) : "";
                                if (tvCategory.getRatingImdb() == null) {
                                    adapter.add(new TVCategory(tvCategory.getId(), time, tvCategory.getTitle(), null, tvCategory.getChannel()));
                                }
                                else {
                                    adapter.add(new TVCategory(tvCategory.getId(), time, tvCategory.getTitle(), tvCategory.getRatingImdb(), tvCategory.getChannel()));
                                }
                            }
                            // Replaces the loading row or the previous list. The listener set next
                            // replaces any earlier one, so repeated refreshes do not stack click
                            // handlers.
                            mThis.setAdapter(adapter);

                            //OnItemClickListener -> show full description and links for TV program
                            mThis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {

                                    // Positions include header rows, so the item is checked for
                                    // isHeading before it is treated as a program.
                                    final TVCategory tvItem = (TVCategory) parent.getItemAtPosition(position);
                                   //If tvItem is sticky header do nothing
                                    if(tvItem.isHeading)
                                        return;

                                    // The dialog is shown before the details request is enqueued,
                                    // so the user sees the placeholder text while the request
                                    // runs.
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setTitle(tvItem.getTitle());
                                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View layout = inflater.inflate(R.layout.tv_info, null);
                                    builder.setView(layout);
                                    final AlertDialog dialog = builder.create();
                                    dialog.setCancelable(true);
                                    dialog.setCanceledOnTouchOutside(true);
                                    dialog.show();

                                    final TextView textStart = layout.findViewById(R.id.tv_info_start);
                                    textStart.setText("Lataa…");
                                    final TextView textDescription = layout.findViewById(R.id.tv_info_description);
                                    // Lets a long description scroll inside its TextView.
                                    textDescription.setMovementMethod(new ScrollingMovementMethod());
                                    final Button buttonImdb = layout.findViewById(R.id.tv_info_imdb);
                                    final Button buttonTomatoes = layout.findViewById(R.id.tv_info_rotten_tomatoes);
                                    final Button buttonWikipedia = layout.findViewById(R.id.tv_info_wikipedia);
                                    // All views are looked up in the inflated dialog layout.
                                    // The link buttons keep their layout defaults unless the
                                    // response provides data for them; close works at once.
                                    final Button buttonClose = layout.findViewById(R.id.tv_info_close);
                                    // Close alert
                                    buttonClose.setOnClickListener(new OnClickListener() {
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                                    // The details request sends no extra query parameters; the
                                    // program is picked by the id of the tapped row.
                                    LinkedHashMap<String, String> queryParams = new LinkedHashMap<String, String>();
                                    RESTClient.getInstance().getMethods().getTVInfoNewApi(Constants.API_KEY, tvItem.getId(), queryParams)
                                            .enqueue(new Callback<TVProgramInfo>() {
                                                @Override
                                                public void onResponse(Call<TVProgramInfo> call, Response<TVProgramInfo> response) {
                                                    // Only views captured from this dialog are updated.
                                                    // The list and mUpdating are left alone, and any
                                                    // error is reported by a toast only.
                                                    if (response.isSuccessful() && response.body() != null) {
                                                        TVProgramInfo responseJson = response.body();
                                                        // The start time comes from the details reply, and
                                                        // the channel name comes from the tapped row.
                                                        textStart.setText(new TimeStampService().getTime(responseJson.getTimestamp()) + " " + tvItem.getChannel());
                                                        // A null description and an empty one both fall back
                                                        // to the same fixed text.
                                                        if(responseJson.getDescription() != null && !responseJson.getDescription().isEmpty()) {
                                                            textDescription.setText(responseJson.getDescription());
                                                        } else {
                                                            textDescription.setText("Ei kuvausta... :/");
                                                        }
                                                        // IMDb link
                                                        if (responseJson.getRatingImdb() != null){
                                                            // A rating takes precedence: the button shows it
                                                            // after the label and opens whatever getLinkImdb
                                                            // returns. Without a rating, a link alone still
                                                            // shows a plain IMDb button. With neither, the
                                                            // button keeps its layout state.
                                                            buttonImdb.setText("IMDb "+responseJson.getRatingImdb());
                                                            buttonImdb.setVisibility(View.VISIBLE);
                                                            final String imdbLink = responseJson.getLinkImdb();
                                                            buttonImdb.setOnClickListener(new OnClickListener() {
                                                                public void onClick(View v) {
                                                                    Garrevik.openURL(imdbLink);
                                                                }
                                                            });
                                                        }
                                                        else if (responseJson.getLinkImdb() != null){
                                                            buttonImdb.setText("IMDb");
                                                            buttonImdb.setVisibility(View.VISIBLE);
                                                            final String imdbLink = responseJson.getLinkImdb();
                                                            buttonImdb.setOnClickListener(new OnClickListener() {
                                                                public void onClick(View v) {
                                                                    Garrevik.openURL(imdbLink);
                                                                }
                                                            });
                                                        }
                                                        //Rotten tomatoes link
                                                        if (responseJson.getRatingTomatoes() != null){
                                                            // Only a Rotten Tomatoes rating reveals this button;
                                                            // a link without a rating is never shown. For
                                                            // example, a rating of 87 gives the label RT 87%.
                                                            buttonTomatoes.setText("RT "+responseJson.getRatingTomatoes()+"%");
                                                            buttonTomatoes.setVisibility(View.VISIBLE);
                                                            final String tomatoesLink = responseJson.getLinkTomatoes();
                                                            buttonTomatoes.setOnClickListener(new OnClickListener() {
                                                                public void onClick(View v) {
                                                                    Garrevik.openURL(tomatoesLink);
                                                                }
                                                            });
                                                        }
                                                        // Wikipedia link
                                                        if (responseJson.getLinkWikipedia() != null){
                                                            // Shown whenever a Wikipedia link exists, regardless
                                                            // of the ratings.
                                                            buttonWikipedia.setText("Wikipedia");
                                                            buttonWikipedia.setVisibility(View.VISIBLE);
                                                            final String wikipediaLink = responseJson.getLinkWikipedia();
                                                            buttonWikipedia.setOnClickListener(new OnClickListener() {
                                                                public void onClick(View v) {
                                                                    Garrevik.openURL(wikipediaLink);
                                                                }
                                                            });
                                                        }
                                                    } else {
                                                        // A non-success reply or an empty body leaves the
                                                        // placeholder texts in the dialog and only shows a
                                                        // toast.
                                                        Toast.makeText(mContext, "Palvelimen kanssa viestittäessä tapahtui virhe.", Toast.LENGTH_LONG).show();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<TVProgramInfo> call, Throwable t) {
                                                    Toast.makeText(mContext, "Palvelimen kanssa viestittäessä tapahtui virhe.", Toast.LENGTH_LONG).show();
                                                }
                                            });

                                }
                            });
                        } else {
                            // Even on an error the flag is cleared and the activity notified, so
                            // the update state does not stay true after the request has finished.
                            mUpdating = false;
                            ((TvActivity) mContext).viewUpdateStatusChanged();
                            Toast.makeText(mContext, "Palvelimen kanssa viestittäessä tapahtui virhe.", Toast.LENGTH_LONG).show();
                        }

                                            }

                    @Override
                    public void onFailure(Call<List<TVCategory>> call, Throwable t) {
                        // A failure with no reply is handled like an error reply: the flag is
                        // cleared, the activity is notified and a toast is shown.
                        mUpdating = false;
                        ((TvActivity) mContext).viewUpdateStatusChanged();
                        Toast.makeText(mContext, "Palvelimen kanssa viestittäessä tapahtui virhe.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Requests up to 50 scheduled programs for mChannel and, when any arrive, rebuilds the list as
     * date headers and program rows. Unlike the category path, errors are shown inside the list by
     * reusing the progress adapter, and an empty list leaves the current adapter untouched.
     */
    private void getTvItemsFromNewApi(){
        if(mLazyLoad) {
            return;
        }
        // request params
        LinkedHashMap<String, String> queryParams = new LinkedHashMap<String, String>();
        queryParams.put("limit", "50");
        mUpdating = true;
        ((TvActivity) mContext).viewUpdateStatusChanged();
        RESTClient.getInstance().getMethods().getTVInfoListNewApi(Constants.API_KEY, mChannel, queryParams)
        .enqueue(new Callback<List<TvInfo>>() {
            @Override
            public void onResponse(Call<List<TvInfo>> call, Response<List<TvInfo>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Cleared before the list is built, so isUpdating reports false even when the
                    // body turns out to be empty.
                    TvView.this.mUpdating = false;
                    ((TvActivity) mContext).viewUpdateStatusChanged();
                    List<TvInfo> responseJson = response.body();
                    // With zero programs no adapter is installed, so the loading row or the
                    // previous list stays on screen.
                    if (responseJson.size()>0) {
                        ArrayList<TvInfo> items = new ArrayList<TvInfo>();
                        TvItemAdapter adapter = new TvItemAdapter(mContext, items);

                        // The first header is taken from the first program's timestamp, or the
                        // current time when it has none. Later headers follow the same day-change
                        // rule as the category list.
                        long lastTimestamp = responseJson.get(0).getTimestamp() != null ? responseJson.get(0).getTimestamp() : new Date().getTime() / 1000;
                        String date = new TimeStampService().getDayAndDate(lastTimestamp);
                        TvInfo currentDate = new TvInfo(date);
                        adapter.add(currentDate);

                        // Uses the same divider rule as the category list: lastTimestamp advances
                        // only when a non-empty day string is returned, and programs without a
                        // timestamp never add a divider.
                        for(TvInfo tvInfo : responseJson) {
                            //Show date divider when day has changed from previous day
                            if(tvInfo.getTimestamp()!=null && !new TimeStampService().getNewDayAndDateIfNeeded(lastTimestamp, tvInfo.getTimestamp().longValue()).equals(""))
                            {
                                lastTimestamp = tvInfo.getTimestamp();
                                date = new TimeStampService().getDayAndDate(lastTimestamp);
                                TvInfo dateDivider = new TvInfo(date);
                                adapter.add(dateDivider);
                            }
                            // Rated programs keep their rating, IMDb link and movie value for the
                            // row. Unrated ones are built with the id, time and title only. A
                            // program without a timestamp shows no time.
                            String time = tvInfo.getTimestamp() != null ? new TimeStampService().getTime(tvInfo.getTimestamp()) : "";
                            if(tvInfo.getRatingImdb()!=null){
                                adapter.add(new TvInfo(tvInfo.getId(), time, tvInfo.getTitle(), tvInfo.getRatingImdb(),tvInfo.getLinkImdb(), tvInfo.getMovie()));
                            }
                            else {
                                adapter.add(new TvInfo(tvInfo.getId(), time, tvInfo.getTitle()));
                            }
                        }
                        // Installing a new adapter and listener replaces both from any earlier
                        // load.
                        mThis.setAdapter(adapter);
                        mThis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                // Header rows are TvInfo objects built from a date string, so
                                // isHeading must be checked before the id is used.
                                final TvInfo tvItem = (TvInfo) parent.getItemAtPosition(position);
                                //If tvItem is sticky header do nothing
                                if(tvItem.isHeading)
                                    return;

                                // Builds the same details dialog as the category list. The only
                                // difference in what follows is that the start line shows the time
                                // without a channel.
                                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle(tvItem.getTitle());
                                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View layout = inflater.inflate(R.layout.tv_info, null);
                                builder.setView(layout);
                                final AlertDialog dialog = builder.create();
                                dialog.setCancelable(true);
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();

                                final TextView textStart = layout.findViewById(R.id.tv_info_start);
                                textStart.setText("Lataa…");
                                final TextView textDescription = layout.findViewById(R.id.tv_info_description);
                                textDescription.setMovementMethod(new ScrollingMovementMethod());
                                final Button buttonImdb = layout.findViewById(R.id.tv_info_imdb);
                                final Button buttonTomatoes = layout.findViewById(R.id.tv_info_rotten_tomatoes);
                                final Button buttonWikipedia = layout.findViewById(R.id.tv_info_wikipedia);
                                final Button buttonClose = layout.findViewById(R.id.tv_info_close);
                                // Close alert
                                buttonClose.setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                LinkedHashMap<String, String> queryParams = new LinkedHashMap<String, String>();
                                RESTClient.getInstance().getMethods().getTVInfoNewApi(Constants.API_KEY, tvItem.getId(), queryParams)
                                        .enqueue(new Callback<TVProgramInfo>() {
                                            @Override
                                            public void onResponse(Call<TVProgramInfo> call, Response<TVProgramInfo> response) {
                                                if (response.isSuccessful() && response.body() != null) {
                                                    TVProgramInfo responseJson = response.body();
                                                    // Only the time is shown; the TvInfo rows built
                                                    // above are created without a channel.
                                                    textStart.setText(new TimeStampService().getTime(responseJson.getTimestamp()));
                                                    if(responseJson.getDescription() != null && !responseJson.getDescription().isEmpty()) {
                                                        textDescription.setText(responseJson.getDescription());
                                                    } else {
                                                        textDescription.setText("Ei kuvausta... :/");
                                                    }
                                                    // IMDb link
                                                    if (responseJson.getRatingImdb() != null){
                                                        // Same precedence as the category dialog: the rating
                                                        // label comes first, then a bare link label;
                                                        // otherwise the button is left as laid out.
                                                        buttonImdb.setText("IMDb "+responseJson.getRatingImdb());
                                                        buttonImdb.setVisibility(View.VISIBLE);
                                                        final String imdbLink = responseJson.getLinkImdb();
                                                        buttonImdb.setOnClickListener(new OnClickListener() {
                                                            public void onClick(View v) {
                                                                Garrevik.openURL(imdbLink);
                                                            }
                                                        });
                                                    }
                                                    else if (responseJson.getLinkImdb() != null){
                                                            buttonImdb.setText("IMDb");
                                                            buttonImdb.setVisibility(View.VISIBLE);
                                                            final String imdbLink = responseJson.getLinkImdb();
                                                            buttonImdb.setOnClickListener(new OnClickListener() {
                                                                public void onClick(View v) {
                                                                    Garrevik.openURL(imdbLink);
                                                                }
                                                            });
                                                    }
                                                    //Rotten tomatoes link
                                                    if (responseJson.getRatingTomatoes() != null){
                                                            // As in the category dialog, a Rotten Tomatoes link
                                                            // appears only together with a rating.
                                                            buttonTomatoes.setText("RT "+responseJson.getRatingTomatoes()+"%");
                                                            buttonTomatoes.setVisibility(View.VISIBLE);
                                                            final String tomatoesLink = responseJson.getLinkTomatoes();
                                                            buttonTomatoes.setOnClickListener(new OnClickListener() {
                                                                public void onClick(View v) {
                                                                    Garrevik.openURL(tomatoesLink);
                                                                }
                                                            });
                                                    }
                                                    // Wikipedia link
                                                    if (responseJson.getLinkWikipedia() != null){
                                                            buttonWikipedia.setText("Wikipedia");
                                                            buttonWikipedia.setVisibility(View.VISIBLE);
                                                            final String wikipediaLink = responseJson.getLinkWikipedia();
                                                            buttonWikipedia.setOnClickListener(new OnClickListener() {
                                                                public void onClick(View v) {
                                                                    Garrevik.openURL(wikipediaLink);
                                                                }
                                                            });
                                                    }
                                                } else {
                                                    // Detail errors only show a toast; the list and its
                                                    // loading state are unaffected.
                                                    Toast.makeText(mContext, "Palvelimen kanssa viestittäessä tapahtui virhe.", Toast.LENGTH_LONG).show();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<TVProgramInfo> call, Throwable t) {
                                                Toast.makeText(mContext, "Palvelimen kanssa viestittäessä tapahtui virhe.", Toast.LENGTH_LONG).show();
                                            }
                                        });

                            }
                        });
                    }
                } else {
                    // Reached on a non-success reply and also on a successful reply with no body.
                    // The progress adapter is reinstalled with the HTTP status in its error text,
                    // for example Virhe (503) for a 503 reply or Virhe (204) for an empty 204.
                    // This also replaces a list that was loaded earlier.
                    mUpdating = false;
                    ((TvActivity) mContext).viewUpdateStatusChanged();
                    // response.raw() returns the underlying OkHttp response, which is read here
                    // only for its status code.
                    okhttp3.Response rawResponse = response.raw();
                    mProgressAdapter.setErrorText("Virhe ("+rawResponse.code()+")");
                    mThis.setAdapter(mProgressAdapter);
                }
            }

            @Override
            public void onFailure(Call<List<TvInfo>> call, Throwable t) {
                // A failure has no reply and therefore no status code, so the error text carries
                // no number. Reinstalling the progress adapter replaces any list shown before.
                mUpdating = false;
                ((TvActivity) mContext).viewUpdateStatusChanged();
                mProgressAdapter.setErrorText("Virhe");
                mThis.setAdapter(mProgressAdapter);
            }
        });
    }
}
