/*
 * Tests what MainActivity does at launch, before any library screen. With both storage permissions
 * granted it shows the update screen, and the update button opens the app's store listing and then
 * ends the process. withoutExit installs a SecurityManager that turns System.exit into an
 * exception, so the test can read the started intent afterwards. The last test checks which
 * permission is requested when one is missing, and that onDestroy still calls through to super.
 */
package com.bririvo.djauto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The start (JOBS.md 1-2): the permission request and the update screen of the expiry check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /** Turns the System.exit(0) that follows the store intent into an exception the test catches. */
    @SuppressWarnings("removal")
    static void withoutExit(Runnable action) {
        // The previous manager is put back in finally, so later tests run with normal exit
        // behaviour.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // An empty checkPermission lets every other check pass, including the
            // setSecurityManager call in finally; only exit is refused.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            action.run();
            // If the action returns normally, no exit happened. fail throws an AssertionError,
            // which the SecurityException catch below does not take.
            fail("the update button did not end the app");
        } catch (SecurityException expected) {
            // The exit status must be 0.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void grantedStartShowsUpdateScreenAndUpdateOpensTheStore() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Button update = activity.findViewById(R.id.update_btn);
        assertNotNull(activity.findViewById(R.id.later_btn));
        withoutExit(update::performClick);

        // The store intent was started before the exit, so the shadow still holds it after the
        // exception.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.bririvo.djauto", store.getData().toString());
    }

    @Test
    public void withoutAStoreAppUpdateOpensTheStorePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // checkActivities(true) makes startActivity throw for intents nothing can handle. The
        // store-scheme intent therefore fails, and only the web page, given a resolve info, can
        // open, so the test expects the app to fall back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent page = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.bririvo.djauto"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(page,
                new android.content.pm.ResolveInfo());

        withoutExit(activity.findViewById(R.id.update_btn)::performClick);

        assertEquals(page.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void withoutPermissionItAsksForReadAndWrite() throws Exception {
        // With only WRITE granted, the request must list READ alone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // main is static and outlives a single test, so it is cleared before this launch.
        MainActivity.main = null;
        ActivityController<MainActivity> asking = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity readMissing = asking.get();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(readMissing).getLastRequestedPermission().requestedPermissions);
        // mCalled is the Activity flag that super.onDestroy sets. Clearing it before destroy and
        // reading it afterwards shows whether super was called.
        Field called = Activity.class.getDeclaredField("mCalled");
        called.setAccessible(true);
        called.setBoolean(readMissing, false); // as the framework does before it calls onDestroy
        asking.destroy();
        assertTrue("super.onDestroy ran", called.getBoolean(readMissing));

        // With WRITE denied as well, neither permission is held, and the request lists WRITE
        // alone.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity noneGranted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(noneGranted).getLastRequestedPermission().requestedPermissions);
    }
}
