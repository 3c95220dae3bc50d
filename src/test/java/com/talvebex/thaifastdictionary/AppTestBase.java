/*
 * Base for the Robolectric tests. A @Before method resets the statics the tests depend on, and
 * installHmsCore lets a test move to the HUAWEI side by adding HMS Core's package to the shadow
 * package manager before an activity starts.
 */
package com.talvebex.thaifastdictionary;

import android.content.pm.PackageInfo;

import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.iap.IapClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Puts the app's static state back to a fresh install's before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Before
    public void resetAppState() {
        MainActivity.instance = null;
        MainActivity.premiumContentEnabled2 = false;
        MainActivity.adsEnabled = true;
        MainActivity.GLOBAL_ADS_DISABLED = false;
        MainActivity.OAID = null;
        MainActivity.hmsAccountDisplayName = null;
        MainActivity.hmsAccountIdToken = null;
        MainActivity.hmsAccountEmail = null;
        WordMeaningActivity.selectedTabIndex = 0;
        ThEnDictionary.langMode = ThEnDictionary.LanguageMode.uk;
        // Also clears the purchase client's and the analytics' recorded state, so a test sees no
        // purchases or events left over from an earlier one.
        IapClient.resetForTest();
        HiAnalytics.getInstance(RuntimeEnvironment.getApplication()).getRecordedEvents().clear();
    }

    /** Installs HMS Core's package, so that the app takes its HUAWEI branches. */
    protected static void installHmsCore() {
        // Only the package name is set, which is enough for the shadow package manager to list it
        // as installed.
        PackageInfo hmsCore = new PackageInfo();
        hmsCore.packageName = "com.huawei.hwid";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hmsCore);
    }
}
