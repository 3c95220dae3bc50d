/*
 * Reads its preference key and tab index from the fragment arguments and reloads the stored list
 * when its view is created or MainActivity shows it again. A tapped word opens
 * WordMeaningActivity: entries with WordSearchFragment's online prefix open as online lookups, and
 * others open by their dictionary index.
 */
package com.talvebex.thaifastdictionary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the words that WordMeaningActivity stores under one preference key ("favorite" or
 * "history"), in stored order. Serves both the Favorites and the History tab.
 */
public class WordListFragment extends ListFragment {
    private static final String ARG_KEY = "key";
    private static final String ARG_TAB_INDEX = "tabIndex";

    private ArrayList<String> words = new ArrayList<>();

    /**
     * Unlike constructor fields, arguments are kept by the fragment manager across recreation, so
     * the key and the index survive it.
     */
    public static WordListFragment newInstance(String key, int tabIndex) {
        WordListFragment fragment = new WordListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        args.putInt(ARG_TAB_INDEX, tabIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshList();
    }

    /** Reloads the list from preferences; does nothing while the fragment has no activity. */
    public void refreshList() {
        Activity activity = getActivity();
        // Without an activity there are no preferences to read, so the current list is kept.
        if (activity == null) return;
        String stored = activity.getSharedPreferences("setting", Activity.MODE_PRIVATE)
                .getString(getArguments().getString(ARG_KEY), "");
        try {
            // A missing or empty value gives an empty list, and an unreadable one is treated the
            // same way instead of failing.
            if (stored.length() > 0)
                words = (ArrayList<String>) ObjectSerializer.deserialize(stored);
            else
                words = new ArrayList<>();
        } catch (IOException e) {
            words = new ArrayList<>();
        }
        // The adapter wraps this same list, so a position from the list view indexes words
        // directly in onListItemClick.
        setListAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, words));
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        String word = words.get(position);
        // Set before starting so that MainActivity.onResume returns to this tab afterwards.
        WordMeaningActivity.selectedTabIndex = getArguments().getInt(ARG_TAB_INDEX);
        Intent intent = new Intent(getActivity(), WordMeaningActivity.class);
        if (word.startsWith(WordSearchFragment.ONLINE_PREFIX)) {
            // An online entry gets Integer.MAX_VALUE as its index and the word without the prefix
            // as a separate extra.
            intent.putExtra(WordMeaningActivity.WORD_INDEX_PARAM, Integer.MAX_VALUE);
            intent.putExtra(WordMeaningActivity.WORD_ONLINE_PARAM, word.substring(WordSearchFragment.ONLINE_PREFIX.length()));
        } else {
            intent.putExtra(WordMeaningActivity.WORD_INDEX_PARAM,
                    MainActivity.getDictionaryInstance(getContext().getApplicationContext()).getIndexForWord(word));
        }
        startActivity(intent);
    }
}
