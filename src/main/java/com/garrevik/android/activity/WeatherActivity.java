/*
 * Shows a weather forecast for either the device's position or a place the user searches for. On
 * creation it wires the search button, the keyboard search action and the place list, and
 * registers a local receiver for position broadcasts. It then loads the last known position at
 * once, if there is one, and starts the location service. Searches and forecast loads both go
 * through the REST client with the API key: a search fills the place list, and a pick from it or
 * any position fix loads the forecast, which showWeather turns into a summary list and one page
 * per day.
 */
package com.garrevik.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.garrevik.android.Constants;
import com.garrevik.android.R;
import com.garrevik.android.adapter.ViewPagerAdapter;
import com.garrevik.android.adapter.WeatherLocationAdapter;
import com.garrevik.android.adapter.WeatherSummaryAdapter;
import com.garrevik.android.model.weather.Forecast;
import com.garrevik.android.model.weather.WeatherData;
import com.garrevik.android.model.weather.WeatherDaySummary;
import com.garrevik.android.model.weather.WeatherLocation;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.slidingtab.SlidingTabLayout;
import com.garrevik.android.util.TimeStampService;
import com.garrevik.android.view.WeatherForecastView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Weather screen: the forecast of the device's location (the fix MainBaseActivity gets and
 * broadcasts) or of a place searched by name, as a list of day summaries and one forecast tab per
 * day.
 */
public class WeatherActivity extends MainBaseActivity {

    private EditText mSearchText;
    private ListView mLocationList;
    private View mContent;
    private TextView mLocationName;
    private ListView mSummaryList;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;

