/*
 * Shows the meaning of one dictionary word in a WebView, and builds network extras, ads,
 * pronunciation and favorite and history bookkeeping around it. onCreate takes the word from the
 * local dictionary by index or, when the index is Integer.MAX_VALUE, from an online word string.
 * It moves the word to the top of the stored history and loads the word's HTML into the WebView as
 * base64 data. When that page finishes, MyWebViewClient starts background fetches; their replies
 * are injected back into the page through javascript: URLs when the reply's q field matches
 * curWord. The page reports where its adMediumRect placeholder sits through the Android JavaScript
 * bridge, and a native 300x250 ad view is moved over that spot as the page scrolls. Speech uses
 * the Huawei ML engine for non-Thai words where HMS is present and the platform TextToSpeech
 * otherwise, and the speak menu item is disabled while a word plays.
 */
package com.talvebex.thaifastdictionary;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.banner.BannerView;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.huawei.hms.mlsdk.tts.MLTtsCallback;
import com.huawei.hms.mlsdk.tts.MLTtsConfig;
import com.huawei.hms.mlsdk.tts.MLTtsEngine;
import com.huawei.hms.mlsdk.tts.MLTtsError;
import com.huawei.hms.mlsdk.tts.MLTtsWarn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WordMeaningActivity extends AppCompatActivity {

    /**
     * Log tag shared by the log calls here; the ad logs append ADS to it.
     */
    private static final String TAG = "TFD";

    /**
     * Intent extra key for the dictionary index; Integer.MAX_VALUE there means an online word,
     * whose text travels under WORD_ONLINE instead.
     */
    public static String     WORD_INDEX_PARAM = "WORD_INDEX";
    public static String     WORD_ONLINE_PARAM = "WORD_ONLINE";
    /**
     * Static, so it outlives this activity: it holds the bottom tab last chosen (0 search, 1
     * favorites, 2 history, 3 Hangpig, 4 settings, as mapped by the switches in onCreate), and
     * onCreate reselects that tab.
     */
    public static int selectedTabIndex = 0;

    /**
     * Dictionary index of the shown word, or Integer.MAX_VALUE for an online word; it stays 0 when
     * the intent carries no extras, because nothing assigns it then.
     */
    private int             curWordIdx;
    /**
     * Text of the shown word. Every async reply is compared against it, so replies for another
     * word are dropped. Online words are trimmed before being stored here.
     */
    private String          curWord;
    /**
     * Huawei medium-rectangle ad. At most one of hmsAdView300250 and adView300250 is created,
     * depending on which services branch runs in onCreate.
     */
    private BannerView hmsAdView300250;
    private AdView adView300250;
    /**
     * Bottom banner from the HMS branch, kept in a field so onDestroy can destroy it; the GMS
     * bottom banner is only a local variable.
     */
    private BannerView bannerView;
    /**
     * Scroll-aware WebView subclass; its scroll callback triggers re-measuring of the ad
     * placeholder.
     */
    private ObservableWebView webView;
    /**
     * Parent layout that the 300x250 ad is added into at child index 1; requestLayout on it
     * applies new top margins.
     */
    private ViewGroup mainView;
    /**
     * Last offsetTop of the page's adMediumRect element as reported by the page script, in CSS
     * pixels, so it is scaled by displayDensityPxToDp before it is used as a margin.
     */
    private int adMediumRectTop = 0;
    /**
     * Layout params of whichever 300x250 view exists; changing topMargin and then requesting
     * layout moves the ad. Null when ads are off.
     */
    private RelativeLayout.LayoutParams lp300250;
    /**
     * Holds the screen density, the physical pixels per dp, and is multiplied with the reported
     * top to get a pixel margin. It stays 0 until an ad branch sets it.
     */
    private float displayDensityPxToDp;

    /**
     * Computes an anchored adaptive banner size for the full screen width. Width in dp is pixels
     * divided by density: for example, 1080 px at density 2.75 gives 392.7, which the cast
     * truncates to 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use
        // for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public class WebAppInterface {
        /**
         * Activity reference kept so the bridge can call back into updateAdMediumRectPosition.
         */
        private WordMeaningActivity activity;

        public WebAppInterface(WordMeaningActivity activity) {
            this.activity = activity;
        }

        /**
         * Called from a control in the page. It flips the image preference, persists it under
         * showImage and reloads the page, so onPageFinished decides again whether to fetch an
         * image result.
         */
        @JavascriptInterface
        public void toggleGoogleImage() {
            Log.d(TAG, "Toggle Google Image");
            SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
            // The field is flipped first, so the reload's onPageFinished sees the new value
            // without waiting for the asynchronous apply.
            bShowImage = !bShowImage;
            settings.edit().putBoolean("showImage", bShowImage).apply();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView webView = findViewById(R.id.webView);
                    webView.reload();
                }
            });
        }

        /**
         * Receives the placeholder's offsetTop from the scripts injected after a page finishes,
         * after the extra content is filled, and on every scroll. It stores the value, then
         * repositions the ad.
         */
        @JavascriptInterface
        public void adMediumRectTop(int top) {
            Log.i(TAG, "adMediumRect's top = " + top);
            adMediumRectTop = top;
            activity.updateAdMediumRectPosition();
        }

    }

    /**
     * Moves the 300x250 ad over the page placeholder using margin = top * density - scrollY. For
     * example, top 400, density 2.0 and scrollY 300 give 800 - 300 = 500 px; scrolling past the
     * placeholder makes the margin negative and pushes the ad above the layout's top edge.
     */
    protected void updateAdMediumRectPosition() {
        Log.d(TAG, "updateAdMediumRectPosition, top = " + adMediumRectTop);
        Log.d(TAG, "updateAdMediumRectPosition, scrollY = " + webView.getScrollY());
        Log.d(TAG, "updateAdMediumRectPosition, lp300250.topMargin = "
                + ((int) (adMediumRectTop * displayDensityPxToDp) - webView.getScrollY()));

        // Posted to the UI thread because the bridge call arrives on a background thread and views
        // must be changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows whichever of the two ad views exists.
                if (hmsAdView300250 != null) hmsAdView300250.setVisibility(View.VISIBLE);
                if (adView300250 != null) adView300250.setVisibility(View.VISIBLE);
                if (lp300250 != null) lp300250.topMargin = (int)(adMediumRectTop * displayDensityPxToDp) - webView.getScrollY();

                // A margin change on existing params takes effect only after a new layout pass.
                mainView.requestLayout();

            }
        });
    }

    /**
     * Ties page completion to the network extras, and keeps navigation inside the WebView only for
     * the app's own hosts.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Skips injected javascript: URLs so a script run cannot start the fetches again; the
            // base64 page from onCreate has a data: URL and passes this check.
            if (!url.startsWith("javascript")) {

                // Stored in a field because the three request URLs below reuse it; Uri.encode
                // percent-escapes Thai characters as their UTF-8 bytes.
                wordWithPercentEscaped = Uri.encode(curWord);
                String extraContentUrl = "https://www.lexicon-one.example/tfdextracontent.php?q=" + wordWithPercentEscaped;
                // The OAID parameter is appended only when MainActivity holds one.
                if (MainActivity.OAID != null) {
                    extraContentUrl += "&oaid=" + Uri.encode(MainActivity.OAID);
                }
                Log.d(TAG, "extraContentUrl: " + extraContentUrl);
                // Extra content is fetched on every real page finish, including the reloads
                // started by toggleGoogleImage.
                new ExtraContentAsynTask().execute(extraContentUrl);

                // Online words have no entry in the local HTML, so the title element is filled
                // from curWord; JSONObject.quote turns the text into a quoted, escaped JavaScript
                // string literal.
                if (curWordIdx == Integer.MAX_VALUE) {
                    //Online dictionary
                    view.loadUrl("javascript:(function() {document.getElementById(\"wordtitle\").innerHTML=" + JSONObject.quote(curWord) + "})()");

                }

                // bShowImage is the preference as last read in onCreate or onResume, or as last
                // toggled by the bridge.
                if (bShowImage) {
                    // Image result for the word
                    String tfdApi = "https://www.lexicon-one.example/tfdgetimageresult.php?q=" + wordWithPercentEscaped;
                    new TFDAPIImageAsynTask().execute(tfdApi);
                }

                // Request that logs the looked-up word; the page does not wait for it.
                String userLogUrl = "https://www.lexicon-two.example/LogUser_insert.php?q=" + wordWithPercentEscaped;
                new LogUserAsynTask().execute(userLogUrl);

                // Asks the page for the placeholder offset now that the page is laid out; the
                // script calls back into WebAppInterface.adMediumRectTop.
                view.loadUrl("javascript:(function() {var top = document.getElementById('adMediumRect').offsetTop; window.Android.adMediumRectTop(top);})()");

            }

            super.onPageFinished(view, url);
        }

        /**
         * Returning true cancels the navigation in this WebView; returning false lets the page
         * load here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            String host = Uri.parse(url).getHost();
            // URLs without a host, such as mailto: or tel:, are swallowed and nothing opens.
            if (host == null) {
                return true;
            }
            Log.d(TAG, url);
            // The host must equal one of the three names exactly, so a subdomain such as a
            // www-prefixed host counts as outside. A team path on either lexicon host goes outside
            // even though its host matches.
            if (url.contains("lexicon-one.example/team") || url.contains("lexicon-two.example/team") || !(host.equals("vendor-site.example") || host.equals("lexicon-one.example") || host.equals("lexicon-two.example"))) {
                // Team pages and links outside the own sites open in another Activity that handles URLs
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }
            // Own site pages load in this WebView
            return false;
        }
    }

    /**
     * Static TTS flags last for the whole process. bTTSEnabled gates every speech path, and the
     * two found flags keep their detected value across instances of this activity.
     */
    private static boolean bTTSEnabled = true;
    private static boolean bFoundGmsTTSEngine = false;
    private static boolean bFoundHmsTTSEngine = false;
    /**
     * Request code that routes the voice-data check result back into onActivityResult.
     */
    private static final int MY_CHECK_CODE = 1;
    /**
     * Package that the store prompt opens when no local TTS exists.
     */
    private static String TTS_PACKAGE = "com.google.android.tts";
    private TextToSpeech    tts;
    /**
     * Static word list, filled once per process in onCreate.
     */
    private static ArrayList<String> censorImageList;
    /**
     * Whether the image result is fetched; read from the showImage preference, which defaults to
     * true.
     */
    private boolean         bShowImage;

    private HiAnalyticsInstance mHiAnalyticsInstance;
    private String wordWithPercentEscaped;

    /**
     * Huawei TTS engine, created only where HMS is available and shut down in onDestroy.
     */
    private MLTtsEngine mlTtsEngine;

    private static final String TXT_TURN_IMAGE_OFF = "[Turn image result off]";
    private static final String TXT_TURN_IMAGE_ON = "[Show Image Result]";
    /**
     * Favorite words as stored strings, with online words carrying ONLINE_PREFIX. Loaded in
     * onCreate, kept sorted when a word is added, and written by saveFavoriteList.
     */
    private ArrayList<String> favoriteList;
    /**
     * Menu kept for menuSpeakSetEnabled. It is null until onCreateOptionsMenu runs, and the speak
     * item is expected at index 1.
     */
    private Menu mOptionMenu;

    /**
     * The order matters here: the WebView must exist before the bridge, the client and the ads use
     * it, and favoriteList must be loaded before onCreateOptionsMenu reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_word_meaning);

        // Hardware volume keys adjust the media stream, which is where the TextToSpeech engine
        // plays by default.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomNavigationView);
        // The saved tab is selected before the listener is attached, so this selection does not
        // finish the activity.
        switch (selectedTabIndex) {
            case 0:
                bottomNavigationView.setSelectedItemId(R.id.bottomNavigationSearch);
                break;
            case 1:
                bottomNavigationView.setSelectedItemId(R.id.bottomNavigationFavorites);
                break;
            case 2:
                bottomNavigationView.setSelectedItemId(R.id.bottomNavigationHistory);
                break;
            case 3:
                bottomNavigationView.setSelectedItemId(R.id.bottomNavigationHangpig);
                break;
            case 4:
                bottomNavigationView.setSelectedItemId(R.id.bottomNavigationSettings);
                break;
        }
        // Any tab tap stores its index in the static field and finishes this activity, returning
        // to whatever lies beneath it in the back stack.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Log.i(TAG, item.toString());
                        switch (item.getItemId()) {
                            case R.id.bottomNavigationSearch:
                                selectedTabIndex = 0;
                                finish();
                                break;
                            case R.id.bottomNavigationFavorites:
                                selectedTabIndex = 1;
                                finish();
                                break;
                            case R.id.bottomNavigationHangpig:
                                selectedTabIndex = 3;
                                finish();
                                break;
                            case R.id.bottomNavigationSettings:
                                selectedTabIndex = 4;
                                finish();
                                break;
                            case R.id.bottomNavigationHistory:
                                selectedTabIndex = 2;
                                finish();
                                break;

                        }

                        // Returning true marks the tapped item as selected.
                        return true;
                    }
                });

        // Without extras, curWord stays null and curWordIdx stays 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            curWordIdx = bundle.getInt(WORD_INDEX_PARAM);
            // Local words are read from the dictionary by index. Online words arrive as text and
            // are trimmed, so "  cat " becomes "cat".
            if (curWordIdx != Integer.MAX_VALUE) {
                curWord = MainActivity.getDictionaryInstance(getApplicationContext()).readWord(curWordIdx);
            } else {
                curWord = bundle.getString(WORD_ONLINE_PARAM);
                if (curWord != null) curWord = curWord.trim();
            }
        }

        getSupportActionBar().setSubtitle(curWord);

        // Called with curWordIdx as is, so online words pass Integer.MAX_VALUE to the dictionary.
        String meaning = MainActivity.getDictionaryInstance(getApplicationContext()).getHtmlTextMeaningOfWord(curWordIdx);
        // Base64 lets loadData carry Thai text and characters such as # or % without URL escaping.
        // getBytes uses the platform default charset, which is UTF-8 on Android and matches the
        // declared charset.
        String encodedHtml = Base64.encodeToString(meaning.getBytes(), Base64.NO_PADDING);
        Log.d(TAG, "On create word meaning activity");

        mainView = findViewById(R.id.mainView);
        webView = findViewById(R.id.webView);

        // Every javascript: injection in this class needs scripts enabled. Text zoom is fixed at
        // 100 percent whatever the system font size is.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setTextZoom(100);
        webView.setWebViewClient(new MyWebViewClient());
        // Registered before loadData because an interface added to a WebView applies from the next
        // page load on.
        webView.addJavascriptInterface(new WebAppInterface(WordMeaningActivity.this), "Android");

        // Loading is asynchronous, so onPageFinished runs on the UI thread only after onCreate,
        // and the ad views below, have been set up.
        webView.loadData(encodedHtml, "text/html; charset=UTF-8", "base64");

        if (censorImageList == null) {
            censorImageList = new ArrayList<String>();
            censorImageList.add("sex");
            censorImageList.add("nudi");
            censorImageList.add("adulteress");
            censorImageList.add("porn");
            censorImageList.add("nude");
            censorImageList.add("lick");
            censorImageList.add("คัน");
            censorImageList.add("หำ");
            censorImageList.add("หี");
        }

        // The "setting" preference file holds showImage, history and favorite.
        SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
        bShowImage = settings.getBoolean("showImage", true);

        // History and favorites are stored as serialized ArrayLists in strings; an empty or
        // unreadable value falls back to an empty list.
        String storedHistoryWords = settings.getString("history", "");
        ArrayList<String> historyList;
        if (storedHistoryWords.length() > 0) {
            try {
                historyList = (ArrayList<String>) ObjectSerializer.deserialize(storedHistoryWords);
            } catch (IOException ex) {
                historyList = new ArrayList<String>();
            }
        } else {
            historyList = new ArrayList<String>();
        }

        String storedFavoriteWords = settings.getString("favorite", "");
        if (storedFavoriteWords.length() > 0) {
            try {
                favoriteList = (ArrayList<String>) ObjectSerializer.deserialize(storedFavoriteWords);
            } catch (IOException ex) {
                favoriteList = new ArrayList<String>();
            }
        } else {
            favoriteList = new ArrayList<String>();
        }

        // Online history entries carry ONLINE_PREFIX, so they differ from a local entry with the
        // same text.
        String historyWord;
        if (curWordIdx == Integer.MAX_VALUE) {
            historyWord = WordSearchFragment.ONLINE_PREFIX + curWord;
        } else {
            historyWord = curWord;
        }
        // Move to front: removing first drops a duplicate, so opening b when the history is [a, b,
        // c] gives [b, a, c].
        historyList.remove(historyWord);
        historyList.add(0, historyWord);

        // Caps the history at 100 entries by trimming the oldest ones from the end.
        while (historyList.size() > 100) {
            historyList.remove(historyList.size() - 1);
        }

        // A serialization failure is ignored, so the stored history keeps its earlier value.
        try {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("history", ObjectSerializer.serialize(historyList));
            editor.apply();
        } catch (IOException e) {

        }

        final RelativeLayout bannerLayout = findViewById(R.id.adViewContainer);

        // Ads run only when the container exists and both flags allow them. HMS is tried first,
        // and GMS only when HMS is unavailable.
        if (bannerLayout != null  && MainActivity.adsEnabled && !MainActivity.GLOBAL_ADS_DISABLED) {

            if (HmsGmsUtil.isHmsAvailable(this)) {
                bannerView = new BannerView(this);

                bannerView.setAdId("YOUR_HMS_BANNER_AD_ID");
                bannerView.setBannerAdSize(BannerAdSize.BANNER_SIZE_360_57);

                RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                // The bottom banner is pinned to the container's bottom edge and centered.
                adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                bannerLayout.addView(bannerView, adParams);

                AdParam adParam = new AdParam.Builder().build();
                bannerView.loadAd(adParam);
                Log.d(TAG + "ADS", "bannerView.loadAd");
                bannerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.d(TAG + "ADS", "onAdLoaded");
                    }

                    @Override
                    public void onAdFailed(int errorCode) {
                        Log.d(TAG + "ADS", "onAdFailed " + errorCode);
                    }
                });

                // Medium rectangle that is placed over the page at the placeholder position,
                // inserted at child index 1 of mainView.
                hmsAdView300250 = new BannerView(this);
                hmsAdView300250.setAdId("YOUR_HMS_300X250_AD_ID");
                hmsAdView300250.setBannerAdSize(BannerAdSize.BANNER_SIZE_300_250);

                // Set the relative layout params for the ad view.
                lp300250 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                lp300250.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // Starts at whatever offset the page last reported, 0 if none yet, and stays
                // invisible until the ad loads.
                lp300250.topMargin = adMediumRectTop;

                mainView.addView(hmsAdView300250, 1, lp300250);

                AdParam adParam300250 = new AdParam.Builder().build();

                // Density is set here, so the position math in updateAdMediumRectPosition gives
                // real margins only when an ad branch has run.
                displayDensityPxToDp = getApplicationContext().getResources().getDisplayMetrics().density;
                hmsAdView300250.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        Log.i(TAG, "HMS Ad 300x250 loaded");
                        // On load, the placeholder grows to 270px with a 10px bottom margin,
                        // making room in the page for the ad. The ad is then shown at the last
                        // known offset; scrollY is not subtracted here, and the next bridge
                        // callback applies it.
                        webView.loadUrl("javascript:(function() {document.getElementById('adMediumRect').style.height='270px';})()");
                        webView.loadUrl("javascript:(function() {document.getElementById('adMediumRect').style.border='none';})()");
                        webView.loadUrl("javascript:(function() {document.getElementById('adMediumRect').style.marginBottom='10px';})()");
                        hmsAdView300250.setVisibility(View.VISIBLE);
                        lp300250.topMargin = (int)(adMediumRectTop * displayDensityPxToDp);
                        mainView.requestLayout();
                    }

                    @Override
                    public void onAdFailed(int i) {
                        super.onAdFailed(i);
                        Log.i(TAG, "HMS Ad 300x250 failed to loaded. " + i);
                        // On failure, the placeholder collapses to 0px so no empty gap remains in
                        // the page, and the ad view is hidden.
                        webView.loadUrl("javascript:(function() {document.getElementById('adMediumRect').style.height='0px';})()");
                        hmsAdView300250.setVisibility(View.INVISIBLE);
                    }
                });

                // Stays hidden until onAdLoaded shows it.
                hmsAdView300250.setVisibility(View.INVISIBLE);
                hmsAdView300250.loadAd(adParam300250);

            } else
            if (HmsGmsUtil.isGmsAvailable(this)) {
                // Both GMS ad unit IDs are read from Remote Config keys instead of being fixed in
                // code.
                FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                String adUnitIdMeaning = mFirebaseRemoteConfig.getString("tfdandroid_adsAdmobUnitIdMeanningView");

                AdView adView = new AdView(getApplicationContext());
                Log.i("remote_config", "Ad Unit ID Meaning Page = " + adUnitIdMeaning);
                adView.setAdUnitId(adUnitIdMeaning);
                // The banner width follows the screen width through getAdSize.
                adView.setAdSize(getAdSize());

                RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                bannerLayout.addView(adView, adParams);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                String adUnitId300250 = mFirebaseRemoteConfig.getString("tfdandroid_adsAdmobUnitIdMeanningView300250");
                adView300250 = new AdView(getApplicationContext());
                Log.i("remote_config", "Ad Unit ID Meaning Page = " + adUnitId300250);
                adView300250.setAdUnitId(adUnitId300250);
                // MEDIUM_RECTANGLE is the 300x250 size, which matches the HMS branch.
                adView300250.setAdSize(AdSize.MEDIUM_RECTANGLE);

                // Set the relative layout params for the ad view.
                lp300250 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                lp300250.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp300250.topMargin = adMediumRectTop;

                mainView.addView(adView300250, 1, lp300250);

                AdRequest adRequest300250 = new AdRequest.Builder().build();

                displayDensityPxToDp = getApplicationContext().getResources().getDisplayMetrics().density;
                // Same placeholder handling as the HMS listener; the failure callback also logs
                // which of four known error codes occurred.
                adView300250.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        Log.i(TAG, "Ad 300x250 loaded");
                        webView.loadUrl("javascript:(function() {document.getElementById('adMediumRect').style.height='270px';})()");
                        webView.loadUrl("javascript:(function() {document.getElementById('adMediumRect').style.border='none';})()");
                        webView.loadUrl("javascript:(function() {document.getElementById('adMediumRect').style.marginBottom='10px';})()");
                        adView300250.setVisibility(View.VISIBLE);
                        lp300250.topMargin = (int)(adMediumRectTop * displayDensityPxToDp);
                        mainView.requestLayout();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        Log.i(TAG, "Ad 300x250 failed to loaded. " + i);
                        if (i == AdRequest.ERROR_CODE_INTERNAL_ERROR) Log.w(TAG, "300x250 ERROR_CODE_INTERNAL_ERROR");
                        if (i == AdRequest.ERROR_CODE_INVALID_REQUEST) Log.w(TAG, "300x250 ERROR_CODE_INVALID_REQUEST");
                        if (i == AdRequest.ERROR_CODE_NETWORK_ERROR) Log.w(TAG, "300x250 ERROR_CODE_NETWORK_ERROR");
                        if (i == AdRequest.ERROR_CODE_NO_FILL) Log.w(TAG, "300x250 ERROR_CODE_NO_FILL");

                        webView.loadUrl("javascript:(function() {document.getElementById('adMediumRect').style.height='0px';})()");
                        adView300250.setVisibility(View.INVISIBLE);
                    }
                });

                adView300250.setVisibility(View.INVISIBLE);
                adView300250.loadAd(adRequest300250);

            }

            // Each scroll asks the page again for the placeholder offset, and the bridge
            // recomputes the margin with the new scrollY so the ad moves with the content.
            // Registered only when ads are enabled.
            webView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
                @Override
                public void onScroll(int x, int y, int oldX, int oldY) {
                    webView.loadUrl("javascript:(function() {var top = document.getElementById('adMediumRect').offsetTop; window.Android.adMediumRectTop(top);})()");
                }
            });

        }

        // Reports a screen view and a Meaning event carrying the word to HiAnalytics.
        mHiAnalyticsInstance = HiAnalytics.getInstance(this);
        mHiAnalyticsInstance.setAutoCollectionEnabled(true);
        mHiAnalyticsInstance.setCurrentActivity(this, "Meaning View", null);
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("word", curWord);
        mHiAnalyticsInstance.onEvent("Meaning", analyticsBundle);


        // Starts engine detection; the GMS result arrives later in onActivityResult.
        checkTTSService();

        String configStr = getResources().getConfiguration().toString();
        Log.d(TAG, "App running with configuration:");
        Log.d(TAG, configStr);

        // When the configuration text contains either multi-window marker, the bottom bar is
        // hidden and the WebView's bottom margin is set to 0 on its current layout params.
        if (configStr.contains("hwMultiwindow-magic") || configStr.contains("hw-magic-windows")) {
            bottomNavigationView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)webView.getLayoutParams();
            layoutParams.bottomMargin = 0;
        }

    }

    /**
     * Passes favorite and history changes to the main screen's fragments through the static
     * MainActivity.instance; it does nothing for an activity or fragment that is null.
     */
    private void refreshFavoriteAndHistoryListInMainActivity() {
        if (MainActivity.instance != null) {
            if (MainActivity.instance.favoritesFragment != null) {
                Log.d(TAG, "Refresh favorite list");
                MainActivity.instance.favoritesFragment.refreshList();
            }
            if (MainActivity.instance.historyFragment != null) {
                Log.d(TAG, "Refresh history list");
                MainActivity.instance.historyFragment.refreshList();
            }
        }
    }

    /**
     * Reads the image preference again so a change made on another screen applies to the next page
     * load, and refreshes the push token when the main activity exists.
     */
    @Override
    protected void onResume() {
        SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
        bShowImage = settings.getBoolean("showImage", true);

        if (MainActivity.instance!=null) MainActivity.instance.updatePushTokenToServer();

        super.onResume();
    }

    /**
     * Writes the whole favorite list; if serialization fails, the stored copy is left unchanged.
     */
    private void saveFavoriteList() {
        SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
        try {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("favorite", ObjectSerializer.serialize(favoriteList));
            editor.apply();
        } catch (IOException e) {

        }
    }

    /**
     * Releases both TTS engines and any ad views. stop comes before shutdown so a word still
     * playing is halted.
     */
    @Override
    protected void onDestroy() {
        // Don't forget to shutdown tts!
        if (tts != null) {
            Log.v(TAG, "Stop and shutdown TTS");
            tts.stop();
            tts.shutdown();
        }

        if (mlTtsEngine != null) {
            // Release resources occupied by the mlTtsEngine.
            Log.v(TAG, "Stop and shutdown Huawei ML TTS");
            mlTtsEngine.shutdown();
        }


        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        if (hmsAdView300250 != null) hmsAdView300250.destroy();
        if (adView300250 != null) adView300250.destroy();

        super.onDestroy();
    }

    /**
     * Menu item 0 is the favorite toggle and item 1 is speak, following the order of the menu
     * resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_word_meaning, menu);

        // The favorite key is rebuilt from the intent, with ONLINE_PREFIX added for online words,
        // matching the key used when toggling.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String favoriteWord;
            String webWord = bundle.getString(WORD_ONLINE_PARAM);
            if (webWord != null) {
                webWord = webWord.trim();
            }

            // Checks the index sentinel straight from the extras, the same value that onCreate
            // stored in curWordIdx.
            if (bundle.getInt(WORD_INDEX_PARAM) == Integer.MAX_VALUE) {
                favoriteWord = WordSearchFragment.ONLINE_PREFIX + webWord;
            } else {
                favoriteWord = curWord;
            }

            // A filled heart when the word is stored, an outline otherwise; this needs
            // favoriteList loaded by onCreate first.
            if (favoriteList.contains(favoriteWord)) {
                menu.getItem(0).setIcon(R.drawable.ic_favorite_white_24dp);
            } else {
                menu.getItem(0).setIcon(R.drawable.ic_favorite_border_white_24dp);
            }
        }

        // The speak item is hidden rather than removed, so index 1 still points at it for
        // menuSpeakSetEnabled.
        if (!bTTSEnabled) {
            menu.getItem(1).setVisible(false);
        }

        // Keep attribute.
        mOptionMenu = menu;

        return true;
    }

    /**
     * Handles the voice-data check started by checkTTSService. PASS and MISSING_DATA both count as
     * an engine being present and build a TextToSpeech that does not speak; FAIL starts the
     * install flow; any other code changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!bTTSEnabled) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == MY_CHECK_CODE) {
            Log.d(TAG, "return check TTS with result " + resultCode);
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS ||
                    resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA) {
                Log.d(TAG, "return check TTS with result PASS");
                bFoundGmsTTSEngine = true;
                newGmsTTSService(false);
            } else if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL) {
                Log.d(TAG, "return check TTS with result CHECK_VOICE_DATA_FAIL");
                startTTSInstallActivity();
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On a device with both HMS and GMS, both engines are prepared. The HMS engine is built at
     * once, while the GMS engine is built only after the check returns.
     */
    private void checkTTSService() {
        if (bTTSEnabled) {
            if (HmsGmsUtil.isHmsAvailable(this)) {
                bFoundHmsTTSEngine = true;
                newHmsTTSService(false);
            }
            if (HmsGmsUtil.isGmsAvailable(this)) {
                // startActivityForResult throws ActivityNotFoundException when no app handles the
                // check intent, and the GMS engine then stays marked absent.
                try {
                    Intent checkTTSIntent = new Intent();
                    checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                    startActivityForResult(checkTTSIntent, MY_CHECK_CODE);
                } catch(ActivityNotFoundException ex) {
                    bFoundGmsTTSEngine = false;
                }
            }
        }
    }

    /**
     * Creates the platform engine. Its init is asynchronous, so speaking right after creation has
     * to wait for a successful onInit. The only call shown passes false.
     */
    private void newGmsTTSService(final boolean bSpeak) {
        if (bTTSEnabled && bFoundGmsTTSEngine && HmsGmsUtil.isGmsAvailable(this)) {
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    Log.d(TAG, "tts status " + status);
                    if (status == TextToSpeech.SUCCESS) {
                        if (bSpeak) {
                            speakWord();
                        }
                    }
                }
            });

            // Utterance callbacks arrive off the UI thread, which is why menuSpeakSetEnabled posts
            // to the main looper and the toast goes through a Handler.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String s) {
                    Log.d(TAG, ".... onStart() " + s);
                }

                @Override
                public void onDone(String s) {
                    Log.d(TAG, ".... onDone() " + s);
                    menuSpeakSetEnabled(true);
                }

                // Any error is reported to the user as voice data not yet installed, and the speak
                // item is enabled again so the user can retry.
                @Override
                public void onError(String s) {
                    Log.d(TAG, ".... onError() " + s);

                    new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Please wait until voice data has been installed.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    menuSpeakSetEnabled(true);
                }
            });
        }
    }

    /**
     * Builds the Huawei engine with a fixed US English female voice, which is why speakWord never
     * sends Thai words to it.
     */
    private void newHmsTTSService(boolean speakAfterCreate) {

        if (bTTSEnabled && bFoundHmsTTSEngine && HmsGmsUtil.isHmsAvailable(this)) {

            MLTtsConfig mlTtsConfig = new MLTtsConfig()
                    .setLanguage("en-US")
                    .setPerson("Female-en")
                    .setSpeed(1.0f)
                    .setVolume(1.0f);

            // Use customized parameter settings to create a TTS engine.
            mlTtsEngine =new MLTtsEngine(mlTtsConfig);

            // Callback for the synthesis queue.
            MLTtsCallback callback = new MLTtsCallback() {
                // Every HMS failure enables the speak item again and shows the engine's message on
                // the main thread.
                @Override
                public void onError(String taskId, MLTtsError err) {
                    // Processing logic for TTS failure.
                    Log.d(TAG, ".... HMS TTS onError() ");
                    menuSpeakSetEnabled(true);
                    new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Huawei TTS service error. " + err.getErrorMsg(), Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                @Override
                public void onWarn(String taskId, MLTtsWarn warn) {
                }

                @Override
                public void onRangeStart(String taskId, int start, int end) {
                    // start: start position of the audio segment currently played in the input text.
                    // end: end position of the audio segment currently played in the input text.
                }

                // Only the playback-stopped event enables the speak item again; other events leave
                // the spinner showing.
                @Override
                public void onEvent(String taskId, int eventName, Bundle bundle) {
                    // Event 4: playback stopped.
                    if (eventName == 4) {
                        bundle.getBoolean("interrupted");
                        menuSpeakSetEnabled(true);
                    }
                }
            };
            mlTtsEngine.setTtsCallback(callback);

            // The only call shown passes false, so creation never speaks here.
            if (speakAfterCreate) {
                speakWord();
            }

        }

    }

    /**
     * Switches the speak item between busy and idle: disabled shows an indeterminate spinner as
     * its action view, and enabled restores the icon. It is posted to the main looper because TTS
     * callbacks call it from other threads, and it does nothing before the menu exists.
     */
    private void menuSpeakSetEnabled(final boolean enabled) {

        Handler mainHandler = new Handler(getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mOptionMenu != null) {
                    MenuItem itemSpeak = mOptionMenu.getItem(1);
                    if (enabled) {
                        itemSpeak.setActionView(null);
                    } else {
                        ProgressBar progressBar = new ProgressBar(WordMeaningActivity.this);
                        progressBar.setPadding(0, 40, 0, 40);
                        progressBar.getIndeterminateDrawable().setColorFilter(0xC0FFFFFF, PorterDuff.Mode.MULTIPLY);
                        itemSpeak.setActionView(progressBar);
                    }

                    itemSpeak.setEnabled(enabled);
                }
            }
        };
        mainHandler.post(runnable);

    }

    /**
     * Chooses the engine. Non-Thai words go to Huawei when HMS exists, and other words go to the
     * platform engine if it was detected. Otherwise the Thai-unsupported dialog appears, including
     * for English words on a device where neither path applies.
     */
    private void speakWord() {
        if (!bTTSEnabled) {
            return;
        }

        if (!ThEnDictionary.isThaiWord(curWord) && HmsGmsUtil.isHmsAvailable(this)) {
            hmsSpeakWord();
        } else if(bFoundGmsTTSEngine) {
            gmsSpeakWord();
        } else {
            notSupportedThaiTTS();
        }

    }

    /**
     * Does nothing if the Huawei engine was never built. The spinner starts before speak and is
     * cleared by the playback-stopped event or an error.
     */
    private void hmsSpeakWord() {
        if (mlTtsEngine != null) {

            menuSpeakSetEnabled(false);

            // Use the built-in player of the SDK to play speech.
            if (!ThEnDictionary.isThaiWord(curWord)) {
                mlTtsEngine.speak(curWord, 0);
            } else {
                Toast.makeText(this, "Thai speaking is not supported in Huawei device yet.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * When no platform engine exists, this offers the store install instead. setLanguage is first
     * called as a probe: missing locale data clears the spinner at once. Otherwise the word is
     * spoken with QUEUE_FLUSH, which cuts off any earlier utterance, under the utterance id TFD
     * followed by the word.
     */
    private void gmsSpeakWord() {
        if (tts!=null) {

            menuSpeakSetEnabled(false);

            if (ThEnDictionary.isThaiWord(curWord)) {
                Locale localeTH = new Locale("th", "TH");
                if (tts.setLanguage(localeTH)!= TextToSpeech.LANG_MISSING_DATA) {
                    tts.setLanguage(localeTH);
                    tts.speak(curWord, TextToSpeech.QUEUE_FLUSH, null, "TFD" + curWord);
                } else {
                    menuSpeakSetEnabled(true);
                }
            } else {
                Locale localeEnglish;
                // The English voice follows the dictionary's UK or US mode.
                if (ThEnDictionary.langMode == ThEnDictionary.LanguageMode.uk) {
                    localeEnglish = Locale.UK;
                } else {
                    localeEnglish = Locale.US;
                }
                if (tts.setLanguage(localeEnglish) != TextToSpeech.LANG_MISSING_DATA) {
                    tts.setLanguage(localeEnglish);
                    tts.speak(curWord, TextToSpeech.QUEUE_FLUSH, null, "TFD" + curWord);
                } else {
                    menuSpeakSetEnabled(true);
                }
            }
        } else {
            noLocalTTSInstalled();
        }
    }

    /**
     * Informational dialog whose button only dismisses it.
     */
    private void notSupportedThaiTTS() {
        if (!bTTSEnabled) {
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Error");
        alertDialog.setMessage("Thai TTS is not supported in your device.");
        alertDialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        alertDialog.show();
    }

    /**
     * Offers the Google TTS store page only on GMS devices, trying the market: scheme first and
     * falling back to the web store page when no app handles it; on other devices nothing is
     * shown.
     */
    private void noLocalTTSInstalled() {
        if (!bTTSEnabled) {
            return;
        }

        if (HmsGmsUtil.isGmsAvailable(this)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Error");
            alertDialog.setMessage("Your device has no TTS! Please install Google Text-to-speech from Google Play.");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    //Install google text to speech from google play
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + TTS_PACKAGE)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(
                                new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + TTS_PACKAGE))
                        );
                    }
                }
            });
            alertDialog.show();
        }

    }

    /**
     * Handles up navigation, the favorite toggle and speak, and always reports the event as
     * consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        } else
        if (id == R.id.menu_set_favorite) {
            String simpleWord;
            if (curWordIdx == Integer.MAX_VALUE) {
                simpleWord = WordSearchFragment.ONLINE_PREFIX + curWord;
            } else {
                simpleWord = curWord;
            }
            // Adding a word rebuilds the list in sorted order through an array: adding dog to
            // [cat, zebra] gives [cat, dog, zebra]. String natural order puts uppercase letters
            // before lowercase ones. Removing a word keeps the existing order.
            if (!favoriteList.contains(simpleWord)) {
                favoriteList.add(simpleWord);
                String[] finalList = favoriteList.toArray(new String[favoriteList.size()]);
                Arrays.sort(finalList);
                favoriteList.clear();
                Collections.addAll(favoriteList, finalList);
                item.setIcon(R.drawable.ic_favorite_white_24dp);
                Toast.makeText(WordMeaningActivity.this, curWord + " was added into favorites list", Toast.LENGTH_SHORT).show();
            } else {
                favoriteList.remove(simpleWord);
                item.setIcon(R.drawable.ic_favorite_border_white_24dp);
                Toast.makeText(WordMeaningActivity.this, curWord + " was removed from favorites list", Toast.LENGTH_SHORT).show();
            }
            // The change is saved at once and passed on to the main screen's lists.
            saveFavoriteList();
            refreshFavoriteAndHistoryListInMainActivity();
            Log.d(TAG, "toggle favorite");
        } else
        if (id == R.id.menu_speak) {
            if (bTTSEnabled) {
                speakWord();
            }
        }

        return true;
    }

    /**
     * Opens the system voice-data installer; when no app handles that intent, it falls back to the
     * store prompt.
     */
    private void startTTSInstallActivity() {
        if (!bTTSEnabled) {
            return;
        }

        Log.d(TAG, "Please wait until voice data installed");
        try {
            Intent installIntent = new Intent();
            installIntent.setAction(
                    TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            startActivity(installIntent);
            Toast.makeText(getApplicationContext(),"Downloading TTS voice data...",Toast.LENGTH_SHORT).show();
        } catch (ActivityNotFoundException ex) {
            noLocalTTSInstalled();
        }
    }

    /**
     * Builds an HTML card with a linked image, a title and a gray caption, and injects it into the
     * page's nimage element. The markup uses single quotes because the JavaScript string around it
     * is double-quoted.
     */
    void showImageResult(String imageUrl, String title, String text, String destLink, boolean fromFree) {
        String image = "<div style='padding: 10px;' align='left'>" +
                "<a href='" + destLink + "'>" +
                "<img src='" + imageUrl + "' width='100%' style='border-radius:8px;'/>" +
                "</a>" +
                "<div>" +
                "<div style='margin:8px;'>" +
                "<font color='black' size='3'>" + title + "</font><br/>" +
                "<font color='gray' size='2'>" + text + "</font>" +
                "</div>" +
                "<br/>" +
                "</div>" +
                "</div>";
        WebView webView = findViewById(R.id.webView);
        // Replaces the element's content, so a newer card overwrites an older one.
        webView.loadUrl("javascript:(function() {document.getElementById('nimage').innerHTML = \"" + image + "\";})()");

    }

    /**
     * Fetches the image-result JSON off the UI thread; onPostExecute runs back on the UI thread
     * and shows the result only if q still equals curWord.
     */
    private class TFDAPIImageAsynTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String[] params) {
            String urlAPI = params[0];
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlAPI);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                // Lines are joined without separators, which keeps the JSON valid because its line
                // breaks can only be whitespace outside strings.
                BufferedReader in =new BufferedReader( new InputStreamReader(conn.getInputStream()));
                String temp = "";
                String line = "";
                while((line = in.readLine()) != null) {
                    temp += line;
                }
                return temp;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }
            // Null means the request failed, and onPostExecute then does nothing.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s==null) {
                return;
            }

            JSONObject jobj;
            try {
                jobj = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
                super.onPostExecute(s);
                return;
            }
            try {
                // All five keys are required; a missing one throws and the result is skipped
                // without any message.
                String q = jobj.getString("q");
                String imgurl = jobj.getString("imgurl");//image link
                String title = jobj.getString("title");// website name
                String text = jobj.getString("visurl");//website link
                String destLink = jobj.getString("orgurl");// detail link
                // Requires an exact match with curWord, so a reply for an earlier word is dropped.
                if (curWord.equals(q)) {
                    boolean fromThaifastdict = (imgurl.indexOf("lexicon-one.example")!=-1);
                    showImageResult(imgurl, title, text, destLink,fromThaifastdict);
                }
            } catch (JSONException e) {

            }

            super.onPostExecute(s);
        }
    }

    /**
     * Sends the word-log request. The reply is parsed, but nothing from it reaches the page.
     */
    private class LogUserAsynTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String[] params) {
            String urlAPI = params[0];
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlAPI);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                BufferedReader in =new BufferedReader( new InputStreamReader(conn.getInputStream()));
                String temp = "";
                String line = "";
                while((line = in.readLine()) != null) {
                    temp += line;
                }
                return temp;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s==null) {
                return;
            }

            JSONObject jobj = null;
            try {
                jobj = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            super.onPostExecute(s);
        }
    }

    /**
     * Fetches extra page content for curWord and injects each field into its element separately,
     * so a missing key skips only that field.
     */
    private class ExtraContentAsynTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String[] params) {
            String urlAPI = params[0];
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlAPI);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                BufferedReader in =new BufferedReader( new InputStreamReader(conn.getInputStream()));
                // StringBuilder avoids copying the whole text again for every appended line.
                StringBuilder temp = new StringBuilder();
                String line = "";
                while((line = in.readLine()) != null) {
                    temp.append(line);
                }
                return temp.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s==null) {
                return;
            }

            JSONObject jobj = null;
            WebView webView = findViewById(R.id.webView);
            try {
                jobj = new JSONObject(s);
                String q = jobj.getString("q");
                // Replies whose q differs from curWord are ignored.
                if (curWord.equals(q)) {
                    try {
                        // Fills extratop with the top field when the element is empty; when it
                        // already holds content, an info link is appended instead and top is not
                        // used.
                        webView.loadUrl("javascript:(function() {  var html = document.getElementById(\"extratop\").innerHTML;  if (html.length === 0) {    document.getElementById(\"extratop\").innerHTML = '" + jobj.getString("top") + "'  } else {    document.getElementById(\"extratop\").innerHTML = html + \"&nbsp;<a href='http://goo.gl/to3v86' style='text-decoration: none;'>&#9432;</a>\"  }})()");
                    } catch (JSONException ex) {
                    }

                    try {
                        String bottom = jobj.getString("bottom");
                        // For an online word with an empty bottom field, a bilingual not-found
                        // notice is shown instead; local words get bottom as it is, even when
                        // empty.
                        webView.loadUrl("javascript:(function() {document.getElementById('extrabottom').innerHTML = '" + (curWordIdx == Integer.MAX_VALUE && bottom.length() == 0 ? "<div class=\"cat\" style=\"border: 2px solid lightgray; padding: 5px; color: gray;\">No database found for this curWord.<br>ไม่พบคำศัพท์ในฐานข้อมูล ลองค้นหาด้วยคำอื่นดูนะ</div>" : bottom) + "';})()");
                    } catch (JSONException ex) {
                    }

                    try {
                        webView.loadUrl("javascript:(function() {document.getElementById('sponsors').innerHTML = '" + jobj.getString("adsText") + "';})()");
                    } catch (JSONException ex) {
                    }

                    try {
                        // The script from the reply runs after a one-second timeout.
                        webView.loadUrl("javascript:(function() {setTimeout(function() {" + jobj.getString("script") + "}, 1000);})()");
                    } catch (JSONException ex) {
                    }

                    // The two content blocks are filled only when premium content is off. They
                    // change the page height, so the placeholder offset is requested again
                    // afterwards and the ad follows.
                    if (!MainActivity.premiumContentEnabled2) {

                        try {
                            webView.loadUrl("javascript:(function() {document.getElementById('content1').innerHTML = '" + jobj.getString("content1") + "';})()");
                        } catch (JSONException ex) {
                        }

                        try {
                            webView.loadUrl("javascript:(function() {document.getElementById('content2').innerHTML = '" + jobj.getString("content2") + "';})()");
                        } catch (JSONException ex) {
                        }

                        webView.loadUrl("javascript:(function() {var top = document.getElementById('adMediumRect').offsetTop; window.Android.adMediumRectTop(top);})()");

                    }
                }

            } catch (JSONException e) {
                // Malformed JSON or a missing q skips every injection.
                e.printStackTrace();
            }

            super.onPostExecute(s);
        }
    }

}
