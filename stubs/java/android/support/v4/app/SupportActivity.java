/*
 * Stand-in for the ActionBarSherlock 3.x flavour of the Android support library, which no registry serves:
 * a thin layer over the platform's fragments and action bar with only the members this app calls.
 */
package android.support.v4.app;

import android.app.Activity;

public interface SupportActivity {
    Activity asActivity();

    FragmentManager getSupportFragmentManager();

    ActionBar getSupportActionBar();
}
