// Stand-in for Google Mobile Ads (an ad service, not served here): the request configuration, which
// holds the test device ids.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class RequestConfiguration {
    private final List<String> _testDeviceIds;

    private RequestConfiguration(List<String> testDeviceIds) {
        _testDeviceIds = testDeviceIds;
    }

    public List<String> getTestDeviceIds() {
        return _testDeviceIds;
    }

    public static class Builder {
        private List<String> _testDeviceIds = new ArrayList<>();

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            _testDeviceIds = new ArrayList<>(testDeviceIds);
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(_testDeviceIds);
        }
    }
}
