/*
 * Starts MainActivity under Robolectric, switches to the settings tab and checks what its controls
 * change: the saved image setting, the pages and analytics behind the privacy and terms buttons,
 * the version label, the offline IPA variant, the HMS subscription and the HMS sign-in.
 * openSettings starts a fresh activity on each call and keeps it in the activity field, so later
 * shadowOf(activity) calls look at the newest start. Screens opened for a result are answered
 * through clickAndAnswer. Several asserts read static fields of MainActivity and ThEnDictionary,
 * so they depend on the values those fields hold when a test begins.
 */
package com.talvebex.thaifastdictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class InformationAndSettingsFragmentTest extends AppTestBase {
    private MainActivity activity;

    private View openSettings() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.bottomNavigationSettings);
        // Selecting the item only queues the fragment switch; idling lets it commit, so the tab4
        // fragment has a view when it is looked up.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag("tab4").getView();
    }

    private String text(View settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** Clicks and answers the screen that the click started for a result with data. */
    private void clickAndAnswer(View button, Intent data) {
        button.performClick();
        // If the click started no activity for a result, this lookup gives null and the next line
        // throws.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // putExtras copies the request's extras into data, so the answer carries both; a null data
        // answers RESULT_OK with no intent. Idling then runs the result handling before the caller
        // asserts.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data == null ? null : data.putExtras(started));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showImageCheckboxSavesTheSetting() {
        View settings = openSettings();
        CheckBox showImage = settings.findViewById(R.id.chkShowImage);
        assertTrue(showImage.isChecked());
        showImage.performClick();
        // getBoolean defaults to true here, so reading false proves the click wrote the setting.
        assertFalse(activity.getSharedPreferences("setting", 0).getBoolean("showImage", true));
    }

    @Test
    public void privacyAndTermsOpenTheirPagesOrSayWhyNot() {
        View settings = openSettings();
        settings.findViewById(R.id.btnPrivacyPolicy).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app-site.example/privacy_policy.html", view.getDataString());
        assertEquals("Navigate", HiAnalytics.getInstance(activity).getRecordedEvents().get(0).first);
        assertEquals(view.getDataString(), HiAnalytics.getInstance(activity).getRecordedEvents().get(0).second.getString("url"));
        // No app can open a web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true) Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent, so the terms button must fall back to the toast.
        settings.findViewById(R.id.btnTermOfUse).performClick();
        assertEquals("We cannot open web browser for https://app-site.example/term_of_use.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionTextNamesTheServices() {
        assertEquals("Version: 1.0 (GMS build 1)", text(openSettings(), R.id.txtVersion));
        installHmsCore();
        // A second openSettings builds a new label after installHmsCore, so it names the other
        // service.
        assertEquals("Version: 1.0 (HMS build 1)", text(openSettings(), R.id.txtVersion));
    }

    @Test
    public void offlineIpaVariantNeedsASubscriptionAndIsRestoredOnStart() {
        View settings = openSettings();
        Button variant = settings.findViewById(R.id.btnOfflineIPAVariant);
        assertEquals("Offline IPA variant: uk", variant.getText().toString());
        variant.performClick();
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Offline IPA Variant", title.getText().toString());
        // Without premium the click only opens the dialog and the variant is unchanged.
        assertEquals("Offline IPA variant: uk", variant.getText().toString());

        MainActivity.premiumContentEnabled2 = true;
        variant.performClick();
        assertEquals("Offline IPA variant: us", variant.getText().toString());
        ShadowLooper.idleMainLooper();
        // Resetting the static mode to uk and starting again shows that the chosen us variant is
        // read back at start; the old button belongs to the previous activity, hence the fresh
        // lookup below.
        ThEnDictionary.langMode = ThEnDictionary.LanguageMode.uk;
        openSettings();
        assertEquals(ThEnDictionary.LanguageMode.us, ThEnDictionary.langMode);
        variant = activity.getSupportFragmentManager().findFragmentByTag("tab4").getView().findViewById(R.id.btnOfflineIPAVariant);
        variant.performClick();
        assertEquals("Offline IPA variant: uk", variant.getText().toString());
    }

    @Test
    public void hmsSubscriptionStaysUnpaidUntilTheStoreHoldsAPurchase() {
        installHmsCore();
        View settings = openSettings();
        Button subscribe = settings.findViewById(R.id.btnSubscribe);
        assertEquals("We provide Offline IPA with no Ads for just only US$1.99 per year",
                text(settings, R.id.txtPremiumContentSubscriptionItemDescription));
        assertEquals("Subscribe US$1.99 per year", subscribe.getText().toString());
        assertTrue(subscribe.isEnabled());

        clickAndAnswer(subscribe, new Intent());
        // An OK answer alone grants nothing while the store holds no purchase.
        assertFalse(MainActivity.premiumContentEnabled2);
        assertEquals(View.GONE, settings.findViewById(R.id.txtThankForSubscribing).getVisibility());

        IapClient.recordPurchaseForTest("tfd_1year_sub2");
        // With the product recorded, the same answer turns premium on and ads off, and the button
        // then opens the store's subscription page.
        clickAndAnswer(subscribe, new Intent());
        assertTrue(MainActivity.premiumContentEnabled2);
        assertFalse(MainActivity.adsEnabled);
        assertEquals("Manage your subscription", subscribe.getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.txtThankForSubscribing).getVisibility());
        subscribe.performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("pay://com.huawei.hwid.external/subscriptions"));
    }

    @Test
    public void premiumIsRestoredFromTheStoreAtStart() {
        installHmsCore();
        openSettings();
        assertFalse(MainActivity.premiumContentEnabled2);
        IapClient.recordPurchaseForTest("tfd_1year_sub2");
        // The second start queries the store and restores premium with no click.
        openSettings();
        assertTrue(MainActivity.premiumContentEnabled2);
    }

    @Test
    public void storeNotReadyShowsWhy() {
        installHmsCore();
        // Statuses pair by index with the button texts and descriptions; the third has no message
        // of its own and shows its code, and each round starts a fresh activity.
        int[] statuses = {60050, 60054, 60051};
        String[] buttons = {"No Huawei ID logged in", "Billing is not supported", "Product is not available"};
        String[] descriptions = {"No Huawei ID logged in with this device.",
                "Billing is not supported in your country or region.", "Error code: 60051"};
        for (int i = 0; i < statuses.length; i++) {
            IapClient.setEnvStatusForTest(statuses[i]);
            View settings = openSettings();
            assertEquals(buttons[i], text(settings, R.id.btnSubscribe));
            assertFalse(settings.findViewById(R.id.btnSubscribe).isEnabled());
            assertEquals(descriptions[i], text(settings, R.id.txtPremiumContentSubscriptionItemDescription));
        }
    }

    @Test
    public void hmsSignInAndOut() {
        installHmsCore();
        View settings = openSettings();
        Button signIn = settings.findViewById(R.id.btnSignIn);
        assertEquals("Sign in with HUAWEI ID", signIn.getText().toString());
        assertEquals(activity.getString(R.string.descriptionHuaweiID), text(settings, R.id.txtSignInDesc));
        // A null answer signs nobody in.
        clickAndAnswer(signIn, null);
        assertNull(MainActivity.hmsAccountDisplayName);
        assertEquals("Sign in with HUAWEI ID", signIn.getText().toString());

        clickAndAnswer(signIn, new Intent().putExtra(HuaweiIdAuthManager.EXTRA_DISPLAY_NAME, "Somchai")
                .putExtra(HuaweiIdAuthManager.EXTRA_ID_TOKEN, "token-1").putExtra(HuaweiIdAuthManager.EXTRA_EMAIL, "somchai@example.com"));
        // The answer's display name goes into the button text and its email into a static field.
        assertEquals("Signed as Somchai", signIn.getText().toString());
        assertEquals("somchai@example.com", MainActivity.hmsAccountEmail);

        signIn.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // While signed in, the click opens a dialog whose negative button signs out, clearing name
        // and token once the looper is idled.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(MainActivity.hmsAccountDisplayName);
        assertNull(MainActivity.hmsAccountIdToken);
        assertEquals("Sign in with HUAWEI ID", signIn.getText().toString());
    }
}
