package com.bradero.ghsdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The "HttpResponse" class is used to hold data for an HTTP response.
 */
class HttpResponse {
    private int _status;
    private int _statusCode;
    private String _headersStr;
    private byte[] _body;

    /**
     * Constructor.
     *
     * @param status The status.
     * @param statusCode The status code.
     * @param headers The headers. Entries with a null key are skipped, and each value list is
     *                joined with ",".
     * @param body The body.
     */
    HttpResponse(Types.HTTPResponseStatus status, int statusCode, Map<String, List<String>> headers,
        byte[] body) {
        _status = status.toInt();
        _statusCode = statusCode;
        _headersStr = "{}";
        _body = body;
        if (headers != null) {
            Map<String, String> headerMap = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey() != null) {
                    headerMap.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
                }
            }
            try {
                JSONObject jsonHeaders = new JSONObject(headerMap);
                _headersStr = jsonHeaders.toString();
            } catch (Exception e) {
                Logger.error("http-response", e);
            }
        }
    }
}
