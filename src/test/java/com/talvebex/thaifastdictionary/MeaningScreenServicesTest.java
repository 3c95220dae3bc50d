/*
 * Opens the meaning screen or the Hangpig tab under Robolectric and checks what each service does
 * there. open finds the word's index through the dictionary and starts WordMeaningActivity with
 * it; speakItem and banners read the toolbar's speak item and count banner views. Static switches
 * on MainActivity, set within a test, decide whether ads are built.
 */
package com.talvebex.thaifastdictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.huawei.hms.ads.banner.BannerView;
import com.huawei.hms.analytics.HiAnalytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Speech, ads and analytics on the meaning screen and the Hangpig tab. */
public class MeaningScreenServicesTest extends AppTestBase {

    private WordMeaningActivity open(String word) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WordMeaningActivity.class);
        intent.putExtra(WordMeaningActivity.WORD_INDEX_PARAM,
                MainActivity.getDictionaryInstance(RuntimeEnvironment.getApplication()).getIndexForWord(word));
        return Robolectric.buildActivity(WordMeaningActivity.class, intent).setup().get();
    }

    private MenuItem speakItem(WordMeaningActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_speak);
    }

    /**
     * Counts direct children only; a banner nested deeper inside the group is not counted.
     */
    private int banners(ViewGroup group) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof BannerView) count++;
        return count;
    }

    /**
     * Builds a new MainActivity and switches it to the Hangpig tab, so each call reflects the ad
     * switches at that moment.
     */
    private int hangpigBanners() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.bottomNavigationHangpig);
        return banners(main.getSupportFragmentManager().findFragmentByTag("tab3").getView().findViewById(R.id.adViewContainer));
    }

    @Test
    public void speakUsesHmsTextToSpeechAndWaitsForPlaybackToStop() {
        installHmsCore();
        WordMeaningActivity activity = open("cat");
        MenuItem speak = speakItem(activity);
        activity.onOptionsItemSelected(speak);
        // runOneTask runs just the first queued task, so the item is caught disabled while speech
        // is under way; idling the rest re-enables it, and no alert is shown.
        shadowOf(activity.getMainLooper()).runOneTask();
        assertFalse(speak.isEnabled());
        ShadowLooper.idleMainLooper();
        assertTrue(speak.isEnabled());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
    }

    @Test
    public void speakWithoutAnyServiceSaysItIsNotSupported() {
        WordMeaningActivity activity = open("cat");
        activity.onOptionsItemSelected(speakItem(activity));
        assertEquals("Thai TTS is not supported in your device.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void hmsAdsShowWhileAdsAreEnabled() {
        installHmsCore();
        WordMeaningActivity activity = open("cat");
        assertEquals(1, banners(activity.findViewById(R.id.adViewContainer)));
        // Child 1 of the main view is the medium-rect banner, created along with the one in the ad
        // container.
        View mediumRect = ((ViewGroup) activity.findViewById(R.id.mainView)).getChildAt(1);
        assertTrue(mediumRect instanceof BannerView);
        ShadowLooper.idleMainLooper();
        // No ad to serve: the 300x250 view stays hidden.
        assertEquals(View.INVISIBLE, mediumRect.getVisibility());
        assertEquals(1, hangpigBanners());

        // Turning adsEnabled off removes the banners from both screens.
        MainActivity.adsEnabled = false;
        assertEquals(0, banners(open("cat").findViewById(R.id.adViewContainer)));
        assertEquals(0, hangpigBanners());
        MainActivity.adsEnabled = true;
        // GLOBAL_ADS_DISABLED wins even with adsEnabled on: the main view keeps only one child,
        // with no medium-rect banner, and the Hangpig tab has none.
        MainActivity.GLOBAL_ADS_DISABLED = true;
        assertEquals(1, ((ViewGroup) open("cat").findViewById(R.id.mainView)).getChildCount());
        assertEquals(0, hangpigBanners());
    }

    @Test
    public void meaningScreenRecordsTheWordForAnalytics() {
        open("zebra");
        // The first recorded analytics event names the screen and carries the word opened.
        Pair<String, Bundle> last = HiAnalytics.getInstance(RuntimeEnvironment.getApplication()).getRecordedEvents().get(0);
        assertEquals("Meaning", last.first);
        assertEquals("zebra", last.second.getString("word"));
    }
}
