/*
 * Launches MainActivity with the launcher intent and runs the main looper's pending work. It then
 * prints the visible, non-empty texts of that screen to standard output. If MainActivity asked for
 * another screen, it builds that screen and prints it too, followed by the message of any alert
 * dialog that is showing. It asserts nothing, so it fails only if a launch throws.
 */
package com.ixvano.android.bousaikunren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here, as the launcher does, and prints what the screen
 * then shows. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void launch() throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Idling runs posted work, such as showing a dialog, before the screen is printed.
        shadowOf(main.getMainLooper()).idle();
        print(main);
        // Only the first queued activity start is followed. Any later start is ignored.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            // The screen that the app asked for comes on top, as the host would show it.
            print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // instanceof is false for null, so with no dialog nothing is printed.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("[dialog] " + shadowOf((AlertDialog) dialog).getMessage());
        }
    }

    private static void print(Activity activity) {
        // Writes a header line, for example "== MainActivity (title)", before the screen's texts.
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        texts(activity.getWindow().getDecorView());
    }

    private static void texts(View view) {
        // An INVISIBLE or GONE view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print as well. Labels of disabled views get a
        // "(disabled) " prefix.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view.isEnabled() ? "" : "(disabled) ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first, in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
