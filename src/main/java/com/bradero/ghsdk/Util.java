/*
 * Static helpers used across the SDK: device, locale and app information, Base64 and stream
 * decoding, blocking HTTP requests, opening URLs or the GH app, and checking another package's
 * signing certificate by its SHA-256 hash. Most helpers read the activity stored by
 * setMainActivity and return an empty string, false or null when none has been set, so that setter
 * must run before them. sendHttpRequest, readConnectionData and readStreamData form one chain: the
 * request is sent, the body is read from the normal or error stream, and the result is wrapped in
 * an HttpResponse. validatePackageSignature produces its comparison strings with sha256HashString.
 */
package com.bradero.ghsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;

public class Util {
    /**
     * Package name that checkIsGHApp compares against and that openGHApp asks the package manager
     * to launch.
     */
    public static final String GH_APP_ID = "com.bradero.gca";

    private static final String _tag = "util-java";

    /**
     * Shared by most getters below; while it is null they return "" or false instead of throwing.
     */
    private static Activity _mainActivity = null;
    private static boolean _isGHApp = false;
    /**
     * Incremented under _httpRequestGlobalCountMutex so that concurrent requests get distinct
     * numbers in their log tags.
     */
    private static long _httpRequestGlobalCount = 0;

    private static final Object _httpRequestGlobalCountMutex = new Object();

    private static Context _contentProviderContext = null;

    public static void setMainActivity(Activity mainActivity) {
        _mainActivity = mainActivity;
    }

    public static Activity getMainActivity() {
        return _mainActivity;
    }

    public static void setContentProviderContext(Context contentProviderContext) { _contentProviderContext = contentProviderContext; }

    public static Context getContentProviderContext() { return _contentProviderContext; }

    /**
     * Must be called before isGHApp can report true; until then the flag keeps its default false.
     */
    public static void checkIsGHApp(Context context) {
        _isGHApp = context.getPackageName().equals(GH_APP_ID);
        if(_isGHApp) {
            EarlyLogger.debug(_tag, "checkIsGHApp: this app is the GH app");
        }
    }

    public static boolean isGHApp() {
        return _isGHApp;
    }

    /**
     * Returns true only when a launch intent for GH_APP_ID exists and startActivity does not
     * throw. It returns false when there is no main activity, when the package has no launchable
     * activity or is not installed, or when starting it fails.
     */
    public static boolean openGHApp() {
        if(_mainActivity == null) {
            return false;
        }

        // FLAG_ACTIVITY_NEW_TASK is added below so that the target app starts in its own task
        // rather than on top of this app's stack.
        Intent launchIntent = _mainActivity.getPackageManager().getLaunchIntentForPackage(GH_APP_ID);
        if(launchIntent != null) {
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                _mainActivity.startActivity(launchIntent);

                return true;
            } catch (Exception e) {
                Logger.error(_tag, "openGHApp: exception caught");
                Logger.error(_tag, e);
            }
        }

