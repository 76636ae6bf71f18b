/*
 * Reports network reachability to native code. currentReachabilityStatus maps Android's active
 * network to a NetworkStatus, and once initialize has run, a Timer thread rechecks it every
 * second. _updateReachabilityStatus remembers the last status and calls the native
 * _cxxUpdateStatus only when it changes, so native code sees transitions rather than every poll.
 */
package com.bradero.ghsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Timer;
import java.util.TimerTask;

class Reachability {
  private long _cxxReach = 0;
  private boolean _inited = false;

  public Reachability(long cxxReach) {
    _cxxReach = cxxReach;
  }

  // Checks the status once, then polls it every second on a timer thread
  public boolean initialize() {
    // Repeat calls return early, so each instance starts at most one timer.
    if (_inited)
      return true;

    _updateReachabilityStatus();

    Timer timer = new Timer();

    // With delay 0 the first timer run follows the direct check at once and normally finds no
    // change.
    timer.scheduleAtFixedRate(
      new TimerTask() {
        @Override
        public void run() {
          _updateReachabilityStatus();
        }
      },
      0,
      1000
    );

    _inited = true;

    return true;
  }

  public Types.NetworkStatus currentReachabilityStatus() {
    ConnectivityManager cm = (ConnectivityManager)Util.getMainActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

    // A null active network counts as no connection, and a network that is still connecting
    // already counts as reachable.
    if ((activeNetwork != null) && activeNetwork.isConnectedOrConnecting()) {
      if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
        return Types.NetworkStatus.kReachableViaWiFi;
      }

      // Any connected type other than WiFi, such as Ethernet, is also reported as WWAN.
      return Types.NetworkStatus.kReachableViaWWAN;
    }

    return Types.NetworkStatus.kNotReachable;
  }

  /**
   * Starts at kNotReachable, so a device that is offline at startup sends no update until it
   * connects.
   */
  protected Types.NetworkStatus _lastNetworkStatus = Types.NetworkStatus.kNotReachable;

  protected void _updateReachabilityStatus() {
    Types.NetworkStatus status = currentReachabilityStatus();

    if (status != _lastNetworkStatus) {
      _lastNetworkStatus = status;
      _cxxUpdateStatus(status.toInt());
    }
  }

  public native void _cxxUpdateStatus(int status);

  private static Reachability _jniCreate(long cxxReach) {
    return new Reachability(cxxReach);
  }

  private boolean _jniInitialize() {
    return initialize();
  }
}
