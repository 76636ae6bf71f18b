package com.bradero.ghsdk.reflection.admob;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.reflection.Refl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * A proxy implementation of the {@code com.google.android.gms.ads.initialization.OnInitializationCompleteListener} interface.<br>
 * <br>
 * Instances of this class are used to initialise the AdMob SDK.
 */
public class OnInitializationCompleteListenerImpl implements InvocationHandler {

    private static final String _tag = "on-initialization-complete-listener-impl";

    private final IAdMobListener _listener;

    public OnInitializationCompleteListenerImpl(IAdMobListener listener) {

        _listener = listener;
    }

    /**
     * Every call on the proxy lands here. Only onInitializationComplete is handled; it is a void
     * method, so the null it returns is what the proxy yields.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        final String method_name = method.getName();
        Logger.debug(_tag, "invoke: " + "dispatching " + method_name);
        if (method_name.equals("onInitializationComplete"))
            return invokeOnInitializationComplete(args);

        // Call inherited methods of the proxy itself from java.lang.Object.
        return Refl.invokeObjectMethod(proxy, method, args);
    }

    /**
     * Handles {@code onInitializationComplete}: checks that the argument is a {@code com.google.android.gms.ads.initialization.InitializationStatus}, builds a JSON string with the AdMob version, and calls {@code IAdMobListener#onInitialized(String)} with that string.<br>
     * <br>
     * If an exception is caught, {@code IAdMobListener#onInitialized(String)} is called with a JSON string holding the error message.
     */
    private Object invokeOnInitializationComplete(Object[] args) {

        Logger.debug(_tag, "invokeOnInitializationComplete: " + "called");
        try {
            final Class<?> intfInitializationStatus = Refl.getClass("com.google.android.gms.ads.initialization.InitializationStatus");
            // If this check fails, the listener is not called at all. Only the exception path
            // below reports an error to it.
            if (args != null && args.length == 1 && intfInitializationStatus.isInstance(args[0])) {
                final String admob_version = getAdMobVersion();
                final String json = "{\"admob_version\": \"" + admob_version + "\"}";
                // If onInitialized itself throws, the catch below calls it a second time, this
                // time with the error JSON.
                _listener.onInitialized(json);
            } else {
                Logger.error(_tag, "invokeOnInitializationComplete: " + "unexpected arguments");
            }
        } catch (Exception e) {
            Logger.error(_tag, "invokeOnInitializationComplete: " + "exception caught");
            Refl.LogException(e);
            // The message is inserted as is. A null message gives {"error":"null"}.
            _listener.onInitialized("{\"error\":\"" + e.getMessage() + "\"}");
        }
        return null;
    }

    /**
     * Never throws: every failure ends in "(unknown)". getVersion is tried first and may be absent
     * or return null. getVersionString is the fallback, and a failed lookup or call there is
     * caught.
     */
    private static String getAdMobVersion() {

        try {
            final Class<?> clsMobileAds = Refl.getClass("com.google.android.gms.ads.MobileAds");
            final Method mGetVersion = Refl.tryGetMethod(clsMobileAds, "getVersion");
            if (mGetVersion != null) {
                // A static method, so the receiver is null.
                final Object version = mGetVersion.invoke(null);
                if (version != null)
                    return version.toString();
            }
            final Method mGetVersionString = Refl.getMethod(clsMobileAds, "getVersionString");
            final Object version = mGetVersionString.invoke(null);
            // instanceof also rejects a null return.
            if (version instanceof String)
                return (String) version;

            Logger.warn(_tag, "getAdMobVersion: " + "could not get AdMob version");
            return "(unknown)";
        } catch (Exception e) {
            Logger.error(_tag, "getAdMobVersion: " + "exception caught");
            Refl.LogException(e);
            return "(unknown)";
        }
    }
}
