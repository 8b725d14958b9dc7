/*
 * Drives the alarm path end to end in Robolectric on top of AppTestBase's fresh singletons. The
 * tests save a drill and check the two alarms it schedules. They fire those alarms through
 * MyAlarmService, inspect the posted notifications and run the alarm screen. They also check what
 * silences the alert: an incoming call, the Back key, a swiped notification and shutdown. Finally
 * they check that a boot sets alarms again for future drills only.
 */
package com.ixvano.android.bousaikunren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.PowerManager;

import com.ixvano.android.bousaikunren2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarms, notifications, the alarm screen, the swiped notification, reboot, shutdown. */
public class AlarmTest extends AppTestBase {

    /**
     * This is the notification manager whose posted notifications Robolectric's shadow records.
     */
    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /** Fires an alarm as AlarmManager would, and runs the service it starts. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws PendingIntent.CanceledException {
        // In Robolectric, sending the PendingIntent only records the service start. The test then
        // builds and runs the service itself.
        alarm.operation.send();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyAlarmService.class.getName(), started.getComponent().getClassName());
        // Start ID 1 matches the stopSelf(startId) call, so the service really stops itself.
        ServiceController<MyAlarmService> service = Robolectric.buildService(MyAlarmService.class, started).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private Notification posted(String channelId) {
        // Returns the first posted notification on the given channel, or null if none is posted
        // there.
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            if (channelId.equals(notification.getChannelId())) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void alarmsPostPreAndTrainingNotifications() throws Exception {
        ActivityController<MainActivity> home = home(false);
        // Opening home starts ShutdownReceiver. Clearing the recorded starts means fire only sees
        // services started by the alarms.
        shadowOf(app).clearStartedServices();
        // Feeds home the result the input screen would return for drill 123456, set for 2099/01/02
        // 03:04.
        home.get().onActivityResult(0, Activity.RESULT_OK, new Intent().putExtras(drill("避難訓練", "2099/01/02 03:04", "123456")));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The order of the scheduled list is not relied on, so the advance notice is picked as the
        // earlier of the two triggers.
        ShadowAlarmManager.ScheduledAlarm pre = scheduled.get(0).getTriggerAtMs() < scheduled.get(1).getTriggerAtMs() ? scheduled.get(0) : scheduled.get(1);
        ShadowAlarmManager.ScheduledAlarm start = pre == scheduled.get(0) ? scheduled.get(1) : scheduled.get(0);
        // The gap is 86,400,000 - 3,000 = 86,397,000 ms, so the advance notice fires a day minus
        // three seconds before the drill.
        assertEquals(24 * 60 * 60 * 1000L - 3000L, start.getTriggerAtMs() - pre.getTriggerAtMs());

        fire(pre);
        Notification preNotice = posted(AppNotificationHelper.getPreChannelId());
        // The date and time are split out of "2099/01/02 03:04" into "01/02" and "03:04".
        assertEquals(app.getString(R.string.message_pre_kunren, "01/02", "03:04"),
                preNotice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Firing the advance notice must not post the training notification as well.
        assertNull(posted(AppNotificationHelper.getTrainingChannelId()));

        fire(start);
        Notification training = posted(AppNotificationHelper.getTrainingChannelId());
        assertEquals(app.getString(R.string.message_kunren_msg), training.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The full-screen intent is what opens the alarm screen for drill 123456.
        Intent fullScreen = shadowOf(training.fullScreenIntent).getSavedIntent();
        assertEquals(AlarmNotification.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals("123456", fullScreen.getStringExtra(AlarmScheduler.EXTRA_KUNREN_ID));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Firing the training alarm must leave the wake lock held, as MyAlarmService takes it for
        // kind 1.
        assertTrue(wakeLock.isHeld());

        // Tapping the pre-notification brings home forward and closes an open delete dialog.
        android.widget.ListView list = home.get().findViewById(R.id.listKunren);
        // Clicking the delete button of the first row opens the delete dialog.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
        AlertDialog deleteDialog = latestDialog();
        assertTrue(deleteDialog.isShowing());
        // The content intent of the advance notice is delivered to the running home screen as a
        // new intent.
        home.newIntent(shadowOf(preNotice.contentIntent).getSavedIntent());
        // Idling lets the posted dismissal of the dialog run before the check.
        idle();
        assertFalse(deleteDialog.isShowing());
    }

    @Test
    public void alarmScreenSchedulesReportPrunesAndFinishesHome() {
        // The wake lock is taken first, so the test can see the alarm screen release it.
        ApplicationModel.getInstance().acquireWakeLock();
        // A drill that is already past is stored, to show that the screen removes it.
        manager.insertKunren(app, drill("古い訓練", "2000/01/01 00:00", "345678"));
        Intent intent = new Intent(app, AlarmNotification.class).putExtra(AlarmScheduler.EXTRA_KUNREN_ID, "123456");
        AlarmNotification alarm = Robolectric.buildActivity(AlarmNotification.class, intent).setup().get();

        assertTrue(manager.loadKunrenRows(app).isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // The single alarm is the report for drill 123456, with send count 0.
        assertEquals(1, scheduled.size());
        Intent report = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(SendAlarmNotificationReceiver.class.getName(), report.getComponent().getClassName());
        assertEquals("123456", report.getStringExtra(SendAlarmScheduler.EXTRA_KUNREN_ID));
        assertEquals(0, report.getIntExtra(SendAlarmScheduler.EXTRA_SEND_COUNT, -1));
        // Sent within 24 hours of now.
        long delay = scheduled.get(0).getTriggerAtMs() - System.currentTimeMillis();
        // The lower bound tolerates a trigger up to a minute before the moment this check
        // measures.
        assertTrue(delay > -60000 && delay < 24 * 60 * 60 * 1000L);

        alarm.findViewById(R.id.btnFinish).performClick();
        assertTrue(alarm.isFinishing());
        // The finish button of the alarm screen queues FinishActivity, which the test builds from
        // that intent.
        Intent finish = shadowOf(alarm).getNextStartedActivity();
        FinishActivity done = Robolectric.buildActivity(FinishActivity.class, finish).setup().get();
        done.findViewById(R.id.btnFinish).performClick();
        Intent home = shadowOf(done).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, so home opens in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    @Test
    public void alarmScreenWithoutDrillIdOpensAndSchedulesNoReport() {
        // Without an ID extra, the screen still opens but schedules no report.
        AlarmNotification alarm = Robolectric.buildActivity(AlarmNotification.class, new Intent(app, AlarmNotification.class)).setup().get();
        assertFalse(alarm.isFinishing());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void callOrKeySilencesAlarmScreen() {
        allowSound();
        Intent intent = new Intent(app, AlarmNotification.class).putExtra(AlarmScheduler.EXTRA_KUNREN_ID, "kunren_test");
        AlarmNotification alarm = Robolectric.buildActivity(AlarmNotification.class, intent).setup().get();
        assertTrue(player().isPlaying());
        // The listener is called directly. A ringing call must release the player, leaving the
        // static field null.
        alarm.phoneStateListener.onCallStateChanged(android.telephony.TelephonyManager.CALL_STATE_RINGING, "");
        assertNull(player());

        // A second screen is opened to test keys, because the call above already released the
        // player.
        alarm = Robolectric.buildActivity(AlarmNotification.class, intent).setup().get();
        assertTrue(player().isPlaying());
        // Volume Up leaves the tone playing. Back then silences it.
        alarm.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP, null);
        assertTrue(player().isPlaying());
        alarm.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertNull(player());
    }

    @Test
    public void swipedTrainingNotificationSilencesAlert() throws Exception {
        allowSound();
        KunrenManager.startAlert(app);
        assertTrue(player().isPlaying());
        // Builds the training notification as MyAlarmService does, then sends its delete intent as
        // a swipe would.
        Notification training = AppNotificationHelper.getInstance(app)
                .buildTrainingNotification("123456", "t", "t", "m").build();
        training.deleteIntent.send();
        idle();
        assertNull(player());
    }

    @Test
    public void rebootSetsAlarmsAgainForFutureDrills() {
        manager.insertKunren(app, drill("避難訓練", "2099/01/02 03:04", "123456"));
        manager.insertKunren(app, drill("古い訓練", "2000/01/01 00:00", "345678"));
        // A typed name may hold a comma.
        manager.insertKunren(app, drill("消火訓練,本館", "2099/02/02 10:00", "234567"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Four alarms means two future drills, each with an advance notice and a start. The past
        // drill gets none.
        assertEquals(4, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            assertTrue(shadowOf(alarm.operation).getSavedIntent().getStringExtra(AlarmScheduler.EXTRA_KUNREN_ID).matches("123456|234567"));
        }
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        idle();
        // A second, locked boot leaves the count at 4, so the alarms are replaced rather than
        // added.
        assertEquals(4, alarms().getScheduledAlarms().size());
    }

    @Test
    public void shutdownWatchGoesForegroundAndSilencesOnShutdown() {
        home(false);
        // Opening home starts the shutdown service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ShutdownReceiver.class.getName(), started.getComponent().getClassName());
        // Only create is run, which registers the receiver and, on 8.0 and later, goes foreground.
        ServiceController<ShutdownReceiver> watch = Robolectric.buildService(ShutdownReceiver.class, started).create();
        assertEquals(AppNotificationHelper.getPreChannelId(), shadowOf(watch.get()).getLastForegroundNotification().getChannelId());

        allowSound();
        KunrenManager.startAlert(app);
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertNull(player());

        // After destroy the receiver is unregistered, so a later shutdown leaves the tone playing.
        watch.destroy();
        KunrenManager.startAlert(app);
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertTrue(player().isPlaying());
    }
}
