package com.bradero.ghsdk;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AppsFlyer
{
    private static final String _className = "com.appsflyer.AppsFlyerLib";
    private static final String _tag = "appsflyer";

    /**
     * Retrieve the AppsFlyer SDK version through reflection, because the app can be released without the AppsFlyer SDK.
     *
     * @return apps flyer sdk version or empty string if appsflyer sdk is not existing.
     */
    public static String getSdkVersion(){
        try {
            Class<?> AppsFlyerLib = Class.forName(_className);

            Method getInstance = AppsFlyerLib.getMethod("getInstance");
            Object appsFlyer = getInstance.invoke(null);
            Method getSdkVersion = AppsFlyerLib.getMethod("getSdkVersion");
            String afVersion = (String)getSdkVersion.invoke(appsFlyer);
            Pattern pattern = Pattern.compile("\\d+(\\.\\d+)+", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(afVersion);
            if (matcher.find()) {
                return matcher.group();
            }
        } catch (Exception ex) {
            Logger.error(_tag, ex);
        }

        return "";
    }
}
