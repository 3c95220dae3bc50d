/*
 * Runs the app's online jobs against ReplacementServer, started before and stopped after each
 * test, and checks them through two records: the requests the server saw and every URL a WebView
 * loaded. Searching can add an online row for a word the file lacks; opening the meaning screen
 * with an online word and reporting its page finished leads to extra content, an image and a
 * logged word; with HMS, an OAID and a push token join in. Results arrive later, so asserts go
 * through waitFor.
 */
package com.talvebex.thaifastdictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;

/** The jobs that use the app's web servers, against their replacement in stubs/server. */
@Config(shadows = OnlineServicesTest.RecordingWebView.class)
public class OnlineServicesTest extends AppTestBase {
    /** Keeps every URL a WebView loads; Robolectric's own shadow keeps the last one only. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it gathers loads from every WebView the app creates; a copy-on-write list
         * lets pageGot stream a snapshot while a URL is being added.
         */
        static final List<String> loaded = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    private ReplacementServer server;
    private MainActivity main;

    @Before
    public void startServer() throws Exception {
        server = ReplacementServer.start();
        // Cleared per test so URLs from an earlier test cannot satisfy pageGot.
        RecordingWebView.loaded.clear();
    }

    @After
    public void stopServer() {
        ReplacementServer.stop();
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about 5 s, idling the main looper each time so
     * posted callbacks run; the final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private long requestsTo(String endpoint) {
        // A prefix match: an endpoint without its query counts every request to it, as the push
        // token check after pause and resume does.
        return server.requests().stream().filter(r -> r.startsWith(endpoint)).count();
    }

    private boolean pageGot(String text) {
        // Substring match on any loaded URL, which also matches script text the app passes to
        // loadUrl.
        return RecordingWebView.loaded.stream().anyMatch(url -> url.contains(text));
    }

    private ListView startAndType(String text) {
        // Keeps the activity in main, which openAndLoad uses as the intent's context; the typed
        // text drives the search.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.editSearch)).setText(text);
        return main.findViewById(android.R.id.list);
    }

    /** Opens the meaning screen and does the host's part: the page finishes loading. */
    private ActivityController<WordMeaningActivity> openAndLoad(String onlineWord) {
        Intent intent = new Intent(main, WordMeaningActivity.class);
        // An index past the end of the dictionary gives an empty local page, and the online word
        // supplies the entry.
        intent.putExtra(WordMeaningActivity.WORD_INDEX_PARAM, Integer.MAX_VALUE);
        intent.putExtra(WordMeaningActivity.WORD_ONLINE_PARAM, onlineWord);
        ActivityController<WordMeaningActivity> meaning = Robolectric.buildActivity(WordMeaningActivity.class, intent).setup();
        WebView webView = meaning.get().findViewById(R.id.webView);
        // Robolectric does not load the page, so the test calls the client's onPageFinished
        // itself; the waits that follow expect the server requests made after it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "data:text/html");
        return meaning;
    }

    @Test
    public void wordTheFileLacksGetsAnOnlineRowThatOpensIt() throws InterruptedException {
        ListView list = startAndType("selfie");
        // The online row arrives after a server round trip; its text carries the online meaning
        // count, 2 here and 1 for the next word.
        waitFor(() -> list.getItemAtPosition(1).toString().startsWith(WordSearchFragment.ONLINE_PREFIX));
        assertEquals(WordSearchFragment.ONLINE_PREFIX + "selfie (\u0e40\u0e08\u0e2d 2 \u0e04\u0e27\u0e32\u0e21\u0e2b\u0e21\u0e32\u0e22)",
                list.getItemAtPosition(1));
        // Clicking it opens the meaning screen with an index past the end and the word as the
        // online parameter.
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Integer.MAX_VALUE, intent.getIntExtra(WordMeaningActivity.WORD_INDEX_PARAM, 0));
        assertEquals("selfie", intent.getStringExtra(WordMeaningActivity.WORD_ONLINE_PARAM));
        // One meaning online and no other near match still gets its row.
        ((EditText) main.findViewById(R.id.editSearch)).setText("hashtag");
        waitFor(() -> list.getItemAtPosition(1).toString().startsWith(WordSearchFragment.ONLINE_PREFIX + "hashtag"));
        assertEquals(WordSearchFragment.ONLINE_PREFIX + "hashtag (\u0e40\u0e08\u0e2d 1 \u0e04\u0e27\u0e32\u0e21\u0e2b\u0e21\u0e32\u0e22)",
                list.getItemAtPosition(1));
    }

