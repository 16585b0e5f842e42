/*
 * Holds a consent record shaped like the JSON sample above: a type tag, an encoded consent string,
 * a CurrentState with the consent maps, a list of NonTCFVendor entries, two version numbers and
 * InAppTCData. The field names, not the accessor names, match the sample keys (currentstate,
 * configversion), while getCurrentState and setCurrentState give currentstate a different
 * spelling. The class only stores values and checks nothing.
 */
package com.garrevik.android.alma.models;

import java.util.List;

/*
{
	"type": "cmpdata",
	"data": "CO-whabO-whabAIAAAENAwCAAAAAAAAA",
	"currentstate": {
		"purposes": {
			"1": true
		},
		"specialFeatures": {
			"1": false
		},
		"customPurposes": {},
		"nonTCFVendors": {},
		"whiteListVendors": {}
	},
	"configversion": 2,
	"tcstringversion": 2.0
}
*/
public class CMPData {

    /**
     * "cmpdata" in the sample.
     */
    private String type;

    /**
     * The encoded consent string, kept exactly as received.
     */
    private String data;

    private CurrentState currentstate;

    /**
     * Uses the key nontcfdata, a list separate from the nonTCFVendors map inside currentstate.
     */
    private List<NonTCFVendor> nontcfdata;

    private int configversion;

    private int tcstringversion;

    /**
     * Has no key in the sample, so it stays null unless it is set.
     */
    private InAppTCData inAppTCData;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public CurrentState getCurrentState() {
        return currentstate;
    }

    public void setCurrentState(CurrentState currentstate) {
        this.currentstate = currentstate;
    }

    public List<NonTCFVendor> getNontcfdata() {
        return nontcfdata;
    }

    public void setNontcfdata(List<NonTCFVendor> nontcfdata) {
        this.nontcfdata = nontcfdata;
    }

    public int getConfigversion() {
        return configversion;
    }

    public void setConfigversion(int configversion) {
        this.configversion = configversion;
    }

    public int getTcstringversion() {
        return tcstringversion;
    }

    public void setTcstringversion(int tcstringversion) {
        this.tcstringversion = tcstringversion;
    }

    public InAppTCData getInAppTCData() {
        return inAppTCData;
    }

    public void setInAppTCData(InAppTCData inAppTCData) {
        this.inAppTCData = inAppTCData;
    }

}
