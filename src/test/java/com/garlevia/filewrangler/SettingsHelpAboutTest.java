/*
 * Drives the settings, help and about screens as a user would, and checks that each change reaches
 * the running file panes and survives a restart. Each test starts the browser over a temporary
 * home that holds one folder and one hidden file. It then opens settings through the menu and
 * picks rows by preference key with tap, which idles so the app's reaction runs before the
 * asserts. Panes are read back through AppHost, and private list state through field. The first
 * test relies on its order: the home path set midway is what the restart at its end must find.
 */
package com.garlevia.filewrangler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlevia.filewrangler.fragment.FilePaneFragment;
import com.viewpager.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpAboutTest {
    /**
     * A fresh folder per test; setUp makes its root the app's home.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File home;
    private FileBrowserActivity browser;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        home = folder.getRoot();
        // My Files is the later home-path target; .hidden is expected to stay out of the panes
        // until hidden files are switched on.
        new File(home, "My Files").mkdir();
        new File(home, ".hidden").createNewFile();
        AppHost.setHome(home);
        // These are the default preferences the settings screen writes, so the asserts can read
        // each stored value directly.
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The browser starts after setHome, so both panes open on the temporary folder.
        browser = AppHost.start(AppHost.launcherIntent()).get();
    }

    /**
     * The menu click only records the settings intent in the shadow. After checking that the
     * intent names SettingsActivity, the activity is built and set up by hand from it.
     */
    private SettingsActivity openSettings() {
        shadowOf(browser).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Taps the preference's row on the settings screen. */
    private static void tap(SettingsActivity settings, String key) {
        // Rows are found by key rather than position, so reordering the preference list does not
        // break the tests. An unknown key fails with an AssertionError instead of silently doing
        // nothing.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Lets posted work, such as an opened dialog or a pane refresh, run before the
                // caller asserts.
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Reads, by reflection, a private field declared on the object's own class, not on a
     * superclass; the cast fails if the field holds no Integer.
     */
    private static int field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (Integer) field.get(object);
    }

    @Test
    public void settingsChangeTheOpenPanesAtOnce() throws Exception {
        // The first start shows the welcome dialog. Dismissing it with the negative button stops
        // it from being the latest dialog later.
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        AppHost.press(welcome, DialogInterface.BUTTON_NEGATIVE);
        // Kept from the browser, so later checks see the pane that was open before any setting
        // changed.
        FilePaneFragment left = AppHost.pane(browser, 0);
        SettingsActivity settings = openSettings();

        tap(settings, "show_hidden_files_preference");
        assertTrue(preferences.getBoolean("show_hidden_files_preference", false));
        // The pane is expected to refresh without being reopened; idleUntil waits until its
        // listing contains the hidden file.
        AppHost.idleUntil(() -> AppHost.rows(left).toString().contains(".hidden"));

        tap(settings, "show_open_confirmation");
        // The default is true, so one tap is expected to store false.
        assertEquals(false, preferences.getBoolean("show_open_confirmation", true));

        tap(settings, "home_path_preference");
        AlertDialog homeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        File myFiles = new File(home, "My Files");
        ((TextView) homeDialog.findViewById(android.R.id.edit)).setText(myFiles.getPath());
        AppHost.press(homeDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(myFiles.getPath(), preferences.getString("home_path_preference", ""));
        AppHost.tap(left, "My Files");
        // Once the pane is inside the new home, the bread crumb row is expected to hold a single
        // button.
        AppHost.idleUntil(() -> ((android.widget.LinearLayout) left.getView().findViewById(R.id.bread_crumb_buttons))
            .getChildCount() == 1);

        tap(settings, "hover_time_preference");
        AlertDialog hover = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Short", ((TextView) hover.findViewById(R.id.min_text)).getText().toString());
        assertEquals("Long", ((TextView) hover.findViewById(R.id.max_text)).getText().toString());
        SeekBar bar = (SeekBar) hover.findViewById(R.id.seek_bar);
        assertEquals(1500, bar.getMax());
        assertEquals(500, bar.getProgress());
        // Bar position 100 is expected to be stored as 600, which is 500 above the bar's position.
        bar.setProgress(100);
        AppHost.press(hover, DialogInterface.BUTTON_POSITIVE);
        assertEquals(600, preferences.getInt("hover_time_preference", 0));
        // The open pane's list is expected to hold the new value too, without a restart.
        assertEquals(600, field(AppHost.list(left), "hoverTimeInMs"));

        tap(settings, "scroll_speed_preference");
        AlertDialog speed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Slow", ((TextView) speed.findViewById(R.id.min_text)).getText().toString());
        ((SeekBar) speed.findViewById(R.id.seek_bar)).setProgress(70);
        AppHost.press(speed, DialogInterface.BUTTON_POSITIVE);
        assertEquals(100, preferences.getInt("scroll_speed_preference", 0));

        tap(settings, "special_thanks");
        java.util.ArrayList<View> thanks = new java.util.ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(thanks,
            settings.getString(R.string.special_thanks_text), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view in the dialog carries the thanks text.
        assertEquals(1, thanks.size());

        // A second start reads the saved home: both panes open on My Files, and the quick draw
        // list still leads with Home.
        FileBrowserActivity restarted = AppHost.start(AppHost.launcherIntent()).get();
        assertEquals(myFiles.getPath(), AppHost.pane(restarted, 0).getCurrentDirectory().getPath());
        assertEquals(myFiles.getPath(), AppHost.pane(restarted, 1).getCurrentDirectory().getPath());
        assertTrue(AppHost.rows(AppHost.quickDraw(restarted)).get(0).startsWith("Home"));
    }

    @Test
    public void helpFromSettingsAndFromTheWelcomeShowsSixPages() throws Exception {
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens help and is expected to mark the first run as done.
        AppHost.press(welcome, DialogInterface.BUTTON_POSITIVE);
        assertEquals(HelpActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        assertEquals(false, preferences.getBoolean("first_run", true));

        SettingsActivity settings = openSettings();
        tap(settings, "help");
        // The help intent is captured from settings and the activity is built from it, as in
        // openSettings.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.view_pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Dual screen", pager.getAdapter().getPageTitle(0));
        assertEquals("Archives", pager.getAdapter().getPageTitle(5));
        // The first page is laid out at setup, so its text and its third image can be checked.
        View page = pager.getChildAt(0);
        assertEquals(help.getString(R.string.help_dual_screen_text),
            ((TextView) page.findViewById(R.id.help_text)).getText().toString());
        assertNotNull(((ImageView) page.findViewById(R.id.help_image_three)).getDrawable());
        // Moves one page; idling lets the change settle before the current item is read.
        pager.pageRight();
        AppHost.idle();
        assertEquals(1, pager.getCurrentItem());
        // The action bar's up button closes help.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void aboutSendsFeedbackAndOpensTheWebsite() throws Exception {
        SettingsActivity settings = openSettings();
        // About is opened from its settings row and built from the captured intent.
        tap(settings, "about");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity())
            .setup().get();
        // Each button only records its intent in the shadow, so the test checks the intent's
        // action and data without any mail app or browser running.
        about.findViewById(R.id.feedback_button).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + about.getString(R.string.amon_email), mail.getData().toString());
        about.findViewById(R.id.website_button).performClick();
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(about.getString(R.string.amon_website), site.getData().toString());
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
