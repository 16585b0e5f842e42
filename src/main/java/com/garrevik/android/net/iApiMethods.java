package com.garrevik.android.net;

import com.garrevik.android.model.Category;
import com.garrevik.android.model.GenericResponse;
import com.garrevik.android.model.LoginResponse;
import com.garrevik.android.model.MostVotedAndClicked;
import com.garrevik.android.model.NewApiNewsItem;
import com.garrevik.android.model.Profile;
import com.garrevik.android.model.SearchResult;
import com.garrevik.android.model.Source;
import com.garrevik.android.model.Tag;
import com.garrevik.android.model.TickerResponse;
import com.garrevik.android.model.User;
import com.garrevik.android.model.VersionUpInfo;
import com.garrevik.android.model.tv.TVCategory;
import com.garrevik.android.model.tv.TVNow;
import com.garrevik.android.model.tv.TVProgramInfo;
import com.garrevik.android.model.tv.TvInfo;
import com.garrevik.android.model.weather.WeatherData;
import com.garrevik.android.model.weather.WeatherLocation;
import com.garrevik.android.tv.TvChannel;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface iApiMethods {

    @Headers({
            "Accept: application/json"
    })
    @GET("items/list/")
    List<NewApiNewsItem> getWidgetNewsItems(
            @Header("X-Api-Key") String apiKey,
            @QueryMap Map<String, String> params
                );

    /***************************************    USER API METHODS    *****************************************/
    /**
     * User Api
     * @param apiKey
     * @param authToken
     * @param params
     * @return
     */
    @Headers({"Accept: application/json"})
    @GET("user/")
    Call<User> getUser(@Header("X-Api-Key") String apiKey, @Header("Authorization") String authToken,
                              @QueryMap Map<String, String> params);

    /**
     * User Login API
     * @param apiKey
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @POST("user/login/")
    @FormUrlEncoded
    Call<LoginResponse> login(
            @Header("X-Api-Key") String apiKey,
            @FieldMap(encoded = true) Map<String, String> params
    );

    /**
     * Request password reset API
     * @param apiKey
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @POST("user/request_password_reset/")
    @FormUrlEncoded
    Call<GenericResponse> requestPasswordReset(
            @Header("X-Api-Key") String apiKey,
            @FieldMap(encoded = true)Map<String, String> params
    );



    /**********************************    READYMADE PROFILES API METHODS    ************************************/
    /**
     * Gets Readymade profile lists
     * @param apiKey
     * @param params (query params)
     * @return
     */
    @Headers({
            "Accept: application/json"
    })
    @GET("readymadeprofiles/")
    Call<List<Profile>> getReadymadeProfiles(
            @Header("X-Api-Key") String apiKey,
            @QueryMap Map<String, String> params
    );





    /********************************     Search API METHODS    ***********************************************/
    /**
     * Searches news items
     * @param apiKey
     * @param params (query params)
     * @return
     */
    @Headers({
            "Accept: application/json"
    })
    @GET("items/search/")
    Call<SearchResult> search(
            @Header("X-Api-Key") String apiKey,
            @QueryMap(encoded = true) Map<String, String> params
    );


    /**************************      TAGS API METHODS       **********************************************************/
    /**
     * Gets trending tags.
     * @param apiKey
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json"
    })
    @GET("tags/trending/")
    Call<List<Tag>> getTags(
            @Header("X-Api-Key") String apiKey,
            @QueryMap Map<String, String> params
    );


    /****************************     NEWS ITEMS API METHODS    *********************************************************/
    /**
     * Get list of news items
     * @param apiKey
     * @param authToken
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json"
    })
    @GET("items/list/")
    Call<List<NewApiNewsItem>> getNewsItemsNewApi(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @QueryMap(encoded = true) Map<String, String> params
    );

    /**
     * News item api call for the user's own news list.
     * @param apiKey
     * @param authToken
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json"
    })
    @GET("items/list/user/")
    Call<List<NewApiNewsItem>> getMyNewsItems(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @QueryMap Map<String, String> params
    );

    /**
     * Returns the most voted news items.
     * @param apiKey
     * @param authToken
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json"
    })
    @GET("items/most-voted/")
    Call<List<MostVotedAndClicked>> getMostVotedNewsItem(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @QueryMap(encoded = true) Map<String, String> params
    );

    /**
     * Returns the most clicked news items.
     * @param apiKey
     * @param authToken
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json"
    })
    @GET("items/most-clicked/")
    Call<List<MostVotedAndClicked>> getMostClickedNewsItem(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @QueryMap(encoded = true) Map<String, String> params
    );

    /**
     * Returns the most clicked news items for the widget.
     * @param apiKey
     * @param params
     * @return
     */
    @Headers({"Accept: application/json"})
    @GET("items/most-clicked/")
    List<MostVotedAndClicked> getWidgetMostClickedNewsItems(@Header("X-Api-Key") String apiKey,
                                                            @QueryMap Map<String, String> params
    );



    /*****************************    VOTE API METHODS   *******************************************************/
    /**
     * Posts a vote for the news item.
     * @param apiKey
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded",
    })
    @FormUrlEncoded
    @POST("items/vote/{id}")
    Call<Object> voteNewApi(
            @Header("X-Api-Key") String apiKey,
            @FieldMap Map<String, String> params,
            @Path("id") String itemId
    );



    /******************************    NEWS ITEMS CLICK API METHODS    **********************************/
    /**
     * Posts a click for the news item.
     * @param apiKey
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded",
    })
    @FormUrlEncoded
    @POST("items/click/{id}")
    Call<Object> clickNewApi(
            @Header("X-Api-Key") String apiKey,
            @FieldMap Map<String, String> params,
            @Path("id") String itemId
    );


    /**********************************************    SOURCE API METHODS   ****************************************************************/
    /**
     * Get news sources.
     * @param apiKey
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json"
    })
    @GET("sources/")
    Call<List<Source>> getSources(@Header("X-Api-Key") String apiKey,
                                   @QueryMap Map<String, String> params
    );


    /**********************************     CUSTOM FEED API METHODS    ************************************/
    /**
     * Upload users custom feed to the backend server
     * @param apiKey
     * @param authToken
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @POST("user/profile/feeds/")
    @FormUrlEncoded
    Call<GenericResponse> postCustomFeed(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @FieldMap Map<String, String> params
    );

    /**
     * Update users custom feed to the backend server
     * @param apiKey
     * @param authToken
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @PUT("user/profile/feeds/")
    @FormUrlEncoded
    Call<GenericResponse> putCustomFeed(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @FieldMap Map<String, String> params
    );

    /**
     * Delete users custom feed from the backend server
     * @param apiKey
     * @param authToken
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @DELETE("user/profile/feeds/")
    Call<GenericResponse> deleteCustomFeed(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @QueryMap Map<String, String> params
    );

    /**********************************     CATEGORY API METHODS    ************************************/
    /**
     * List categories
     * @param apiKey
     * @param params
     * @return
     */
    @Headers({"Accept: application/json"})
    @GET("categories/")
    Call<List<Category>> getCategories(@Header("X-Api-Key") String apiKey,
                                       @QueryMap Map<String, String> params
                                       );


    /**
     * Post Category whitelist
     * @param apiKey
     * @param authToken
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @POST("user/profile/category/whitelist/")
    @FormUrlEncoded
    Call<GenericResponse> postCategoryWhitelist(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @FieldMap Map<String, String> params
    );

    /**
     * Delete Category whitelist
     * @param apiKey
     * @param authToken
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @DELETE("user/profile/category/whitelist/")
    Call<GenericResponse> deleteCategoryWhitelist(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @QueryMap Map<String, String> params
    );

    /**
     * Post Category blacklist
     * @param apiKey
     * @param authToken
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @POST("user/profile/category/blacklist/")
    @FormUrlEncoded
    Call<GenericResponse> postCategoryBlacklist(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @FieldMap Map<String, String> params
    );

    /**
     * Delete Category blacklist
     * @param apiKey
     * @param authToken
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @DELETE("user/profile/category/blacklist/")
    Call<GenericResponse> deleteCategoryBlacklist(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @QueryMap Map<String, String> params
    );

    /*
    ******************************************* TAG API METHODS ****************************************
     */
    /**
     * Post Tag whitelist
     * @param apiKey
     * @param authToken
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @POST("user/profile/tag/whitelist/")
    @FormUrlEncoded
    Call<GenericResponse> postTagWhitelist(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @FieldMap Map<String, String> params
    );

    /**
     * Delete Tag whitelist
     * @param apiKey
     * @param authToken
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @DELETE("user/profile/tag/whitelist/")
    Call<GenericResponse> deleteTagWhitelist(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @QueryMap Map<String, String> params
    );

    /*******************************************  SOURCE BLACKLIST API METHODS    ************************************/
    /**
     * Post Source Blacklist
     * @param apiKey
     * @param authToken
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @POST("user/profile/source/blacklist/")
    @FormUrlEncoded
    Call<GenericResponse> postSourceBlacklist(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @FieldMap Map<String, String> params
    );

    /**
     * Delete Source Blacklist
     * @param apiKey
     * @param authToken
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @DELETE("user/profile/source/blacklist/")
    Call<GenericResponse> deleteSourceBlacklist(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @QueryMap Map<String, String> params
    );


    /********************************* GET TV INFO *******************************/
    @Headers({
            "Accept: application/json"
    })
    @GET("tv/list/{channelId}")
    Call<List<TvInfo>> getTVInfoListNewApi(
            @Header("X-Api-Key") String apiKey,
            @Path("channelId") Integer channelId,
            @QueryMap Map<String, String> params
    );

    /**
     * Get Tv info
     * @param apiKey
     * @param id
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json"
    })
    @GET("tv/program/{id}")
    Call<TVProgramInfo> getTVInfoNewApi(
            @Header("X-Api-Key") String apiKey,
            @Path("id") Long id,
            @QueryMap Map<String, String> params
    );


    /*********************************   TICKER API METHODS  ********************************/
    @Headers({
            "Accept: application/json"
    })
    @GET("tickers/")
    Call<TickerResponse> getTickers(
            @Header("X-Api-Key") String apiKey
    );

    /********************************* TV CHANNEL API METHODS*********************************/
    @Headers({
            "Accept: application/json"
    })
    @GET("tv/channels")
    Call<List<TvChannel>> getTVChannelsNewApi(
            @Header("X-Api-Key") String apiKey,
            @QueryMap Map<String, String> params
    );

    @Headers({
            "Accept: application/json"
    })
    @GET("tv/category/{category}")
    Call<List<TVCategory>> getTVCategoryNewApi(
            @Header("X-Api-Key") String apiKey,
            @Path("category") String category,
            @QueryMap Map<String, String> params
    );

    /******************************* NOW ON TV API METHODS *********************************/
    @Headers({
            "Accept: application/json"
    })
    @GET("tv/now")
    Call<List<TVNow>> getTvNowItems(
            @Header("X-Api-Key") String apiKey,
            @QueryMap Map<String, String> params
    );

    /********************************* APP VERSION API METHODS**********************************/
    @Headers({
            "Accept: application/json"
    })
    @GET("app-versions")
    Call<VersionUpInfo> getAppVersionInfo(
            @Header("X-Api-Key") String apiKey,
            @QueryMap Map<String, String> params
    );

    /*********************************** WEATHER SEARCH API METHODS *************************************/
    @Headers({
            "Accept: application/json"
    })
    @GET("weather/search/")
    Call<List<WeatherLocation>> searchWeatherLocation(@Header("X-Api-Key") String apiKey,
                                                @QueryMap Map<String, String> params
    );

    @Headers({
            "Accept: application/json"
    })
    @GET("weather/get/")
    Call<List<WeatherData>> weather(
            @Header("X-Api-Key") String apiKey,
            @QueryMap Map<String, String> params
    );

    /**************************** USER PROFILE API METHODS *********************************/

    /**
     * Put word filter
     * @param apiKey String
     * @param authToken String
     * @param params
     * @return
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @PUT("user/profile/word-filter/")
    @FormUrlEncoded
    Call<GenericResponse> putWordFilter(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @FieldMap(encoded = true) Map<String, String> params
    );

    /**
     * Delete a word filter
     * @param apiKey String
     * @param authToken String
     * @param params
     * @return GenericResponse
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @DELETE("user/profile/word-filter/")
    Call<GenericResponse> deleteWordFilter(
            @Header("X-Api-Key") String apiKey,
            @Header("Authorization") String authToken,
            @QueryMap(encoded = true) Map<String, String> params
    );

    @Headers({"Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @FormUrlEncoded
    @POST("feedback/")
    Call<GenericResponse> feedback(@Header("X-Api-Key") String apiKey,
                                       @FieldMap(encoded = true) Map<String, String> params
    );
}
