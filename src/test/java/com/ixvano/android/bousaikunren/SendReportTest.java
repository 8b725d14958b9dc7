package com.ixvano.android.bousaikunren;

import android.content.Intent;

import com.ixvano.android.bousaikunren2.R;
import com.sun.net.httpserver.HttpServer;

import drillserver.DrillServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The participation report, sent to the drill server named in the settings, and its retries. */
public class SendReportTest extends AppTestBase {

    /** The report alarm for the drill and count, if one is set. */
    private ShadowAlarmManager.ScheduledAlarm reportAlarm(String kunrenId, int sendCount) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (kunrenId.equals(intent.getStringExtra(SendAlarmScheduler.EXTRA_KUNREN_ID))
                    && intent.getIntExtra(SendAlarmScheduler.EXTRA_SEND_COUNT, -1) == sendCount) {
                return alarm;
            }
        }
        return null;
    }

    /** Sets the report alarm and fires it, as AlarmManager would. */
    private void sendReport(String kunrenId, int sendCount) throws Exception {
        new SendAlarmScheduler(app).scheduleSend(System.currentTimeMillis(), kunrenId, sendCount);
        reportAlarm(kunrenId, sendCount).operation.send();
        idle();
    }

    /** The send runs on its own thread: waits up to 10 s for its outcome. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private int port() {
        return URI.create(app.getString(R.string.kunren_server_url)).getPort();
    }

    @Test
    public void reportReachesTheDrillServer() throws Exception {
        DrillServer server = new DrillServer(port());
        server.start();
        try {
            sendReport("123456", 0);
            await(() -> !server.reports.isEmpty());
            assertEquals("123456", server.reports.get(0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedSendSchedulesNextRetryUntilThree() throws Exception {
        // Nothing listens: the connection is refused.
        sendReport("123456", 1);
        await(() -> reportAlarm("123456", 2) != null);

        // A server that answers with an error counts as a failed send too.
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", port()), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            sendReport("654321", 0);
            await(() -> reportAlarm("654321", 1) != null);
        } finally {
            failing.stop(0);
        }

        int before = alarms().getScheduledAlarms().size();
        sendReport("123456", 3);
        await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("Can't retry to send server.")));
        assertEquals(before + 1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void sendPendingFromAnEarlierProcessIsKept() {
        long later = System.currentTimeMillis() + 60000;
        new SendAlarmScheduler(app).scheduleSend(later, "123456", 0);
        // A new process starts its static counter again.
        ReflectionHelpers.setStaticField(SendAlarmScheduler.class, "requestCounter", 0);
        new SendAlarmScheduler(app).scheduleSend(later, "654321", 0);
        assertNotNull(reportAlarm("123456", 0));
        assertNotNull(reportAlarm("654321", 0));
    }
}
