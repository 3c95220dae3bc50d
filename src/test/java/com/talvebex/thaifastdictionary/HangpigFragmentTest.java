/*
 * Plays the Hangpig tab through its views: helpers read the quiz word from the blanks' tags, count
 * revealed letters by their drawables, press letter buttons found by resource name and close the
 * result dialog. The tests check the choice of words, winning, losing after seven misses with one
 * pig image per miss, the once-per-game hint and the meaning hint.
 */
package com.talvebex.thaifastdictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class HangpigFragmentTest extends AppTestBase {
    private MainActivity activity;
    private View game;

    private void startGame() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.bottomNavigationHangpig);
        ShadowLooper.idleMainLooper();
        game = activity.getSupportFragmentManager().findFragmentByTag("tab3").getView();
    }

    /** The quiz word, read from the blanks: each holds its letter's index. */
    private String quizWord() {
        LinearLayout quiz = game.findViewById(R.id.quizLayout);
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < quiz.getChildCount(); i++)
            word.append((char) ('a' + (Integer) quiz.getChildAt(i).getTag()));
        return word.toString();
    }

    private View button(char letter) {
        // Buttons are named hp_btnA to hp_btnZ, so 'q' looks up hp_btnQ.
        return game.findViewById(activity.getResources().getIdentifier("hp_btn" + Character.toUpperCase(letter), "id", activity.getPackageName()));
    }

    private int revealed() {
        LinearLayout quiz = game.findViewById(R.id.quizLayout);
        int count = 0;
        for (int i = 0; i < quiz.getChildCount(); i++) {
            int res = shadowOf(((ImageView) quiz.getChildAt(i)).getDrawable()).getCreatedFromResId();
            // A blank still showing hp_line is unrevealed; any other drawable counts as a revealed
            // letter.
            if (res != R.drawable.hp_line) count++;
        }
        return count;
    }

    private int pigImage() throws InterruptedException {
        // Waits 600 ms of real time and then runs the queued main-thread work before the pig image
        // is read.
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        return shadowOf(((ImageView) game.findViewById(R.id.imgHangpig)).getDrawable()).getCreatedFromResId();
    }

    private void nextPuzzle() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachGameShowsABlankPerLetterOfAPlainDictionaryWord() {
        startGame();
        ThEnDictionary dict = MainActivity.getDictionaryInstance(activity);
        // Twenty rounds sample the word choice; each round is won by pressing every letter before
        // moving on.
        for (int round = 0; round < 20; round++) {
            String word = quizWord();
            assertTrue(word, word.matches("[a-z]{3,12}") && !word.endsWith("ed") && !word.endsWith("ing"));
            // The word must map to a dictionary index and back to itself, so it is an entry of the
            // dictionary.
            assertEquals(word, dict.readWord(dict.getIndexForWord(word)));
            assertNotEquals("dude", word);
            assertEquals(0, revealed());
            for (char c : word.toCharArray()) button(c).performClick();
            nextPuzzle();
        }
    }

    @Test
    public void revealingEveryLetterWinsAndInputWaitsForTheNextPuzzle() {
        startGame();
        String word = quizWord();
        for (char c : word.toCharArray()) button(c).performClick();
        assertEquals(word.length(), revealed());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thanks for saving me!", shadowOf(dialog).getTitle());
        // Takes the first letter from 'a' that the word lacks; after the win, pressing it must
        // leave its alpha at 1, so input waits for the next puzzle.
        char unused = 'a';
        while (word.indexOf(unused) >= 0) unused++;
        button(unused).performClick();
        assertEquals(1f, button(unused).getAlpha(), 0f);
        nextPuzzle();
        assertEquals(0, revealed());
        // A new puzzle shows no revealed letters and restores the alpha of buttons pressed
        // earlier.
        assertEquals(1f, button(word.charAt(0)).getAlpha(), 0f);
    }

    @Test
    public void sevenMissesLoseWithThePigShownPerMiss() throws InterruptedException {
        startGame();
        String word = quizWord();
        assertEquals(0f, ((ImageView) game.findViewById(R.id.imgHangpig)).getAlpha(), 0f);
        int misses = 0;
        // Letters are tried from 'z' down, skipping those in the word; a word has at most 12
        // distinct letters, so the seventh miss comes at 'h' at the latest.
        for (char c = 'z'; misses < 7; c--) {
            if (word.indexOf(c) >= 0) continue;
            button(c).performClick();
            // Each letter is pressed twice while misses grows by one, so a repeated press must not
            // count as another miss.
            button(c).performClick();
            misses++;
            int pig = pigImage();
            String name = activity.getResources().getResourceEntryName(pig);
            // Either the a or the b image for the current miss count is accepted.
            assertTrue(name, name.equals("hp_hangpig" + misses + "a") || name.equals("hp_hangpig" + misses + "b"));
            if (misses < 7) assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save me next time!", shadowOf(dialog).getTitle());
        ThEnDictionary dict = MainActivity.getDictionaryInstance(activity);
        // On a loss the dialog's message is the word's plain-text meaning.
        assertEquals(dict.getPlainTextMeaningOfWord(dict.getIndexForWord(word)), shadowOf(dialog).getMessage());
        nextPuzzle();
        pigImage();
        // The next puzzle hides the pig again and restores the pressed buttons, checked here on
        // 'z'.
        assertEquals(0f, ((ImageView) game.findViewById(R.id.imgHangpig)).getAlpha(), 0f);
        assertEquals(1f, button('z').getAlpha(), 0f);
    }

    @Test
    public void hintRevealsOneUnguessedLetterOncePerGame() {
        startGame();
        String word = quizWord();
        button(word.charAt(0)).performClick();
        int before = revealed();
        game.findViewById(R.id.hp_hint).performClick();
        int after = revealed();
        // With the first letter already guessed, the hint must reveal at least one more blank, and
        // a second press in the same game reveals nothing.
        assertTrue(after > before);
        game.findViewById(R.id.hp_hint).performClick();
        assertEquals(after, revealed());

        game.findViewById(R.id.btnHintMeaning).performClick();
        ThEnDictionary dict = MainActivity.getDictionaryInstance(activity);
        // The meaning hint shows "Hint" and then the meaning's third line, index 2 after splitting
        // on newlines.
        String third = dict.getPlainTextMeaningOfWord(dict.getIndexForWord(word)).split("\n")[2];
        assertEquals("Hint\n" + third, ((TextView) game.findViewById(R.id.txtHintMeaning)).getText().toString());
    }
}
