/*
 * Checks the loader, cache, controllers and bridge against an in-process HTTP server whose answers
 * each test sets per placement. Listener events are collected as strings and server queries are
 * recorded. Helpers wait for events while idling the main looper, show an ad and reach the view's
 * bridge. Each test expects exact event and query lists, so both must keep their order.
 */
package com.alrano.android.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import com.alrano.android.advert.AppJSInterface;
import com.alrano.android.listener.AppModuleListener;
import com.alrano.android.request.AppRequest;
import com.alrano.android.track.AppTracker;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AppModuleLoaderTest implements AppModuleListener {
    /**
     * These are concurrent collections because the server thread reads responses and adds queries
     * while the test thread uses them.
     */
    private final Map<String, String> responses = new ConcurrentHashMap<>();
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final AppModuleLoader loader = new AppModuleLoader();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // answers responses[placement], or responses[path] with no query; else 404
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            queries.add(String.valueOf(query));
            // The placement is taken from the query, e.g.
            // type=C&apiKey=key&placement=list&cache=true&adSetId=set gives list; a request with
            // no query, such as a video download of /movie, is keyed by its path.
            String body = responses.get(query == null ? exchange.getRequestURI().getPath() : query.replaceAll(".*placement=([^&]*).*", "$1"));
            // Length 0 allows a body of any length; a missing body answers 404, which makes the
            // client's download fail.
            exchange.sendResponseHeaders(body == null ? 404 : 200, 0);
            exchange.getResponseBody().write(String.valueOf(body).getBytes());
            exchange.close();
        });
        server.start();
        // Port 0 picked a free port, and the /ads path is part of the server address.
        AppRequest.setServerAddress("http://127.0.0.1:" + server.getAddress().getPort() + "/ads");
        AppTracker.setApiKey("key");
        loader.setListener(this);
    }

    @After
    public void tearDown() {
        // Removes any ad still shown, so it does not carry over into the next test.
        loader.destroyModule();
        server.stop(0);
    }

    public void onModuleFailed(String placement, String reason, boolean toCache) { events.add(reason + " " + placement); }
    public void onModuleCached(String placement) { events.add("cached " + placement); }
    public void onModuleShown(String placement) { events.add("shown " + placement); }
    public void onModuleClosed(String placement) { events.add("closed " + placement); }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void cache(String placement) throws InterruptedException {
        // Waits for one more event than there is now, up to 500 polls of 10 ms, about 5 s; a
        // timeout is left for the assertions to catch.
        int count = events.size() + 1;
        loader.loadingModuleToCache(activity, placement, "set");
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private WebView show(String placement) throws InterruptedException {
        // putIfAbsent keeps a response a test set earlier, such as the video ad.
        responses.putIfAbsent(placement, "{\"\": [{\"html\": \"<p>ad</p>\"}]}");
        cache(placement);
        loader.loadingModule(activity, placement, null);
        WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.INVISIBLE, view.getVisibility()); // until the page is finished
        // The shadow WebView never finishes loading on its own, so the client's callback is fired
        // by hand.
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        return view;
    }

    private AppJSInterface bridge(WebView view) {
        return (AppJSInterface) shadowOf(view).getJavascriptInterface(AppJSInterface.NAME);
    }

    @Test
    public void cachesAPlacementsAds() throws Exception {
        responses.put("single", "{\"config\": {\"width\": 300}, \"html\": \"<p>single</p>\"}");
        // This is a list of three ads, which gives three cache files beside the one for single.
        responses.put("list", "{\"\": [{\"html\": \"1\"}, {\"html\": \"2\"}, {\"html\": \"3\"}]}");
        cache("single");
        loader.loadingModuleToCache(activity, "list", "set");
        cache("list"); // skipped while the first request is pending

        assertEquals(Arrays.asList("cached single", "cached list"), events);
        assertEquals(Arrays.asList("type=C&apiKey=key&placement=single&cache=true&adSetId=set",
                "type=C&apiKey=key&placement=list&cache=true&adSetId=set"), queries);
        assertEquals(4, new File(activity.getCacheDir(), "alrano").list().length); // a file for each ad
    }

    @Test
    public void cachingFailuresReachTheListener() throws Exception {
        responses.put("empty", "");
        responses.put("none", "{\"\": []}");
        responses.put("bad", "not json");
        for (String placement : new String[] {"empty", "none", "bad", "missing"}) {
            cache(placement);
        }
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        cache("offline");

        // The test expects an empty body and an empty list to mean no fill, an unparsable body a
        // data error, and a 404 or no active network a network error.
        assertEquals(Arrays.asList("no fill empty", "no fill none", "data error bad", "network error missing", "network error offline"), events);
    }

    @Test
    public void expiredAdIsNotShownAndIsRemoved() throws Exception {
        // The folder is static, so init must run before saving directly.
        AppModuleCache.init(activity);
        AppAd ad = AppAd.createWithJsonData(new JSONObject());
        ad.setTimeStamp(2000);
        // Saved at 2000 ms with a 60 s expiry, the ad expired at 62000 ms, long before now.
        ad.setCacheExpirye(60);
        AppModuleCache.saveAd("old_2000", ad);
        loader.loadingModule(activity, "old", null);

        assertEquals("ad not ready old", events.get(0));
        assertFalse(AppModuleCache.getFile("old_2000").exists());
    }

    @Test
    public void showsACachedAdOneAtATime() throws Exception {
        // Nothing is cached yet, which gives the first event, ad not ready show.
        loader.loadingModule(activity, "show", null);
        WebView view = show("show");
        assertEquals("<p>ad</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(AppModuleLoader.isModuleVisible());

        loader.loadingModule(activity, "show", null); // skipped while one is shown
        bridge(view).close();
        idle();
        assertFalse(AppModuleLoader.isModuleVisible());
        show("show"); // allowed after close
        // The second show caches again, so closed is followed by a new cached and shown pair.
        assertEquals(Arrays.asList("ad not ready show", "cached show", "shown show", "closed show", "cached show", "shown show"), events);
    }

    @Test
    public void adViewEventsThroughTheBridge() throws Exception {
        WebView view = show("events");
        bridge(view).setLoading(true);
        bridge(view).openLink("https://ads.test/offer");
        bridge(view).controlMedia("pause");
        bridge(view).hideElements();
        // Bridge calls only post to the view; idling runs them in order.
        idle();
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals("https://ads.test/offer", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains(".pause()"));
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, view.getSystemUiVisibility());

        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://ads.test/page");
        bridge(view).showElements();
        bridge(view).destroy();
        idle();
        // getNextStartedActivity takes intents oldest first, so the earlier call got the bridge
        // link and this one gets the overridden page.
        assertEquals("https://ads.test/page", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, view.getSystemUiVisibility());
        assertNull(view.getParent());
        assertFalse(AppModuleLoader.isModuleVisible());
    }

    @Test
    public void pausesResumesAndDestroysTheShownAd() throws Exception {
        WebView view = show("lifecycle");
        loader.pause();
        loader.resume();
        loader.destroyModule();

        // Each loader call is checked to reach the shown ad's WebView.
        assertTrue(shadowOf(view).wasOnPauseCalled() && shadowOf(view).wasOnResumeCalled() && shadowOf(view).wasDestroyCalled());
        assertNull(view.getParent());
    }

    @Test
    public void videoAdIsCachedAfterItsFileIsDownloaded() throws Exception {
        String server = "http://127.0.0.1:" + this.server.getAddress().getPort();
        responses.put("/movie", "frames");
        responses.put("video", "{\"\": [{\"video\": \"" + server + "/movie\"}]}");
        responses.put("broken", "{\"\": [{\"video\": \"" + server + "/lost\"}]}");
        // The 404 for /lost fails the download, so broken reports data error and is never cached.
        cache("broken");
        WebView view = show("video");

        String file = shadowOf(view).getLastLoadDataWithBaseURL().data.replaceAll(".*file://([^\"]*).*", "$1");
        assertEquals("frames", new String(Files.readAllBytes(new File(file).toPath())));
        assertEquals(Arrays.asList("data error broken", "cached video", "shown video"), events);
    }
}
