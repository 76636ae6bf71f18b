/*
 * Unity player activity that keeps its ad and store SDK hooks dormant until nativeInitAfterGDPR
 * runs once. That call sets a flag, passes fixed consent values to several ad networks, reads a
 * public key from the manifest meta-data and initializes BradeRoSdk with it. Once the flag is set,
 * resume and pause are forwarded to IronSource, and BradeRoSdk is offered each activity result
 * first.
 */
package com.bradero.amt.unity3d;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.adcolony.sdk.AdColonyAppOptions;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.bradero.ghsdk.BradeRoSdk;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.player.UnityPlayerActivity;

public class UnityPlayerActivityAMT extends UnityPlayerActivity {

    /**
     * Set once by nativeInitAfterGDPR and never cleared; it gates all SDK forwarding in this
     * class.
     */
    private boolean _nativeInitAfterGDPRInvoked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Before init, every result goes to the base class. After init, BradeRoSdk sees it
        // first, and the base class never gets a result it consumed.
        if (_nativeInitAfterGDPRInvoked) {
            if (BradeRoSdk.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_nativeInitAfterGDPRInvoked) {
            // Forwarded only after init, so IronSource gets no lifecycle calls before its consent
            // is set.
            IronSource.onResume(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (_nativeInitAfterGDPRInvoked) {
            IronSource.onPause(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void nativeInitAfterGDPR() {

        // A repeat call only logs a warning, so consent and SDK setup run at most once per
        // activity instance.
        if (_nativeInitAfterGDPRInvoked) {
            Log.w("AMT", "nativeInitAfterGDPR already invoked!");
            return;
        }

        // The flag is set before setup runs, so lifecycle forwarding stays enabled even if a later
        // setup step throws.
        _nativeInitAfterGDPRInvoked = true;

        {
            {
                AdColonyAppOptions appOptions = AdColonyMediationAdapter.getAppOptions();

                // These consent values are fixed here and are not read from the user or from any
                // argument.
                appOptions.setPrivacyFrameworkRequired("GDPR", true);
                appOptions.setPrivacyConsentString("GDPR", "1");
                appOptions.setPrivacyFrameworkRequired("CCPA", true);
                appOptions.setPrivacyConsentString("CCPA", "1");
                InneractiveAdManager.setGdprConsent(true);
                InneractiveAdManager.setUSPrivacyString("1YNN");
                IronSource.setConsent(true);

                {
                    // Each key is written to its own MetaData object and committed separately.
                    MetaData metaData = new MetaData(this);
                    metaData.set("gdpr.consent", true);
                    metaData.commit();
                }
                {
                    MetaData metaData = new MetaData(this);
                    metaData.set("privacy.consent", true);
                    metaData.commit();
                }
            }
            {
                initializeGHSDK();
            }
        }
    }

    private void initializeGHSDK() {
        // Starting with an empty string means sdkInitialize still gets a string when the lookup
        // throws; a missing key instead leaves the value null.
        String publicKey = "";
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            publicKey = applicationInfo.metaData.getString("com.bradero.ghsdk.GooglePlayStoreBase64EncodedPublicKey");
            if(publicKey!=null){
               Log.d("AMT", "com.bradero.ghsdk.GooglePlayStoreBase64EncodedPublicKey found");
            }else{
                Log.e("AMT", "Failed to load meta-data: com.bradero.ghsdk.GooglePlayStoreBase64EncodedPublicKey");
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("AMT", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
        catch (NullPointerException e) {
            Log.e("AMT", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        // This runs whatever the lookup outcome, passing the key, an empty string, or null.
        BradeRoSdk.sdkInitialize(this, publicKey);
        Log.d("AMT", "BradeRoSdk.sdkInitialize invoked!");
    }
}
