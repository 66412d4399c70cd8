/*
 * Opens the shop web view the way Dart does, through the platform-views channel, and drives it
 * from both sides. On the page side, the tests call WebViewClient callbacks and post messages to
 * the "appBridge" script interface. On the Dart side, installed handlers answer the calls the view
 * makes. Calls the engine sent are taken and filtered to the app's own channels, so each assertion
 * sees only those. The tests also check the token and cookie held by the SDK, disposal of the
 * view, and the device info kept in preferences.
 */
package tech.velvivan.morpheus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tencent.smtt.sdk.CookieManager;
import com.youzan.androidsdk.YouzanSDK;
import com.youzan.androidsdk.YouzanToken;
import com.youzan.androidsdk.device.DeviceInfo;
import com.youzan.androidsdk.event.AbsCustomEvent;
import com.youzan.androidsdk.model.device.DeviceLogModel;
import com.youzan.androidsdk.tool.Preference;
import com.youzan.androidsdkx5.YouzanBrowser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import tech.velvivan.easleep.app.MainActivity;

/** The shop web view, opened from Dart through MainActivity's platform view registry. */
@RunWith(RobolectricTestRunner.class)
public class YouzanWebViewTest {
    private static final String VIEWS = "flutter/platform_views";
    private static final String TYPE = "tech.velvivan.easleep.app/YouzanWebView";
    private static final String SHOP = "https://shop.test/home";

    private FlutterEngine engine;
    private DartExecutor dart;

    @Before
    public void setUp() {
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
        dart = engine.getDartExecutor();
    }

    /**
     * Builds the same "create" arguments Dart sends (id, viewType, params), with null params when
     * url is null, and asserts that the reply is the id. It then returns the view the controller
     * registered under that id, cast to YouzanBrowser.
     */
    private YouzanBrowser open(int id, String url) {
        Map<String, Object> args = new HashMap<>();
        args.put("id", id);
        args.put("viewType", TYPE);
        args.put("params", url == null ? null : Map.of("url", url));
        assertEquals(id, dart.call(VIEWS, "create", args).value);
        return (YouzanBrowser) engine.getPlatformViewsController().getPlatformViewById(id);
    }

    private static ShadowWebView page(YouzanBrowser browser) {
        return shadowOf((android.webkit.WebView) browser.getView());
    }

