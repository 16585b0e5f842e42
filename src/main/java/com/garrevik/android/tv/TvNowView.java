/*
 * A list tab showing what is on TV now. It fetches each channel with its current programmes
 * through the shared REST client and flattens them into one list: a channel row, then that
 * channel's programme rows. The view's adapter switches between a progress/error adapter and the
 * item adapter as loads succeed or fail. Tapping a programme row opens a dialog at once and fills
 * in its start time, description and link buttons when a second request returns. mUpdating and the
 * host's viewUpdateStatusChanged report load state, and the context is always cast to TvActivity.
 */
package com.garrevik.android.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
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
import com.garrevik.android.adapter.TvItemAdapter;
import com.garrevik.android.model.tv.Channel;
import com.garrevik.android.model.tv.Program;
import com.garrevik.android.model.tv.TVNow;
import com.garrevik.android.model.tv.TVProgramInfo;
import com.garrevik.android.model.tv.TvInfo;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.util.TimeStampService;
import com.garrevik.android.view.TabbedViewInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TvNowView extends ListView implements TabbedViewInterface {
    /**
     * Shown while loading and after any error; it is reattached with new error text whenever a
     * load fails.
     */
    private ProgressAdapter mProgressAdapter;
    private String mTitle;
    /**
     * While true every fetch returns early; it is cleared once, on first visibility, so the
     * deferred load runs then.
     */
    private boolean mLazyLoad;
    private String mView;
    /**
     * Lets the anonymous callbacks below reach this view.
     */
    private TvNowView mThis;
    private Context mContext;
    private Integer mChannel;
    /**
     * Set when a fetch starts and cleared by every outcome of that fetch; read through isUpdating.
     */
    private boolean mUpdating = false;

    public TvNowView(Context context, String title, boolean lazyLoad, String view) {
        super(context, null, 0);
        mView = view;
        // mView is assigned before init, because init may start a fetch straight away.
        init(context, title, lazyLoad);
    }

    private void init(Context context, String title, boolean lazyLoad) {
        mThis = this;
        mContext = context;
        mTitle = title;
        mLazyLoad = lazyLoad;

        // Installed before any request so the list shows progress until the network answers.
        mProgressAdapter = new ProgressAdapter(context, R.layout.simple_list_item_with_progress);

        mThis.setAdapter(mProgressAdapter);
        // With lazyLoad true this returns at once, and onWindowVisibilityChanged starts the first
        // load instead.
        getTvNowItemsNewAPI();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE && mLazyLoad) {
            // The flag is cleared before refresh so the fetch passes its guard; because it stays
            // false, later visibility changes do not refetch.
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
        return (mUpdating);
    }

    @Override
    public void refresh() {
        // Does nothing while a lazy load is still pending, since the fetch checks mLazyLoad first.
        getTvNowItemsNewAPI();
    }

    /**
     * Enqueues one asynchronous request. Retrofit on Android delivers its callbacks on the main
     * thread, so they may change views and adapters directly.
     */
    private void getTvNowItemsNewAPI() {
        if (mLazyLoad) {
            return;
        }

        // Status is raised before the request so the activity can show progress; the success,
        // error and failure branches each lower it again.
        mUpdating = true;
        ((TvActivity)mContext).viewUpdateStatusChanged();

        boolean showPaidChannels = false;
        String paid = "false";

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        showPaidChannels = sharedPreferences.getBoolean("pref_show_paid_channels", false);
        if (showPaidChannels == true) {
            paid = "true";
        }

        // With the preference off the query is {limit=50}; with it on it is {limit=50, paid=true}.
        // Here paid is only ever sent as "true", unlike the channel request in TvTabsActivity,
        // which always sends it.
        LinkedHashMap<String, String> tvNowParams = new LinkedHashMap<String, String>();
        tvNowParams.put("limit", "50");

        if (showPaidChannels == true) {
            tvNowParams.put("paid", paid);
        }

        Call<List<TVNow>> call = RESTClient.getInstance().getMethods().getTvNowItems(Constants.API_KEY, tvNowParams);
        call.enqueue(new Callback<List<TVNow>>() {
            @Override
            public void onResponse(Call<List<TVNow>> call, Response<List<TVNow>> response) {
                // Success needs a 2xx status and a non-null body. An empty list gives an empty
                // item adapter with no rows.
                if (response.isSuccessful() && response.body() != null) {
                    mUpdating = false;
                    ((TvActivity)mContext).viewUpdateStatusChanged();

                    List<TVNow> tvNowList = response.body();
                    ArrayList<TvInfo> tvInfoItems = new ArrayList<TvInfo>();
                    TvItemAdapter tvItemAdapter = new TvItemAdapter(mContext, tvInfoItems);

                    // Example: channels A with three programmes and B with two give rows [A, p, p,
                    // p, B, p, p], in response order.
                    for (TVNow tvNow : tvNowList) {
                        Channel channel = tvNow.getChannel();
                        String channelName = channel.getName();
                        Integer channelId = channel.getId();
                        TvInfo tvInfoChannel = new TvInfo(channelName, channelId);
                        tvItemAdapter.add(tvInfoChannel);
                        for (Program program : tvNow.getProgram()) {
                            // A new formatter is built for each programme; it turns the integer
                            // timestamp into the shown start time.
                            TimeStampService timeStampService = new TimeStampService();
                            Integer timeStamp = program.getTimestamp();
                            // The programme id is widened to long and kept on the row, because the
                            // detail request below looks the programme up by it.
                            TvInfo tvInfo = new TvInfo((long)program.getId(), timeStampService.getTime(timeStamp), program.getTitle());
                          tvItemAdapter.add(tvInfo);
                        }
                    }

                    // Replaces the progress adapter. The click listener is set again on each
                    // successful load.
                    mThis.setAdapter(tvItemAdapter);
                    mThis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            TvInfo tvInfo = (TvInfo)parent.getItemAtPosition(position);
                            // Rows flagged as headings open no dialog.
                            if (tvInfo.isHeading == true) {
                                return;
                            }

                            final AlertDialog.Builder alertDialogBuilder;
                            alertDialogBuilder = new AlertDialog.Builder(mContext);
                            String title = tvInfo.getTitle();
                            alertDialogBuilder.setTitle(title);

                            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // The layout is inflated without a parent and handed to the builder,
                            // so the dialog owns it.
                            View convertView = inflater.inflate(R.layout.tv_info, null);
                            alertDialogBuilder.setView(convertView);

                            final AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.setCancelable(true);
                            alertDialog.setCanceledOnTouchOutside(true);
                            // The dialog is shown before the details arrive, so its fields are
                            // filled in later from the callback through the captured final views.
                            alertDialog.show();

                            final TextView tv_info_start = convertView.findViewById(R.id.tv_info_start);
                            // Placeholder start text, replaced only when the detail request
                            // succeeds.
                            tv_info_start.setText("Lataa\u2026");

                            final TextView description = convertView.findViewById(R.id.tv_info_description);
                            description.setMovementMethod(new ScrollingMovementMethod());

                            final Button buttonIMDB = convertView.findViewById(R.id.tv_info_imdb);
                            final Button buttonRT = convertView.findViewById(R.id.tv_info_rotten_tomatoes);
                            final Button buttonWP = convertView.findViewById(R.id.tv_info_wikipedia);
                            // The close button is wired before the request, so it works even if
                            // the request fails.
                            final Button buttonClose = convertView.findViewById(R.id.tv_info_close);
                            // The close button works whether or not the details load.
                            buttonClose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                }
                            });

                            // Empty map: the programme is selected by id alone.
                            LinkedHashMap<String, String> tvProgramInfoParams = new LinkedHashMap<String, String>();
                            Call<TVProgramInfo> call = RESTClient.getInstance().getMethods().getTVInfoNewApi(Constants.API_KEY, tvInfo.getId(), tvProgramInfoParams);
                            call.enqueue(new Callback<TVProgramInfo>() {
                                @Override
                                public void onResponse(Call<TVProgramInfo> call, Response<TVProgramInfo> response) {
                                    // On a failed or empty response a toast appears, and the
                                    // dialog keeps its placeholder text and default buttons.
                                    if (response.isSuccessful() && response.body() != null) {
                                        final TVProgramInfo programInfo = response.body();

                                        TimeStampService timeStampService = new TimeStampService();
                                        Integer timeStamp = programInfo.getTimestamp();
                                        tv_info_start.setText(timeStampService.getTime(timeStamp));

                                        // A null or empty description falls back to a fixed text.
                                        if (programInfo.getDescription() != null && programInfo.getDescription().equals("") == false) {
                                            description.setText(programInfo.getDescription());
                                        } else {
                                            description.setText("Ei kuvausta... :/");
                                        }

                                        // IMDb button: with a rating the label carries it, e.g.
                                        // rating 7.8 gives "IMDb 7.8"; with only a link the label
                                        // is plain; with neither the button keeps its layout
                                        // state.
                                        if (programInfo.getRatingImdb() != null) {
                                            buttonIMDB.setText("IMDb " + programInfo.getRatingImdb());
                                            buttonIMDB.setVisibility(View.VISIBLE);
                                            final String url = programInfo.getLinkImdb();
                                            buttonIMDB.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Garrevik.openURL(url);
                                                }
                                            });
                                        } else if (programInfo.getLinkImdb() != null) {
                                            buttonIMDB.setText("IMDb");
                                            buttonIMDB.setVisibility(View.VISIBLE);
                                            final String url = programInfo.getLinkImdb();
                                            buttonIMDB.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Garrevik.openURL(url);
                                                }
                                            });
                                        }

                                        // Shown only when a rating exists, e.g. 91 gives "RT 91%".
                                        // A link without a rating does not show this button,
                                        // unlike the IMDb one.
                                        if (programInfo.getRatingTomatoes() != null) {
                                            buttonRT.setText("RT " + programInfo.getRatingTomatoes() + "%");
                                            buttonRT.setVisibility(View.VISIBLE);
                                            final String url = programInfo.getLinkTomatoes();
                                            buttonRT.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Garrevik.openURL(url);
                                                }
                                            });
                                        }

                                        // Shown whenever a link exists, since there is no rating
                                        // to display.
                                        if (programInfo.getLinkWikipedia() != null) {
                                            buttonWP.setText("Wikipedia");
                                            buttonWP.setVisibility(View.VISIBLE);
                                            final String url = programInfo.getLinkWikipedia();
                                            buttonWP.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Garrevik.openURL(url);
                                                }
                                            });
                                        }
                                    } else {
                                        Toast.makeText(mContext, "Palvelimen kanssa viestitt\u00e4ess\u00e4 tapahtui virhe.", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onFailure(Call<TVProgramInfo> call, Throwable t) {
                                    Toast.makeText(mContext, "Palvelimen kanssa viestitt\u00e4ess\u00e4 tapahtui virhe.", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                } else {
                    // Reached on a non-2xx status or a null body.
                    mUpdating = false;
                    ((TvActivity)mContext).viewUpdateStatusChanged();

                    okhttp3.Response rawResponse = response.raw();
                    // Reaching this branch with a raw 200 means the body was null. That case gets
                    // a fixed text; any other code is shown in the text, e.g. 404 gives "Virhe
                    // (404)".
                    if (rawResponse.code() == 200) {
                        mProgressAdapter.setErrorText("Palvelinvirhe (500)");
                    } else {
                        mProgressAdapter.setErrorText("Virhe (" + rawResponse.code() + ")");
                    }
                    // Reattached because an earlier successful load may have replaced it with the
                    // item adapter.
                    mThis.setAdapter(mProgressAdapter);
                }
            }

            @Override
            public void onFailure(Call<List<TVNow>> call, Throwable t) {
                // Transport failures, such as no connection or a parse exception, end up here.
                mUpdating = false;
                ((TvActivity)mContext).viewUpdateStatusChanged();

                mProgressAdapter.setErrorText("Virhe");
                mThis.setAdapter(mProgressAdapter);
            }
        });
    }
}
