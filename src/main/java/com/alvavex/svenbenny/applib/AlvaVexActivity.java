package com.alvavex.svenbenny.applib;

import androidx.fragment.app.FragmentActivity;

/**
 * The base of the app's activities.
 */
public class AlvaVexActivity extends FragmentActivity {
    // Set while a pull to refresh reloads the library; the OAuth check waits for it.
    public static boolean PULLTOREFRESH_CALLED = false;
}
