/*
 * Runs MainActivity with Google Play services reported available and no HMS package, so it takes
 * the Google branch, then follows a tapped word into WordMeaningActivity. It checks that AdMob
 * banners are placed and that speech goes through Android's TextToSpeech, in English for an
 * English word and in the th-TH locale for a Thai one.
 */
package com.talvebex.thaifastdictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/** The Google side: Google Play services reported available, no HMS Core. */
@Config(shadows = GooglePlayServicesTest.ShadowGoogleApiAvailability.class)
public class GooglePlayServicesTest extends AppTestBase {

    @Implements(GoogleApiAvailability.class)
    public static class ShadowGoogleApiAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void startOpenWordShowsAdmobAndSpeaksThroughAndroidTextToSpeech() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work queued on the main looper during setup before the list is read.
        ShadowLooper.idleMainLooper();
        // After setup only the search tab has been added, through onResume and showTab(0), so this
        // list belongs to it.
        ListView list = main.findViewById(android.R.id.list);
        assertEquals("a", list.getItemAtPosition(0));

        // Tapping row 1 should start WordMeaningActivity for that word; the intent is taken from
        // the shadow and used to build the next activity.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        WordMeaningActivity meaning = Robolectric.buildActivity(WordMeaningActivity.class, open).setup().get();
        // The reset in AppTestBase leaves ads enabled, so both banner slots should hold an AdView.
        assertTrue(((ViewGroup) meaning.findViewById(R.id.adViewContainer)).getChildAt(0) instanceof AdView);
        assertTrue(((ViewGroup) meaning.findViewById(R.id.mainView)).getChildAt(1) instanceof AdView);

        // The speech data check is the first activity started for result, and answering it with
        // CHECK_VOICE_DATA_PASS lets speaking go ahead.
        Intent check = shadowOf(meaning).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(meaning).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        meaning.onOptionsItemSelected(((Toolbar) meaning.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_speak));
        ShadowLooper.idleMainLooper();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The expected text is the word tapped at row 1.
        assertEquals("about", tts.getLastSpokenText());

        // A Thai word is spoken with the Thai locale.
        Intent thai = new Intent(main, WordMeaningActivity.class)
                .putExtra(WordMeaningActivity.WORD_INDEX_PARAM, MainActivity.getDictionaryInstance(main).getIndexForWord("อ่าน"));
        WordMeaningActivity thaiMeaning = Robolectric.buildActivity(WordMeaningActivity.class, thai).setup().get();
        check = shadowOf(thaiMeaning).getNextStartedActivityForResult().intent;
        shadowOf(thaiMeaning).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        thaiMeaning.onOptionsItemSelected(((Toolbar) thaiMeaning.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_speak));
        ShadowLooper.idleMainLooper();
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("อ่าน", tts.getLastSpokenText());
        assertEquals(new Locale("th", "TH"), tts.getCurrentLanguage());
    }
}
