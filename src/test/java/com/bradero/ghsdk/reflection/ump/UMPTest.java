/*
 * Resets the UMP singleton through reflection, then calls UMP's JNI entry points in order. Before
 * a consent info update, no dialog will show, the consent data is "{}", and starting the flow
 * reports once. After the update, the flow fills in IABTCF consent data and makes privacy options
 * required. Then the privacy form and a repeated flow each report too.
 */
package com.bradero.ghsdk.reflection.ump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradero.ghsdk.AppTestBase;
import com.bradero.ghsdk.Jni;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

public class UMPTest extends AppTestBase {
    @Test
    public void consentFlowThenPrivacyOptions() throws Exception {
        // Clearing the static _instance field gives this test a fresh UMP, whatever earlier tests
        // left in it.
        Field instance = UMP.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);

        // Before an update: nothing will show and the flow is refused.
        assertFalse(Jni.<Boolean>call(UMP.class, "_willShowConsentDialogFromJNI"));
        assertEquals("{}", Jni.call(UMP.class, "_getConsentDataFromJNI"));
        Jni.call(UMP.class, "_startConsentFlowFromJNI", 1L, 2L, activity);
        idle();
        assertEquals(Collections.singletonList("JNIOnCompleted(1, 2, 4, 0, \"\")"), nativeLog.calls("JNIOnCompleted"));

        nativeLog.mark();
        Jni.call(UMP.class, "_updateConsentInfoFromJNI", 1L, 2L, activity);
        idle();
        assertTrue(Jni.<Boolean>call(UMP.class, "_willShowConsentDialogFromJNI"));
        // Privacy options are not required yet. They become required only after the flow below has
        // run.
        assertFalse(Jni.<Boolean>call(UMP.class, "_isPrivacyOptionsFormRequiredFromJNI"));

        Jni.call(UMP.class, "_startConsentFlowFromJNI", 1L, 2L, activity);
        idle();
        JSONObject consent = new JSONObject(Jni.<String>call(UMP.class, "_getConsentDataFromJNI"));
        // The flow writes the IABTCF keys, so the consent data is a JSON object with
        // IABTCF_gdprApplies set to 1.
        assertEquals(1, consent.getInt("IABTCF_gdprApplies"));
        assertTrue(Jni.<Boolean>call(UMP.class, "_isPrivacyOptionsFormRequiredFromJNI"));

        Jni.call(UMP.class, "_showPrivacyOptionsFormFromJNI", 1L, 2L);
        idle();
        // Twice: the flow runs once only.
        Jni.call(UMP.class, "_startConsentFlowFromJNI", 1L, 2L, activity);
        idle();
        // After the mark, the update, the flow, the privacy form and the repeated flow each add
        // one entry, in that order.
        assertEquals(Arrays.asList("JNIOnCompleted(1, 2, 6, 1, \"\")", "JNIOnCompleted(1, 2, 4, 1, \"\")",
            "JNIOnCompleted(1, 2, 5, 1, \"\")", "JNIOnCompleted(1, 2, 4, 0, \"\")"), nativeLog.calls("JNIOnCompleted"));
    }
}
