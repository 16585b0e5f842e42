/*
 * Answers consent questions for the app's trackers from the consent that CMPWebViewActivity
 * stores. Each can* check and isLocationEnabledForAd builds a list of ids from the enums below and
 * passes it to isAll*Consented helpers. Those helpers parse the JSON under the custom CurrentState
 * key and require every id to map to true. updateTrackingConfigurations runs these checks and
 * switches the DMP tracker, Firebase Analytics collection and UserReport anonymous tracking
 * accordingly, so consent must be saved before it is called. The key enums name the
 * SharedPreferences entries that the activity writes and this class reads.
 */
package com.garrevik.android.alma;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrevik.android.Garrevik;
import com.garrevik.android.alma.models.Consents;
import com.garrevik.android.alma.models.CurrentState;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class IAB {

    /**
     * The same default preferences the activity writes, read once when the class is first loaded.
     */
    private static SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Garrevik.getAppContext());
    private static Gson gson = new Gson();

    /**
     * IAB TCF v2 Framework
     */

    /**
     *  Get as TCString (list of enabled/disabled Purposes, Vendors, etc)
     */
     static String getTCString() {
        // Returns the empty string when no TC string has been saved.
        return sp.getString(TCFKeys.TCString.getKey(), "");
    }

    /**
     *  Set TCString
     */
     static void setTCString(String tcString) {

         // Passing null removes the key instead of storing a value.
         sp.edit()
            .putString(TCFKeys.TCString.getKey(), tcString)
            .apply();
    }

    /**
     * Whether the user is subject to content/ads that are governed by the GDPR.
     * A missing value is treated as true.
     *
     * @return boolean based off currently stored consent data
     */
    public static boolean isGDPRApplies() {

        // contains() is checked first because getInt's default cannot distinguish a missing key
        // from a stored 0. Once a value has been saved, only 1 means true.
        if (!sp.contains(TCFKeys.GDPRApplies.getKey())) {
            Timber.d("*** isGDPRApplies: no value, treated as true");
            return true;
        }

        return (sp.getInt(TCFKeys.GDPRApplies.getKey(), 0) == 1);
    }

    /**
     * Checks if the user has given IDFA permission for ad use
     *
     * @return indicates if app is allowed to use IDFA or not
     */
    public static boolean canUseIDFAForAds() {

        // Both vendor ids, 32 and 755, must map to true in the whiteListVendors consents; if
        // either is false or missing, the result is false.
        List<Integer> vendorsList = new ArrayList<>();
        vendorsList.add(TCFVendors.Xandr.getVendorID());
        vendorsList.add(TCFVendors.GoogleAdvertisingProducts.getVendorID());

        boolean result = isAllVendorsConsented(vendorsList);

        Timber.d("*** canUseIDFAForAds: %b", result);

        return result;
    }

    /**
     * Checks if personalized ads may be shown, based on the user's consent status.
     *
     * @return boolean value indicating if personalized ads may be used or not
     */
    public static boolean canShowPersonalizedAds() {

        // Purposes 2, 3 and 4 must all be consented.
        List<Integer> purposesList = new ArrayList<>();
        purposesList.add(TCFPurposes.SelectBasicAds.getPurposeID());
        purposesList.add(TCFPurposes.CreateAPersonalisedAdsProfile.getPurposeID());
        purposesList.add(TCFPurposes.SelectPersonalisedAds.getPurposeID());

        boolean result = isAllPurposesConsented(purposesList);

        Timber.d("*** canShowPersonalizedAds: %b", result);

        return result;
    }

    public static boolean isLocationEnabledForAd() {

        List<Integer> spFeaturesList = new ArrayList<>();
        // Only special feature 1 is checked.
        spFeaturesList.add(TCFSpecialFeatures.UsePreciseGeolocationData.getSpecialFeatureID());

        boolean result = isAllSpecialFeaturesConsented(spFeaturesList);

        Timber.d("*** isLocationEnabledForAd: %b", result);

        return result;
    }

    /**
     *  CanSendUserTrackingDataToAlmaDMP
     *  Vendor 361
     *  Purpose 1,3,4
     *  Spe.feature 2
     *  CustomPurpose 1
     */
    public static boolean canSendTrackingDataForDMP() {

        // AlmaDMP using trackingData from Vendor 361

        List<Integer> vendorsList = new ArrayList<>();
        // Add Vendor 361
        vendorsList.add(TCFVendors.WelredorLimited.getVendorID());

        // The groups run in order: vendor, purposes, special feature, custom purpose. The first
        // failing group returns false and is named in the log. For example, vendor 361 true but
        // purpose 3 false returns false without reading special features. Each group re-reads and
        // re-parses the stored JSON.
        boolean areAllVendorsConsented = isAllVendorsConsented(vendorsList);
        if (!areAllVendorsConsented) {
            Timber.d("*** canSendTrackingDataForDMP: not all vendors consented: false");
            return false;
        }

        // Purpose 1,3,4
        List<Integer> purposesList = new ArrayList<>();
        purposesList.add(TCFPurposes.StoreAndOrAccessInformationOnADevice.getPurposeID());
        purposesList.add(TCFPurposes.CreateAPersonalisedAdsProfile.getPurposeID());
        purposesList.add(TCFPurposes.SelectPersonalisedAds.getPurposeID());

        boolean areAllPurposesConsented = isAllPurposesConsented(purposesList);
        if (!areAllPurposesConsented) {
            Timber.d("*** canSendTrackingDataForDMP: not all purposes consented: false");
            return false;
        }

        // Special feature 2
        List<Integer> spFeaturesList = new ArrayList<>();
        spFeaturesList.add(TCFSpecialFeatures.TechnicallyDeliverAdsOrContent.getSpecialFeatureID());

        boolean areAllSpecialFeaturesConsented = isAllSpecialFeaturesConsented(spFeaturesList);
        if (!areAllSpecialFeaturesConsented) {
            Timber.d("*** canSendTrackingDataForDMP: not all special features consented: false");
            return false;
        }

        // Custom Purpose 1
        List<Integer> customPurposesList = new ArrayList<>();
        // Custom purpose ids have no enum; 1 is looked up as the key "1" in customPurposes.
        customPurposesList.add(1);

        boolean areAllCustomPurposesConsented = isAllCustomPurposesConsented(customPurposesList);
        if (!areAllCustomPurposesConsented) {
            Timber.d("*** canSendTrackingDataForDMP: not all custom perposes consented: false");
            return false;
        }

        // This point is reached only when every group passed, so the value here is always true.
        Timber.d("*** canSendTrackingDataForDMP: %b", areAllCustomPurposesConsented);
        return areAllCustomPurposesConsented;
    }

    /**
     *  CanSendUserTrackingDataToUserReport
     *  Vendor 394
     *  Purpose 1,9
     */
    public static boolean canSendTrackingDataForUserReport() {

        // UserReport using trackingData from Vendor 394
        List<Integer> vendorsList = new ArrayList<>();
        // Add Vendor 394
        vendorsList.add(TCFVendors.AudienceProjectAps.getVendorID());

        // Vendor 394 is checked first, then purposes 1 and 9; no special features or custom
        // purposes are checked.
        boolean areAllVendorsConsented = isAllVendorsConsented(vendorsList);
        if (!areAllVendorsConsented) {
            Timber.d("*** canSendTrackingDataForUserReport: not all vendors consented: false");
            return false;
        }

        List<Integer> purposesList = new ArrayList<>();
        // Purpose Store and/or access information on device
        purposesList.add(TCFPurposes.StoreAndOrAccessInformationOnADevice.getPurposeID());

        // Purpose Apply market research to generate audience insights
        purposesList.add(TCFPurposes.ApplyMarketResearchToGenerateAudienceInsights.getPurposeID());

        boolean result = isAllPurposesConsented(purposesList);

        Timber.d("*** canSendTrackingDataForUserReport: %b", result);

        return result;
    }


    /**
     *  canSendAnalyticsData
     *  Non TCF Vendor 3
     *  Purpose 1,8
     */
    public static boolean canSendAnalyticsData() {

        List<Integer> nonTCFVendorsList = new ArrayList<>();
        nonTCFVendorsList.add(NonTCFVendors.Google.getVendorID());

        // Looks up key "3" in the nonTCFVendors section, which is separate from the TCF
        // whiteListVendors map.
        boolean areAllNonTCFVendorsConsented = isAllNonTCFVendorsConsented(nonTCFVendorsList);
        if (!areAllNonTCFVendorsConsented) {
            Timber.d("*** canSendAnalyticsData: not all nonCTFVendors consented: false");
            return false;
        }

        // Purpose 1,8
        List<Integer> purposesList = new ArrayList<>();
        purposesList.add(TCFPurposes.StoreAndOrAccessInformationOnADevice.getPurposeID());
        purposesList.add(TCFPurposes.MeasureContentPerformance.getPurposeID());

        boolean result = isAllPurposesConsented(purposesList);

        Timber.d("*** canSendAnalyticsData: %b", result);

        return result;
    }


    /**
     * Activate or deactivate data tracking on trackers within the whole app
     */
    public static void updateTrackingConfigurations() {

        // Each check reads the consent stored at the moment of the call. UserReport's anonymous
        // flag is the inverse of its check, so anonymous tracking is on exactly when that check
        // returns false.
        if (canSendTrackingDataForDMP()) {
            AlmaDMP.getInstance().initTracker(Garrevik.getAppContext());
        } else {
            AlmaDMP.getInstance().closeWelredor();
        }

        // Analytics
        FirebaseAnalytics.getInstance(Garrevik.getAppContext()).setAnalyticsCollectionEnabled(canSendAnalyticsData());

        // UserReport: anonymous tracking unless tracking is consented
        Garrevik.getUserReport().setAnonymousTracking(!canSendTrackingDataForUserReport());
    }

    /**
     * Check if All vendors from provided vendor id list are consented
     */
    public static boolean isAllVendorsConsented(List<Integer> vendorsList) {

        // Parses the stored CurrentState, or "{}" when nothing is saved. Each listed id, as a
        // decimal string key, must map to Boolean true; the loop stops at the first missing or
        // false entry. Example: ids [32, 755] with consents {"32":true,"755":false} give false at
        // 755. Any exception returns false, while an empty list returns true.
        boolean isAllVendorsConsented = true;

        String currentState = sp.getString(TCFCustomKeys.CurrentState.getKey(), "{}");
        try {
            Type currentStateType = new TypeToken<CurrentState>(){}.getType();
            Consents whiteListVendors = ((CurrentState) gson.fromJson(currentState, currentStateType)).getWhiteListVendors();
            for (int vendorId : vendorsList) {
                // Null is tested first because unboxing a missing Boolean in the second test would
                // throw.
                if (whiteListVendors.getConsent().get(String.valueOf(vendorId)) == null ||
                            !whiteListVendors.getConsent().get(String.valueOf(vendorId))) {
                    isAllVendorsConsented = false;
                    break;
                }
            }
        } catch (Exception e) {
            Timber.d("*** isAllVendorsConsented: error while parsing JSON: %s",
                    e.getLocalizedMessage());
            return false;
        }

        return isAllVendorsConsented;
    }

    /**
     * Check if All Non-TCF vendors from provided vendor id list are consented
     */
    public static boolean isAllNonTCFVendorsConsented(List<Integer> nonTCFVendorsList) {

        // Same rule as isAllVendorsConsented, applied to the nonTCFVendors section.
        boolean isAllNonTCFVendorsConsented = true;

        String currentState = sp.getString(TCFCustomKeys.CurrentState.getKey(), "{}");
        try {
            Type currentStateType = new TypeToken<CurrentState>(){}.getType();
            Consents nonTCFVendors =
                    ((CurrentState) gson.fromJson(currentState, currentStateType)).getNonTCFVendors();

            for (int vendorId : nonTCFVendorsList) {
                if (nonTCFVendors.getConsent().get(String.valueOf(vendorId)) == null ||
                        !nonTCFVendors.getConsent().get(String.valueOf(vendorId))) {
                    isAllNonTCFVendorsConsented = false;
                    break;
                }
            }

        } catch (Exception e) {
            Timber.d("*** isAllNonTCFVendorsConsented: error while parsing JSON: %s",
                    e.getLocalizedMessage());
            return false;
        }

        return isAllNonTCFVendorsConsented;
    }

    /**
     * Check if All purposes from provided purpose id list are consented
     */
    public static boolean isAllPurposesConsented(List<Integer> purposesList) {

        // Same rule as isAllVendorsConsented, applied to the purposes section. Example: ids [1, 8]
        // with {"1":true} give false, because "8" is missing.
        boolean isAllPurposesConsented = true;

        String currentState = sp.getString(TCFCustomKeys.CurrentState.getKey(), "{}");
        try {
            Type currentStateType = new TypeToken<CurrentState>(){}.getType();
            Consents purposes = ((CurrentState) gson.fromJson(currentState, currentStateType)).getPurposes();
            for (int purposeId : purposesList) {
                if (purposes.getConsent().get(String.valueOf(purposeId)) == null ||
                        !purposes.getConsent().get(String.valueOf(purposeId))) {
                    isAllPurposesConsented = false;
                    break;
                }
            }
        } catch (Exception e) {
            Timber.d("*** isAllPurposesConsented: error while parsing JSON: %s",
                    e.getLocalizedMessage());
            return false;
        }

        return isAllPurposesConsented;
    }

    /**
     * Check if All custom purposes from provided custom purpose id list are consented
     */
    public static boolean isAllCustomPurposesConsented(List<Integer> customPurposesList) {

        // Same rule as isAllVendorsConsented, applied to the customPurposes section.
        boolean isAllCustomPurposesConsented = true;

        String currentState = sp.getString(TCFCustomKeys.CurrentState.getKey(), "{}");
        try {
            Type currentStateType = new TypeToken<CurrentState>(){}.getType();
            Consents customPurposes = ((CurrentState) gson.fromJson(currentState, currentStateType)).getCustomPurposes();
            for (int purposeId : customPurposesList) {
                if (customPurposes.getConsent().get(String.valueOf(purposeId)) == null ||
                        !customPurposes.getConsent().get(String.valueOf(purposeId))) {
                    isAllCustomPurposesConsented = false;
                    break;
                }
            }
        } catch (Exception e) {
            Timber.d("*** isAllCustomPurposesConsented: error while parsing JSON: %s",
                    e.getLocalizedMessage());
            return false;
        }

        return isAllCustomPurposesConsented;
    }

    /**
     * Check if All special features from provided special feature id list are consented
     */
    public static boolean isAllSpecialFeaturesConsented(List<Integer> specialFeaturesList) {

        boolean isAllSpecialFeaturesConsented = true;

        String currentState = sp.getString(TCFCustomKeys.CurrentState.getKey(), "{}");
        try {
            Type currentStateType = new TypeToken<CurrentState>(){}.getType();
            // Special features are a plain Boolean map rather than a Consents object, so lookups
            // go straight to the map.
            Map<String, Boolean> specialFeatures = ((CurrentState) gson.fromJson(currentState, currentStateType)).getSpecialFeatures();
            for (int id : specialFeaturesList) {
                if (specialFeatures.get(String.valueOf(id)) == null ||
                        !specialFeatures.get(String.valueOf(id))) {
                    isAllSpecialFeaturesConsented = false;
                    break;
                }
            }
        } catch (Exception e) {
            Timber.d("*** isAllSpecialFeaturesConsented: error while parsing JSON: %s",
                    e.getLocalizedMessage());
            return false;
        }

        return isAllSpecialFeaturesConsented;
    }

    /**
     * Each id becomes the string key looked up in CurrentState's special features map, so changing
     * a number changes which stored entry is checked; the same holds for the id enums below.
     */
    public enum TCFSpecialFeatures {

        UsePreciseGeolocationData(1),
        TechnicallyDeliverAdsOrContent(2);

        private final int specialFeatureID;
        TCFSpecialFeatures(int specialFeatureID) {
            this.specialFeatureID = specialFeatureID;
        }
        public int getSpecialFeatureID() {
            return specialFeatureID;
        }
    }


    public enum TCFPurposes {

        StoreAndOrAccessInformationOnADevice(1),
        SelectBasicAds(2),
        CreateAPersonalisedAdsProfile(3),
        SelectPersonalisedAds(4),
        MeasureContentPerformance(8),
        ApplyMarketResearchToGenerateAudienceInsights(9);

        private final int purposeID;
        TCFPurposes(int purposeID) {
            this.purposeID = purposeID;
        }
        public int getPurposeID() {
            return purposeID;
        }
    }


    /**
     * These ids are looked up in the nonTCFVendors section, which is numbered separately from
     * TCFVendors.
     */
    public enum NonTCFVendors {

        Google(3);

        private final int vendorID;
        NonTCFVendors(int vendorID) {
            this.vendorID = vendorID;
        }
        public int getVendorID() {
            return vendorID;
        }
    }


    public enum TCFVendors {

        Xandr(32),
        AudienceProjectAps(394),
        WelredorLimited(361),
        GoogleAdvertisingProducts(755);

        private final int vendorID;

        TCFVendors(int vendorID) {
            this.vendorID = vendorID;
        }

        public int getVendorID() {
            return vendorID;
        }

    }


    /**
     * App-specific entries: the page address read by the activity, the CurrentState JSON parsed by
     * the consent checks, and the raw message handed back to the page.
     */
    public enum TCFCustomKeys {

        URL("IABTCF_Custom_URL"),
        CurrentState("IABTCF_Custom_CurrentState"),
        CMPData("IABTCF_Custom_CMPData");

        private final String key;
        TCFCustomKeys(String key) {
            this.key = key;
        }
        public String getKey() {
            return key;
        }
    }

    /**
     * Preference names written by saveConsentToIABTCF. PublisherRestrictions is only a prefix, to
     * which each restriction key is appended.
     */
    public enum TCFKeys {

        NonTCFData("IABTCF_nontcfdata"),

        CmpSdkID("IABTCF_CmpSdkID"),
        CmpSdkVersion("IABTCF_CmpSdkVersion"),
        PolicyVersion("IABTCF_PolicyVersion"),
        GDPRApplies("IABTCF_gdprApplies"),
        PublisherCC("IABTCF_PublisherCC"),
        PurposeOneTreatment("IABTCF_PurposeOneTreatment"),
        UseNonStandardStacks("IABTCF_UseNonStandardStacks"),
        TCString("IABTCF_TCString"),

        VendorConsents("IABTCF_VendorConsents"),
        VendorLegitimateInterests("IABTCF_VendorLegitimateInterests"),

        PurposeConsents("IABTCF_PurposeConsents"),
        PurposeLegitimateInterests("IABTCF_PurposeLegitimateInterests"),

        SpecialFeaturesOptIns("IABTCF_SpecialFeaturesOptIns"),

        PublisherConsent("IABTCF_PublisherConsent"),
        PublisherLegitimateInterests("IABTCF_PublisherLegitimateInterests"),
        // Publisher custom purposes
        PublisherCustomPurposesConsents("IABTCF_PublisherCustomPurposesConsents"),
        PublisherCustomPurposesLegitimateInterests("IABTCF_PublisherCustomPurposesLegitimateInterests"),
        // Publisher restrictions
        PublisherRestrictions("IABTCF_PublisherRestrictions");

        private final String key;
        TCFKeys(String key) {
            this.key = key;
        }
        public String getKey() {
            return key;
        }
    }
}
