/*
 * Builds ThEnDictionary over the real dictionary asset in the app's files folder and checks
 * copying, lookup and the two meaning renderings. Each test opens its own dictionary after setting
 * MainActivity.assetManager, and some depend on static state: premiumContentEnabled2 and langMode
 * change the page. Failure cases cover a copy cut short by a write error and a folder in the
 * file's place, after which every lookup answers empty.
 */
package com.talvebex.thaifastdictionary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class ThEnDictionaryTest extends AppTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    private ThEnDictionary open() {
        MainActivity.assetManager = context.getAssets();
        return new ThEnDictionary(context);
    }

    @Test
    public void firstOpenCopiesTheAssetAndRemovesOtherDictionaries() throws IOException {
        // A file with the older name must be gone after the first open, while the current one is
        // copied in.
        File old = new File(context.getFilesDir(), "thendict00.bin");
        assertTrue(old.createNewFile());
        ThEnDictionary dict = open();
        assertFalse(dict.isErrorLoading);
        assertFalse(old.exists());
        byte[] file = Files.readAllBytes(new File(context.getFilesDir(), "thendict01.bin").toPath());
        // The file starts with the word count as a little-endian int, which must match what the
        // dictionary reports; word 0 and word count - 1 are the first and last entries.
        int count = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertEquals(count, dict.getTotalWordInDictionary());
        assertEquals("a", dict.readWord(0));
        assertEquals("อ่าน", dict.readWord(count - 1));
    }

    @Test
    public void copyThatFailsPartwayIsDoneAgainAtTheNextOpen() {
        MainActivity.assetManager = context.getAssets();
        // Storage fills up after the first block is written.
        Context fullStorage = new ContextWrapper(context) {
            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                return new FileOutputStream(new File(getFilesDir(), name)) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        super.write(b, off, len);
                        throw new IOException("No space left on device");
                    }
                };
            }
        };
        assertTrue(new ThEnDictionary(fullStorage).isErrorLoading);
        // A normal open with the real context must notice the partial file and copy again, proved
        // by reading the last entry.
        ThEnDictionary dict = new ThEnDictionary(context);
        assertFalse(dict.isErrorLoading);
        assertEquals("อ่าน", dict.readWord(dict.getTotalWordInDictionary() - 1));
    }

    @Test
    public void searchFindsTheNearestEntry() {
        ThEnDictionary dict = open();
        assertEquals("water", dict.readWord(dict.getIndexForWord("water")));
        // Lookups ignore letter case, match a word typed without its apostrophe, accept Thai and
        // multi-word entries, and send a blank query to index 0.
        assertEquals("water", dict.readWord(dict.getIndexForWord("WATER")));
        assertEquals("don't", dict.readWord(dict.getIndexForWord("don't")));
        assertEquals("don't", dict.readWord(dict.getIndexForWord("dont")));
        assertEquals("เขียน", dict.readWord(dict.getIndexForWord("เขียน")));
        assertEquals("look after", dict.readWord(dict.getIndexForWord("look after")));
        assertEquals("a", dict.readWord(dict.getIndexForWord("  ")));
        // A word the file lacks ends at a neighbour.
        String near = dict.readWord(dict.getIndexForWord("selfie"));
        assertTrue(near, near.equals("seen") || near.equals("shirt"));
    }

    @Test
    public void everyEntryIsFoundAtItsOwnIndex() {
        ThEnDictionary dict = open();
        // Round trips every index, so two entries that search to the same index would fail here.
        for (int i = 0; i < dict.getTotalWordInDictionary(); i++)
            assertEquals(i, dict.getIndexForWord(dict.readWord(i)));
    }

    @Test
    public void plainTextMeaningAndCategoriesIncludingTheLastWord() {
        ThEnDictionary dict = open();
        int saw = dict.getIndexForWord("saw");
        assertArrayEquals(new String[]{"V", "N", "VT"}, dict.getWordCategories(saw));
        // Plain text is the word, a blank line, then one CRLF-ended line per sense as [category]
        // meaning, with Sync and Sample lines after a sense when present; the last entry is
        // checked so the file's final record is covered.
        assertEquals("saw\r\n\r\n[V] อดีตของ see\r\n[N] เลื่อย\r\n[VT] เลื่อย\r\n", dict.getPlainTextMeaningOfWord(saw));
        int water = dict.getIndexForWord("water");
        assertEquals("water\r\n\r\n[N] น้ำ\r\nSync: liquid\r\nSample: a glass of water\r\n", dict.getPlainTextMeaningOfWord(water));
        int last = dict.getTotalWordInDictionary() - 1;
        assertArrayEquals(new String[]{"VT"}, dict.getWordCategories(last));
        assertEquals("อ่าน\r\n\r\n[VT] read\r\n", dict.getPlainTextMeaningOfWord(last));
    }

    @Test
    public void meaningPageShowsSensesByCategoryAndTheIrregularVerbTable() {
        ThEnDictionary dict = open();
        String book = dict.getHtmlTextMeaningOfWord(dict.getIndexForWord("book"));
        assertTrue(book.contains("<h1>book</h1>"));
        // The HTML page spells categories out, N as noun and VT as transitive verb, and adds the
        // irregular verb table only for an irregular form such as went.
        assertTrue(book.contains("<span class='cat'>noun</span><div class='content'>\nหนังสือ"));
        assertTrue(book.contains("<span class='cat'>transitive verb</span><div class='content'>\nจอง"));
        assertTrue(book.contains("<strong>Sync:</strong> reserve"));
        assertFalse(book.contains("Irregular Verb"));
        String went = dict.getHtmlTextMeaningOfWord(dict.getIndexForWord("went"));
        assertTrue(went.contains("<td class='irv'>go</td>\n         <td class='irv'>went</td>\n         <td class='irv'>gone</td>"));
        String cat = dict.getHtmlTextMeaningOfWord(dict.getIndexForWord("cat"));
        assertTrue(cat.contains("<strong>Sample:</strong> The cat is sleeping."));
        // A Thai headword never gets the table, even with a verb sense.
        assertFalse(dict.getHtmlTextMeaningOfWord(dict.getIndexForWord("ไป")).contains("Irregular Verb"));
    }

    @Test
    public void pronunciationOnlyForPremiumInTheChosenVariant() {
        ThEnDictionary dict = open();
        int tomato = dict.getIndexForWord("tomato");
        assertTrue(dict.getHtmlTextMeaningOfWord(tomato).contains("<div id='extratop'></div>"));
        // Without premium the top slot stays empty; with it the IPA follows langMode, uk first and
        // us after the switch.
        MainActivity.premiumContentEnabled2 = true;
        assertTrue(dict.getHtmlTextMeaningOfWord(tomato).contains("/təˈmɑːtəʊ/"));
        ThEnDictionary.langMode = ThEnDictionary.LanguageMode.us;
        assertTrue(dict.getHtmlTextMeaningOfWord(tomato).contains("/təˈmeɪtoʊ/"));
        // A multi-word entry without IPA gets its parts' IPA, and its senses still follow.
        String lookAfter = dict.getHtmlTextMeaningOfWord(dict.getIndexForWord("look after"));
        assertTrue(lookAfter.contains("/lʊk ˈæftər/"));
        assertTrue(lookAfter.contains("ดูแล"));
    }

    @Test
    public void indexPastTheEndGivesEmptyResults() {
        ThEnDictionary dict = open();
        int total = dict.getTotalWordInDictionary();
        // Reading at the word count, one past the last index, gives an empty word, and a far index
        // gives a page shell with an empty title and the extrabottom slot.
        assertEquals("", dict.readWord(total));
        String page = dict.getHtmlTextMeaningOfWord(Integer.MAX_VALUE);
        assertTrue(page.contains("<h1 id='wordtitle'></h1>"));
        assertTrue(page.contains("<div id='extrabottom'></div>"));
    }

    @Test
    public void unreadableDictionaryLeavesErrorSetAndLookupsEmpty() {
        // A folder where the file should be: the copy is skipped and the open fails.
        assertTrue(new File(context.getFilesDir(), "thendict01.bin").mkdirs());
        ThEnDictionary dict = open();
        // After a failed open the count is 0, a lookup gives index 0 and each reader returns
        // empty; readWords gives one empty string, not ten.
        assertTrue(dict.isErrorLoading);
        assertEquals(0, dict.getTotalWordInDictionary());
        assertEquals(0, dict.getIndexForWord("go"));
        assertEquals("", dict.readWord(0));
        assertArrayEquals(new String[]{""}, dict.readWords(0, 10));
        assertArrayEquals(new String[]{""}, dict.getWordCategories(0));
        assertEquals("", dict.getHtmlTextMeaningOfWord(0));
        assertEquals("", dict.getPlainTextMeaningOfWord(0));
    }
}
