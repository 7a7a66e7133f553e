/*
 * Renders the launcher activity under Robolectric with native graphics on a 360×640 dp xhdpi
 * screen, saves a PNG of it and prints what it shows. The launcher class comes from the package
 * manager's launch intent, so it follows the manifest rather than a fixed class. After 700 ms of
 * idling, the decor view is drawn into an ARGB bitmap. Then the visible text is printed, followed
 * by the m, t and r cells of boxes 1 to 7 looked up by resource name, and the text of each dialog
 * still showing.
 */
package com.example.myh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: launches the activity the manifest names as the launcher, lets
 * its delayed refresh run, writes target/start.png and prints the screen's and any dialog's text.
 * Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // Building with the launch intent gives the activity the same intent a real launch would.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The refresh is posted with a delay, so without this idle the boxes would still be empty.
        Ui.idleFor(700);

        View screen = activity.getWindow().getDecorView();
        // The size comes from the layout after setup; at xhdpi the 360 dp width is 720 px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("== " + launcher.getSimpleName() + " ==");
        System.out.println(Ui.text(screen));
        System.out.println("== the seven boxes: due, total, day interval (rows 5-7 are hidden while empty) ==");
        for (int n = 1; n <= 7; n++) {
            StringBuilder row = new StringBuilder("box " + n + ":");
            for (String cell : new String[]{"m", "t", "r"}) {
                int id = activity.getResources().getIdentifier("j" + n + cell, "id", activity.getPackageName());
                // getIdentifier returns 0 for a name with no resource, so such a cell is skipped
                // instead of failing.
                if (id != 0) row.append("  ").append(((TextView) activity.findViewById(id)).getText());
            }
            System.out.println(row);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs still lists dialogs that have been dismissed, so only those still
            // showing are printed.
            if (dialog.isShowing()) {
                System.out.println("== dialog ==");
                System.out.println(Ui.text(dialog.getWindow().getDecorView()));
            }
        }
        System.out.println("== screenshot: " + png.getAbsolutePath() + " ==");
    }
}
