package com.talvebex.thaifastdictionary;

import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.ReplacementServer;

/**
 * The app's start in its host: starts the replacement web server, launches MainActivity under
 * Robolectric and prints what the first screen shows. Run it with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ReplacementServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        BottomNavigationView navigation = activity.findViewById(R.id.bottomNavigationView);
        System.out.println("Selected tab: " + navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle());
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < Math.min(10, list.getCount()); i++)
            System.out.println("  " + i + ": " + list.getItemAtPosition(i));
        ReplacementServer.stop();
    }
}