    /** The page sends a message through the browser's script interface. */
    private static void send(YouzanBrowser browser, String key, String data) throws Exception {
        Object bridge = page(browser).getJavascriptInterface("appBridge");
        // The bridge's class is known only at runtime, so postMessage is found and invoked
        // reflectively with the key and the data.
        bridge.getClass().getMethod("postMessage", String.class, String.class).invoke(bridge, key, data);
        // Runs whatever the message queued on the main looper, so any resulting call to Dart has
        // happened before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the calls the engine has sent since the last take and keeps only those on channels
     * under tech.velvivan.easleep.app/. Each is kept in its toString form, "channel method
     * argument", as the expected lists are written.
     */
    private List<String> sentCalls() {
        List<String> calls = new ArrayList<>();
        for (DartExecutor.SentCall call : dart.takeSentCalls()) {
            if (call.channel.startsWith("tech.velvivan.easleep.app/")) {
                calls.add(call.toString());
            }
        }
        return calls;
    }

    @Test
    public void loadsTheUrlFromTheCreationParams() {
        // A url in the params is loaded when the view is created; without one, nothing is loaded.
        assertEquals(SHOP, page(open(1, SHOP)).getLastLoadedUrl());
        assertNull(page(open(2, null)).getLastLoadedUrl());
    }

    @Test
    public void finishedPageSendsItsTitle() {
        for (YouzanBrowser browser : new YouzanBrowser[] {open(1, SHOP), open(2, null)}) {
            android.webkit.WebView inner = (android.webkit.WebView) browser.getView();
            // The test calls onPageFinished itself, with the view's current URL, for each view in
            // creation order; the expected title calls follow that order.
            page(browser).getWebViewClient().onPageFinished(inner, inner.getUrl());
        }
        // Under Robolectric a page's title is its URL; the page that never loaded has none.
        assertEquals(List.of(
                "tech.velvivan.easleep.app/YouzanAuthChannel update_web_title " + SHOP,
                "tech.velvivan.easleep.app/YouzanAuthChannel update_web_title 官方商城"), sentCalls());
    }

    @Test
    public void authMessageSyncsTheTokenFromDart() throws Exception {
        YouzanBrowser browser = open(1, SHOP);
        YouzanToken before = YouzanSDK.getToken();
        // First, Dart answers get_youzan_token with an error. The SDK must then keep the very same
        // token object and set no cookie for the shop.
        dart.setDartHandler((channel, call, result) -> result.error("no_user", "not logged in", null));
        send(browser, "auth", "{\"needLogin\":true}");
        assertEquals(List.of("tech.velvivan.easleep.app/YouzanAuthChannel get_youzan_token null"), sentCalls());
        assertSame(before, YouzanSDK.getToken());
        assertNull(CookieManager.getInstance().getCookie(SHOP));

        // Next, a success map with cookieKey, cookieValue and yzOpenId must be copied into a new
        // SDK token and set as the cookie "shop_sid=s1" for the shop URL.
        dart.setDartHandler((channel, call, result) ->
                result.success(Map.of("cookieKey", "shop_sid", "cookieValue", "s1", "yzOpenId", "open-7")));
        send(browser, "auth", "{\"needLogin\":true}");
        YouzanToken token = YouzanSDK.getToken();
        assertEquals(List.of("shop_sid", "s1", "open-7"), List.of(token.getCookieKey(), token.getCookieValue(), token.getYzOpenId()));
        assertEquals("shop_sid=s1", CookieManager.getInstance().getCookie(SHOP));
        // The SDK keeps the cookie for the shop pages opened later.
        open(2, "https://pay.shop.example/order");
        assertEquals("shop_sid=s1", CookieManager.getInstance().getCookie("https://pay.shop.example/order"));
    }

    @Test
    public void disposingUnbindsAndDestroysTheView() {
        YouzanBrowser browser = open(1, SHOP);
        // Creating the view binds it to YouzanAuthChannel. Disposing it through the channel must
        // unbind it, destroy the inner WebView and remove the id from the controller.
        assertSame(browser, YouzanAuthChannel.getWebView());
        dart.call(VIEWS, "dispose", Map.of("id", 1));
        assertNull(YouzanAuthChannel.getWebView());
        assertTrue(page(browser).wasDestroyCalled());
        assertNull(engine.getPlatformViewsController().getPlatformViewById(1));
    }

    @Test
    public void deviceInfoIsCreatedOnceAndMovedFromTheOldKey() {
        // Opening a view first; two reads in a row must then give the same uuid and time, so the
        // info is built once, with a non-empty uuid.
        open(1, SHOP);
        DeviceLogModel first = DeviceInfo.Companion.getDeviceInfo();
        DeviceLogModel again = DeviceInfo.Companion.getDeviceInfo();
        assertNotEquals("", first.getUuid());
        assertEquals(List.of(first.getUuid(), first.getFtTime()), List.of(again.getUuid(), again.getFtTime()));

        Preference preference = Preference.instance();
        // With "du.id" removed and an id stored under the older "device.id" key, the next read
        // takes that id and keeps the first time. It also stores the id under "du.id" and leaves
        // "device.id" empty.
        preference.remove("du.id");
        preference.setString("device.id", "old-id");
        DeviceLogModel moved = DeviceInfo.Companion.getDeviceInfo();
        assertEquals(List.of("old-id", first.getFtTime()), List.of(moved.getUuid(), moved.getFtTime()));
        assertEquals(List.of("old-id", ""), List.of(preference.getString("du.id", ""), preference.getString("device.id", "")));
    }

    @Test
    public void customEventGetsTheActionOfAWellFormedMessage() throws Exception {
        YouzanBrowser browser = open(1, SHOP);
        List<String> actions = new ArrayList<>();
        browser.subscribe(new AbsCustomEvent() {
            @Override
            public void callAction(Context context, String action, String data) {
                actions.add(action + " " + data);
            }
        });
        // Only the first message reaches the subscriber, as its action plus the raw data. A
        // message without an action, and one that is not JSON, are dropped.
        send(browser, "customAction", "{\"action\":\"share\",\"title\":\"t\"}");
        send(browser, "customAction", "{\"title\":\"t\"}");
        send(browser, "customAction", "not json");
        assertEquals(List.of("share {\"action\":\"share\",\"title\":\"t\"}"), actions);
    }
}
