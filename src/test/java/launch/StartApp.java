/*
 * Starts the app the way a launcher does and reports what it shows. The launcher activity is found
 * through the package manager rather than named in code, and it is built with the same launcher
 * intent. The main looper is then advanced in steps through the splash, with short real sleeps so
 * background work can answer. Afterwards the decor view is drawn into a PNG, and the on-screen
 * texts, the latest toast, the started activities and any open dialog are printed. The property is
 * cleared and the server stopped in finally.
 */
package launch;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldelor.mondadorihub.LinkService;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import sdk.blinkar.server.LicenceServer;

/**
 * Starts the app as the launcher would: the manifest's launcher activity, with the backend setting
 * (sdk.blinkar.backend) pointed at one local server holding the licence server stand-in and the
 * link service stand-in. Lets the splash pass, writes target/start-app.png and prints the texts
 * shown. A launcher, not a test (run it with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void run() throws Exception {
        LicenceServer licence = LicenceServer.start();
        // The link service's handlers are attached to the licence server's own server, so a single
        // URL answers for both.
        LinkService.withPortalAssets().attach(licence.getServer());
        System.setProperty("sdk.blinkar.backend", licence.getUrl());
        try {
            String packageName = RuntimeEnvironment.getApplication().getPackageName();
            // ACTION_MAIN with CATEGORY_LAUNCHER, limited to this package, matches the activities
            // the manifest marks as launcher entries.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
            // Takes the first match; with no launcher activity in the manifest this throws
            // IndexOutOfBoundsException.
            String launcher = launchers.get(0).activityInfo.name;
            System.out.println("Launcher activity: " + launcher);

            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher);
            // setClassName makes the launcher intent explicit, so the activity receives the same
            // intent a real launch would deliver.
            Activity activity = Robolectric.buildActivity(activityClass, launch.setClassName(packageName, launcher)).setup().get();

            // The splash waits 2 s and fades for 1.5 s; the SDK's init answers meanwhile.
            for (int i = 0; i < 50; i++) {
                // 50 steps of 100 ms move the main looper's clock 5 s ahead, past the 2 s wait
                // plus 1.5 s fade. The 20 ms real sleep in each step, about 1 s in total, gives
                // work on other threads time to post its results.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }

            File png = new File("target/start-app.png");
            // Creates target/ if it is missing, so the output stream can open.
            png.getParentFile().mkdirs();
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which follows the configured
            // w360dp-h640dp-xhdpi qualifiers.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());

            System.out.println("Texts shown:");
            printTexts(decor);
            // Only the latest toast is printed, even if several were shown.
            if (ShadowToast.getTextOfLatestToast() != null)
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            // Drains every intent the launcher activity started, naming each one by class or, if
            // it has no component, by action.
            for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null; started = shadowOf(activity).getNextStartedActivity())
                System.out.println("  started: " + (started.getComponent() != null ? started.getComponent().getClassName() : started.getAction()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that was created but is no longer showing is skipped.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        } finally {
            System.clearProperty("sdk.blinkar.backend");
            licence.stop();
        }
    }

    /**
     * Texts of views on screen: visible, not faded out and not outside the window (a closed
     * drawer).
     */
    private static void printTexts(View view) {
        // A view that is INVISIBLE, GONE or fully transparent is skipped together with all of its
        // children, so a faded-out splash adds nothing.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // getGlobalVisibleRect is false for a view lying wholly outside the window, which
            // drops texts in a closed drawer. Line breaks are flattened so each text prints on one
            // line.
            if (text != null && text.length() > 0 && view.getGlobalVisibleRect(new Rect()))
                System.out.println("  " + text.toString().replace("\n", " "));
        } else if (view instanceof ViewGroup) {
            // Children are visited in index order; a view that is neither a TextView nor a
            // ViewGroup prints nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
