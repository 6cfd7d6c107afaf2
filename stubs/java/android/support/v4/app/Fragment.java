/*
 * Stand-in for the ActionBarSherlock 3.x support Fragment: the platform Fragment, attached to a SupportActivity.
 */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.view.MenuItem;
import android.support.v4.view.MenuWrapper;

public class Fragment extends android.app.Fragment {

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        onAttach((SupportActivity) activity);
    }

    public void onAttach(SupportActivity activity) {
    }

    public FragmentManager getSupportFragmentManager() {
        // A new wrapper on each call, unlike the library, which returns one manager object.
        return new FragmentManager(getFragmentManager());
    }

    @Override
    public final boolean onContextItemSelected(android.view.MenuItem item) {
        return onContextItemSelected(MenuWrapper.wrap(item));
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }
}
