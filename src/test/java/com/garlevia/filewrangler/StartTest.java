/*
 * Checks the first screen after a start over a fresh home. It also checks that the welcome dialog
 * appears on the first start only.
 */
package com.garlevia.filewrangler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v4.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startListsHomeInBothPanesAndWelcomesOnlyOnce() throws Exception {
        File home = folder.getRoot();
        new File(home, "b.txt").createNewFile();
        new File(home, "Zoo").mkdir();
        new File(home, "a.txt").createNewFile();
        new File(home, "apples").mkdir();
        AppHost.setHome(home);

        ActivityController<FileBrowserActivity> first = AppHost.start(AppHost.launcherIntent());
        FileBrowserActivity activity = first.get();
        for (int pane = 0; pane < 2; pane++) {
            // Folders come before files, and names sort regardless of case. So apples precedes
            // Zoo, although Z comes before a in plain character order, and .. leads the list.
            assertEquals(Arrays.asList("..", "apples (0 items)", "Zoo (0 items)", "a.txt (text/plain, 0B)",
                "b.txt (text/plain, 0B)"), AppHost.rows(AppHost.pane(activity, pane)));
        }
        // The Home row counts the four entries created above.
        assertEquals("Home (4 items)", AppHost.rows(AppHost.quickDraw(activity)).get(0));
        DialogFragment welcome = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("first_run_dialog");
        assertNotNull(welcome);
        assertNotNull(welcome.getDialog());
        // The first activity is torn down without the welcome being answered. The second start
        // still shows no welcome, so showing it once is expected to end the first run.
        first.pause().stop().destroy();

        FileBrowserActivity second = AppHost.start(AppHost.launcherIntent()).get();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("first_run_dialog"));
    }
}
