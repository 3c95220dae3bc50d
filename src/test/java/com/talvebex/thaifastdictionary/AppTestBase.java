package com.talvebex.thaifastdictionary;

import com.huawei.hms.iap.IapClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        IapClient.resetForTest();
    }
}