    @Test
    public void exactMatchAddsNoOnlineRow() throws InterruptedException {
        ListView list = startAndType("water");
        // There is no condition to poll for an absent request, so the test waits a fixed 600 ms
        // before checking that the exact match made no count request.
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        assertEquals("water", list.getItemAtPosition(1));
        assertEquals(0, requestsTo("www.dictionary-lookup.example/tfdonlinematchcount.php?q=water"));
    }

    @Test
    public void finishedPageGetsTheExtrasTheImageAndLogsTheWord() throws InterruptedException {
        startAndType("selfie");
        openAndLoad("selfie");
        // The log request must be seen exactly once; the page then holds the title, IPA, senses
        // and image markup.
        waitFor(() -> requestsTo("www.lexicon-two.example/LogUser_insert.php?q=selfie") == 1 && pageGot("nimage"));
        assertTrue(pageGot("document.getElementById(\"wordtitle\").innerHTML=\"selfie\""));
        assertTrue(pageGot("innerHTML = 'ˈselfi'"));
        assertTrue(pageGot("<div class=\"content\">1. รูปถ่ายตัวเอง</div>"));
        assertTrue(pageGot("<img src='https://www.lexicon-one.example/images/placeholder.png'"));
    }

    @Test
    public void onlineWordWithoutSensesSaysSoAndNoImageWhenTurnedOff() throws InterruptedException {
        startAndType("vlog");
        // Turning the image setting off before the screen opens keeps it from asking for an image
        // at all.
        main.getSharedPreferences("setting", 0).edit().putBoolean("showImage", false).commit();
        openAndLoad("vlog");
        waitFor(() -> requestsTo("www.lexicon-two.example/LogUser_insert.php?q=vlog") == 1 && pageGot("extrabottom"));
        assertTrue(pageGot("No database found for this curWord."));
        assertEquals(0, requestsTo("www.lexicon-one.example/tfdgetimageresult.php"));
    }

    @Test
    public void hmsPushTokenIsSentOncePerTokenAndOaidGoesWithTheExtras() throws InterruptedException {
        installHmsCore();
        startAndType("cat");
        waitFor(() -> MainActivity.OAID != null);
        ActivityController<WordMeaningActivity> meaning = openAndLoad("selfie");
        // The OAID, set once HMS is present, is added to the extras request.
        waitFor(() -> requestsTo("www.lexicon-one.example/tfdextracontent.php?q=selfie&oaid=" + MainActivity.OAID) == 1);
        waitFor(() -> main.getSharedPreferences("setting", 0).contains("pushToken"));
        String token = main.getSharedPreferences("setting", 0).getString("pushToken", "");
        assertEquals(1, requestsTo("www.lexicon-two.example/PushToken_insert.php?service=HMS&token=" + token));
        // Pause and resume give a chance to send the token again; after waiting, the server still
        // has one token request in total.
        meaning.pause().resume();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(1, requestsTo("www.lexicon-two.example/PushToken_insert.php"));
    }

    @Test
    public void withoutHmsThereIsNoOaidAndNoToken() throws InterruptedException {
        startAndType("cat");
        openAndLoad("selfie");
        waitFor(() -> requestsTo("www.lexicon-one.example/tfdextracontent.php?q=selfie") == 1);
        assertNull(MainActivity.OAID);
        // Without HMS the extras request carries no oaid parameter and no token is sent.
        assertEquals(0, requestsTo("www.lexicon-one.example/tfdextracontent.php?q=selfie&oaid"));
        assertEquals(0, requestsTo("www.lexicon-two.example/PushToken_insert.php"));
    }

    @Test
    public void ownSitePagesStayInThePageOthersOpenOutside() {
        startAndType("cat");
        WordMeaningActivity meaning = openAndLoad("selfie").get();
        WebView webView = meaning.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false keeps the link inside the WebView; true hands it to an outside ACTION_VIEW intent
        // carrying the same address.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://lexicon-one.example/grammar.html"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://vendor-site.example/"));
        for (String outside : new String[]{"https://lexicon-two.example/team", "https://en.wikipedia.example/wiki/Cat"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, outside));
            Intent intent = shadowOf(meaning).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(outside, intent.getDataString());
        }
    }
}
