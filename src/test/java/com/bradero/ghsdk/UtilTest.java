/*
 * Tests the Util helpers: HTTP requests against a local server, strict Base64 decoding, SHA-256
 * signature checks on installed packages, intents started through the main activity, and device
 * and app facts from the locale and the manifest. HttpResponse fields are private, so get and body
 * read them by reflection. Several tests clear the main activity with setMainActivity(null) to
 * show that the helpers then fall back to false or empty.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UtilTest extends AppTestBase {
    /**
     * The SHA-256 of the three bytes "abc", in the colon-separated upper-case hex form that
     * sha256HashString returns, as the first assertion of the signature test checks.
     */
    private static final String ABC_SHA256 = "BA:78:16:BF:8F:01:CF:EA:41:41:40:DE:5D:AE:22:23:"
        + "B0:03:61:A3:96:17:7A:9C:B4:10:FF:61:F2:00:15:AD";

    private static Object get(HttpResponse response, String name) throws Exception {
        Field field = HttpResponse.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(response);
    }

    private static String body(HttpResponse response) throws Exception {
        byte[] body = (byte[]) get(response, "_body");
        // A null body stays null, so a timed-out request can be told apart from an empty reply.
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    @Test
    public void httpRequestsGiveStatusCodeHeadersAndBody() throws Exception {
        // Port 0 lets the system pick a free port. The handler echoes the method, the X-Game
        // header and the request body, so each request shows what was sent.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /slow sleeps 1.5 s to force the 300 ms timeout below.
            if (path.equals("/slow")) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] request = exchange.getRequestBody().readAllBytes();
            String text = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
                + new String(request, StandardCharsets.UTF_8);
            byte[] reply = (path.equals("/missing") ? "no such page" : text).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.getResponseHeaders().add("X-Reply", "yes");
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // A length of -1 sends no body, which HEAD requires, and /missing answers 404.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, head ? -1 : reply.length);
            if (!head) {
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Game", "takeoff");
        try {
            HttpResponse get = Util.sendHttpRequest(2, base + "/page", headers, null, 5000);
            // Method code 2 sends GET, as the echoed body shows. _status is 1 for any received
            // response, including the 404 below.
            assertEquals(1, get(get, "_status"));
            assertEquals(200, get(get, "_statusCode"));
            assertEquals("GET takeoff ", body(get));
            // The JDK server normalizes header names to X-reply, so that is the key in the headers
            // JSON.
            assertEquals("yes", new JSONObject((String) get(get, "_headersStr")).getString("X-reply"));

            // Codes 1 and 4 send POST and PUT with their bodies, and code 3 sends HEAD, which
            // gives an empty body rather than a null one.
            assertEquals("POST takeoff score=10", body(Util.sendHttpRequest(1, base + "/page", headers, "score=10", 5000)));
            assertEquals("PUT takeoff level=2", body(Util.sendHttpRequest(4, base + "/page", headers, "level=2", 5000)));
            HttpResponse head = Util.sendHttpRequest(3, base + "/page", headers, null, 5000);
            assertEquals(200, get(head, "_statusCode"));
            assertEquals("", body(head));

            HttpResponse missing = Util.sendHttpRequest(2, base + "/missing", headers, null, 5000);
            assertEquals(1, get(missing, "_status"));
            assertEquals(404, get(missing, "_statusCode"));
            assertEquals("no such page", body(missing));

            // A 300 ms limit against the 1.5 s delay gives _status 3, status code 0 and no body.
            HttpResponse slow = Util.sendHttpRequest(2, base + "/slow", headers, null, 300);
            assertEquals(3, get(slow, "_status"));
            assertEquals(0, get(slow, "_statusCode"));
            assertNull(get(slow, "_body"));

            // An unparsable URL gives _status 2 and an empty headers object.
            HttpResponse bad = Util.sendHttpRequest(2, "not a url", headers, null, 300);
            assertEquals(2, get(bad, "_status"));
            assertEquals("{}", get(bad, "_headersStr"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void decodeBase64AcceptsOnlyTheAlphabetAndUtf8() {
        assertEquals("hello", Util.decodeBase64("aGVsbG8="));
        // Input outside the standard alphabet, or input that does not decode to valid UTF-8,
        // yields an empty string instead of an exception.
        assertEquals("", Util.decodeBase64("aGVs bG8="));
        assertEquals("", Util.decodeBase64("aGVs-bG8"));
        assertEquals("", Util.decodeBase64("/w=="));
    }

    @Test
    public void packageSignaturesAreCheckedByTheirSha256() {
        assertEquals(ABC_SHA256, Util.sha256HashString("abc".getBytes(StandardCharsets.UTF_8)));

        PackageInfo signed = new PackageInfo();
        signed.packageName = "com.bradero.signed";
        // The package is signed with a signature whose bytes are "abc", so its hash equals
        // ABC_SHA256.
        signed.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signed.signingInfo)).setSignatures(
            new Signature[] {new Signature("abc".getBytes(StandardCharsets.UTF_8))});
        shadowOf(activity.getPackageManager()).installPackage(signed);

        // Matching ignores case. A changed first byte, an absent package or a missing main
        // activity each give false.
        assertTrue(Util.validatePackageSignature("com.bradero.signed", ABC_SHA256.toLowerCase()));
        assertFalse(Util.validatePackageSignature("com.bradero.signed", ABC_SHA256.replace("BA:", "BB:")));
        assertFalse(Util.validatePackageSignature("com.bradero.absent", ABC_SHA256));
        Util.setMainActivity(null);
        assertFalse(Util.validatePackageSignature("com.bradero.signed", ABC_SHA256));
    }

    @Test
    public void urlsStoreAndGHAppOpenThroughTheMainActivity() {
        assertTrue(Util.openUrl("https://www.example.com/help"));
        assertEquals("https://www.example.com/help", shadowOf(activity).getNextStartedActivity().getData().toString());

        Util.showAppInStore("com.galrevo.other");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.galrevo.other", store.getData().toString());

        // openGHApp fails until a launcher entry for GH_APP_ID is registered, and then starts that
        // package's activity.
        assertFalse(Util.openGHApp());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Util.GH_APP_ID);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = Util.GH_APP_ID;
        info.activityInfo.name = "com.bradero.gca.MainActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(main, info);
        assertTrue(Util.openGHApp());
        assertEquals(Util.GH_APP_ID, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        Util.setMainActivity(null);
        assertFalse(Util.openUrl("https://www.example.com/help"));
        // Without a main activity, openUrl returns false and getAppId returns an empty string.
        assertEquals("", Util.getAppId());
    }

    @Test
    public void deviceAndAppFactsComeFromTheLocaleAndTheManifest() {
        assertEquals("en", Util.getCurrentLanguageCode());
        assertEquals("us", Util.getCurrentCountryCode());
        assertEquals("USD", Util.getCurrentCurrency());
        assertEquals("android", Util.getPlatform());
        assertEquals("com.galrevo.takeoff", Util.getAppId());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        assertEquals("device-1", Util.getDeviceId());
        assertEquals("2.4.4", Util.getAppVersion());
        assertEquals("64", Util.getAppBuildNumber());
        assertEquals("35", Util.getApiLevel());
    }
}
