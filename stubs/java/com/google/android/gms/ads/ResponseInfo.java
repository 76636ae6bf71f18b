// Stand-in for Google Mobile Ads (an ad service, not served here): what answered a load: the ad unit's
// mediation group.
package com.google.android.gms.ads;

import android.os.Bundle;

public class ResponseInfo {
    private final Bundle _responseExtras = new Bundle();

    ResponseInfo(String adUnitId) {
        _responseExtras.putString("mediation_group_name", "group of " + adUnitId);
    }

    public Bundle getResponseExtras() {
        return _responseExtras;
    }
}
