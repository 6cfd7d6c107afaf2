/*
 * Runs the app from its launcher activity and follows up to six screens. For each screen it prints
 * the visible text, the latest toast and any showing dialog, and writes the window as a PNG under
 * target/. Before launch it creates a folder holding one text file and names it as the last field
 * of the wyse.computers property, then starts WebService. Each round idles, shows the activity,
 * then launches whatever activity it started next. When the wizard starts nothing and start.user
 * is set, signIn fills the form, shows the two pages that follow and hands the wizard's result to
 * the splash to get the next screen.
 */
package com.welletro.filebrowserfull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.services.NetworkStatusController;
import com.welletro.standin.WebService;

/**
 * The start (README): launches the manifest's LAUNCHER activity under Robolectric with the stand-ins running,
 * follows the screens it opens, prints what each shows and writes a PNG of it to target/.
 * The computer the stand-ins announce after sign-in is a folder under target/start-computers.
 * With -Dstart.user=ADDRESS -Dstart.password=PASSWORD it signs in on the wizard as a new user would and goes on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File folder = new File("target/start-computers/OFFICEPC").getAbsoluteFile();
        new File(folder, "Documents").mkdirs();
        try (FileWriter w = new FileWriter(new File(folder, "Documents/readme.txt"))) {
            w.write("A file on the office computer.\n");
        }
        // Pipe-separated entry whose last field is the folder's absolute path. It is set before
        // WebService starts.
        System.setProperty("wyse.computers", "OFFICEPC|win-2.2.22|00:11:22:33:44:55|" + folder);
        WebService.start();

        // The launcher activity is found through the package manager, as a home screen would find
        // it, and the first match is taken.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.welletro.filebrowserfull");
        ResolveInfo info = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        // Android creates the services the launcher starts; Robolectric only records the request.
        Robolectric.buildService(NetworkStatusController.class).create();
        Robolectric.buildService(AutoDiscovery.class).create();
        // Kept because the wizard's result must later be delivered to the splash, not to whatever
        // screen is current.
        Activity splash = activity;
        Intent shown = launcher;
        // Screen numbers label the printed headings and PNG names. A sign-in takes the two numbers
        // after its wizard screen: wizard at 2, signIn shows 3 and 4, screen becomes 4, and the
        // increment makes the browser screen 5.
        int screen = 1;
        // Stops once screen 6 has been shown or when no further activity was started.
        for (; activity != null && screen <= 6; screen++) {
            idle();
            show(activity, screen);
            // getNextStartedActivity removes the intent from the shadow's queue, so each start is
            // followed once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null && activity instanceof WizardActivity && System.getProperty("start.user") != null) {
                next = signIn((WizardActivity) activity, splash, shown, screen);
                screen += 2;
            }
            shown = next;
            // An intent no activity resolves ends the walk.
            activity = next == null ? null : launch(next);
        }
    }

    /** Types the address and password on the wizard's sign-in page, shows what follows, and hands its result to the splash. */
    private static Intent signIn(WizardActivity wizard, Activity splash, Intent toWizard, int screen) throws Exception {
        // The setup button is clicked before typing, the way a user reaches the sign-in fields.
        wizard.findViewById(R.id.wizard_setup).performClick();
        ((TextView) wizard.findViewById(R.id.wizard_username)).setText(System.getProperty("start.user"));
        ((TextView) wizard.findViewById(R.id.wizard_password)).setText(System.getProperty("start.password", ""));
        wizard.findViewById(R.id.wizard_login).performClick();
        idle();
        show(wizard, screen + 1);
        ViewFlipper pages = (ViewFlipper) wizard.findViewById(R.id.wizard_explore_controller);
        // While the instructions page shows, up to ten more idle rounds of about two seconds each
        // are allowed.
        for (int i = 0; i < 10 && pages.getDisplayedChild() == WizardActivity.INSTRUCTIONS_VIEW; i++) {
            idle();
        }
        if (pages.getDisplayedChild() != WizardActivity.SETUP_COMPLETE_VIEW) {
            // Any page other than setup complete ends the walk with no next screen.
            return null;
        }
        show(wizard, screen + 2);
        wizard.findViewById(R.id.wizard_completed).performClick();
        // Robolectric doesn't deliver the finished wizard's result to the splash. receiveResult
        // does, with the intent the splash used to start the wizard, and the splash's reaction is
        // read as its next started activity.
        shadowOf(splash).receiveResult(toWizard, shadowOf(wizard).getResultCode(), null);
        return shadowOf(splash).getNextStartedActivity();
    }

    private static Activity launch(Intent intent) throws Exception {
        ResolveInfo info = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            System.out.println("(no activity for " + intent + ")");
            return null;
        }
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), new Intent(intent)).setup().get();
    }

    private static void idle() throws InterruptedException {
        // Twenty rounds of 100 ms on both clocks. The looper clock runs delayed messages, and the
        // sleep gives background threads of the services real time.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== Screen " + screen + ": " + activity.getClass().getSimpleName() + " (title: " + activity.getTitle() + ")");
        print(root, "  ");
        // An unlaid view has zero size and createBitmap rejects a zero dimension, so each side is
        // at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Reset after printing so the next screen reports only its own toast.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        // Only the most recently created dialog is looked at, and only if it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        System.out.println("   picture: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the parent's indent, so the output is flat in tree order.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
