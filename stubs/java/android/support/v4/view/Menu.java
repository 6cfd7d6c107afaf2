/*
 * Stand-in for the ActionBarSherlock 3.x support Menu: the platform Menu with support MenuItems.
 */
package android.support.v4.view;

public interface Menu extends android.view.Menu {
    MenuItem add(int groupId, int itemId, int order, int titleRes);

    MenuItem findItem(int id);
}
