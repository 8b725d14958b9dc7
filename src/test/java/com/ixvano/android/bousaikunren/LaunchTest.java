/*
 * Drives MainActivity's launch flow under Robolectric. On a first launch, or when the stored
 * version differs from 150, the agreement page opens with request code 2. Agreeing stores
 * agreement 1 and leads on to the phone-state dialog; declining or pressing Back closes main. The
 * next helper consumes each recorded start, checks its class and request code, and builds that
 * screen from the same intent. Results go back to main by hand through receiveResult. Other tests
 * cover the phone-state dialog buttons, help back navigation, the guide page, and app info with
 * its licences.
 */
package com.ixvano.android.bousaikunren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ixvano.android.bousaikunren2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch with its agreement, the phone-state dialog, help, guide and app info. */
public class LaunchTest extends AppTestBase {

    /**
     * A launcher intent, so main is built as if opened from the home screen.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    /**
     * Reads an asset as UTF-8 text; a missing asset throws IOException, which fails the test.
     */
    private String asset(String path) throws IOException {
        try (InputStream in = app.getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Opens the screen that the activity started, as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> screen, int requestCode) {
        // Taking, rather than peeking, removes this record, so the next call sees the following
        // start.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /**
     * The key's handled result is ignored here; callers check its effects instead.
     */
    private static void key(Activity screen, int keyCode) {
        screen.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void firstLaunchAgreeStoresAgreementAndChecksPhoneState() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup().get();
        // The first launch records version 150 and leaves agreement at 0.
        assertEquals(150, manager.getAppVersion(app));
        assertEquals(0, manager.getAppAgreement(app));
        // Peeked before next() consumes the record, so its intent can be reused when the result is
        // delivered.
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        WebViewActivity agreement = next(main, WebViewActivity.class, 2);
        WebView page = agreement.findViewById(R.id.viewAgreement);
        assertTrue(page.getUrl().startsWith("file:///android_asset/"));

        agreement.findViewById(R.id.btnAgree).performClick();
        assertTrue(agreement.isFinishing());
        // Passes the agreement screen's own result code and data back to main, as the system
        // would.
        shadowOf(main).receiveResult(request.intent, shadowOf(agreement).getResultCode(), shadowOf(agreement).getResultIntent());
        assertEquals(1, manager.getAppAgreement(app));
        // Phone-state permission was never granted, so agreeing leads straight to the denied
        // dialog while main stays open.
        assertEquals(app.getString(R.string.message_phone_permission_denied), message(latestDialog()));
        assertFalse(main.isFinishing());
    }

    @Test
    public void declineOrBackClosesTheApp() {
        // Way 0 taps the disagree button and way 1 presses Back; both must cancel the agreement.
        for (int way = 0; way < 2; way++) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup().get();
            ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
            WebViewActivity agreement = next(main, WebViewActivity.class, 2);
            if (way == 0) {
                agreement.findViewById(R.id.btnDisagree).performClick();
            } else {
                key(agreement, KeyEvent.KEYCODE_BACK);
            }
            assertTrue(agreement.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(agreement).getResultCode());
            // The canceled result carries no data.
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            assertTrue(main.isFinishing());
            assertEquals(0, manager.getAppAgreement(app));
        }
    }

    @Test
    public void versionChangeResetsAgreementLaterLaunchesSkipIt() {
        // A stored version of 140 differs from 150, so this launch resets the agreement to 0 and
        // shows the page again.
        manager.updateAppVersion(app, 140);
        manager.updateAgreement(app, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup().get();
        assertEquals(0, manager.getAppAgreement(app));
        assertEquals(WebViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With the agreement already settled, home(true) starts no other screen and shows the
        // phone-state dialog.
        main = home(true).get();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.message_phone_permission_denied), message(latestDialog()));
    }

    @Test
    public void phoneStateDialogOpensSettingsOrClosesTheApp() {
        MainActivity main = home(true).get();
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.phone_denied_dialog_negative),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button opens this app's details page in system settings and keeps main
        // open.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(main.isFinishing());

        main = home(true).get();
        // The negative button closes the app.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());

        // The camera dialog built over it leaves the phone-state dialog its own buttons.
        main = home(true).get();
        AlertDialog phoneState = latestDialog();
        // Tapping entry without camera permission opens the camera dialog on top of the
        // phone-state dialog.
        main.findViewById(R.id.btnEntry).performClick();
        assertEquals(app.getString(R.string.message_camera_permission_denied), message(latestDialog()));
        click(phoneState, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        // Closing through the phone-state dialog starts nothing else.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void grantedPhoneStateShowsNoDialog() {
        // With phone-state permission granted, launch shows no dialog at all.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        home(true);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void helpMenuShowsHelpAndBackStepsThroughPages() throws IOException {
        MainActivity main = home(false).get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menuHelp));
        // The help menu item opens KunrenHelp with request code 3.
        KunrenHelp help = next(main, KunrenHelp.class, 3);
        WebView page = help.findViewById(R.id.viewHelp);
        assertEquals("file:///android_asset/Help/index.html", page.getUrl());
        assertTrue(asset("Help/index.html").contains("<a href=\"test.html\">"));
        // Only checks that the linked page exists; asset throws if it is missing.
        asset("Help/test.html");

        // The shadow WebView keeps no history by itself: the pages that a WebView would record
        // as the link loads in place.
        shadowOf(page).pushEntryToHistory(page.getUrl());
        shadowOf(page).pushEntryToHistory("file:///android_asset/Help/test.html");
        // With two history entries, Back goes back one page and keeps the screen open.
        key(help, KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(help.isFinishing());
        // A second Back sent as down and up events calls goBack no more times and finishes the
        // screen.
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(help.isFinishing());
    }

    @Test
    public void guideTextShowsTheGuide() throws IOException {
        MainActivity main = home(false).get();
        main.findViewById(R.id.textBousai).performClick();
        // Tapping the textBousai text opens the guide with request code 5.
        KunrenTebiki guide = next(main, KunrenTebiki.class, 5);
        assertEquals("file:///android_asset/Tebiki/index-jp.html", ((WebView) guide.findViewById(R.id.viewTebiki)).getUrl());
        assertTrue(asset("Tebiki/index-jp.html").contains("防災訓練"));
    }

    @Test
    public void appInfoShowsVersionAndLicences() throws IOException {
        MainActivity main = home(false).get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menuAppInfo));
        // The app-info menu item opens KunrenAppActivity with request code 4.
        KunrenAppActivity info = next(main, KunrenAppActivity.class, 4);
        assertEquals("1.5.0", ((android.widget.TextView) info.findViewById(R.id.textAppVersion)).getText().toString());

        info.findViewById(R.id.btnOpenSource).performClick();
        // The licence screen is started without a result request, so it is taken from the plain
        // started-activity queue.
        Intent started = shadowOf(info).getNextStartedActivity();
        OpenSourceActivity licences = Robolectric.buildActivity(OpenSourceActivity.class, started).setup().get();
        String url = ((WebView) licences.findViewById(R.id.viewOpenSource)).getUrl();
        // Strips the asset URL prefix to get the asset path, then reads the licence text.
        assertTrue(asset(url.substring("file:///android_asset/".length())).contains("Apache License"));
        // The home (up) menu item finishes the licence screen.
        assertTrue(shadowOf(licences).clickMenuItem(android.R.id.home));
        assertTrue(licences.isFinishing());
    }
}
