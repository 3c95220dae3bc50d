/*
 * Hosts the app's five tabs as fragments kept in one array, switches them through showTab when the
 * bottom navigation changes, and feeds each edit of the search field to the search tab. At
 * creation it reads the language mode from the "setting" preferences and then takes at most one
 * service branch, checking HUAWEI's first: owned subscriptions and OAID for HMS, or Firebase, ads
 * and Play Billing for GMS. Purchases from either store end in enablePremium, which flips the
 * static premium and ads flags and refreshes the settings tab on the UI thread. Public static
 * fields hold state that other screens and the tests read, and instance points at the activity
 * last created or resumed.
 */
package com.talvebex.thaifastdictionary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * The launcher screen: a search field, the content of the selected tab, and the bottom
 * navigation with the tabs Search, Favorites, History, Hangpig and Settings.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "TFD";
    /**
     * Each tab fragment is tagged with this prefix plus its tab index, e.g. "tab3" for Hangpig,
     * and onCreate finds restored tabs by the same tags.
     */
    private static final String TAB_TAG = "tab";
    /** The subscription as Google Play sells it. HUAWEI's store sells it as "tfd_1year_sub2". */
    private static final String GMS_SUBSCRIPTION_ID = "tfd_1year_sub";
    private static final String HMS_SUBSCRIPTION_ID = "tfd_1year_sub2";
    /** The app's id in HUAWEI AppGallery Connect. */
    private static final String HMS_APP_ID = "YOUR_HUAWEI_APP_ID";
    /** Bottom navigation items, in the order of WordMeaningActivity.selectedTabIndex. */
    private static final int[] TAB_ITEM_IDS = {R.id.bottomNavigationSearch, R.id.bottomNavigationFavorites,
            R.id.bottomNavigationHistory, R.id.bottomNavigationHangpig, R.id.bottomNavigationSettings};

    /**
     * Set by getDictionaryInstance from the first context it gets, unless something set it
     * earlier.
     */
    public static AssetManager assetManager;
    /**
     * Becomes true only through enablePremium, after a valid subscription from either store;
     * nothing here sets it back to false.
     */
    public static boolean premiumContentEnabled2 = false;
    /**
     * Cleared together with premiumContentEnabled2 in enablePremium.
     */
    public static boolean adsEnabled = true;
    public static boolean GLOBAL_ADS_DISABLED = false;
    /**
     * Written in onCreate and onResume and never cleared here.
     */
    public static MainActivity instance;
    /**
     * Written from a background thread in the HMS branch of onCreate, so it stays null until that
     * read finishes, and also if the read fails.
     */
    public static String OAID;
    /**
     * Built in connectBillingClient only on the Google branch, so it stays null on devices that
     * take the HUAWEI branch.
     */
    public static BillingClient billingClient;
    /**
     * Filled from a successful HUAWEI ID sign-in result in onActivityResult.
     */
    public static String hmsAccountDisplayName;
    public static String hmsAccountIdToken;
    public static String hmsAccountEmail;
    /**
     * Filled from a successful Google sign-in result in onActivityResult.
     */
    public static String gmsAccountDisplayName;
    public static String gmsAccountIdToken;
    public static String gmsAccountEmail;

    /**
     * Created lazily by getDictionaryInstance under that method's class-level lock.
     */
    private static ThEnDictionary dictionary;

    /**
     * Point at the tab fragments at indices 1 and 2 after onCreate, whether those were restored or
     * new.
     */
    WordListFragment favoritesFragment;
    WordListFragment historyFragment;
    /**
     * Indexed like TAB_ITEM_IDS: 0 search, 1 favorites, 2 history, 3 Hangpig, 4 settings; the
     * casts in this class rely on these positions.
     */
    private Fragment[] tabFragments;
    private BottomNavigationView bottomNavigationView;

    /**
     * The one dictionary of the app, opened on first use. The dictionary copies its file through
     * the context's asset manager, unless one was set before.
     */
    public static synchronized ThEnDictionary getDictionaryInstance(Context context) {
        // Only the first call's context is used; later calls return the same dictionary whatever
        // context they pass.
        if (dictionary == null) {
            if (assetManager == null)
                assetManager = context.getAssets();
            dictionary = new ThEnDictionary(context);
        }
        return dictionary;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The language read below falls back to uk when nothing is stored, while a stored string
        // that is not a LanguageMode constant name makes valueOf throw.
        instance = this;
        // Saved by the settings screen.
        ThEnDictionary.langMode = ThEnDictionary.LanguageMode.valueOf(getSharedPreferences("setting", MODE_PRIVATE)
                .getString("langMode", ThEnDictionary.LanguageMode.uk.toString()));

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Fresh fragments are built on every creation, but only those without a restored
        // counterpart are kept.
        Fragment[] newFragments = {new WordSearchFragment(), WordListFragment.newInstance("favorite", 1),
                WordListFragment.newInstance("history", 2), new HangpigFragment(), new InformationAndSettingsFragment()};
        tabFragments = new Fragment[newFragments.length];
        for (int i = 0; i < newFragments.length; i++) {
            // After a recreation the fragment manager already holds the tabs it restored.
            Fragment restored = fragmentManager.findFragmentByTag(TAB_TAG + i);
            tabFragments[i] = restored != null ? restored : newFragments[i];
        }
        // These casts hold because indices 1 and 2 are WordListFragments, whether restored or new.
        favoritesFragment = (WordListFragment) tabFragments[1];
        historyFragment = (WordListFragment) tabFragments[2];

        EditText editSearch = findViewById(R.id.editSearch);
        // Every text change, clearing the field included, runs a search on the search tab's
        // fragment, even while another tab is shown.
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ((WordSearchFragment) tabFragments[0]).searchForWord(s.toString());
            }
        });

        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // An id outside TAB_ITEM_IDS shows no tab, yet returning true still
                        // displays the item as selected.
                        for (int i = 0; i < TAB_ITEM_IDS.length; i++) {
                            if (TAB_ITEM_IDS[i] == item.getItemId())
                                showTab(i);
                        }
                        return true;
                    }
                });

        // Because HMS is checked first, a device reporting both services takes only the HUAWEI
        // branch; a device with neither gets no store, ads or billing setup.
        if (HmsGmsUtil.isHmsAvailable(this)) {
            restoreHmsPurchases();
            // The ads identifier must not be read on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An IOException is logged and leaves OAID as it was.
                        OAID = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId();
                    } catch (IOException e) {
                        Log.w(TAG, "No OAID", e);
                    }
                }
            }).start();
        } else if (HmsGmsUtil.isGmsAvailable(this)) {
            // Firebase is initialized before Remote Config's instance is used, and the fetch
            // result is not awaited.
            FirebaseApp.initializeApp(this);
            FirebaseRemoteConfig.getInstance().fetchAndActivate();
            MobileAds.initialize(this);
            // Billing connects asynchronously; premium and the settings UI are updated from its
            // callbacks.
            connectBillingClient();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After instance is refreshed, selecting the saved item runs the navigation listener and
        // so showTab, which is how the first tab gets added after onCreate; selectedTabIndex must
        // lie in 0..4.
        instance = this;
        // WordMeaningActivity sets the tab to return to before it finishes.
        bottomNavigationView.setSelectedItemId(TAB_ITEM_IDS[WordMeaningActivity.selectedTabIndex]);
    }

    /**
     * Records the tab so that a return from WordMeaningActivity restores it. The chosen tab is
     * added on first use, or else shown and, for word lists, reloaded, and every other added tab
     * is hidden; for example showTab(2) on a fresh start adds history as "tab2" and hides "tab0".
     */
    private void showTab(int index) {
        WordMeaningActivity.selectedTabIndex = index;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabFragments.length; i++) {
            if (i == index && !tabFragments[i].isAdded())
                transaction.add(R.id.fragmentContainer, tabFragments[i], TAB_TAG + i);
            else if (i == index) {
                transaction.show(tabFragments[i]);
                // A list added just now reads its words when its view is created.
                if (tabFragments[i] instanceof WordListFragment)
                    ((WordListFragment) tabFragments[i]).refreshList();
            } else if (tabFragments[i].isAdded())
                transaction.hide(tabFragments[i]);
        }
        // commitNow applies the transaction at once, so isAdded already reflects it on the next
        // call.
        transaction.commitNow();
    }

    /** The adaptive AdMob banner size for the full width of the screen. */
    AdSize getAdmobAdSize() {
        // Width in dp is pixels over density: 1080 px at density 2.75 gives 392 once the int cast
        // drops the fraction.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Sends this device's push token to the app's server, once for each new token: HMS Push's
     * token where HMS is available, Firebase Messaging's where GMS is.
     */
    void updatePushTokenToServer() {
        // HMS's token is fetched inside the background task (null second argument), while
        // Firebase's is got first and then handed over.
        if (HmsGmsUtil.isHmsAvailable(this)) {
            new PushTokenAsynTask().execute("HMS", null);
        } else if (HmsGmsUtil.isGmsAvailable(this)) {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<String>() {
                @Override
                public void onSuccess(String token) {
                    new PushTokenAsynTask().execute("GMS", token);
                }
            });
        }
    }

    /** Takes the service name and its token (null: ask HMS Push); answers the token it sent. */
    private class PushTokenAsynTask extends AsyncTask<String, Integer, String> {
        /**
         * Read when the task is created; doInBackground compares against it and onPostExecute
         * writes to it.
         */
        private final SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn = null;
            try {
                // params[0] names the service; a null params[1] means asking HMS Push for the
                // token with the app id and the "HCM" scope, here off the main thread.
                String token = params[1] != null ? params[1]
                        : HmsInstanceId.getInstance(MainActivity.this).getToken(HMS_APP_ID, "HCM");
                // A null token, or the one last stored as sent, ends here without a request, so
                // the server gets each token once.
                if (token == null || token.equals(settings.getString("pushToken", "")))
                    return null;
                // The token is URL-encoded as a query value, and the service name is used as
                // given.
                URL url = new URL("https://www.lexicon-two.example/PushToken_insert.php?service=" + params[0]
                        + "&token=" + Uri.encode(token));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                // Only an HTTP 200 reply counts as sent; any other code returns null, so the token
                // is tried again on a later call.
                return conn.getResponseCode() == HttpURLConnection.HTTP_OK ? token : null;
            } catch (IOException | ApiException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early return and exceptions thrown after the
                // connection exists.
                if (conn != null) conn.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String sentToken) {
            // Runs on the main thread, and storing only after a confirmed send means that a failed
            // send is retried next time.
            if (sentToken != null)
                settings.edit().putString("pushToken", sentToken).apply();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each of the three request codes is handled in its own branch, and results for any other
        // code are ignored here.
        if (requestCode == InformationAndSettingsFragment.REQ_CODE_BUY_INTENT) {
            // Only ORDER_STATE_SUCCESS hands the purchase data on; other return codes are just
            // logged.
            PurchaseResultInfo result = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
            Log.d(TAG, "Purchase result " + result.getReturnCode());
            if (result.getReturnCode() == OrderStatusCode.ORDER_STATE_SUCCESS)
                takeHmsPurchase(result.getInAppPurchaseData());
        } else if (requestCode == InformationAndSettingsFragment.REQ_SIGN_IN_TO_HUAWEI_ID) {
            Task<AuthHuaweiId> authTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
            // A failed HUAWEI ID sign-in leaves the account fields and the button as they were.
            if (authTask.isSuccessful()) {
                AuthHuaweiId account = authTask.getResult();
                hmsAccountDisplayName = account.getDisplayName();
                hmsAccountIdToken = account.getIdToken();
                hmsAccountEmail = account.getEmail();
                settingsFragment().updateSignInButton();
            }
        } else if (requestCode == InformationAndSettingsFragment.REQ_SIGN_IN_TO_GOOGLE_ID) {
            try {
                // getResult throws ApiException when sign-in failed, so the fields and the button
                // change only on success.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(com.google.android.gms.common.api.ApiException.class);
                gmsAccountDisplayName = account.getDisplayName();
                gmsAccountIdToken = account.getIdToken();
                gmsAccountEmail = account.getEmail();
                settingsFragment().updateSignInButton();
            } catch (com.google.android.gms.common.api.ApiException e) {
                Log.w(TAG, "Google sign-in failed " + e.getStatusCode());
            }
        }
    }

    private InformationAndSettingsFragment settingsFragment() {
        // Index 4 is the settings tab, and this cast relies on the order set up in onCreate.
        return (InformationAndSettingsFragment) tabFragments[4];
    }

    /** Premium comes only from the store: the subscriptions the user owns there. */
    private void restoreHmsPurchases() {
        // Asks only for subscriptions and judges each owned entry's JSON in takeHmsPurchase; no
        // failure listener is attached, so a failed query changes nothing.
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
        Iap.getIapClient(this).obtainOwnedPurchases(req).addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                for (String purchaseData : result.getInAppPurchaseDataList())
                    takeHmsPurchase(purchaseData);
            }
        });
    }

    /**
     * Premium needs both productId equal to HMS_SUBSCRIPTION_ID and subIsvalid true; JSON lacking
     * either key throws and is only logged, and {"productId":"tfd_1year_sub2","subIsvalid":false}
     * does nothing.
     */
    private void takeHmsPurchase(String inAppPurchaseData) {
        try {
            JSONObject purchase = new JSONObject(inAppPurchaseData);
            if (HMS_SUBSCRIPTION_ID.equals(purchase.getString("productId")) && purchase.getBoolean("subIsvalid"))
                enablePremium();
        } catch (JSONException e) {
            Log.w(TAG, "Unreadable purchase data", e);
        }
    }

    private void connectBillingClient() {
        // One listener serves both new purchases and the query after setup, so both paths follow
        // the same rules.
        final PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
                // A non-OK result, such as a cancelled purchase flow, or a null list changes
                // nothing.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
                    return;
                for (Purchase purchase : purchases) {
                    // Pending and unspecified purchases are skipped; only a completed purchase
                    // containing GMS_SUBSCRIPTION_ID counts.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && purchase.getSkus().contains(GMS_SUBSCRIPTION_ID)) {
                        // Google Play refunds a purchase that is not acknowledged within three days.
                        if (!purchase.isAcknowledged())
                            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken()).build(),
                                    new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {
                                            Log.d(TAG, "Acknowledged " + result.getResponseCode());
                                        }
                                    });
                        // Premium is enabled without waiting for the acknowledgement, whose result
                        // is only logged.
                        enablePremium();
                    }
                }
            }
        };
        // The client is stored in the static field before startConnection, so the acknowledgement
        // call above can reach it.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesListener).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // After a failed setup neither the query nor the UI refresh runs.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    return;
                // Restores owned subscriptions on each launch by passing the query result through
                // the same listener.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchases) {
                        purchasesListener.onPurchasesUpdated(result, purchases);
                    }
                });
                // The settings screen queries the product only once the client is ready.
                refreshSubscriptionUI();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnection is tried, so billingClient stays as built until the next
                // onCreate.
                Log.d(TAG, "Billing service disconnected");
            }
        });
    }

    private void enablePremium() {
        // Both flags are plain static fields, written from whichever thread the store callback
        // runs on.
        premiumContentEnabled2 = true;
        adsEnabled = false;
        refreshSubscriptionUI();
    }

    private void refreshSubscriptionUI() {
        // Posting to the UI thread lets billing and store callbacks call this from any thread; it
        // needs tabFragments[4], which onCreate fills before any store call starts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                settingsFragment().loadProductAndUpdateUI(null);
            }
        });
    }
}
