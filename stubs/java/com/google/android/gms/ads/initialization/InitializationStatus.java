// Stand-in for Google Mobile Ads (an ad service, not served here): the status that initialization ends with.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
