/*
 * The app's start here, where Robolectric is its host: it starts the stand-in server (stubs/standin),
 * launches the launcher activity that AndroidManifest.xml names and prints the screen that shows,
 * each visible view's id and text.
 */
package selvalor.org.br.dmbrasil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void show() throws Exception {
            StandInServer.start();
            Context context = RuntimeEnvironment.getApplication();
            // Resolves the launcher from the package's own manifest; if no activity is marked as
            // launcher, this is null and the next line throws.
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume and makes it visible, so
            // isShown() below can be true.
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
            System.out.println(type.getSimpleName());
            print(activity.getWindow().getDecorView());
        }

        /**
         * Walks the tree depth first; a view that is not shown returns at once, so its whole
         * subtree is skipped too.
         */
        private static void print(View view) {
            if (!view.isShown()) {
                return;
            }
            // Text views use their text; other views fall back to their content description, which
            // may be null.
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            if (view instanceof TextView && text.length() == 0 && ((TextView) view).getHint() != null) {
                text = "[" + ((TextView) view).getHint() + "]";
            }
            // Ids whose top byte is 0x7f belong to the app's own resources and have an entry name
            // to print; framework ids and generated ids fall through to the class-name branch,
            // which prints a view only if it has text.
            if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
                System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + (text == null ? "" : text));
            } else if (text != null && text.length() > 0) {
                System.out.println("  (" + view.getClass().getSimpleName() + "): " + text);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
