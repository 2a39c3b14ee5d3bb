/*
 * Builds every activity that answers the launcher intent in this package through a full
 * Robolectric lifecycle, with permissions granted, hands its texture views their surfaces and
 * feeds three orange frames to the camera opened last. For each screen it prints the visible view
 * tree with ids and texts, reports any activity started over it, and writes a PNG of the decor
 * view to target/screens, named after the activity class. print walks the tree depth first,
 * indenting two spaces per level.
 */
package com.obnelor.lenx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): runs each launcher activity of the manifest as Android would, the device
 * playing its part, prints what each screen shows and saves a PNG of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LenxStart {

    @Test
    public void start() throws Exception {
        // Cameras, granted permissions and the main-looper schedulers must exist before any
        // activity is built, so each screen starts as on a device that allowed them.
        Device.setUp(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class)).setup().get();
            Device.surfaces(activity);
            // Device.deliver reads the preview size of the camera opened last, so it needs a
            // screen that opened a camera once it got its surfaces.
            Device.deliver(3, 200, 120, 40);

            System.out.println("== " + info.activityInfo.name);
            View root = activity.getWindow().getDecorView();
            print(root, "");
            // Reading the next started intent also removes it from the queue, so each screen
            // reports only what it started itself.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                System.out.println("started over it: " + next.getComponent().getClassName());
            }

            // The bitmap takes the decor view's laid-out size, and drawing the root renders every
            // child into it.
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            File png = new File("target/screens", activity.getClass().getSimpleName() + ".png");
            // mkdirs makes target/screens on the first pass; its result is ignored because the
            // folder may already exist.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + png);
        }
    }

    private static void print(View view, String indent) {
        // Any view that is not VISIBLE, invisible or gone, is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id print as a dash; the rest show their resource entry name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + id + " " + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
