/*
 * Wraps an IOnCompleteListener in OnCompleteListenerImpl and uses it as the invocation handler of
 * an OnCompleteListener dynamic proxy. The proxy is attached to one task that succeeded and one
 * that failed. Each outcome must reach the listener exactly once as success flag, result and
 * exception, even though the listener throws.
 */
package com.bradero.ghsdk.reflection.tasks;

import static org.junit.Assert.assertEquals;

import com.bradero.ghsdk.AppTestBase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class OnCompleteListenerImplTest extends AppTestBase {
    @Test
    public void aTaskReportsItsOutcomeOnce() {
        List<String> outcomes = new ArrayList<>();
        IOnCompleteListener listener = (isSuccessful, result, e) -> {
            outcomes.add(isSuccessful + " " + result + " " + e);
            // The listener throws on every call. The count of 2 shows that this neither stops the
            // second task's report nor repeats the first.
            throw new IllegalStateException("the listener fails");
        };
        OnCompleteListener<?> proxy = (OnCompleteListener<?>) Proxy.newProxyInstance(OnCompleteListener.class.getClassLoader(),
            new Class<?>[] {OnCompleteListener.class}, new OnCompleteListenerImpl(listener));

        // Raw casts are needed because an OnCompleteListener<?> cannot be passed to the typed
        // task's addOnCompleteListener.
        Tasks.forResult("rated").addOnCompleteListener((OnCompleteListener) proxy);
        Tasks.forException(new IllegalArgumentException("no store")).addOnCompleteListener((OnCompleteListener) proxy);
        idle();

        assertEquals(2, outcomes.size());
        assertEquals("true rated null", outcomes.get(0));
        // A failed task gives false, a null result and the exception's toString.
        assertEquals("false null java.lang.IllegalArgumentException: no store", outcomes.get(1));
    }
}
