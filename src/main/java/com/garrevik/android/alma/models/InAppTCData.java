package com.garrevik.android.alma.models;

import java.util.HashMap;
import java.util.Map;

/*
 "cmpId": 0, // int
 "cmpVersion": 0, // int
 "gdprApplies": true, // bool
 "tcfPolicyVersion": 0, // int
 "eventStatus": "", // string enum
 "cmpStatus": "", // string enum
 "tcString": "", // string
 "isServiceSpecific": true, // bool
 "useNonStandardStacks": true, // bool
 "purposeOneTreatment": true, // bool
 "publisherCC": "", // string
 "purpose": {
 "consents": "", // BitSet encoded to URL-safe Base64, represented as a string
 "legitimateInterests": "", // BitSet encoded to URL-safe Base64, represented as a string
 },
 "vendor": {
 "consents": "", // BitSet encoded to URL-safe Base64, represented as a string
 "legitimateInterests": "", // BitSet encoded to URL-safe Base64, represented as a string
 },
 "specialFeatureOptins": "", // BitSet encoded to URL-safe Base64, represented as a string
 "publisher": {
 "consents": "", // BitSet encoded to URL-safe Base64, represented as a string
 "legitimateInterests": "", // BitSet encoded to URL-safe Base64, represented as a string
 "customPurpose": {
 "consents": "", // BitSet encoded to URL-safe Base64, represented as a string
 "legitimateInterests": "", // BitSet encoded to URL-safe Base64, represented as a string
 },
 "restrictions": { // object
 "1": 0, // int: a [purpose ID] mapped to a [vendor ID] and a "restriction"
 }
 }
 */
public class InAppTCData {

    /**
     * Mirrors the in-app TC data fields listed above; primitive fields default to 0 or false when
     * a key is missing, so an absent value cannot be told apart from a real zero or false. A
     * missing nested object stays an empty one, whose strings are null.
     */
    private int cmpId;

    private int cmpVersion;

    private boolean gdprApplies;

    private int tcfPolicyVersion;

    /**
     * Status strings are kept raw and never checked against the allowed enum values.
     */
    private String eventStatus;

    private String cmpStatus;

    private String tcString;

    /**
     * The field keeps the is prefix, so the setter name drops it while the JSON key still matches
     * the field.
     */
    private boolean isServiceSpecific;

    private boolean useNonStandardStacks;

    private boolean purposeOneTreatment;

    private String publisherCC;

    private Purpose purpose = new Purpose();

    private Vendor vendor = new Vendor();

    /**
     * Like the consent fields, this is an encoded bit set kept as a string and never decoded here.
     */
    private String specialFeatureOptins;

    private Publisher publisher = new Publisher();

    public int getCmpId() {
        return cmpId;
    }

    public void setCmpId(int cmpId) {
        this.cmpId = cmpId;
    }

    public int getCmpVersion() {
        return cmpVersion;
    }

    public void setCmpVersion(int cmpVersion) {
        this.cmpVersion = cmpVersion;
    }

    public boolean isGdprApplies() {
        return gdprApplies;
    }

    public void setGdprApplies(boolean gdprApplies) {
        this.gdprApplies = gdprApplies;
    }

    public int getTcfPolicyVersion() {
        return tcfPolicyVersion;
    }

    public void setTcfPolicyVersion(int tcfPolicyVersion) {
        this.tcfPolicyVersion = tcfPolicyVersion;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    public String getCmpStatus() {
        return cmpStatus;
    }

    public void setCmpStatus(String cmpStatus) {
        this.cmpStatus = cmpStatus;
    }

    public String getTcString() {
        return tcString;
    }

    public void setTcString(String tcString) {
        this.tcString = tcString;
    }

    public boolean isServiceSpecific() {
        return isServiceSpecific;
    }

    public void setServiceSpecific(boolean serviceSpecific) {
        isServiceSpecific = serviceSpecific;
    }

    public boolean isUseNonStandardStacks() {
        return useNonStandardStacks;
    }

    public void setUseNonStandardStacks(boolean useNonStandardStacks) {
        this.useNonStandardStacks = useNonStandardStacks;
    }

    public boolean isPurposeOneTreatment() {
        return purposeOneTreatment;
    }

    public void setPurposeOneTreatment(boolean purposeOneTreatment) {
        this.purposeOneTreatment = purposeOneTreatment;
    }

    public String getPublisherCC() {
        return publisherCC;
    }

    public void setPublisherCC(String publisherCC) {
        this.publisherCC = publisherCC;
    }

    public Purpose getPurpose() {
        return purpose;
    }

    public void setPurpose(Purpose purpose) {
        this.purpose = purpose;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
    }

    public String getSpecialFeatureOptins() {
        return specialFeatureOptins;
    }

    public void setSpecialFeatureOptins(String specialFeatureOptins) {
        this.specialFeatureOptins = specialFeatureOptins;
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    /**
     * Pairs the encoded consent and legitimate interest strings; also reused as the publisher's
     * customPurpose.
     */
    public static class Purpose {

        private String consents;

        private String legitimateInterests;

        public String getConsents() {
            return consents;
        }

        public void setConsents(String consents) {
            this.consents = consents;
        }

        public String getLegitimateInterests() {
            return legitimateInterests;
        }

        public void setLegitimateInterests(String legitimateInterests) {
            this.legitimateInterests = legitimateInterests;
        }

    }

    /**
     * Same shape as Purpose, kept separate to match the vendor block.
     */
    public static class Vendor {

        private String consents;

        private String legitimateInterests;

        public String getConsents() {
            return consents;
        }

        public void setConsents(String consents) {
            this.consents = consents;
        }

        public String getLegitimateInterests() {
            return legitimateInterests;
        }

        public void setLegitimateInterests(String legitimateInterests) {
            this.legitimateInterests = legitimateInterests;
        }

    }

    public static class Publisher {

        private String consents;

        private String legitimateInterests;

        private Purpose customPurpose = new Purpose();

        /**
         * The sample shows int values under restrictions, but they are held here as strings keyed
         * by purpose id.
         */
        private Map<String, String> restrictions = new HashMap<>();

        public String getConsents() {
            return consents;
        }

        public void setConsents(String consents) {
            this.consents = consents;
        }

        public String getLegitimateInterests() {
            return legitimateInterests;
        }

        public void setLegitimateInterests(String legitimateInterests) {
            this.legitimateInterests = legitimateInterests;
        }

        public Purpose getCustomPurpose() {
            return customPurpose;
        }

        public void setCustomPurpose(Purpose customPurpose) {
            this.customPurpose = customPurpose;
        }

        public Map<String, String> getRestrictions() {
            return restrictions;
        }

        public void setRestrictions(Map<String, String> restrictions) {
            this.restrictions = restrictions;
        }

    }

}
