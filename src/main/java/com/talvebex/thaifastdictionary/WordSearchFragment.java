/*
 * Shows a scrolling window of dictionary words around a searched word, and opens the meaning
 * screen for the row the user taps. searchForWord fills wordList, which backs the adapter, with
 * about NUMBER_WORD_SHOW words starting one word before the match. The scroll listener then
 * replaces that window, moving it HALF_NUMBER_WORD_SHOW words down or up, and keeps firstWordIndex
 * as the dictionary index of row 0. After each search a Timer waits 200 ms; if row 1 is not the
 * searched word, an AsyncTask fetches online match counts and may insert an extra row at position
 * 1. bOnlineSearchAtFirstItem records that row so click handling can shift indices.
 */
package com.talvebex.thaifastdictionary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WordSearchFragment extends ListFragment
{
    /**
     * Size of the word window read from the dictionary for each search or scroll refill.
     */
    private static final int NUMBER_WORD_SHOW = 100;
    /**
     * Step by which the window moves when a scroll reaches either end of the list.
     */
    private static final int     HALF_NUMBER_WORD_SHOW = 50;

    /**
     * Marks rows that come from the online lookup; history entries can carry it too, so
     * onViewCreated strips it before searching.
     */
    protected static String ONLINE_PREFIX = "\ud83c\udf10 ";

    private List<String> wordList;
    private ArrayAdapter<String> adapter;
    /**
     * Dictionary index of the word shown at row 0; the first searchForWord call replaces this
     * starting value.
     */
    private int firstWordIndex = NUMBER_WORD_SHOW + 2;
    /**
     * Lets onResume apply the initial row-1 selection only the first time it runs.
     */
    private boolean bHasSelectFirstItemForFirstTime = false;
    /**
     * Pending 200 ms delay before an online lookup; a new search cancels it so only the latest
     * search text is checked.
     */
    Timer searchTimer = null;
    /**
     * True while the online row sits at position 1, which pushes every later dictionary word down
     * by one row.
     */
    Boolean bOnlineSearchAtFirstItem = false;
    /**
     * Text of the latest search, read later by the timer task and by the online response check.
     */
    String searchText = null;

    public WordSearchFragment() {
        // Required empty public constructor
        bHasSelectFirstItemForFirstTime = false;
    }

    /**
     * Inflates the layout and binds the adapter to wordList, so later changes to the list show up
     * after notifyDataSetChanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_word_search, container, false);
        wordList = new ArrayList<>();

        adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, wordList) {
            // Forces black text on every row, whether it is a dictionary word or the online row.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setTextColor(Color.BLACK);

                return view;
            }
        };
        setListAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Taps open WordMeaningActivity, either for the online row or for a dictionary word found
        // by its index.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // InputMethodManager used to hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when the activity and a focused view exist.
                if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                // The online row passes Integer.MAX_VALUE as its index and sends the search text
                // instead.
                if (bOnlineSearchAtFirstItem && i == 1) {
                    WordMeaningActivity.selectedTabIndex = 0;
                    Intent intent = new Intent(getActivity(), WordMeaningActivity.class);
                    intent.putExtra(WordMeaningActivity.WORD_INDEX_PARAM, Integer.MAX_VALUE);
                    intent.putExtra(WordMeaningActivity.WORD_ONLINE_PARAM, searchText);
                    startActivity(intent);
                }
                else {
                    // Find correct word index
                    int wordIndex = firstWordIndex + i - (bOnlineSearchAtFirstItem ? 1 : 0);
                    Log.d("dict", "Item click on " + wordList.get(i) + " index = " + wordIndex);

                    Log.v("TFD", getActivity().toString());

                    WordMeaningActivity.selectedTabIndex = 0;
                    Intent intent = new Intent(getActivity(), WordMeaningActivity.class);
                    intent.putExtra(WordMeaningActivity.WORD_INDEX_PARAM, wordIndex);
                    startActivity(intent);
                }
            }
        });

        // Swaps the window when scrolling reaches either end, so the list stays near
        // NUMBER_WORD_SHOW rows while the user moves through the whole dictionary.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            // Earlier first visible row, used so that work is done only when the top row changes.
            private int lastFirstVisibleItem = 0;
            // Set once the window holds the last dictionary word; reaching the top clears it.
            private boolean bReachedEndOfWord = false;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // InputMethodManager used to hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getActivity().getCurrentFocus();
                if (imm != null && view != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            @Override
            public void onScroll(AbsListView absListView, int first, int visibleItemCount, int totalItemCount) {
                // Only a change of the top row can mean a new end was reached; repeated callbacks
                // at the same position are ignored.
                if (first != lastFirstVisibleItem) {
                    ThEnDictionary dict;
                    if (first + visibleItemCount == totalItemCount) {
                        // Bottom of the list
                        Log.d("dict", "End of table reached");

                        dict = MainActivity.getDictionaryInstance(getContext().getApplicationContext());
                        if (dict != null) {
                            if (!bReachedEndOfWord &&
                                    (firstWordIndex + NUMBER_WORD_SHOW < dict.getTotalWordInDictionary())) {

                                // If moving by HALF_NUMBER_WORD_SHOW would come close to the end,
                                // the remaining words are appended to the current list instead of
                                // replacing it.
                                if ((firstWordIndex + HALF_NUMBER_WORD_SHOW + NUMBER_WORD_SHOW) >= dict.getTotalWordInDictionary()) {
                                    // Edge case
                                    bReachedEndOfWord = true;

                                    // Appending starts just after the window last read by
                                    // searchForWord or a refill.
                                    int nStartIndex = firstWordIndex + NUMBER_WORD_SHOW + 1;
                                    int nEndIndex = dict.getTotalWordInDictionary() - 1;
                                    String[] words = dict.readWords(nStartIndex, nEndIndex);
                                    for (int i = 0; i < words.length; i++) {
                                        wordList.add(words[i]);

                                    }
                                    adapter.notifyDataSetChanged();
                                    bOnlineSearchAtFirstItem = false;
                                    // This return skips updating lastFirstVisibleItem at the end
                                    // of the method.
                                    return;
                                }
                                else {
                                    // Reach end of list. Advance index
                                    firstWordIndex += HALF_NUMBER_WORD_SHOW;
                                    int nEndIndex = 0;
                                    // If fewer than NUMBER_WORD_SHOW words remain after the new
                                    // window, it is cut at the last word. For example, total 1000
                                    // and firstWordIndex 850 gives 1000 - 950 = 50, so the end
                                    // becomes 999.
                                    if ((dict.getTotalWordInDictionary() - (firstWordIndex + NUMBER_WORD_SHOW)) < NUMBER_WORD_SHOW) {
                                        nEndIndex = dict.getTotalWordInDictionary() - 1;
                                        bReachedEndOfWord = true;
                                    }

                                    // Zero means the end was not set above, so the normal window
                                    // end is used.
                                    if (nEndIndex == 0)
                                        nEndIndex = firstWordIndex + NUMBER_WORD_SHOW;
                                    String[] words = dict.readWords(firstWordIndex, nEndIndex);
                                    wordList.clear();
                                    for (int i = 0; i < words.length; i++) {
                                        wordList.add(words[i]);

                                    }
                                    adapter.notifyDataSetChanged();
                                    bOnlineSearchAtFirstItem = false;

                                    // Keeps the same word at the top after the shift. If the list
                                    // held 101 rows with 10 visible, top row 91 was word
                                    // firstWordIndex + 91; it is now row 41, and 50 - 10 + 1 = 41.
                                    absListView.setSelection(HALF_NUMBER_WORD_SHOW - visibleItemCount + 1);
                                }
                            }
                        }
                    }

                    if (first == 0) {
                        // Top of the list
                        Log.d("dict", "Top of table reached");
                        // Moving back up means later words can be reached again, so the end flag
                        // is cleared.
                        bReachedEndOfWord = false;

                        dict = MainActivity.getDictionaryInstance(getContext().getApplicationContext());
                        if (dict != null) {
                            if (firstWordIndex == 0) {
                                // Do nothing, stay here
                            }
                            else {
                                // Reach top of list. Decrement index
                                int nStartIndexDelta = 0;
                                // When fewer than HALF_NUMBER_WORD_SHOW words lie above, the
                                // window starts at 0 and the shortfall is saved as a negative
                                // delta. For example, 30 - 50 gives delta -20 and firstWordIndex
                                // 0.
                                firstWordIndex -= HALF_NUMBER_WORD_SHOW;
                                if (firstWordIndex < 0) {
                                    nStartIndexDelta = firstWordIndex;
                                    firstWordIndex = 0;
                                }
                                String[] words = dict.readWords(firstWordIndex, firstWordIndex + NUMBER_WORD_SHOW);
                                wordList.clear();
                                for (int i = 0; i < words.length; i++) {
                                    wordList.add(words[i]);
                                }
                                adapter.notifyDataSetChanged();
                                bOnlineSearchAtFirstItem = false;

                                // Puts the list near the old top word. From 200 the window starts
                                // at 150, so word 200 is at row 50 and the selection is row 51.
                                // With delta -20 the selection is row 31.
                                absListView.setSelection(HALF_NUMBER_WORD_SHOW + nStartIndexDelta+1);
                            }
                        }
                    }
                }

                lastFirstVisibleItem = first;
            }
        });


        // Select last history or "a"
        String serializedHistory = getActivity().getSharedPreferences("setting", Activity.MODE_PRIVATE)
                .getString("history", "");
        // The history is stored as a serialized string under "history" in the "setting"
        // preferences. An empty string or a read failure both give an empty list.
        ArrayList<String> history;
        try {
            if (serializedHistory.length() > 0)
                history = (ArrayList<String>) ObjectSerializer.deserialize(serializedHistory);
            else
                history = new ArrayList<>();
        }
        catch (IOException e) {
            history = new ArrayList<>();
        }
        // Starts from the first history entry, or from "a" when there is no history.
        if (history.size() > 0) {
            String word = history.get(0);
            if (word.startsWith(ONLINE_PREFIX))
                word = word.substring(ONLINE_PREFIX.length());
            searchForWord(word);
            Log.d("TFD", "Recently word is " + word);
        }
        else {
            searchForWord("a");
            Log.d("TFD", "No recently word... use a");
        }

        // By this point the adapter exists, because onCreateView set it before this method runs.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        // The selection is posted so it runs after the list has laid out its rows; if the list is
        // too short, the error is ignored.
        if (!bHasSelectFirstItemForFirstTime) {
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        getListView().setSelection(1);
                    }
                    catch (IndexOutOfBoundsException e) {
                    }
                }
            });
            bHasSelectFirstItemForFirstTime = true;
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Clearing these makes a later searchForWord call return at its null checks.
        adapter = null;
        wordList = null;
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }

        super.onDestroy();
    }

    /**
     * Loads the window around the match, selects row 1, and schedules the delayed online check.
     */
    protected void searchForWord(String search) {
        // Nothing is done before onCreateView or after onDestroy.
        if (wordList == null)   return;
        if (adapter == null) return;

        Log.v("TFD", "search for word " + search);

        ThEnDictionary dict = MainActivity.getDictionaryInstance(getContext().getApplicationContext());
        if (dict != null) {
            // The list starts one word early, so the match sits at row 1; the first word has no
            // word before it and sits at row 0. Row 1 is also where the online row is inserted
            // and what the timer compares against.
            firstWordIndex = Math.max(0, dict.getIndexForWord(search)-1);     // Start one word before the match
            Log.v("TFD", "Found at index " + firstWordIndex);
            String[] words = dict.readWords(firstWordIndex, firstWordIndex+NUMBER_WORD_SHOW);
            wordList.clear();
            Collections.addAll(wordList, words);
            // Pads with empty rows up to NUMBER_WORD_SHOW when the dictionary ends early. With
            // total 1000 and firstWordIndex 950, 50 blanks are added.
            if ((dict.getTotalWordInDictionary() - firstWordIndex) < NUMBER_WORD_SHOW) {
                int nNumberNeedToFill = NUMBER_WORD_SHOW - (dict.getTotalWordInDictionary() - firstWordIndex);
                for (int i = 0; i < nNumberNeedToFill; i++) {
                    wordList.add("");
                }
            }
            adapter.notifyDataSetChanged();
            // Rebuilding the list removes any online row, so the flag is reset.
            bOnlineSearchAtFirstItem = false;

            setSelection(1);        // To ignore the first item first

            // Try to find match word online
            if (searchTimer != null) {
                searchTimer.cancel();
                searchTimer = null;
            }

            searchText = search;

            // Wait 200 ms to confirm that search text not change
            searchTimer = new Timer();
            // Runs on the Timer's own thread. It compares the search text, ignoring case, with the
            // word read at row 1, and asks online only when they differ and the text is not empty.
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (words.length > 1) {
                        Log.v("TFD", "Compare " + searchText.toLowerCase() + " and " + words[1].toLowerCase() + " is " + searchText.toLowerCase().equals(words[1].toLowerCase()));

                        if (searchText.length() > 0) {
                            if (!searchText.toLowerCase().equals(words[1].toLowerCase()))
                            {
                                Log.v("TFD", "Search online " + Uri.encode(searchText));

                                String apiUrl = "https://www.dictionary-lookup.example/tfdonlinematchcount.php?q=" + Uri.encode(searchText);
                                new OnlineMatchCountAsynTask().execute(apiUrl);
                            }
                        }
                    }
                }
            }, 200);
        }
    }

    /**
     * Fetches the online count response as one string; onPostExecute then parses it and may add
     * the online row.
     */
    private class OnlineMatchCountAsynTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            String apiLink = strings[0];
            HttpURLConnection conn = null;

            try {
                URL url = new URL(apiLink);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // Lines are joined without separators, which is enough for a single JSON body.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                return stringBuilder.toString();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if (conn != null) conn.disconnect();
            }

            return null;
        }

        /**
         * Reads "q", "exact" and "like" from the response. Anything that fails to parse is dropped
         * without changing the list.
         */
        @Override
        protected void onPostExecute(String s) {
            if (s == null)  return;

            try {
                JSONObject obj = new JSONObject(s);
                String query = obj.getString("q");
                // Responses for an older search are dropped, because "q" must match the encoded
                // current search text.
                if (searchText != null && Uri.encode(searchText).equals(query)) {
                    try {
                        String exact = obj.getString("exact");
                        String like = obj.getString("like");
                        int exact_amount = Integer.parseInt(exact);
                        int like_amount = Integer.parseInt(like);

                        Log.i("TFD", "Exact: " + exact_amount);
                        Log.i("TFD", "Like: " + like_amount);

                        // The online row is added when either count is above 0.
                        if (exact_amount > 0 || like_amount > 0) {
                            // Add online search word
                            String searchContentString = " (\u0e40\u0e08\u0e2d ";
                            // The label shows the exact count when it is above 0; otherwise it
                            // shows the like count, capped at 3. For example, exact 0 and like 7
                            // shows 3.
                            if (exact_amount > 0) {
                                searchContentString = " (\u0e40\u0e08\u0e2d " + exact_amount + " \u0e04\u0e27\u0e32\u0e21\u0e2b\u0e21\u0e32\u0e22";
                            } else if (like_amount > 0) {
                                searchContentString = " (\u0e40\u0e08\u0e2d " + (like_amount > 3 ? 3 : like_amount) + " \u0e04\u0e27\u0e32\u0e21\u0e2b\u0e21\u0e32\u0e22\u0e43\u0e01\u0e25\u0e49\u0e40\u0e04\u0e35\u0e22\u0e07";
                            }
                            searchContentString = searchContentString + ")";

                            Log.i("TFD", "Found online string: " + searchContentString);
                            // Inserting at position 1 shifts the dictionary rows from row 1 down
                            // by one, which the click handler corrects for.
                            wordList.add(1, ONLINE_PREFIX + searchText + searchContentString);
                            bOnlineSearchAtFirstItem = true;

                            // The adapter is refreshed through runOnUiThread so the list view
                            // updates on the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            super.onPostExecute(s);
        }
    }
}
