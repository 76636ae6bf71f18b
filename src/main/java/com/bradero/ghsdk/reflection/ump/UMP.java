/*
 * Drives the User Messaging Platform consent SDK entirely through reflection, looking up its
 * classes and methods by name at run time. A caller first runs updateConsentInfo, which loads the
 * class references, requests fresh consent information and records the consent status;
 * startConsentFlow then loads and shows the consent form if one is required, and after that the
 * privacy-options methods work. The shared instance keeps the flags _consentInfoAvailable and
 * _inited that enforce this order, along with the activity and the consent information object that
 * later calls reuse. SDK callbacks arrive through dynamic proxies backed by UMPIntfImpl, and
 * outcomes are reported to a Types.IListener as a ResultCode.
 */
package com.bradero.ghsdk.reflection.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.Types;
import com.bradero.ghsdk.Util;
import com.bradero.ghsdk.reflection.Refl;
import com.bradero.ghsdk.reflection.ReflException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UMP {
  private static final String _tag = "ump";
  /**
   * Lazily created by instance(); every static entry point at the end of the class goes through
   * it, so they all share one set of state.
   */
  private static UMP _instance;
  /**
   * Set only inside the consent-info callback after a successful update; it stays at its previous
   * value on failure and becomes UNKNOWN if the reported status cannot be read.
   */
  private ConsentStatus _consentStatus;
  /**
   * Set once startConsentFlow passes its checks and never cleared, so any later startConsentFlow
   * call is rejected.
   */
  private boolean _inited;
  /**
   * Set true when the update request reports back or throws, whatever the outcome; it gates
   * startConsentFlow and willShowConsentDialog, and it makes further updateConsentInfo calls
   * return at once.
   */
  private boolean _consentInfoAvailable;
  /**
   * Replaced by both updateConsentInfo and startConsentFlow; used as the argument to SDK calls and
   * as the context for reading shared preferences.
   */
  private Activity _activity;
  /**
   * These class references are filled by _setupReflection and stay null until updateConsentInfo
   * runs, so the methods that use them depend on the ordering flags.
   */
  Class<?> _clsUMP;
  private Class<?> _intfConsentInfo;
  private Class<?> _intfOnConsentInfoUpdateSuccessListener;
  private Class<?> _intfOnConsentInfoUpdateFailureListener;
  Class<?> _intfOnConsentFormDismissedListener;
  /**
   * ConsentInformation object returned by the SDK; it is the receiver for
   * requestConsentInfoUpdate, getConsentStatus and getPrivacyOptionsRequirementStatus.
   */
  private Object _consentInfo;

  /**
   * Declaration order matters: the integer from getConsentStatus indexes values(), so 0 gives
   * UNKNOWN, 1 NOT_REQUIRED, 2 REQUIRED and 3 OBTAINED.
   */
  private enum ConsentStatus {
    UNKNOWN,
    NOT_REQUIRED,
    REQUIRED,
    OBTAINED
  }

  /**
   * Synchronized so that concurrent first calls still create a single instance.
   */
  public static synchronized UMP instance() {
    if (_instance == null) {
      _instance = new UMP();
    }

    return _instance;
  }

  public UMP() {
    _consentStatus = ConsentStatus.UNKNOWN;
    _inited = false;
    _consentInfoAvailable = false;
    _activity = null;
    _consentInfo = null;
  }

  /**
   * Rejects with ResultCode.Unknown, changing no state, when consent info has not been fetched,
   * when a flow has already started, or when the stored status is UNKNOWN (for example after a
   * failed update); otherwise it stores the activity, marks the flow started and hands off to the
   * form loader, which reports through the listener.
   */
  public void startConsentFlow(Types.IListener listener, Activity activity) {
    if (!_consentInfoAvailable) {
      Logger.error(_tag, "startConsentFlow: consent info not available. Call 'updateConsentInfo()' first");
      _invokeOnCompleted(listener, Types.ResultCode.Unknown);
      return;
    }

    if (_inited) {
      Logger.error(_tag, "startConsentFlow: already initialized");
      _invokeOnCompleted(listener, Types.ResultCode.Unknown);
      return;
    }

    if (_consentInfoAvailable && _consentStatus == ConsentStatus.UNKNOWN) {
      Logger.error(_tag, "startConsentFlow: consent status is UNKNOWN");
      _invokeOnCompleted(listener, Types.ResultCode.Unknown);
      return;
    }

    _activity = activity;

    // Set before the form is requested, so a later call is refused even if this form fails to
    // load.
    _inited = true;
    _loadAndShowConsentFormIfRequired(listener);
  }

  /**
   * Returns false before startConsentFlow or when any reflection step fails; otherwise it compares
   * the SDK's requirement status with the REQUIRED constant of PrivacyOptionsRequirementStatus.
   */
  public boolean isPrivacyOptionsFormRequired() {
    if (!_inited) {
      Logger.error(_tag, "isPrivacyOptionsFormRequired: must be called after 'startConsentFlow()'");
      return false;
    }

    try {
      // call ConsentInformation.getPrivacyOptionsRequirementStatus
      Method mGetPrivacyOptionsRequirementStatus = Refl.getMethod(_intfConsentInfo,
          "getPrivacyOptionsRequirementStatus");
      Object priOptReqStatus = mGetPrivacyOptionsRequirementStatus.invoke(_consentInfo);
      Logger.debug(_tag, "isPrivacyOptionsFormRequired: privacyOptionsRequirementStatus = " + priOptReqStatus);

      // check if privacyOptionsRequirementStatus is equal to PrivacyOptionsRequirementStatus.REQUIRED
      return priOptReqStatus.equals(Refl.getClass(
          "com.google.android.ump.ConsentInformation$PrivacyOptionsRequirementStatus").getField("REQUIRED").get(null));
    }
    catch (Exception e) {
      Logger.error(_tag, "isPrivacyOptionsFormRequired: exception caught");
      Refl.LogException(e);
      return false;
    }
  }

  /**
   * Requires startConsentFlow first because it uses the stored activity and class references;
   * UMPIntfImpl turns the dismissal callback, with or without a form error, into a ResultCode for
   * the listener.
   */
  public void showPrivacyOptionsForm(Types.IListener listener) {
    if (!_inited) {
      Logger.error(_tag, "showPrivacyOptionsForm: must be called after 'startConsentFlow()'");
      _invokeOnCompleted(listener, Types.ResultCode.Unknown);
      return;
    }

    try {
      Method mShowPrivacyOptionsForm = Refl.getMethod(_clsUMP, "showPrivacyOptionsForm", Activity.class,
          _intfOnConsentFormDismissedListener);

      Object proxy = Proxy.newProxyInstance(_intfOnConsentFormDismissedListener.getClassLoader(),
          new Class[] { _intfOnConsentFormDismissedListener }, new UMPIntfImpl(
              resultCode -> _invokeOnCompleted(listener, resultCode)));

      // This is a static SDK method, so the receiver is null; anything thrown here, including
      // InvocationTargetException, is reported as Unknown.
      mShowPrivacyOptionsForm.invoke(null, _activity, proxy);
    }
    catch (Exception e) {
      Logger.error(_tag, "showPrivacyOptionsForm: exception caught");
      Refl.LogException(e);
      _invokeOnCompleted(listener, Types.ResultCode.Unknown);
    }
  }

  public JSONObject getJSONConsentData() {
    Map<String, Object> tcfDict = new HashMap<>();
    // Reads preferences through the activity stored by updateConsentInfo or startConsentFlow, or the
    // main activity before either. Only keys prefixed "IABTCF_" are copied, and with none present
    // the result is an empty JSON object.
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
        _activity != null ? _activity : Util.getMainActivity());
    // Values keep their stored types, such as strings, ints or booleans, and go into the JSON
    // object unchanged.
    Map<String, ?> all = sharedPrefs.getAll();
    for (Map.Entry<String, ?> entry : all.entrySet()) {
      String key = entry.getKey();
      if (key.startsWith("IABTCF_")) {
        tcfDict.put(key, entry.getValue());
      }
    }
    return new JSONObject(tcfDict);
  }

  /**
   * Serializes the same map to text, so with no IABTCF_ keys the result is "{}".
   */
  public String getConsentData() {
    return getJSONConsentData().toString();
  }

  /**
   * True only when the last successful update reported REQUIRED; NOT_REQUIRED, OBTAINED and
   * UNKNOWN all give false.
   */
  public boolean willShowConsentDialog() {
    if (!_consentInfoAvailable) {
      Logger.error(_tag, "willShowConsentDialog: consent info not yet available. Call 'updateConsentInfo()' first");
      return false;
    }

    return _consentStatus == ConsentStatus.REQUIRED;
  }

  /**
   * Loads class references, builds request parameters with tagForUnderAgeOfConsent false, obtains
   * ConsentInformation and asks the SDK for an update. The result arrives later through the proxy,
   * while setup failures are reported at once as Unknown. Once info is available, later calls
   * report Success immediately and send no new request.
   */
  public void updateConsentInfo(Types.IListener listener, Activity activity) {
    if (_consentInfoAvailable) {
      Logger.error(_tag, "updateConsentInfo: already available");
      _invokeOnCompleted(listener, Types.ResultCode.Success);
      return;
    }

    _activity = activity;

    try {
      // reflection references
      _setupReflection();

      // create the consent request params
      Object consentReqParams = _getConsentRequestParameters(false);

      // get the consent info object
      Method mGetConsentInfo = Refl.getMethod(_clsUMP, "getConsentInformation", Context.class);
      _consentInfo = mGetConsentInfo.invoke(null, _activity);

      // request consent info update
      Class<?> clsConsentRequestParameters = Refl.getClass("com.google.android.ump.ConsentRequestParameters");
      Method mRequestConsentInfoUpdate = Refl.getMethod(_intfConsentInfo, "requestConsentInfoUpdate", Activity.class,
          clsConsentRequestParameters, _intfOnConsentInfoUpdateSuccessListener,
          _intfOnConsentInfoUpdateFailureListener);

      // Runs for both success and failure. Any reply marks info available, but only a success
      // reads the new status, so a failure leaves the previous status (UNKNOWN on first use).
      UMPIntfImpl onConsentInfoUpdated = new UMPIntfImpl(resultCode -> {
        _consentInfoAvailable = true;

        if (resultCode == Types.ResultCode.Success) {
          try {
            // get the consent status
            Method mGetConsentStatus = Refl.getMethod(_intfConsentInfo, "getConsentStatus");
            int status = (int)mGetConsentStatus.invoke(_consentInfo);
            // Maps the integer by position, so 2 gives REQUIRED; a value outside 0..3 throws and
            // falls to the catch, which sets UNKNOWN.
            _consentStatus = ConsentStatus.values()[status];
          }
          catch (Exception e1) {
            Logger.error(_tag, "updateConsentInfo: cannot get consent status");
            Refl.LogException(e1);
            _consentStatus = ConsentStatus.UNKNOWN;
          }
        }

        _invokeOnCompleted(listener, resultCode);
      });

      // One proxy implements both listener interfaces and is passed as both arguments; UMPIntfImpl
      // tells success from failure by the name of the method called.
      Object proxy = Proxy.newProxyInstance(_intfOnConsentInfoUpdateSuccessListener.getClassLoader(),
          new Class[] { _intfOnConsentInfoUpdateSuccessListener, _intfOnConsentInfoUpdateFailureListener },
          onConsentInfoUpdated);

      mRequestConsentInfoUpdate.invoke(_consentInfo, _activity, consentReqParams, proxy, proxy);
    }
    catch (Exception e) {
      Logger.error(_tag, "updateConsentInfo: exception caught");
      Refl.LogException(e);
      // Marked available even when setup throws; the status keeps its previous value, so on first
      // use it stays UNKNOWN and startConsentFlow refuses.
      _consentInfoAvailable = true;
      _invokeOnCompleted(listener, Types.ResultCode.Unknown);
    }
  }

  // region reflection boring stuff
  private void _setupReflection() throws ReflException {
    // Any failed lookup throws out of this method, and updateConsentInfo's catch reports it as
    // Unknown.
    _clsUMP = Refl.getClass("com.google.android.ump.UserMessagingPlatform");
    _intfConsentInfo = Refl.getClass("com.google.android.ump.ConsentInformation");
    _intfOnConsentInfoUpdateSuccessListener = Refl.getClass(
        "com.google.android.ump.ConsentInformation$OnConsentInfoUpdateSuccessListener");
    _intfOnConsentInfoUpdateFailureListener = Refl.getClass(
        "com.google.android.ump.ConsentInformation$OnConsentInfoUpdateFailureListener");
    _intfOnConsentFormDismissedListener = Refl.getClass(
        "com.google.android.ump.ConsentForm$OnConsentFormDismissedListener");
  }

  private Object _getConsentRequestParameters(boolean tagForUnderAgeOfConsent) throws ReflException,
      NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
    // Get the builder class
    Class<?> clsBuilder = Refl.getClass("com.google.android.ump.ConsentRequestParameters$Builder");

    // Create the builder instance
    Constructor<?> ctorBuilder = clsBuilder.getConstructor();
    Object builder = ctorBuilder.newInstance();

    // Call setTagForUnderAgeOfConsent(boolean)
    Method mSetTagForUnderAgeOfConsent = Refl.getMethod(clsBuilder, "setTagForUnderAgeOfConsent", boolean.class);
    // The setter's return value replaces builder, so build() is called on whatever the chained
    // setter returns.
    builder = mSetTagForUnderAgeOfConsent.invoke(builder, tagForUnderAgeOfConsent);

    // Call build() to get ConsentRequestParameters
    Method mBuild = Refl.getMethod(clsBuilder, "build");
    return mBuild.invoke(builder);
  }

  /**
   * Null listeners are ignored, and an exception thrown by the listener is logged rather than
   * rethrown, so it never reaches the SDK callback or the caller's own catch; the message passed
   * is always empty.
   */
  private void _invokeOnCompleted(Types.IListener listener, Types.ResultCode resultCode) {
    if (listener != null) {
      try {
        listener.onCompleted(resultCode, "");
      }
      catch (Exception e) {
        Logger.error(_tag, "_invokeOnCompleted: exception caught");
        Refl.LogException(e);
      }
    }
  }

  /**
   * Called only from startConsentFlow once the activity is stored; the dismissal proxy maps a null
   * error to Success and a FormError to its ResultCode, and reflection failures are reported as
   * Unknown.
   */
  private void _loadAndShowConsentFormIfRequired(Types.IListener listener) {
    try {
      Method mLoadAndShowConsentFormIfRequired = Refl.getMethod(_clsUMP, "loadAndShowConsentFormIfRequired",
          Activity.class, _intfOnConsentFormDismissedListener);

      Object proxy = Proxy.newProxyInstance(_intfOnConsentFormDismissedListener.getClassLoader(),
          new Class[] { _intfOnConsentFormDismissedListener }, new UMPIntfImpl(
              resultCode -> _invokeOnCompleted(listener, resultCode)));

      mLoadAndShowConsentFormIfRequired.invoke(null, _activity, proxy);
    }
    catch (Exception e) {
      Logger.error(_tag, "_loadAndShowConsentFormIfRequired: exception caught");
      Refl.LogException(e);
      _invokeOnCompleted(listener, Types.ResultCode.Unknown);
    }
  }
  // endregion

  // region JNI listener references
  private static void _updateConsentInfoFromJNI(long callback, long callbackData, Activity activity) {
    Logger.debug(_tag, "_updateConsentInfoFromJNI: called");

    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(() -> {
      Logger.debug(_tag, "_updateConsentInfoFromJNI: main thread");
      UMP.instance()
          .updateConsentInfo(new Types.JNIListener(callback, callbackData, Types.JNIEventType.UMP_ConsentInfoUpdated),
              activity);
    });
  }

  /**
   * Uses the same main-thread posting as the update entry point; the completion is tagged
   * UMP_ConsentFlowFinished.
   */
  private static void _startConsentFlowFromJNI(long callback, long callbackData, Activity activity) {
    Logger.debug(_tag, "_startConsentFlowFromJNI: called");

    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(() -> {
      Logger.debug(_tag, "_startConsentFlowFromJNI: main thread");
      UMP.instance().startConsentFlow(
          new Types.JNIListener(callback, callbackData, Types.JNIEventType.UMP_ConsentFlowFinished), activity);
    });
  }

  /**
   * Runs synchronously on the calling thread, unlike the posted entry points, and reads state set
   * by startConsentFlow.
   */
  private static boolean _isPrivacyOptionsFormRequiredFromJNI() {
    Logger.debug(_tag, "_isPrivacyOptionsFormRequiredFromJNI: called");
    return UMP.instance().isPrivacyOptionsFormRequired();
  }

  /**
   * Posted to the main looper like the other listener-based entry points; the completion is tagged
   * UMP_PrivacyOptionsFormDismissed.
   */
  private static void _showPrivacyOptionsFormFromJNI(long callback, long callbackData) {
    Logger.debug(_tag, "_showPrivacyOptionsFormFromJNI: called");

    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(() -> {
      Logger.debug(_tag, "_showPrivacyOptionsFormFromJNI: main thread");
      UMP.instance().showPrivacyOptionsForm(
          new Types.JNIListener(callback, callbackData, Types.JNIEventType.UMP_PrivacyOptionsFormDismissed));
    });
  }

  /**
   * Synchronous; shared preferences are read on the caller's thread.
   */
  private static String _getConsentDataFromJNI() {
    Logger.debug(_tag, "_getConsentDataFromJNI: called");
    return UMP.instance().getConsentData();
  }

  /**
   * Synchronous; it reads only the flags and status stored by earlier update calls.
   */
  private static boolean _willShowConsentDialogFromJNI() {
    Logger.debug(_tag, "_willShowConsentDialogFromJNI: called");
    return UMP.instance().willShowConsentDialog();
  }
  // endregion
}
