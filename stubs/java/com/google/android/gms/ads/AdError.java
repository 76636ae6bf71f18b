// Stand-in for Google Mobile Ads (an ad service, not served here): an error with its code and message.
package com.google.android.gms.ads;

public class AdError {
    private final int _code;
    private final String _message;

    public AdError(int code, String message) {
        _code = code;
        _message = message;
    }

    public int getCode() {
        return _code;
    }

    public String getMessage() {
        return _message;
    }

    @Override
    public String toString() {
        return "{\"Code\": " + _code + ", \"Message\": \"" + _message + "\"}";
    }
}
