/*
 * Checks the first screen after a plain start: the search tab is selected and the list begins with
 * the dictionary's first entries in order.
 */
package com.talvebex.thaifastdictionary;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startShowsSearchTabWithDictionaryWords() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets work posted during setup fill the list before its rows are read.
        ShadowLooper.idleMainLooper();
        BottomNavigationView navigation = activity.findViewById(R.id.bottomNavigationView);
        assertEquals(R.id.bottomNavigationSearch, navigation.getSelectedItemId());
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals("a", list.getItemAtPosition(0));
        assertEquals("about", list.getItemAtPosition(1));
    }
}
