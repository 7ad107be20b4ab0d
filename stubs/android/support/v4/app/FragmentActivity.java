package android.support.v4.app;

/**
 * Stand-in for the support library's FragmentActivity. Glide 3 names this class; the app's
 * activity is not one, so Glide takes its plain-Activity path.
 */
public class FragmentActivity extends android.app.Activity {
}