        return false;
    }

    /**
     * Lower-cased codes from the default locale, for example "en" here and "us" from
     * getCurrentCountryCode; a locale without a country gives "".
     */
    public static String getCurrentLanguageCode() {
        return Locale.getDefault().getLanguage().toLowerCase();
    }

    public static String getCurrentCountryCode() {
        return Locale.getDefault().getCountry().toLowerCase();
    }

    /**
     * Currency.getInstance throws IllegalArgumentException when the default locale has no
     * supported country, for example a language-only locale.
     */
    public static String getCurrentCurrency() {
        return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
    }

    public static String getPlatform() {
        return Platform.getPlatform();
    }

    public static String getAppId() {
        String packageId = "";

        if(_mainActivity != null) {
            packageId = _mainActivity.getApplicationContext().getPackageName();
        }

        return packageId;
    }

    public static String getAdId() { return Platform.getAdId(); }

    public static String getAppSetId() {
        return Platform.getAppSetId();
    }

    public static String getDeviceId() {
        String deviceId = "";

        if(_mainActivity != null) {
            // ANDROID_ID comes from the secure settings through the activity's content resolver;
            // "" is returned when no activity is set.
            deviceId = Settings.Secure.getString(_mainActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        return deviceId;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getOsVersion() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    public static String getApiLevel() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * pInfo.versionName is returned as is and may be null; a missing package or missing activity
     * leaves "".
     */
    public static String getAppVersion() {
        String versionName = "";

        try {
            if(_mainActivity != null) {
                PackageInfo pInfo = _mainActivity.getApplicationContext().getPackageManager()
                        .getPackageInfo(_mainActivity.getApplicationContext().getPackageName(), 0);
                if (pInfo != null) {
                    versionName = pInfo.versionName;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }

    /**
     * Returns the integer versionCode as decimal text, for example 42 gives "42", or "" under the
     * same conditions as getAppVersion.
     */
    public static String getAppBuildNumber() {
        String buildNumber = "";

        try {
            if(_mainActivity != null) {
                PackageInfo pInfo = _mainActivity.getApplicationContext().getPackageManager()
                        .getPackageInfo(_mainActivity.getApplicationContext().getPackageName(), 0);
                if (pInfo != null) {
                    buildNumber = String.valueOf(pInfo.versionCode);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return buildNumber;
    }

    /**
     * The 64 Base64 symbols plus the padding '='; used only to reject input before decoding.
     */
    private static final String _base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    /**
     * Any character outside _base64Alphabet, including newlines and spaces, ends the call with "".
     * Bytes that are not valid UTF-8 make the strict decoder throw, and so does null input; both
     * are caught and also give "". Example: "aGk=" decodes to the bytes 0x68 0x69, which gives
     * "hi".
     */
    public static String decodeBase64(String encodedData) {
        String decodedText = "";

        try {
            for(int i = 0; i < encodedData.length(); ++i) {
                char c = encodedData.charAt(i);

                if(_base64Alphabet.indexOf(c) == -1) {
                    Logger.error(_tag, "decodeBase64: invalid character '" + c + "' character found at position " + i);
                    return decodedText;
                }
            }

            byte[] bytes = Base64.decode(encodedData, Base64.DEFAULT);

            Charset utf8charset = Charset.forName("UTF-8");

            CharsetDecoder decoder = utf8charset.newDecoder();

            decodedText = decoder.decode(ByteBuffer.wrap(bytes)).toString();
        } catch (Exception e) {
            Logger.error(_tag, "decodeBase64: exception caught");
            Logger.error(_tag, e);
        }

        return decodedText;
    }

    public static String getBradeRoSdkVersion() {
        return "6.2.6";
    }

    /**
     * The "\A" delimiter matches only at the start of input, so next() returns the whole stream as
     * one token; an empty stream yields "". Closing the Scanner also closes the stream.
     */
    public static String convertStreamToString(java.io.InputStream is) {
        java.util.Scanner s = new java.util.Scanner(is);
        s.useDelimiter("\\A");
        String str = s.hasNext() ? s.next() : "";
        s.close();

        return str;
    }

    /**
     * Blocking call. timeout is in milliseconds and is applied to both connecting and reading.
     * headers must not be null because it is iterated. Any HTTP status, including 4xx and 5xx,
     * comes back as Completed with its code. A socket timeout gives Timeout, and other failures
     * give Error; both of these have status 0 and null headers and body.
     */
    public static HttpResponse sendHttpRequest(int methodInt, String url, Map<String,String> headers,
                                               String body, long timeout) {
        long requestCount;

        synchronized (_httpRequestGlobalCountMutex) {
            // Post-increment, so the first request is tagged 0, the next 1, and so on.
            requestCount = _httpRequestGlobalCount++;
        }

        Types.HTTPMethod method = Types.HTTPMethod.fromInt(methodInt);
        String tag = "sendHttpRequest(" + requestCount + "," + method + ")";

        try {
            URL urlObj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
            connection.setConnectTimeout((int) timeout);
            connection.setReadTimeout((int) timeout);

            for(Map.Entry<String,String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // Only Post and Put set doOutput and write a body. Head sets its method and then falls
            // through into the Get case for logging. Any other method leaves the connection's
            // default GET.
            switch(method) {
                case Post:
                case Put: {
                    Logger.debug(_tag, tag + ": sending request: url=" + urlObj + ", body=" + body);

                    connection.setDoOutput(true);
                    connection.setRequestMethod(method.toString());
                    connection.connect();

                    OutputStream outputStream = connection.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(outputStream);

                    // writeBytes sends only the low eight bits of each char, so the body goes out
                    // as one byte per character.
                    dos.writeBytes(body);

                    dos.flush();
                    dos.close();
                    break;
                }
                case Head: {
                    connection.setRequestMethod("HEAD");
                }
                case Get: {
                    Logger.debug(_tag, tag + ": sending request: url=" + urlObj);
                    break;
                }
                default: {
                    break;
                }
            }

            // For GET and HEAD this call is what actually sends the request and waits for the
            // status line.
            int statusCode = connection.getResponseCode();
            String msg = tag + ": request succeeded: statusCode=" + statusCode + ", body=";

            // Reads the body from the error stream when the status makes getInputStream throw, so
            // error responses still carry their body.
            byte[] responseBody = readConnectionData(connection);

            if(responseBody != null) {
                String rspContentType = connection.getContentType();

                // Text and JSON bodies are logged as UTF-8. Everything else, including responses
                // with no content type, goes through Logger.binaryToString.
                if(rspContentType != null && (rspContentType.contains("text") || rspContentType.contains("json"))) {
                    Logger.debug(_tag, msg + new String(responseBody, "UTF-8"));
                } else {
                    Logger.debug(_tag, msg + Logger.binaryToString(responseBody));
                }
            } else {
                Logger.debug(_tag, msg);
            }

            return new HttpResponse(Types.HTTPResponseStatus.Completed, statusCode, connection.getHeaderFields(), responseBody);
        } catch (java.net.SocketTimeoutException e) {
            Logger.error(_tag, tag + ": request failed with timeout error: " + e.getMessage());

            return new HttpResponse(Types.HTTPResponseStatus.Timeout, 0, null, null);
        } catch (Exception e) {
            Logger.error(_tag, tag + ": request failed with error '" + e.getMessage() + "'");

            return new HttpResponse(Types.HTTPResponseStatus.Error, 0, null, null);
        }
    }

    /**
     * Copies the stream in 16 KB chunks until read returns -1, for example 40000 bytes take three
     * reads of 16384, 16384 and 7232. Any exception, including a null stream, gives null. The
     * stream is left open.
     */
    public static byte[] readStreamData(InputStream inp) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int nRead;
            while ((nRead = inp.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, nRead);
            }
            out.flush();
            return out.toByteArray();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * getInputStream throws for HTTP error statuses, and only then is the error stream tried.
     * getErrorStream can be null, which readStreamData turns into a null result. A null from the
     * first read does not trigger the fallback, because readStreamData catches its own errors.
     */
    public static byte[] readConnectionData(HttpURLConnection connection) {
        byte[] responseData = null;

        try {
            responseData = readStreamData(connection.getInputStream());
        } catch(Exception e1) {
            try {
                responseData = readStreamData(connection.getErrorStream());
            } catch(Exception e2) {
            }
        }

        return responseData;
    }

    /**
     * Hands the URI to whichever app handles ACTION_VIEW. It returns false when there is no main
     * activity or when startActivity throws, for example because no app can handle the URI.
     */
    public static boolean openUrl(String url) {
        if(_mainActivity == null) {
            return false;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            _mainActivity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error(_tag, e);
            return false;
        }
    }

    public static void showAppInStore(String appId) {
        Platform.showAppInStore(appId);
    }

    /**
     * expectedSha256HashCode must use the colon-separated hex format of sha256HashString, compared
     * case-insensitively. Returns false with no main activity or when the package is not installed.
     */
    public static boolean validatePackageSignature(String appId, String expectedSha256HashCode) {
        if(_mainActivity == null) {
            return false;
        }

        try {
            Context context = _mainActivity.getApplicationContext();
            // From API 28 the signing history is compared, so a package whose key was rotated
            // matches either a past or its current certificate. Older APIs use the GET_SIGNATURES
            // list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appId,
                        PackageManager.GET_SIGNING_CERTIFICATES);

                SigningInfo signingInfo = packageInfo.signingInfo;
                if (signingInfo != null) {
                    final Signature[] signatures;

                    // Check against every certificate in the signing history
                    signatures = signingInfo.getSigningCertificateHistory();

                    if (signatures == null) {
                        return false;
                    }

                    for (Signature signature : signatures) {
                        String currentSig = sha256HashString(signature.toByteArray());

                        if(expectedSha256HashCode.equalsIgnoreCase(currentSig)) {
                            return true;
                        }
                    }
                }
            } else {
                @SuppressLint("PackageManagerGetSignatures")
                final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appId,
                        PackageManager.GET_SIGNATURES);
                final Signature[] signatures;

                // Only the first signature is checked
                signatures = packageInfo.signatures;

                if (signatures != null && signatures.length > 0) {
                    String currentSig = sha256HashString(signatures[0].toByteArray());

                    return expectedSha256HashCode.equalsIgnoreCase(currentSig);
                }
            }

            // Reached when signingInfo is null, when no certificate matches, or on older APIs when
            // the package reports no signatures.
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Output is upper-case hex octets joined by colons: 32 digest bytes give 64 hex digits and 31
     * colons, 95 characters in all, for example a digest that starts with 0x0A 0xFF starts
     * "0A:FF:". Returns null only if SHA-256 is unavailable.
     */
    public static String sha256HashString(byte[] sig) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(sig);
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();

            for (int i = 0; i < digest.length; i++) {
                // Create Hex String
                String hex = Integer.toHexString(0xFF & digest[i]);

                // toHexString drops the leading zero, so 0x0A becomes "a"; padding restores two
                // digits before upper-casing, giving "0A".
                if (hex.length() == 1)
                    hexString.append('0');

                hexString.append(hex.toUpperCase());

                // Add ":" between each octet except at the end
                if (i < digest.length - 1)
                    hexString.append(':');
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }
}
