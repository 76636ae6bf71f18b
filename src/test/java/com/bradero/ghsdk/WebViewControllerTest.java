/*
 * Drives WebViewController without a browser. create builds the controller through its JNI
 * factory, and navigate marks the native log and loads PAGE with a context and a blocked flag.
 * loadPage plays the page-start and page-finish callbacks. The tests then act through the close
 * button, the back key listener, the "bradero" JavaScript interface or the WebViewClient. Results
 * are read from private fields by reflection, from the last script evaluated in the web view, and
 * from WebViewOnClosed lines, which cover only calls since the last navigate.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradero.ghsdk.reflection.ump.UMP;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

public class WebViewControllerTest extends AppTestBase {
    /**
     * The page that every navigate loads; the bridge test treats any other origin as foreign to
     * the account set from it.
     */
    private static final String PAGE = "https://game.example/offer";

    /**
     * Reads only a field declared on the target's own class, not an inherited one.
     */
    private static <T> T field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        @SuppressWarnings("unchecked") T value = (T) field.get(target);
        return value;
    }

    private static void idleFor(long ms) {
        // Advances the paused main looper's clock so that delayed posts, such as the close
        // button's timer, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Object create() {
        // idle runs whatever the factory posted to the main looper before the controller is used.
        Object controller = Jni.call(WebViewController.class, "_jniCreate", 42L, true);
        idle();
        return controller;
    }

    private void navigate(Object controller, String context, boolean blocked) {
        nativeLog.mark();
        // The last two numbers, 7 and 8, come back as the final two arguments of every
        // WebViewOnClosed line.
        Jni.call(controller, "_navigateFromJni", PAGE, context, "", blocked, 7L, 8L);
        idle();
    }

    /** The browser's part: the page starts and finishes loading. */
    private static void loadPage(Object controller) throws Exception {
        WebView webView = field(controller, "_webView");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, PAGE, null);
        client.onPageFinished(webView, PAGE);
        // 400 ms of looper time lets the delayed work after page finish run, such as swapping the
        // spinner layout for the page layout.
        idleFor(400);
    }

    private static String lastScript(Object controller) throws Exception {
        idle();
        return shadowOf((WebView) field(controller, "_webView")).getLastEvaluatedJavascript();
    }

    /** The back key as the focused web view gets it. */
    private static boolean pressBack(WebView webView) throws Exception {
        // The key listener is held in View's private listener info, so it is read by reflection
        // and called directly with a back key release.
        Field listenerInfo = View.class.getDeclaredField("mListenerInfo");
        listenerInfo.setAccessible(true);
        View.OnKeyListener listener = field(listenerInfo.get(webView), "mOnKeyListener");
        // Returns whether the listener consumed the key; a blocked page leaves it unconsumed.
        return listener.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static boolean attached(Object controller, String name) throws Exception {
        // A view counts as shown while it has a parent.
        return ((View) field(controller, name)).getParent() != null;
    }

    @Test
    public void pageOpensOverTheSpinnerAndTheCloseButtonClosesIt() throws Exception {
        Object controller = create();
        navigate(controller, "", false);
        WebView webView = field(controller, "_webView");
        // Before the page finishes, _relLayout is attached and the close button stays hidden.
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(attached(controller, "_relLayout"));
        FloatingActionButton closeButton = field(controller, "_closeButton");
        assertTrue(closeButton.isHidden());

        loadPage(controller);
        // Finishing the page injects the bradero._internal script and replaces _relLayout with
        // _linLayout, which reveals the close button.
        assertTrue(lastScript(controller).contains("bradero._internal = {"));
        assertFalse(attached(controller, "_relLayout"));
        assertTrue(attached(controller, "_linLayout"));
        assertFalse(closeButton.isHidden());
        assertNotNull(closeButton.getParent());

        closeButton.performClick();
        idle();
        // Closing by the button sends first argument 1, true, code 0, an empty result and an empty
        // global id object.
        assertEquals(Collections.singletonList("WebViewOnClosed(1, true, 0, \"\", \"{}\", 7, 8)"), nativeLog.calls("WebViewOnClosed"));
        assertFalse(attached(controller, "_linLayout"));
    }

    @Test
    public void theCloseButtonShowsAfterSixSecondsUnlessBlocked() throws Exception {
        Object open = create();
        navigate(open, "", false);
        // Six seconds reveal the close button even if the page never finishes loading.
        idleFor(6000);
        assertFalse(((FloatingActionButton) field(open, "_closeButton")).isHidden());

        Object blocked = create();
        // A blocked page keeps the button hidden after six seconds and a finished load, ignores
        // the back key and ignores a script request to show the button. It closes only when the
        // script reports failure, with first argument 2, false and the failure code 3.
        navigate(blocked, "", true);
        idleFor(6000);
        loadPage(blocked);
        FloatingActionButton closeButton = field(blocked, "_closeButton");
        assertTrue(closeButton.isHidden());
        WebView webView = field(blocked, "_webView");
        assertFalse(pressBack(webView));
        Object js = shadowOf(webView).getJavascriptInterface("bradero");
        Jni.call(js, "closeButton", "show");
        idle();
        assertTrue(closeButton.isHidden());
        assertEquals(Collections.emptyList(), nativeLog.calls("WebViewOnClosed"));

        Jni.call(js, "failed", 3);
        idle();
        assertEquals(Collections.singletonList("WebViewOnClosed(2, false, 3, \"\", \"{}\", 7, 8)"), nativeLog.calls("WebViewOnClosed"));
    }

    @Test
    public void theScriptAndTheBackKeyCloseWithTheirResults() throws Exception {
        Object controller = create();
        WebView webView = field(controller, "_webView");
        Object js = shadowOf(webView).getJavascriptInterface("bradero");

        navigate(controller, "", false);
        loadPage(controller);
        // The script can hide the button, and the configured global ids and the done result both
        // go into the closed call.
        Jni.call(js, "closeButton", "hide");
        idle();
        assertTrue(((FloatingActionButton) field(controller, "_closeButton")).isHidden());
        Jni.call(js, "setGlobalIdConfiguration", "[{\"name\":\"player\",\"value\":\"p1\"}]");
        Jni.call(js, "done", "thanks");
        idle();
        assertEquals(Collections.singletonList("WebViewOnClosed(0, true, 0, \"thanks\", \"{\\\"player\\\":\\\"p1\\\"}\", 7, 8)"),
            nativeLog.calls("WebViewOnClosed"));

        navigate(controller, "", false);
        // unlock records a result that closeWebview then sends, the same way done does.
        Jni.call(js, "unlock", "unlocked");
        Jni.call(js, "closeWebview");
        idle();
        assertEquals(Collections.singletonList("WebViewOnClosed(0, true, 0, \"unlocked\", \"{}\", 7, 8)"), nativeLog.calls("WebViewOnClosed"));

        // A new page starts with no result of the last one.
        navigate(controller, "", false);
        // On an unblocked page the back key is consumed and closes the page with the same values
        // as the close button.
        loadPage(controller);
        assertTrue(pressBack(webView));
        idle();
        assertEquals(Collections.singletonList("WebViewOnClosed(1, true, 0, \"\", \"{}\", 7, 8)"), nativeLog.calls("WebViewOnClosed"));

        navigate(controller, "", false);
        // cancel closes with the same values as the back key.
        Jni.call(js, "cancel");
        idle();
        assertEquals(Collections.singletonList("WebViewOnClosed(1, true, 0, \"\", \"{}\", 7, 8)"), nativeLog.calls("WebViewOnClosed"));
    }

    @Test
    public void bridgeCallsAnswerThroughTheDispatcher() throws Exception {
        // Resets the purchase and consent singletons so that earlier tests cannot affect the
        // answers below.
        InAppPurchase._instance = null;
        Field ump = UMP.class.getDeclaredField("_instance");
        ump.setAccessible(true);
        ump.set(null, null);
        UMP.instance().updateConsentInfo(null, activity);

        Object controller = create();
        navigate(controller, "{\"checkpoint\":\"level-2\"}", false);
        loadPage(controller);
        WebView webView = field(controller, "_webView");
        Object js = shadowOf(webView).getJavascriptInterface("bradero");
        // Each bridge call takes a JSON object with callbackId and payload. It is answered by
        // evaluating dispatch with that id and an array of results, with the error first where the
        // call can fail.
        String dispatch = "window.bradero._internal.dispatch(";

        Jni.call(js, "_getProductInfo", "{\"callbackId\":1,\"payload\":{\"productId\":\"coins\"}}");
        // An unknown product gives no error and no product, a missing productId gives error code
        // 1, and a purchase gives code 2.
        assertEquals(dispatch + "1, [null,null])", lastScript(controller));
        Jni.call(js, "_getProductInfo", "{\"callbackId\":2,\"payload\":{}}");
        assertTrue(lastScript(controller).startsWith(dispatch + "2, [{\"code\":1,"));
        Jni.call(js, "_purchase", "{\"callbackId\":3,\"payload\":{\"productId\":\"coins\"}}");
        assertEquals(dispatch + "3, [{\"code\":2,\"description\":\"Purchase error\"},null])", lastScript(controller));

        Jni.call(js, "_isPrivacyOptionsFormRequired", "{\"callbackId\":4,\"payload\":{}}");
        assertEquals(dispatch + "4, [false])", lastScript(controller));
        Jni.call(js, "_showPrivacyOptionsForm", "{\"callbackId\":5,\"payload\":{}}");
        assertEquals(dispatch + "5, [{\"code\":42,\"description\":\"privacy options form error\"}])", lastScript(controller));
        Jni.call(js, "_getConsentData", "{\"callbackId\":6,\"payload\":{}}");
        assertEquals(dispatch + "6, [{}])", lastScript(controller));

        // An account without a refreshToken is refused with code 43, while a complete one is
        // stored and read back whole.
        Jni.call(js, "_setAccount", "{\"callbackId\":7,\"payload\":{\"account\":{\"id\":\"u1\",\"accessToken\":\"a\"}}}");
        assertTrue(lastScript(controller).startsWith(dispatch + "7, [{\"code\":43,"));
        Jni.call(js, "_setAccount", "{\"callbackId\":8,\"payload\":{\"account\":{\"id\":\"u1\",\"accessToken\":\"a\",\"refreshToken\":\"r\"}}}");
        assertEquals(dispatch + "8, [null])", lastScript(controller));
        Jni.call(js, "_getAccount", "{\"callbackId\":9,\"payload\":{}}");
        assertEquals(dispatch + "9, [null,{\"id\":\"u1\",\"accessToken\":\"a\",\"refreshToken\":\"r\"}])", lastScript(controller));

        // A page on another origin can neither read, replace nor clear the account.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://other.example/offer", null);
        // After a page start on another origin, reads report no account (45), a write is refused
        // with 44 and a clear with 45.
        Jni.call(js, "_getAccount", "{\"callbackId\":20,\"payload\":{}}");
        assertEquals(dispatch + "20, [{\"code\":45,\"description\":\"there is no account\"},null])", lastScript(controller));
        Jni.call(js, "_setAccount", "{\"callbackId\":21,\"payload\":{\"account\":{\"id\":\"u2\",\"accessToken\":\"b\",\"refreshToken\":\"s\"}}}");
        assertTrue(lastScript(controller).startsWith(dispatch + "21, [{\"code\":44,"));
        Jni.call(js, "_clearAccount", "{\"callbackId\":22,\"payload\":{}}");
        assertTrue(lastScript(controller).startsWith(dispatch + "22, [{\"code\":45,"));
        // Returning to PAGE's origin restores access, and the header data begins with the stored
        // account id.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PAGE, null);
        Jni.call(js, "_getGHInfoHeaderData", "{\"callbackId\":10,\"payload\":{}}");
        assertTrue(lastScript(controller).startsWith(dispatch + "10, [null,{\"data\":\"account=u1;"));
        Jni.call(js, "_clearAccount", "{\"callbackId\":11,\"payload\":{}}");
        assertEquals(dispatch + "11, [null])", lastScript(controller));
        // A second clear and a later read both give code 45, as no account is left.
        Jni.call(js, "_clearAccount", "{\"callbackId\":12,\"payload\":{}}");
        assertEquals(dispatch + "12, [{\"code\":45,\"description\":\"there is no account\"}])", lastScript(controller));
        Jni.call(js, "_getAccount", "{\"callbackId\":13,\"payload\":{}}");
        assertEquals(dispatch + "13, [{\"code\":45,\"description\":\"there is no account\"},null])", lastScript(controller));

        // The context string given to navigate comes back parsed as an object.
        Jni.call(js, "_getCheckpointContext", "{\"callbackId\":14,\"payload\":{}}");
        assertEquals(dispatch + "14, [{\"checkpoint\":\"level-2\"}])", lastScript(controller));
        Jni.call(js, "_getActionData", "{\"callbackId\":15,\"payload\":{}}");
        assertEquals(dispatch + "15, [{}])", lastScript(controller));

        // No callback id: nothing can be answered.
        Jni.call(js, "_getActionData", "{\"payload\":{}}");
        // The last evaluated script is still the answer to id 15, which shows that nothing new was
        // dispatched.
        assertEquals(dispatch + "15, [{}])", lastScript(controller));
    }

    @Test
    public void cachedFilesDevEndpointsAndOutsideLinks() throws Exception {
        File cacheDir = Files.createTempDirectory("url-cache").toFile();
        Files.write(new File(cacheDir, "logo.png").toPath(), new byte[] {1, 2, 3});
        // Registers one cache entry that maps a URL to logo.png in the temp directory, with its
        // MIME type and encoding.
        Jni.call(WebViewController.class, "_syncCacheDataFromJni", "{\"cache\":[{\"url\":\"https://cdn.example/logo.png\","
            + "\"fileName\":\"logo.png\",\"mimeType\":\"image/png\",\"encoding\":\"binary\"}]}", cacheDir.getPath());

        Object controller = create();
        navigate(controller, "", false);
        WebView webView = field(controller, "_webView");
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A cached URL is served from its file with its MIME type. An uncached one returns null,
        // so the web view loads it normally.
        WebResourceResponse cached = client.shouldInterceptRequest(webView, "https://cdn.example/logo.png");
        assertEquals("image/png", cached.getMimeType());
        assertEquals(3, cached.getData().readAllBytes().length);
        assertNull(client.shouldInterceptRequest(webView, "https://cdn.example/other.png"));

        // Requests under this dev host are answered by the controller itself, with the result
        // wrapped in the callback name. get returns the cache list, set clears the cache through
        // native, and logs forwards the query as JSON to LoggerGetLogs.
        String dev = "https://localhost.sdk.example/dev/";
        assertEquals("cb ([{\"url\":\"https:\\/\\/cdn.example\\/logo.png\",\"fileName\":\"logo.png\",\"mimeType\":"
            + "\"image\\/png\",\"encoding\":\"binary\"}])", body(client.shouldInterceptRequest(webView, dev + "get?action=cache&callback=cb")));
        assertEquals("cb ({ \"result\": true })", body(client.shouldInterceptRequest(webView, dev + "set?action=cache&callback=cb")));
        assertEquals(1, nativeLog.calls("UrlCacheManagerClear").size());
        assertTrue(body(client.shouldInterceptRequest(webView, dev + "get?action=logs&callback=cb")).startsWith("cb ({\"logs\":["));
        assertEquals(Collections.singletonList("LoggerGetLogs(\"{\\\"action\\\":\\\"logs\\\",\\\"callback\\\":\\\"cb\\\"}\")"),
            nativeLog.calls("LoggerGetLogs"));
        InAppPurchase._instance = null;
        // After a fresh InAppPurchase initialise, set?action=purchases answers true.
        Jni.call(InAppPurchase.class, "_initializeFromJNI", "");
        assertEquals("cb ({ \"result\": true })", body(client.shouldInterceptRequest(webView, dev + "set?action=purchases&callback=cb")));
        // A missing or unknown action answers false with a message instead of failing.
        assertEquals("cb ({ \"result\": false, \"message\": \"Missing 'action' parameter\" })",
            body(client.shouldInterceptRequest(webView, dev + "get?callback=cb")));
        assertEquals("cb ({ \"result\": false, \"message\": \"Unknown action nope\" })",
            body(client.shouldInterceptRequest(webView, dev + "get?action=nope&callback=cb")));

        // Store, phone and mail links, and links that ask for the default browser, are handed to
        // an outside activity, each with the original URL as data.
        for (String link : new String[] {"market://details?id=x", "tel:123", "mailto:a@b.example",
                                         "https://site.example/?forceopenindefaultbrowser=yes"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link, started.getData().toString());
        }
        // Other https links are also overridden, but they are loaded into the same web view and no
        // activity is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://game.example/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://game.example/next", shadowOf(webView).getLastLoadedUrl());
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }
}
