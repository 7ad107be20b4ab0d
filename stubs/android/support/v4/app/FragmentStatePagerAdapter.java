package android.support.v4.app;

/**
 * Stand-in for the support library's FragmentStatePagerAdapter: makes the page's fragment from
 * getItem and puts it in the pager's page slot in place of the page shown before.
 */
public abstract class FragmentStatePagerAdapter {

    private final FragmentManager fragmentManager;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /** Shows page position in the view whose id is containerViewId. */
    public void showPage(int containerViewId, int position) {
        // Unlike the library, saves no page state.
        fragmentManager.manager.beginTransaction().replace(containerViewId, getItem(position)).commit();
    }
}
