/*
 * Unlike the support class, offers only add, addToBackStack and commit.
 */
package android.support.v4.app;

/** Stand-in for the support library's FragmentTransaction: hands on to the framework's. */
public class FragmentTransaction {

    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        transaction.add(containerViewId, fragment, tag);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
