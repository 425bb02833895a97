/*
 * Runs the app once over an optional home folder and reports what it shows. The listings of both
 * panes and of the quick draw list go to standard output, and the laid-out window is drawn into a
 * bitmap and saved as a PNG.
 */
package com.garlevia.filewrangler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garlevia.filewrangler.fragment.FilePaneFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way a device starts it, under Robolectric: mvn -q test -Dtest=StartApp
 * [-Dhome=folder]. Prints what the panes and the quick draw list and writes
 * target/start-screenshot.png. Not a test: surefire's default patterns leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String home = System.getProperty("home");
        // An absent or empty property leaves the home unchanged.
        if (home != null && !home.isEmpty())
            AppHost.setHome(new File(home).getAbsoluteFile());

        FileBrowserActivity activity = AppHost.start(AppHost.launcherIntent()).get();

        print("Left pane", AppHost.pane(activity, 0));
        print("Right pane", AppHost.pane(activity, 1));
        print("Quick draw", AppHost.quickDraw(activity));

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes its size from the decor view after setup; native graphics mode makes
        // drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(String title, FilePaneFragment pane) {
        // A pane with no current directory prints its title alone.
        File directory = pane.getCurrentDirectory() == null ? null : new File(pane.getCurrentDirectory().getPath());
        System.out.println(title + (directory == null ? "" : " (" + directory + ")") + ":");
        for (String row : AppHost.rows(pane))
            System.out.println("  " + row);
    }
}
