/*
 * Runs when a report alarm goes off. It posts the drill ID as a form field to the server URL from
 * resources, on a worker thread. If the post fails, KunrenManager is asked to schedule another
 * attempt with the send count raised by one. goAsync keeps the broadcast open until the thread
 * calls finish, so onReceive returns before the post completes.
 */
package com.ixvano.android.bousaikunren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvano.android.bousaikunren2.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 訓練参加を訓練サーバへ送信するレシーバ
 * SendAlarmSchedulerのアラームで起動され、送信に失敗した場合は次の回数で再送を予約します。
 */
public class SendAlarmNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        AppLog.log(Log.VERBOSE, "");

        final String kunrenId = intent.getStringExtra(SendAlarmScheduler.EXTRA_KUNREN_ID);
        // A missing count reads as 0, the value AlarmTest sees on the first scheduled report.
        final int sendCount = intent.getIntExtra(SendAlarmScheduler.EXTRA_SEND_COUNT, 0);
        final String serverUrl = context.getString(R.string.kunren_server_url);
        AppLog.log(Log.INFO, "kunrenId:" + kunrenId + " sendCount:" + sendCount);

        // Network access is not allowed on the main thread.
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!send(serverUrl, kunrenId)) {
                    KunrenManager manager = new KunrenManager();
                    // The retry is timed from the current date-time string. For example, a failed
                    // send with count 0 schedules the next attempt with count 1.
                    manager.scheduleSendRetry(context, kunrenId, manager.getCurrentDateTimeUnpadded(), sendCount + 1);
                }
                // finish runs after any retry has been scheduled, on both the success and the
                // failure path.
                result.finish();
            }
        }).start();

        AppLog.log(Log.DEBUG, "");
    }

    /**
     * 訓練IDを送信します。
     * @return 2xxの応答を受けた場合はtrue
     */
    private boolean send(String serverUrl, String kunrenId) {
        HttpURLConnection connection = null;
        try {
            // For ID 123456 the body is "kunren_id=123456". URLEncoder turns spaces into '+' and
            // other reserved characters into %XX escapes.
            byte[] body = ("kunren_id=" + URLEncoder.encode(kunrenId, "UTF-8")).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            // Each timeout is 10 seconds, one for connecting and one for each read. Either
            // expiring throws an IOException, which leads to a retry.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // try-with-resources closes the request stream before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            AppLog.log(Log.INFO, "status:" + status);
            // For example, 200 and 204 count as sent, while 302, 404 and 500 lead to a retry.
            return (status >= 200) && (status < 300);
        } catch (IOException e) {
            // Level 8 goes to AppLog.warningThrowable, which writes only the tag and the prefixed
            // message.
            AppLog.logThrowable(8, "", e);
            return false;
        } finally {
            // connection is still null when building the URL or opening the connection threw, for
            // example on a malformed URL.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
