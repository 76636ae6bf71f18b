/*
 * Extends the shared helpers with a test-suite launcher that always returns false.
 */
package com.bradero.amt.unity3d;

public class AMTUtils extends AMTUtilsCommon {
  public static boolean tryLaunchMediationTestSuite() {
    return false;
  }
}
