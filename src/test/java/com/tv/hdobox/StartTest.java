/*
 * Checks the app's start in one Robolectric run. The application object must be MainApplication,
 * and the package's launch intent must name SourceHubLoginActivity. That activity is set up from
 * the intent and must hold the hax_username view. MainActivity is then set up on its own and must
 * stay unfinished while PanelTrust.isVerified() stays false. After each activity, print writes the
 * visible part of its decor view tree to standard output.
 */
package com.tv.hdobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: the launcher activity opens, then MainActivity starts unverified. Prints what each shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherThenMainStartUnverified() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // The launch intent comes from the package manager, so the check follows the manifest's
        // launcher entry instead of naming the activity directly.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SourceHubLoginActivity.class.getName(), launch.getComponent().getClassName());

        SourceHubLoginActivity login = Robolectric.buildActivity(SourceHubLoginActivity.class, launch).setup().get();
        // The id is resolved by name at run time through getIdentifier, which gives 0 for a name
        // absent from the resources.
        View form = login.findViewById(login.getResources().getIdentifier("hax_username", "id", login.getPackageName()));
        assertNotNull(form);
        System.out.println("Launcher " + login.getClass().getSimpleName() + " shows:");
        print(login.getWindow().getDecorView(), "  ");

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Both checks run after setup, so MainActivity must neither finish itself nor become
        // verified while it is being created.
        assertFalse(PanelTrust.isVerified());
        assertFalse(main.get().isFinishing());
        System.out.println("MainActivity started; panel verified: " + PanelTrust.isVerified() + "; shows:");
        print(main.get().getWindow().getDecorView(), "  ");
        // Tearing down through the controller runs the rest of the lifecycle, so the activity does
        // not outlive the test.
        main.pause().stop().destroy();
    }

    /**
     * Prints a view and its descendants depth first, indenting two more spaces per level. A view
     * that is not VISIBLE is skipped together with its whole subtree, and a TextView also shows
     * its text in quotes.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
