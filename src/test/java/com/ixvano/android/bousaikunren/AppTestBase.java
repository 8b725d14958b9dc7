package com.ixvano.android.bousaikunren;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import com.ixvano.android.bousaikunren2.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the app's tests: the app's singletons start fresh in every test, as in a new
 * process, and a few steps that the tests take as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected final KunrenManager manager = new KunrenManager();

    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        // A phone in Japan: the app formats some times in Asia/Tokyo and reads them in the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        ReflectionHelpers.setStaticField(ApplicationModel.class, "instance", null);
        ReflectionHelpers.setStaticField(AppNotificationHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(KunrenManager.class, "mediaPlayer", null);
        ReflectionHelpers.setStaticField(KunrenManager.class, "vibrator", null);
        ReflectionHelpers.setStaticField(InputActivity.class, "datePickerDialog", null);
        ReflectionHelpers.setStaticField(InputActivity.class, "timePickerDialog", null);
        ReflectionHelpers.setStaticField(SendAlarmScheduler.class, "requestCounter", 0);
    }

    /** The home screen after the agreement, opened from the launcher unless said otherwise. */
    protected ActivityController<MainActivity> home(boolean fromLauncher) {
        manager.updateAppVersion(app, 150);
        manager.updateAgreement(app, 1);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (fromLauncher) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Phone state granted and the alarm tone known to the shadow media player, so alerts sound. */
    protected void allowSound() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Uri tone = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.kunren_alarm);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    protected static MediaPlayer player() {
        return ReflectionHelpers.getStaticField(KunrenManager.class, "mediaPlayer");
    }

    protected static Bundle drill(String name, String date, String id) {
        Bundle extras = new Bundle();
        extras.putString("key.KunrenName", name);
        extras.putString("key.KunrenDate", date);
        extras.putString("key.KunrenID", id);
        return extras;
    }

    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The dialog on top, after posted work has run. */
    protected static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }
}
