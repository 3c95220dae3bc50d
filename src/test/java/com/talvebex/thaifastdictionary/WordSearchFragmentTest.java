/*
 * Robolectric tests of the search list on the main screen. Text typed into editSearch re-centres
 * the list android.R.id.list on the nearest dictionary word. A tap is checked through the
 * WORD_INDEX_PARAM of the WordMeaningActivity Intent that the click starts. Scrolling is driven by
 * calling the list's own scroll listener, read by reflection from ListView's mOnScrollListener
 * field, with chosen first-visible, visible and total counts. start sets the shared activity and
 * list fields and must run before the other helpers.
 */
package com.talvebex.thaifastdictionary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

public class WordSearchFragmentTest extends AppTestBase {
    private MainActivity activity;
    private ListView list;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        list = activity.findViewById(android.R.id.list);
    }

    /**
     * Idling lets the list update from the new text before rows are read.
     */
    private void type(String text) {
        ((EditText) activity.findViewById(R.id.editSearch)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Asserts that the click opened WordMeaningActivity and returns the word index it was sent, or
     * -1 when the extra is absent.
     */
    private int clickedIndex(int row) {
        shadowOf(list).performItemClick(row);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WordMeaningActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra(WordMeaningActivity.WORD_INDEX_PARAM, -1);
    }

    @Test
    public void typingPutsTheNearestMatchAtRowOne() {
        start();
        // Each pair is typed text and the word expected at row 1, covering a prefix ("wat" to
        // "watch"), upper case, an apostrophe, Thai and a two-word prefix; the typed text is also
        // the failure message.
        String[][] cases = {{"water", "water"}, {"wat", "watch"}, {"WATER", "water"}, {"don't", "don't"},
                {"แมว", "แมว"}, {"look af", "look after"}};
        for (String[] c : cases) {
            type(c[0]);
            assertEquals(c[0], c[1], list.getItemAtPosition(1));
        }
        type("water");
        // Row 0 holds the word just before the match, here "watch" before "water"; with empty text
        // the list starts at "a".
        assertEquals("watch", list.getItemAtPosition(0));
        type("");
        assertEquals("a", list.getItemAtPosition(0));
    }

    @Test
    public void startShowsTheNewestHistoryWord() throws Exception {
        // Built without setup so that history is written before onCreate; its newest entry is an
        // online word, which row 1 shows without ONLINE_PREFIX.
        activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.getSharedPreferences("setting", 0).edit().putString("history",
                ObjectSerializer.serialize(new ArrayList<>(Arrays.asList(WordSearchFragment.ONLINE_PREFIX + "tiger", "cat")))).commit();
        start();
        assertEquals("tiger", list.getItemAtPosition(1));
    }

    @Test
    public void tappingARowOpensTheWordOnThatRow() {
        start();
        ThEnDictionary dict = MainActivity.getDictionaryInstance(activity);
        // The first word of the dictionary sits at row 0.
        assertEquals(0, clickedIndex(0));
        assertEquals("about", dict.readWord(clickedIndex(1)));
        type("go");
        assertEquals("go", dict.readWord(clickedIndex(1)));
        // Row 0 opens the dictionary word just before the match, "glass" before "go".
        assertEquals("glass", dict.readWord(clickedIndex(0)));
    }

    @Test
    public void scrollingMovesTheWindowByHalfAndKeepsTheWordsOnScreen() {
        start();
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        ThEnDictionary dict = MainActivity.getDictionaryInstance(activity);
        // Bottom reached: rows 91..100 on screen.
        scroll.onScroll(list, 91, 10, 101);
        assertEquals(dict.readWord(50), list.getItemAtPosition(0));
        assertEquals(41, list.getSelectedItemPosition());
        assertEquals(dict.readWord(91), list.getItemAtPosition(41));
        // Top reached: back by 50 words, never before word 0.
        scroll.onScroll(list, 0, 10, 101);
        assertEquals("a", list.getItemAtPosition(0));
        assertEquals(dict.readWord(50), list.getItemAtPosition(50));
        assertEquals(51, list.getSelectedItemPosition());
        scroll.onScroll(list, 10, 10, 101);
        // A second top reached while the window already starts at word 0 leaves it there.
        scroll.onScroll(list, 0, 10, 101);
        assertEquals("a", list.getItemAtPosition(0));
    }

    @Test
    public void scrollingNearTheEndAppendsTheRestOnce() {
        start();
        ThEnDictionary dict = MainActivity.getDictionaryInstance(activity);
        int total = dict.getTotalWordInDictionary();
        // Typing the word 130 from the end puts word total - 131 at row 0, so the list can hold
        // only 131 rows.
        type(dict.readWord(total - 130));
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScroll(list, 91, 10, 101);
        // Reaching the bottom appends the remaining words instead of moving the window: row 130 is
        // the last word, total - 1.
        assertEquals(131, list.getCount());
        assertEquals(dict.readWord(total - 1), list.getItemAtPosition(130));
        // Reaching the bottom again once the last word is shown adds nothing.
        scroll.onScroll(list, 121, 10, 131);
        assertEquals(131, list.getCount());
    }
}
