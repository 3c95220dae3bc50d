/*
 * Robolectric tests that drive MainActivity and the WordMeaningActivity it starts. Each test
 * starts the main screen, taps a row of the list that is showing or builds an Intent by hand, and
 * opens the meaning screen from that Intent. It then checks the screen's subtitle, WebView page,
 * toasts and menu icon, and the "history" and "favorite" lists kept serialized in the "setting"
 * preferences. The shared `main` controller is set only by startMain, so each test must call it
 * before tap, selectTab or stored. The main looper is idled after each step so that posted work
 * has run before anything is asserted.
 */
package com.talvebex.thaifastdictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class WordMeaningActivityTest extends AppTestBase {
    /**
     * Null until startMain runs; tap, selectTab and stored all read the activity through it.
     */
    private ActivityController<MainActivity> main;

    /**
     * setup() takes the activity through create, start and resume, and the idle then runs the work
     * it posted.
     */
    private MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    /**
     * The Intent's extras pick the word, so the same Intent with changed extras opens another
     * word.
     */
    private WordMeaningActivity open(Intent intent) {
        WordMeaningActivity activity = Robolectric.buildActivity(WordMeaningActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Taps a row of the list that the main screen shows and opens the screen it starts. */
    private WordMeaningActivity tap(int row) {
        // Only MainActivity's started Intent is used, so the list click must come from this
        // activity.
        MainActivity activity = main.get();
        ListView list = null;
        // A fragment's list is read only when the fragment has a view, because a ListFragment
        // without a content view cannot give its list.
        for (ListView candidate : new ListView[]{activity.findViewById(android.R.id.list),
                activity.favoritesFragment.getView() == null ? null : activity.favoritesFragment.getListView(),
                activity.historyFragment.getView() == null ? null : activity.historyFragment.getListView()}) {
            // The last shown candidate wins; at least one list must be shown, or list stays null
            // and the click below fails.
            if (candidate != null && candidate.isShown()) list = candidate;
        }
        shadowOf(list).performItemClick(row);
        // The Intent that MainActivity started for the click is replayed to build the meaning
        // screen, as the system would.
        return open(shadowOf(activity).getNextStartedActivity());
    }

    private void selectTab(int itemId) {
        ((BottomNavigationView) main.get().findViewById(R.id.bottomNavigationView)).setSelectedItemId(itemId);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the serialized list under key from the "setting" preferences, the store the app writes
     * history and favorites to.
     */
    private ArrayList<String> stored(String key) throws Exception {
        return (ArrayList<String>) ObjectSerializer.deserialize(main.get().getSharedPreferences("setting", 0).getString(key, ""));
    }

    @Test
    public void tappingAWordShowsItsMeaningAndAddsItToHistory() throws Exception {
        // Row 1 holds the nearest match to the typed text, so tapping it opens "went".
        startMain();
        ((android.widget.EditText) main.get().findViewById(R.id.editSearch)).setText("went");
        ShadowLooper.idleMainLooper();
        WordMeaningActivity meaning = tap(1);
        assertEquals("went", meaning.getSupportActionBar().getSubtitle());
        // The page reaches the WebView Base64-encoded, so it is decoded (flags 0) before its HTML
        // is searched for the cell of class irv that holds "gone".
        String page = new String(Base64.decode(shadowOf((WebView) meaning.findViewById(R.id.webView)).getLastLoadData().data, 0));
        assertTrue(page.contains("<td class='irv'>gone</td>"));
        assertEquals(Arrays.asList("went"), stored("history"));

        // Opening the same word again from the history tab must not add a second "went".
        selectTab(R.id.bottomNavigationHistory);
        WordMeaningActivity again = tap(0);
        assertEquals("went", again.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("went"), stored("history"));
    }

    @Test
    public void historyKeepsTheNewestHundredWithoutDuplicates() throws Exception {
        startMain();
        ArrayList<String> history = new ArrayList<>();
        // 100 entries with "cat" at index 50: opening cat gives [cat, word0..word49,
        // word51..word99], still 100 long with word99 last, so the old copy is removed rather than
        // the oldest word.
        for (int i = 0; i < 100; i++) history.add("word" + i);
        history.set(50, "cat");
        main.get().getSharedPreferences("setting", 0).edit().putString("history", ObjectSerializer.serialize(history)).commit();
        Intent intent = new Intent(main.get(), WordMeaningActivity.class);
        intent.putExtra(WordMeaningActivity.WORD_INDEX_PARAM, MainActivity.getDictionaryInstance(main.get()).getIndexForWord("cat"));
        open(intent);
        ArrayList<String> stored = stored("history");
        assertEquals(100, stored.size());
        assertEquals("cat", stored.get(0));
        assertEquals("word99", stored.get(99));
        // A word index that cannot exist, together with an online word, makes the screen store the
        // trimmed online word " selfie " as ONLINE_PREFIX + "selfie" at the front.
        intent.putExtra(WordMeaningActivity.WORD_INDEX_PARAM, Integer.MAX_VALUE);
        intent.putExtra(WordMeaningActivity.WORD_ONLINE_PARAM, " selfie ");
        open(intent);
        assertEquals(WordSearchFragment.ONLINE_PREFIX + "selfie", stored("history").get(0));
    }

    @Test
    public void favoriteItemTogglesTheWordAndTheFavoritesTabFollows() throws Exception {
        startMain();
        // The favorites tab is selected first so its fragment has a view and a list that can be
        // checked below.
        selectTab(R.id.bottomNavigationFavorites);
        ((android.widget.EditText) main.get().findViewById(R.id.editSearch)).setText("zoo");
        Intent intent = new Intent(main.get(), WordMeaningActivity.class);
        ThEnDictionary dict = MainActivity.getDictionaryInstance(main.get());
        for (String word : new String[]{"zoo", "cat"}) {
            intent.putExtra(WordMeaningActivity.WORD_INDEX_PARAM, dict.getIndexForWord(word));
            WordMeaningActivity meaning = open(intent);
            MenuItem favorite = ((Toolbar) meaning.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_set_favorite);
            meaning.onOptionsItemSelected(favorite);
            assertEquals(word + " was added into favorites list", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_favorite_white_24dp, shadowOf(favorite.getIcon()).getCreatedFromResId());
        }
        // "cat" was added after "zoo" and comes first, so new favorites go to the front.
        assertEquals(Arrays.asList("cat", "zoo"), stored("favorite"));
        ListView list = main.get().favoritesFragment.getListView();
        assertEquals("cat", list.getItemAtPosition(0));

        // With the favorites tab showing, row 1 is "zoo"; its icon is already the filled heart,
        // and a second toggle removes it.
        WordMeaningActivity zoo = tap(1);
        assertEquals("zoo", zoo.getSupportActionBar().getSubtitle());
        MenuItem favorite = ((Toolbar) zoo.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_set_favorite);
        assertEquals(R.drawable.ic_favorite_white_24dp, shadowOf(favorite.getIcon()).getCreatedFromResId());
        zoo.onOptionsItemSelected(favorite);
        assertEquals(R.drawable.ic_favorite_border_white_24dp, shadowOf(favorite.getIcon()).getCreatedFromResId());
        assertEquals(Arrays.asList("cat"), stored("favorite"));
        // The favorites list already shown on the main screen drops the word while the meaning
        // screen is open.
        assertEquals(1, list.getCount());
    }

    @Test
    public void bottomNavigationClosesTheMeaningScreenOnTheChosenTab() {
        startMain();
        int[] items = {R.id.bottomNavigationSearch, R.id.bottomNavigationFavorites, R.id.bottomNavigationHistory,
                R.id.bottomNavigationHangpig, R.id.bottomNavigationSettings};
        // Goes through the five tabs from the last to the first; choosing a tab on the meaning
        // screen finishes it, and the main screen shows that tab after pause and resume.
        for (int i = items.length - 1; i >= 0; i--) {
            WordMeaningActivity meaning = tap(1);
            ((BottomNavigationView) meaning.findViewById(R.id.bottomNavigationView)).setSelectedItemId(items[i]);
            assertTrue(meaning.isFinishing());
            main.pause().resume();
            ShadowLooper.idleMainLooper();
            assertEquals(items[i], ((BottomNavigationView) main.get().findViewById(R.id.bottomNavigationView)).getSelectedItemId());
            // Back to the search tab so that the next tap uses the search list, whose row 1 is
            // known.
            selectTab(R.id.bottomNavigationSearch);
        }
        // The fragment tagged "tab3" stays added after the tabs have been visited.
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("tab3").isAdded());
    }
}
