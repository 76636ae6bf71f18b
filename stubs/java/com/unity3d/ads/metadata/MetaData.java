// Stand-in for Unity Ads' MetaData (an ad SDK, not served): set keeps each value and commit makes
// them the committed ones, which a run reads back through getCommitted.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> _committed = new HashMap<>();
    private final Map<String, Object> _values = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        _values.put(key, value);
    }

    public void commit() {
        synchronized (_committed) {
            _committed.putAll(_values);
        }
    }

    public static Object getCommitted(String key) {
        synchronized (_committed) {
            return _committed.get(key);
        }
    }
}
