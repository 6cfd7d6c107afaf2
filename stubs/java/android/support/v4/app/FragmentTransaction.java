/*
 * Stand-in for the ActionBarSherlock 3.x support FragmentTransaction: wraps the platform FragmentTransaction.
 */
package android.support.v4.app;

/**
 * Calls go straight to the platform transaction; the support library records its own operations.
 */
public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        transaction.add(fragment, tag);
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        transaction.show(fragment);
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        transaction.hide(fragment);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        transaction.remove(fragment);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
