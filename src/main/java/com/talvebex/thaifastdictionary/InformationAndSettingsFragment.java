/*
 * Builds the settings-and-information screen. It has an image-display checkbox and a UK/US IPA
 * toggle, both saved to the "setting" SharedPreferences file, plus buttons that open the privacy
 * and terms pages, a version line, a subscription button and an account sign-in button. The
 * subscription and sign-in parts each branch on HmsGmsUtil, checking the Huawei services first and
 * Google services second. The subscribe button starts disabled showing "loading".
 * checkIsIAPProductAvailable then leads to loadProductAndUpdateUI, which fetches the product
 * asynchronously and stores it as the button's tag, and the click handler reads that tag back to
 * choose between buying and managing. Account, billing and premium state are static fields on
 * MainActivity, read and cleared here and filled elsewhere.
 */
package com.talvebex.thaifastdictionary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InformationAndSettingsFragment extends Fragment {

    /**
     * Results for the purchase and both sign-ins are routed through the hosting Activity, so they
     * arrive in the Activity's onActivityResult and are told apart only by these values.
     */
    protected static int REQ_CODE_BUY_INTENT = 5001;
    protected static int REQ_SIGN_IN_TO_HUAWEI_ID = 5002;
    protected static int REQ_SIGN_IN_TO_GOOGLE_ID = 5003;
    /**
     * Assigned only at the very end of onCreateView, which is why the click handlers check it for
     * null before logging.
     */
    private HiAnalyticsInstance mHiAnalyticsInstance;

    public InformationAndSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each listener captures final local views, so it acts on the view created in this call. The
     * subscribe button is disabled and labelled "loading" before the asynchronous product query
     * starts, so it cannot be tapped until a product or a final error state has been written.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view =  inflater.inflate(R.layout.fragment_information_and_settings, container, false);
        // The same "setting" file receives "langMode" from saveAndUpdateLangModeUI, so both
        // settings live side by side.
        final SharedPreferences sharedPref = getActivity().getSharedPreferences(
                "setting", Context.MODE_PRIVATE);

        // Defaults to true when the key has never been written, so images show on first run.
        Boolean showImage = sharedPref.getBoolean("showImage",true);

        final CheckBox chkShowImage = view.findViewById(R.id.chkShowImage);
        // The saved value is applied before the listener is attached, so restoring it does not
        // trigger a redundant write.
        chkShowImage.setChecked(showImage);
        chkShowImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final SharedPreferences sharedPref = getActivity().getSharedPreferences(
                        "setting", Context.MODE_PRIVATE);

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                sharedPref.edit().putBoolean("showImage", isChecked).apply();
            }
        });

        Button btnPrivacyPolicy = view.findViewById(R.id.btnPrivacyPolicy);
        if (btnPrivacyPolicy != null)
            btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // startActivity throws when no installed app can handle the VIEW intent. The
                    // catch then shows a toast, and the analytics event is skipped because the
                    // exception jumps past it.
                    final String urlString = "https://app-site.example/privacy_policy.html";
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                        startActivity(i);

                        // Only reached when the browser was actually launched, so "Navigate"
                        // events count successful opens.
                        if (mHiAnalyticsInstance != null) {
                            Bundle analyticsBundle = new Bundle();
                            analyticsBundle.putString("url", urlString);
                            mHiAnalyticsInstance.onEvent("Navigate", analyticsBundle);
                        }
                    } catch (Exception e) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            final Context context = activity.getApplicationContext();
                            if (context != null)
                                new Runnable() {
                                    public void run() {
                                        Toast toast = Toast.makeText(context, "We cannot open web browser for "+urlString, Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }.run();
                        }
                    }
                }
            });

        Button btnTermOfUse = view.findViewById(R.id.btnTermOfUse);
        if (btnTermOfUse != null)
            btnTermOfUse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same flow as the privacy button: open the page, log "Navigate" on success,
                    // toast on failure.
                    final String urlString = "https://app-site.example/term_of_use.html";
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                        startActivity(i);

                        if (mHiAnalyticsInstance != null) {
                            Bundle analyticsBundle = new Bundle();
                            analyticsBundle.putString("url", urlString);
                            mHiAnalyticsInstance.onEvent("Navigate", analyticsBundle);
                        }
                    } catch (Exception e) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            final Context context = activity.getApplicationContext();
                            if (context != null)
                                new Runnable() {
                                    public void run() {
                                        Toast toast = Toast.makeText(context, "We cannot open web browser for "+urlString, Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }.run();
                        }
                    }
                }
            });

        final Button btnOfflineIPAVariant = view.findViewById(R.id.btnOfflineIPAVariant);
        if (btnOfflineIPAVariant != null) {
            // Sets the label and also writes the current langMode to preferences, so a value is
            // stored even if the user never taps the button.
            saveAndUpdateLangModeUI(btnOfflineIPAVariant);

            btnOfflineIPAVariant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only subscribers may switch. Any mode other than uk switches to uk, and uk
                    // switches to us; for example a stored us becomes uk and is saved again.
                    if (MainActivity.premiumContentEnabled2) {
                        if (ThEnDictionary.langMode == ThEnDictionary.LanguageMode.uk) {
                            ThEnDictionary.langMode = ThEnDictionary.LanguageMode.us; // Switch to US
                            saveAndUpdateLangModeUI(btnOfflineIPAVariant);
                        } else {
                            ThEnDictionary.langMode = ThEnDictionary.LanguageMode.uk; // Switch to UK
                            saveAndUpdateLangModeUI(btnOfflineIPAVariant);
                        }
                    } else {
                        Context context = getContext();
                        if (context != null)
                            new AlertDialog.Builder(context)
                                    .setTitle("Offline IPA Variant")
                                    .setMessage("You can switch between UK IPA and US IPA after making a subscription to \"Offline IPA with no Ads\"")
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                    }
                }
            });
        }

        TextView txtVersion = view.findViewById(R.id.txtVersion);
        // Reads "HMS" only when Huawei services are present and "GMS" otherwise, including when
        // neither is available.
        final String service = HmsGmsUtil.isHmsAvailable(getContext()) ? "HMS" : "GMS";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // On API 28+ the long version code is cast to int, dropping its upper 32 bits; older
            // releases use the int field directly.
            int versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) pInfo.getLongVersionCode() : pInfo.versionCode;
            String versionName = pInfo.versionName;
            // Produces text such as "Version: 1.4 (GMS build 27)".
            txtVersion.setText(String.format(Locale.getDefault(), "Version: %s (%s build %d)", versionName, service, versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final TextView txtPremiumContentSubscriptionItemDescription =
                view.findViewById(R.id.txtPremiumContentSubscriptionItemDescription);

        final Button btnSubscribe = view.findViewById(R.id.btnSubscribe);
        final TextView txtThankForSubscribing = view.findViewById(R.id.txtThankForSubscribing);
        // This initial state persists until loadProductAndUpdateUI or the HMS environment check
        // overwrites it; some failure paths never do.
        txtThankForSubscribing.setVisibility(View.GONE);
        btnSubscribe.setEnabled(false);
        txtPremiumContentSubscriptionItemDescription.setText(R.string.loading_subscription);
        btnSubscribe.setText(R.string.loading_subscription);

        /**
         * Query IAP product data.
         */
        checkIsIAPProductAvailable(view);

        // The tag decides the action. A ProductInfo or SkuDetails tag starts a purchase, and a
        // null tag (set for existing subscribers) opens the store's subscription management page.
        // The same HMS-then-GMS check used when loading picks which tag type to cast to.
        btnSubscribe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (HmsGmsUtil.isHmsAvailable(getContext())) {
                    final ProductInfo prod = (ProductInfo) v.getTag();
                    if (prod != null) {
                        Log.d("TFD_SUB", "Purchasing ... " + prod);
                        final IapClient mClient = Iap.getIapClient(getActivity());

                        PurchaseIntentReq purchaseIntentReq = new PurchaseIntentReq();
                        purchaseIntentReq.setProductId(prod.getProductId());
                        // Must be the same price type used in createHmsProductInfoReq, or the
                        // product id would not match a subscription.
                        purchaseIntentReq.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
                        Task<PurchaseIntentResult> task = mClient.createPurchaseIntent(purchaseIntentReq);
                        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
                            @Override
                            public void onSuccess(PurchaseIntentResult result) {
                                Log.d("TFD_SUB", "getBuyIntent onSuccess");

                                Status status = result.getStatus();
                                Log.d("TFD_SUB", "getBuyIntent onSuccess status " + status.toString());
                                // The resolution launches the Huawei payment screen; its outcome
                                // goes to the Activity under REQ_CODE_BUY_INTENT. Without a
                                // resolution only a log line is written.
                                if (status.hasResolution()) {
                                    Log.d("TFD_SUB", "getBuyIntent onSuccess hasResolution");
                                    try {
                                        status.startResolutionForResult(getActivity(), REQ_CODE_BUY_INTENT);
                                    } catch (IntentSender.SendIntentException exp) {
                                        Log.d("TFD_SUB", "Unable to start buy intent");
                                    }
                                }

                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Failures that are not IapApiException are dropped without any
                                // message to the user.
                                if (e instanceof IapApiException) {
                                    IapApiException apiException = (IapApiException) e;

                                    Log.d("TFD_SUB", "on getBuyIntent failure");
                                    Log.d("TFD_SUB", "Error status: " + apiException.getStatus());
                                    Log.d("TFD_SUB", Log.getStackTraceString(apiException));

                                    Toast.makeText(getActivity(), "Error purchasing IAP product.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        // Existing subscribers are sent to the Huawei subscription management page
                        // for this app's package; if no app can open the link, only a stack trace
                        // is printed.
                        Log.d("TFD_SUB", "Manage your subscription " + MainActivity.class.getPackage().getName());
                        final String url = "pay://com.huawei.hwid.external/subscriptions?package=" + MainActivity.class.getPackage().getName() + "&appid=YOUR_HUAWEI_APP_ID";
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (HmsGmsUtil.isGmsAvailable(getContext())) {
                    // The purchase outcome is delivered to the listener the shared billing client
                    // was built with, not to this fragment.
                    final SkuDetails sku = (SkuDetails) v.getTag();
                    if (sku != null) { // tfd_1year_sub
                        Log.d("TFD_SUB", "Purchasing ... " + sku);

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(sku).build();
                        MainActivity.billingClient.launchBillingFlow( getActivity(), billingFlowParams);
                    } else {
                        Log.d("TFD_SUB", "Manage your subscription " + MainActivity.class.getPackage().getName());
                        // The sku in this URL has to match the one queried in
                        // loadProductAndUpdateUI.
                        final String url = "https://play.google.com/store/account/subscriptions?sku=tfd_1year_sub&package=" + MainActivity.class.getPackage().getName();
                        Log.d("TFD_SUB", "Loading intent...");
                        try {
                            Log.d("TFD_SUB", url);
                            Log.d("TFD_SUB", Uri.parse(url).toString());
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                            Log.d("TFD_SUB", "Activity started");
                        } catch (Exception e) {
                            Log.d("TFD_SUB", "Cannot open the browser!");
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        final Button btnSignIn = view.findViewById(R.id.btnSignIn);
        TextView txtSignInDesc = view.findViewById(R.id.txtSignInDesc);
        // If either view is missing from the layout, the button gets no text or listener at all.
        if (btnSignIn != null && txtSignInDesc != null) {
            if (HmsGmsUtil.isHmsAvailable(getContext())) {
                btnSignIn.setText(R.string.signInWithHuaweiID);
                txtSignInDesc.setText(R.string.descriptionHuaweiID);

                // The static account fields outlive this fragment, so a recreated screen still
                // shows the signed-in name.
                if (MainActivity.hmsAccountDisplayName != null) {
                    btnSignIn.setText("Signed as " + MainActivity.hmsAccountDisplayName);
                }

                btnSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Requests an ID token and the email address in addition to the default
                        // profile.
                        final HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                                .setIdToken()
                                .setEmail()
                                .createParams();
                        final HuaweiIdAuthService service = HuaweiIdAuthManager.getService(getActivity(), authParams);

                        // The user counts as signed out only when both the name and the token are
                        // null; if either is set, the click offers sign-out instead.
                        if (MainActivity.hmsAccountDisplayName == null && MainActivity.hmsAccountIdToken == null) {
                            // Started through the Activity, so the sign-in result lands in the
                            // Activity's onActivityResult under REQ_SIGN_IN_TO_HUAWEI_ID.
                            getActivity().startActivityForResult(service.getSignInIntent(),
                                    REQ_SIGN_IN_TO_HUAWEI_ID);
                        } else {
                            // The positive slot is labelled cancel and does nothing; the sign-out
                            // action sits on the negative slot labelled yes.
                            AlertDialog ad = new AlertDialog.Builder(getContext())
                                    .setTitle("Sign out")
                                    .setMessage("Do you want to sign out from your HUAWEI account?")
                                    .setPositiveButton(android.R.string.cancel, null)
                                    .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // onComplete runs whether sign-out succeeded or
                                            // failed, so the local account state is cleared in
                                            // both cases.
                                            service.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(Task<Void> task) {
                                                    // Clearing all three fields makes the next click
                                                    // start a fresh sign-in, and resets the label
                                                    // updateSignInButton would show.
                                                    MainActivity.hmsAccountIdToken = null;
                                                    MainActivity.hmsAccountDisplayName = null;
                                                    MainActivity.hmsAccountEmail = null;

                                                    btnSignIn.setText(R.string.signInWithHuaweiID);
                                                }
                                            });
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            } else if (HmsGmsUtil.isGmsAvailable(getContext())) {
                btnSignIn.setText(R.string.signInWithGoogleID);
                txtSignInDesc.setText(R.string.descriptionGoogleID);

                if (MainActivity.gmsAccountDisplayName != null) {
                    btnSignIn.setText("Signed as " + MainActivity.gmsAccountDisplayName);
                }

                btnSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The ID token is requested for the given web client id, alongside the
                        // email address.
                        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                                .build();
                        final GoogleSignInClient service = GoogleSignIn.getClient(getActivity(), gso);

                        // Same signed-out test as the Huawei branch, using the Google account
                        // fields.
                        if (MainActivity.gmsAccountDisplayName == null && MainActivity.gmsAccountIdToken == null) {
                            getActivity().startActivityForResult(service.getSignInIntent(),
                                    REQ_SIGN_IN_TO_GOOGLE_ID);
                        } else {
                            AlertDialog ad = new AlertDialog.Builder(getContext())
                                    .setTitle("Sign out")
                                    .setMessage("Do you want to sign out from your Google account?")
                                    .setPositiveButton(android.R.string.cancel, null)
                                    .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // As with Huawei, the account fields are cleared on
                                            // completion regardless of the task's success.
                                            service.signOut().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                                    MainActivity.gmsAccountIdToken = null;
                                                    MainActivity.gmsAccountDisplayName = null;
                                                    MainActivity.gmsAccountEmail = null;

                                                    btnSignIn.setText(R.string.signInWithGoogleID);
                                                }
                                            });
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }
        }

        // Fetched after all listeners are attached; the handlers read the field when clicked, not
        // when created.
        mHiAnalyticsInstance = HiAnalytics.getInstance(getActivity());

        return view;
    }

    /**
     * Does nothing before the view exists or after it is destroyed. It only switches the label to
     * the signed-in name and never back, since resetting is done by the sign-out handlers.
     */
    protected void updateSignInButton() {
        final View view = getView();
        if (view != null) {
            final Button btnSignIn = view.findViewById(R.id.btnSignIn);
            if (btnSignIn != null) {
                if (HmsGmsUtil.isHmsAvailable(getActivity())) {
                    if (MainActivity.hmsAccountDisplayName != null) {
                        btnSignIn.setText("Signed as " + MainActivity.hmsAccountDisplayName);
                    }
                } else if (HmsGmsUtil.isGmsAvailable(getActivity())) {
                    if (MainActivity.gmsAccountDisplayName != null) {
                        btnSignIn.setText("Signed as " + MainActivity.gmsAccountDisplayName);
                    }
                }
            }
        }
    }

    /**
     * The label is the resource string, a space and the enum's name, e.g. "<label> uk". The same
     * name is stored under "langMode", so any reader must parse it by the enum's toString value.
     * The label still updates when the fragment is detached, but nothing is saved.
     */
    private void saveAndUpdateLangModeUI(Button btnOfflineIPAVariant) {
        btnOfflineIPAVariant.setText(getResources().getString(R.string.offline_ipa_variant) + " " + ThEnDictionary.langMode.toString());

        final Activity activity = getActivity();
        if (activity != null) {
            final SharedPreferences sharedPref = activity.
                    getSharedPreferences("setting", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPref.edit();
            Log.d("TFD", "Save langMode: "+ThEnDictionary.langMode.toString());
            editor.putString("langMode", ThEnDictionary.langMode.toString());
            editor.apply();
        }
    }

    /**
     * Create product info request.
     */
    private ProductInfoReq createHmsProductInfoReq() {
        // Asks for a single subscription id; it differs from the id queried through Google
        // billing.
        ProductInfoReq req = new ProductInfoReq();

        // priceType: 0: consumable; 1: non-consumable; 2: subscription
        req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);

        // The subscription product ID to be queried.
        ArrayList<String> productIds = new ArrayList<String>();
        productIds.add("tfd_1year_sub2");
        req.setProductIds(productIds);
        return req;
    }

    private void checkIsIAPProductAvailable(final View view) {
        // A null argument falls back to getView(), but that is still null while onCreateView runs,
        // which is why onCreateView passes its freshly inflated view explicitly.
        final View finalView = view == null ? this.getView() : view;
        if (finalView != null && getActivity() != null) {

            final TextView txtPremiumContentSubscriptionItemDescription =
                    finalView.findViewById(R.id.txtPremiumContentSubscriptionItemDescription);
            final Button btnSubscribe = finalView.findViewById(R.id.btnSubscribe);
            final TextView txtThankForSubscribing =
                    finalView.findViewById(R.id.txtThankForSubscribing);

            if (HmsGmsUtil.isHmsAvailable(getContext())) {

                final IapClient mClient = Iap.getIapClient(getActivity());
                // Checks that Huawei IAP can be used on this device before querying products; only
                // success continues to loadProductAndUpdateUI.
                final Task<IsEnvReadyResult> task = mClient.isEnvReady();
                task.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
                    @Override
                    public void onSuccess(IsEnvReadyResult result) {
                        Log.d("TFD_SUB", "isEnvReadyResult " + result.getReturnCode());

                        loadProductAndUpdateUI(finalView);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d("TFD_SUB", "onFailure " + e.getClass().toString());

                        // Any other exception type leaves the button disabled with the loading
                        // text.
                        if (e instanceof IapApiException) {
                            IapApiException apiException = (IapApiException) e;

                            Log.d("TFD_SUB", "onFailure status " + apiException.getStatus());

                            Status status = apiException.getStatus();
                            if (status.getStatusCode() == 60050) {
                                // No HUAWEI ID is signed in.
                                btnSubscribe.setText("No Huawei ID logged in");
                                btnSubscribe.setEnabled(false);
                                txtPremiumContentSubscriptionItemDescription.setText("No Huawei ID logged in with this device.");
                            } else if (status.getStatusCode() == 60054) {
                                // The current country or region does not support HUAWEI IAP.
                                btnSubscribe.setText("Billing is not supported");
                                btnSubscribe.setEnabled(false);
                                txtPremiumContentSubscriptionItemDescription.setText("Billing is not supported in your country or region.");
                            } else {
                                // Unrecognised codes disable the button and show the raw status
                                // code in the description.
                                btnSubscribe.setText("Product is not available");
                                btnSubscribe.setEnabled(false);
                                txtPremiumContentSubscriptionItemDescription.setText("Error code: " + apiException.getStatus().getStatusCode());
                            }
                        }
                    }
                });
            } else if (HmsGmsUtil.isGmsAvailable(getContext())) {
                // Google billing has no separate environment check here; loadProductAndUpdateUI
                // itself requires a ready billing client.
                loadProductAndUpdateUI(finalView);
            }
        }
    }

    /**
     * Writes the final subscription UI from the first product returned. A null argument uses
     * getView(), so callers outside onCreateView can refresh the screen once it is shown.
     */
    protected void loadProductAndUpdateUI(View view) {
        final View finalView = view == null ? this.getView() : view;

        if (finalView != null) {
            final TextView txtPremiumContentSubscriptionItemDescription =
                    finalView.findViewById(R.id.txtPremiumContentSubscriptionItemDescription);
            final Button btnSubscribe = finalView.findViewById(R.id.btnSubscribe);

            final TextView txtThankForSubscribing =
                    finalView.findViewById(R.id.txtThankForSubscribing);

            if (HmsGmsUtil.isHmsAvailable(getContext())) {
                /**
                 * Query the product details.
                 */
                IapClient mClient = Iap.getIapClient(getActivity());
                Task<ProductInfoResult> task = mClient.obtainProductInfo(createHmsProductInfoReq());
                Log.d("TFD_SUB", "Getting product info...");
                task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
                    @Override
                    public void onSuccess(ProductInfoResult result) {
                        Log.d("TFD_SUB", "onProductInfoResponse " + result.toString());
                        Log.d("TFD_SUB", "onProductInfoResponse " + result.getProductInfoList());

                        // Only the first product in the list is used; an empty list leaves the
                        // loading state unchanged.
                        if (result != null && !result.getProductInfoList().isEmpty()) {
                            ProductInfo prod = result.getProductInfoList().get(0);
                            if (prod != null) {
                                String period = prod.getSubPeriod();
                                // The period is an ISO 8601 duration. "P1Y" becomes "per year",
                                // and anything else such as "P1M" is shown raw, giving e.g.
                                // "Subscribe $9.99 per year" or "Subscribe $9.99 P1M".
                                if (period.equals("P1Y")) period = "per year";
                                txtPremiumContentSubscriptionItemDescription.setText("We provide " + prod.getProductDesc() + " for just only " + prod.getPrice() + " " + period);
                                // Subscribers get a null tag so a click opens subscription
                                // management, plus the thank-you text; the button stays enabled
                                // for that purpose.
                                if (MainActivity.premiumContentEnabled2) {
                                    btnSubscribe.setText(getResources().getString(R.string.manage_your_subscription));
                                    btnSubscribe.setEnabled(true);
                                    btnSubscribe.setTag(null);
                                    txtThankForSubscribing.setVisibility(View.VISIBLE);
                                } else {
                                    btnSubscribe.setText("Subscribe " + prod.getPrice() + " " + period);
                                    btnSubscribe.setEnabled(true);
                                    // The click handler casts this tag back to ProductInfo to
                                    // build the purchase request.
                                    btnSubscribe.setTag(prod);
                                }
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d("TFD_SUB", "onProductInfoFailure");
                        Log.d("TFD_SUB", e.getMessage());
                        Log.d("TFD_SUB", Log.getStackTraceString(e));

                        // The description falls back to the current flags, e.g. "Premium Content:
                        // Enabled, Ads: Disabled", so the user still sees their state.
                        Toast.makeText(getActivity(), "Error loading IAP product.", Toast.LENGTH_LONG).show();

                        btnSubscribe.setText("Unable to load subscription");
                        btnSubscribe.setEnabled(false);
                        txtPremiumContentSubscriptionItemDescription.setText("Premium Content: " + (MainActivity.premiumContentEnabled2 ? "Enabled" : "Disabled") + ", Ads: " + (MainActivity.adsEnabled ? "Enabled" : "Disabled"));
                    }
                });
            } else if (HmsGmsUtil.isGmsAvailable(getContext())) {
                Log.d("TFD_SUB", "loadProductAndUpdateUI GMS");
                Log.d("TFD_SUB", "billingClient: " + MainActivity.billingClient);
                if (MainActivity.billingClient != null)
                    Log.d("TFD_SUB", "billingClient: " + MainActivity.billingClient.isReady());

                // If the client is missing or not yet connected, nothing is changed and the button
                // stays disabled with the loading text until this method runs again.
                if (MainActivity.billingClient != null && MainActivity.billingClient.isReady()) {

                    List<String> skuList = new ArrayList<String>();
                    skuList.add("tfd_1year_sub");
                    SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build();
                    MainActivity.billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
                            // A non-OK response or an empty list also leaves the loading state in
                            // place.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (skuDetails != null && skuDetails.size() > 0) {
                                    Log.d("TFD_SUB", "onSkuDetailsResponse " + billingResult + skuDetails);

                                    SkuDetails prod = skuDetails.get(0);
                                    if (prod != null) {
                                        String period = prod.getSubscriptionPeriod();
                                        // Same period conversion as the HMS branch; other ISO
                                        // durations are shown unchanged.
                                        if (period.equals("P1Y")) period = "per year";
                                        txtPremiumContentSubscriptionItemDescription.setText("We provide " + prod.getDescription() + " for just only " + prod.getPrice() + " " + period);
                                        if (MainActivity.premiumContentEnabled2) {
                                            btnSubscribe.setText(getResources().getString(R.string.manage_your_subscription));
                                            btnSubscribe.setEnabled(true);
                                            btnSubscribe.setTag(null);
                                            txtThankForSubscribing.setVisibility(View.VISIBLE);
                                        } else {
                                            btnSubscribe.setText("Subscribe " + prod.getPrice() + " " + period);
                                            btnSubscribe.setEnabled(true);
                                            // The click handler casts this tag back to SkuDetails
                                            // and passes it to launchBillingFlow.
                                            btnSubscribe.setTag(prod);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Both lifecycle overrides only delegate to Fragment. No Context is kept, so callbacks firing
     * after detach get null from getActivity() and getContext().
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
