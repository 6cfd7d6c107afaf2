/*
 * Stand-in for the ActionBarSherlock 3.x support MenuItem: the platform MenuItem with covariant setters.
 */
package android.support.v4.view;

import android.view.View;

public interface MenuItem extends android.view.MenuItem {
    MenuItem setIcon(int iconRes);

    MenuItem setActionView(View view);
}
