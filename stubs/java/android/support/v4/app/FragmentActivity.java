/*
 * Stand-in for the ActionBarSherlock 3.x support FragmentActivity: the platform Activity, whose menu callbacks are
 * handed on to the support Menu / MenuItem overloads that the app overrides.
 */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.support.v4.view.MenuWrapper;

public class FragmentActivity extends Activity implements SupportActivity {

    @Override
    public Activity asActivity() {
        return this;
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        // A new wrapper on each call, unlike the library's single FragmentManager object.
        return new FragmentManager(getFragmentManager());
    }

    @Override
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // A new wrapper on each call, unlike the library's single ActionBar object.
        return bar == null ? null : new ActionBar(bar);
    }

    @Override
    public final boolean onCreateOptionsMenu(android.view.Menu menu) {
        return onCreateOptionsMenu(MenuWrapper.wrap(menu));
    }

    @Override
    public final boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return onPrepareOptionsMenu(MenuWrapper.wrap(menu));
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        return onOptionsItemSelected(MenuWrapper.wrap(item));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(MenuWrapper.unwrap(menu));
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(MenuWrapper.unwrap(menu));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(MenuWrapper.unwrap(item));
    }
}
