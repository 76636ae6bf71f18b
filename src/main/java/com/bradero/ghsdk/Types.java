/*
 * Defines the int-coded enums and callback interfaces used across the JNI boundary. Each enum
 * stores a fixed int that toInt hands out, and fromInt maps it back by scanning values() in order,
 * returning a fallback constant for any int that matches none. JNIListener holds native callback
 * values and forwards each completion to BradeRoSdkLib.JNIOnCompleted, turning its event type and
 * result code into ints.
 */
package com.bradero.ghsdk;

public class Types {
  public enum NetworkStatus {
    /**
     * kUnknown uses -1 so it stays distinct from kNotReachable at 0.
     */
    kUnknown(-1),
    kNotReachable(0),
    kReachableViaWiFi(1),
    kReachableViaWWAN(2);

    public int toInt() {
      return _value;
    }

    /**
     * For example, fromInt(1) gives kReachableViaWiFi and fromInt(5) gives kUnknown.
     */
    public static NetworkStatus fromInt(int value) {
      for (NetworkStatus status : values()) {
        if (status.toInt() == value)
          return status;
      }

      return kUnknown;
    }

    NetworkStatus(int value) {
      _value = value;
    }

    private final int _value;
  }

  public enum HTTPMethod {
    Unknown(0),
    Post(1),
    Get(2),
    Head(3),
    Put(4);

    public int toInt() {
      return _value;
    }

    /**
     * Returns the HTTP verb, so Post prints as POST while name() stays Post; Unknown takes the
     * default branch and reaches the fatal log below.
     */
    @Override
    public String toString() {
      switch (this) {
        case Post: return "POST";
        case Get: return "GET";
        case Head: return "HEAD";
        case Put: return "PUT";
        default: break;
      }

      Logger.fatal("http-method", "toString: unreachable code");
      return "(unknown)";
    }

    /**
     * Any int outside 0 to 4 yields Unknown, the same constant that 0 maps to.
     */
    public static HTTPMethod fromInt(int value) {
      for (HTTPMethod method : values()) {
        if (method.toInt() == value)
          return method;
      }

      return Unknown;
    }

    HTTPMethod(int value) {
      _value = value;
    }

    private final int _value;
  }

  public enum HTTPResponseStatus {
    Unknown(0),
    Completed(1),
    Error(2),
    Timeout(3);

    public int toInt() {
      return _value;
    }

    public static HTTPResponseStatus fromInt(int value) {
      for (HTTPResponseStatus status : values()) {
        if (status.toInt() == value)
          return status;
      }

      return Unknown;
    }

    HTTPResponseStatus(int value) {
      _value = value;
    }

    private final int _value;
  }

  /**
   * Codes run without gaps from 0 to 18, and fromInt maps any other int to Unknown.
   */
  public enum ResultCode {
    Unknown(0),
    Success(1),
    NotInitialized(2),
    NetworkError(3),
    AlreadyDisplayed(4),
    PromotionNotAvailable(5),
    ProductNotAvailable(6),
    AdsDisabled(7),
    PlacementNotAvailable(8),
    CapReached(9),
    NotLoadedYet(10),
    NoFill(11),
    ConsentDialogError(12),
    LogInDialogError(13),
    UserNotLoggedIn(14),
    CheckpointNotQueryable(15),
    CheckpointNotRunnable(16),
    Failure(17),
    CustomCheckpointIdNotAllowed(18);

    public int toInt() {
      return _value;
    }

    public static ResultCode fromInt(int value) {
      for (ResultCode resultCode : values()) {
        if (resultCode.toInt() == value)
          return resultCode;
      }

      return Unknown;
    }

    ResultCode(int value) {
      _value = value;
    }

    private final int _value;
  }

  public interface IListener {
    void onCompleted(ResultCode resultCode, String jsonResult);
  }

  public static class JNIListener implements Types.IListener {
    /**
     * The two longs are stored unchanged and passed back on every onCompleted call; nothing here
     * reads them.
     */
    public JNIListener(long callback, long callbackData, JNIEventType jniEventType) {
      _callback = callback;
      _callbackData = callbackData;
      _jniEventType = jniEventType;
    }

    @Override
    public void onCompleted(ResultCode resultCode, String jsonResult) {
      // Every enum crosses as its int code, so native code must use the same numbering as the
      // constants here.
      BradeRoSdkLib.JNIOnCompleted(_callback, _callbackData, _jniEventType.toInt(), resultCode.toInt(), jsonResult);
    }

    private final long _callback;
    private final long _callbackData;
    private final JNIEventType _jniEventType;
  }

  public enum JNIEventType {
    Unknown(0),
    E_Enqueued(1),
    RC_Initialized(2),
    RC_FetchedAndActivated(3),
    UMP_ConsentFlowFinished(4),
    UMP_PrivacyOptionsFormDismissed(5),
    UMP_ConsentInfoUpdated(6);

    public int toInt() {
      return _value;
    }

    public static JNIEventType fromInt(int value) {
      for (JNIEventType jniEventType : values()) {
        if (jniEventType.toInt() == value)
          return jniEventType;
      }

      return Unknown;
    }

    JNIEventType(int value) {
      _value = value;
    }

    private final int _value;
  }

  public enum LogLevel {
    None(0),
    Fatal(1),
    Error(2),
    Warn(3),
    Info(4),
    Debug(5),
    All(6);

    public int toInt() {
      return _value;
    }

    /**
     * Unmatched ints fall back to None, since this enum has no Unknown; fromInt(9) returns None.
     */
    public static LogLevel fromInt(int value) {
      for (LogLevel logLevel : values()) {
        if (logLevel.toInt() == value)
          return logLevel;
      }

      return None;
    }

    LogLevel(int value) {
      _value = value;
    }

    private final int _value;
  }

  /**
   * Receipts are passed only for successful and restored purchases, while failures carry an int
   * errorCode instead.
   */
  public interface InAppPurchaseEventCallback {
    void onPurchaseFailed(String productId, double price, String currency, int errorCode);
    void onPurchaseProductRestored(String productId, double price, String currency, String receipt);
    void onPurchaseRestoreCompleted();
    void onPurchaseRestoreFailed(int errorCode);
    void onPurchaseStarted(String productId, double price, String currency);
    void onPurchaseSucceeded(String productId, double price, String currency, String receipt);
  }
}