    /**
     * A new fix shows the forecast of the place nearest to it.
     */
    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extras yields 0, 0, which is still sent as a position.
            loadWeather(locationParams(intent.getDoubleExtra(EXTRA_LAT, 0),
                    intent.getDoubleExtra(EXTRA_LON, 0)));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);
        setTitle(R.string.weather_title);

        mSearchText = findViewById(R.id.weather_search_text);
        mLocationList = findViewById(R.id.weather_location_list);
        mContent = findViewById(R.id.weather_content);
        mLocationName = findViewById(R.id.weather_location_name);
        mSummaryList = findViewById(R.id.weather_summary_list);
        mViewPager = findViewById(R.id.weather_viewpager);
        mSlidingTabLayout = findViewById(R.id.weather_tabs);

        findViewById(R.id.weather_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLocation(mSearchText.getText().toString());
            }
        });
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH)
                    return false;
                searchLocation(v.getText().toString());
                return true;
            }
        });
        mLocationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A picked place is loaded by its id rather than by coordinates, and the list is
                // swapped back for the forecast content.
                WeatherLocation location = (WeatherLocation) parent.getItemAtPosition(position);
                mLocationList.setVisibility(View.GONE);
                mContent.setVisibility(View.VISIBLE);
                Map<String, String> params = new LinkedHashMap<>();
                params.put("id", location.getId());
                loadWeather(params);
            }
        });

        // Registered before the location service starts, so fixes it broadcasts reach this screen;
        // onDestroy removes the receiver again.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mLocationReceiver, new IntentFilter(LOCATION_UPDATE_INTENT));

        // Null when no fix is known yet; the screen then waits for the first broadcast.
        Location last = getLastLocation();
        if (last != null)
            loadWeather(locationParams(last.getLatitude(), last.getLongitude()));
        startLocationService();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
        super.onDestroy();
    }

    /**
     * For example, 59.91 and 10.75 become "59.91" and "10.75", sent in the order lat, lon.
     */
    private static Map<String, String> locationParams(double lat, double lon) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("lat", String.valueOf(lat));
        params.put("lon", String.valueOf(lon));
        return params;
    }

    /**
     * Lists the places whose name matches; with none, says so.
     */
    private void searchLocation(String text) {
        // Blank or whitespace-only text sends nothing, and "  Bergen " is sent as "Bergen".
        if (text.trim().isEmpty())
            return;
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", text.trim());
        RESTClient.getInstance().getMethods().searchWeatherLocation(Constants.API_KEY, params)
                .enqueue(new Callback<List<WeatherLocation>>() {
                    @Override
                    public void onResponse(Call<List<WeatherLocation>> call, Response<List<WeatherLocation>> response) {
                        // A failed status or a missing body shows the common error; an empty list
                        // counts as a valid answer and is handled in showLocations.
                        if (!response.isSuccessful() || response.body() == null)
                            showError();
                        else
                            showLocations(response.body());
                    }

                    @Override
                    public void onFailure(Call<List<WeatherLocation>> call, Throwable t) {
                        showError();
                    }
                });
    }

    private void showLocations(List<WeatherLocation> locations) {
        if (locations.isEmpty()) {
            Toast.makeText(this, R.string.weather_no_location, Toast.LENGTH_LONG).show();
            return;
        }
        // The list is copied before it goes to the adapter. Results replace the forecast view
        // until a place is picked.
        mLocationList.setAdapter(new WeatherLocationAdapter(this, new ArrayList<>(locations)));
        mContent.setVisibility(View.GONE);
        mLocationList.setVisibility(View.VISIBLE);
    }

    private void loadWeather(Map<String, String> params) {
        RESTClient.getInstance().getMethods().weather(Constants.API_KEY, params)
                .enqueue(new Callback<List<WeatherData>>() {
                    @Override
                    public void onResponse(Call<List<WeatherData>> call, Response<List<WeatherData>> response) {
                        // An empty list is refused here because showWeather reads days.get(0).
                        if (response.isSuccessful() && response.body() != null && !response.body().isEmpty())
                            showWeather(response.body());
                        else
                            showError();
                    }

                    @Override
                    public void onFailure(Call<List<WeatherData>> call, Throwable t) {
                        showError();
                    }
                });
    }

    private void showError() {
        Toast.makeText(this, R.string.common_error, Toast.LENGTH_LONG).show();
    }

    /**
     * The place's name, a summary row (day, date, the symbol of the day's middle forecast, highest
     * and lowest temperature) and a forecast tab for each day.
     */
    private void showWeather(List<WeatherData> days) {
        TimeStampService timeStampService = new TimeStampService();
        // The name shown is taken from the first day only.
        mLocationName.setText(days.get(0).getLocation());

        List<WeatherDaySummary> summaries = new ArrayList<>();
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter();
        for (WeatherData day : days) {
            List<Forecast> forecasts = day.getForecasts();
            // -Float.MAX_VALUE is the lowest finite float, unlike Float.MIN_VALUE, which is
            // positive. Any first temperature therefore replaces both bounds.
            float top = -Float.MAX_VALUE;
            float low = Float.MAX_VALUE;
            for (Forecast forecast : forecasts) {
                // Temperatures arrive as text; with "3.4", "7.6" and "5.0" the row shows 8° and
                // 3°, because Math.round is applied to the highest and lowest value. Text that is
                // not a number throws NumberFormatException.
                float temperature = Float.parseFloat(forecast.getTemperature());
                top = Math.max(top, temperature);
                low = Math.min(low, temperature);
            }
            // The symbol comes from the forecast at index size/2, using integer division: 8
            // forecasts give index 4, and 5 give index 2.
            summaries.add(new WeatherDaySummary(timeStampService.getDayFromDate(day.getDate()),
                    timeStampService.convertDate(day.getDate()),
                    symbol(forecasts.get(forecasts.size() / 2).getSymbol()),
                    Math.round(top) + "°", Math.round(low) + "°"));
            // Pages are added in the same order as the summary rows, one per day.
            pagerAdapter.addView(new WeatherForecastView(this, day.getDate(), day.getLocation(), forecasts));
        }
        mSummaryList.setAdapter(new WeatherSummaryAdapter(this, summaries));
        // The pager gets its adapter before the tab strip is attached, so the tabs can read the
        // page titles from it.
        mViewPager.setAdapter(pagerAdapter);
        mSlidingTabLayout.setViewPager(mViewPager);
    }

    private Drawable symbol(String name) {
        // getIdentifier returns 0 when no drawable has that name, and the symbol is then null.
        int id = getResources().getIdentifier(name, "drawable", getPackageName());
        return id == 0 ? null : ContextCompat.getDrawable(this, id);
    }
}
