/*
 * Checks the home screen and manual drill entry under Robolectric, using the manager, app context
 * and helpers that every test inherits. Drills go into storage through manager.insertKunren or
 * through main's onActivityResult. The list only reflects them after refreshScreen or that result
 * handler runs. Refreshing drops drills whose date has passed, and entry is blocked once three
 * future drills are stored. Other tests cover the input screen's pickers and validateEntry's error
 * codes, delete confirmation, the test alarm, and the menu key on each screen.
 */
package com.ixvano.android.bousaikunren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvano.android.bousaikunren2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home list, typing a drill in, deleting one, the test drill, the menu key. */
public class HomeScreenTest extends AppTestBase {

    @Test
    public void homeListShowsDrillsAndStopsAtThree() {
        // With nothing stored, the list, its title and its separator are hidden, the no-data
        // message is shown, and entry is still allowed.
        MainActivity main = home(false).get();
        assertEquals(View.GONE, main.findViewById(R.id.listKunren).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.textListTitle).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.viewSeparater).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMsgNoData).getVisibility());
        assertTrue(main.findViewById(R.id.btnEntry).isEnabled());

        manager.insertKunren(app, drill("避難訓練", "2099/01/02 03:04", "123456"));
        manager.insertKunren(app, drill("消火訓練,本館", "2099/02/02 10:00", "234567"));
        // Dated in the year 2000, so this drill is already past when the screen refreshes.
        manager.insertKunren(app, drill("古い訓練", "2000/01/01 00:00", "345678"));
        // Redraws the screen from the stored rows after the direct inserts.
        manager.refreshScreen(main);
        ListView list = main.findViewById(R.id.listKunren);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layoutMsgNoData).getVisibility());
        // The passed drill is dropped on refresh.
        assertEquals(2, list.getAdapter().getCount());
        // Storage also holds 2 rows, not 3, so the past drill is deleted from storage rather than
        // only hidden from the list.
        assertEquals(2, manager.loadKunrenRows(app).size());
        // A null convertView makes the adapter build a fresh row view; position 0 is the first
        // drill inserted.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("避難訓練", ((TextView) row.findViewById(R.id.textKunrenName)).getText().toString());
        assertEquals("2099/01/02 03:04", ((TextView) row.findViewById(R.id.textKunrenDate)).getText().toString());
        // A typed name may hold a comma.
        row = list.getAdapter().getView(1, null, list);
        assertEquals("消火訓練,本館", ((TextView) row.findViewById(R.id.textKunrenName)).getText().toString());
        assertEquals("2099/02/02 10:00", ((TextView) row.findViewById(R.id.textKunrenDate)).getText().toString());
        assertTrue(main.findViewById(R.id.btnEntry).isEnabled());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.textError).getVisibility());

        // Two future drills remain, so this one makes three; at that count the entry button is
        // disabled and grayed and the error text appears.
        manager.insertKunren(app, drill("防災訓練", "2099/03/03 09:00", "456789"));
        manager.refreshScreen(main);
        Button entry = main.findViewById(R.id.btnEntry);
        assertFalse(entry.isEnabled());
        assertEquals(app.getColor(R.color.button_grayout), entry.getCurrentTextColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.textError).getVisibility());
    }

    @Test
    public void typedDrillIsRegisteredWithDefaults() {
        MainActivity main = home(false).get();
        // The input screen is built on its own, and its result is handed to main by hand further
        // down.
        Activity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        input.findViewById(R.id.editKunrenDate).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 0 is January; the field then reads
        // "2099/01/02".
        datePicker.updateDate(2099, 0, 2);
        click(datePicker, DialogInterface.BUTTON_POSITIVE);
        input.findViewById(R.id.editKunrenTime).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 3 and minute 4 come back zero-padded as "03:04".
        timePicker.updateTime(3, 4);
        click(timePicker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2099/01/02", ((EditText) input.findViewById(R.id.editKunrenDate)).getText().toString());
        assertEquals("03:04", ((EditText) input.findViewById(R.id.editKunrenTime)).getText().toString());

        // Name and ID are never typed, so the result carries the app name and "000000" as the ID.
        input.findViewById(R.id.btnEntry).performClick();
        assertTrue(input.isFinishing());
        Intent result = shadowOf(input).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertEquals(app.getString(R.string.app_name), result.getStringExtra("key.KunrenName"));
        assertEquals("000000", result.getStringExtra("key.KunrenID"));
        // The date and time fields are joined with one space into a single value.
        assertEquals("2099/01/02 03:04", result.getStringExtra("key.KunrenDate"));

        // Request code 1 is the route main uses for a drill from the input screen; it stores the
        // drill and shows the entry-OK dialog.
        main.onActivityResult(1, Activity.RESULT_OK, result);
        assertEquals(app.getString(R.string.message_entry_ok), message(latestDialog()));
        assertEquals(1, manager.loadKunrenRows(app).size());
        // One registered drill schedules two alarms; the delete test shows two drills giving four.
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals(1, ((ListView) main.findViewById(R.id.listKunren)).getAdapter().getCount());
    }

    @Test
    public void typingErrorsShowInADialog() {
        // Date and time are set directly, skipping the pickers; only the ID is wrong.
        Activity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        ((EditText) input.findViewById(R.id.editKunrenDate)).setText("2099/01/02");
        ((EditText) input.findViewById(R.id.editKunrenTime)).setText("03:04");
        ((EditText) input.findViewById(R.id.editKunrenId)).setText("12345");
        // A five-digit ID keeps the screen open and shows check_error_id in a dialog instead of
        // returning a result.
        input.findViewById(R.id.btnEntry).performClick();
        assertFalse(input.isFinishing());
        assertEquals(app.getString(R.string.check_error_id), message(latestDialog()));
    }

    @Test
    public void entryRulesRejectEachFault() {
        // validateEntry takes name, date and ID in that order and returns 0, or a negative code
        // for the first fault it finds.
        String future = "2099/01/02 03:04";
        // 20 full-width characters fit in 40 columns, 21 do not.
        assertEquals(0, manager.validateEntry(app, new String[]{"あいうえおかきくけこさしすせそたちつてと", future, "123456"}, 1));
        assertEquals(-1, manager.validateEntry(app, new String[]{"あいうえおかきくけこさしすせそたちつてとな", future, "123456"}, 1));
        // Full-width digits pass parseInt but are not half-width.
        assertEquals(-3, manager.validateEntry(app, new String[]{"訓練", future, "１２３４５６"}, 1));
        assertEquals(-3, manager.validateEntry(app, new String[]{"訓練", future, "12a456"}, 1));
        // An unpadded month, day or hour is rejected as a date (-2), even though the QR path
        // accepts this form.
        assertEquals(-2, manager.validateEntry(app, new String[]{"訓練", "2099/1/2 3:04", "123456"}, 1));
        // 2099 is not a leap year, so February 29 is not a real date.
        assertEquals(-2, manager.validateEntry(app, new String[]{"訓練", "2099/02/29 10:00", "123456"}, 1));
        // Although it lies in the future, this date still returns -2 rather than passing.
        assertEquals(-2, manager.validateEntry(app, new String[]{"訓練", "2100/01/01 00:00", "123456"}, 1));
        // A real but past date gives its own code, -5, distinct from a malformed one.
        assertEquals(-5, manager.validateEntry(app, new String[]{"訓練", "2000/01/01 00:00", "123456"}, 1));
        // Two fields with a last argument of 0 give -6.
        assertEquals(-6, manager.validateEntry(app, new String[]{"訓練", future}, 0));
        manager.insertKunren(app, drill("訓練", future, "123456"));
        // With a drill already stored at the same date and time, a second one is refused with -4,
        // even though its name and ID differ.
        assertEquals(-4, manager.validateEntry(app, new String[]{"別の訓練", future, "654321"}, 1));
    }

    @Test
    public void deleteOkRemovesDrillAndAlarmsCancelKeeps() {
        MainActivity main = home(false).get();
        // Feeds main the extras that drill() builds, through the same result path the input screen
        // uses.
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtras(drill("避難訓練", "2099/01/02 03:04", "123456")));
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtras(drill("消火訓練", "2099/02/02 10:00", "234567")));
        idle();
        // Two drills at two alarms each give four.
        assertEquals(4, alarms().getScheduledAlarms().size());
        ListView list = main.findViewById(R.id.listKunren);

        // Taps the delete button on the second row, the 消火訓練 drill.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnDelete).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.delete_message), message(dialog));
        // The negative button leaves both drills stored.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, manager.loadKunrenRows(app).size());

        list.getAdapter().getView(1, null, list).findViewById(R.id.btnDelete).performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, manager.loadKunrenRows(app).size());
        // Stored rows are strings of name, date and ID joined by commas.
        assertEquals("避難訓練,2099/01/02 03:04,123456", manager.loadKunrenRows(app).get(0));
        // Only the deleted drill's two alarms are cancelled; the remaining drill keeps its pair.
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void testDrillOpensAlarmScreenThatSounds() {
        allowSound();
        MainActivity main = home(false).get();
        // The test-drill button first asks for confirmation; the alarm screen starts only on the
        // positive button.
        main.findViewById(R.id.btnKunrenTest).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.message_kunren_test_check), message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        // The alarm screen's start is recorded on the application shadow, not on main's.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmNotification.class.getName(), started.getComponent().getClassName());
        // The ID "kunren_test" is what marks this alarm as the test drill.
        assertEquals("kunren_test", started.getStringExtra(AlarmScheduler.EXTRA_KUNREN_ID));
        // Building the alarm screen with the started intent is what makes the player begin
        // playing.
        Robolectric.buildActivity(AlarmNotification.class, started).setup();
        assertTrue(player().isPlaying());
        // The test drill reports nothing to the drill server.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void menuKeyShowsToastOnEachScreen() {
        // The alarm screen is built with an intent carrying an ID extra, here the test drill's ID.
        Intent alarm = new Intent(app, AlarmNotification.class).putExtra(AlarmScheduler.EXTRA_KUNREN_ID, "kunren_test");
        Activity[] screens = {
                Robolectric.buildActivity(InputActivity.class).setup().get(),
                Robolectric.buildActivity(CameraEntryActivity.class).setup().get(),
                Robolectric.buildActivity(Camera2EntryActivity.class).setup().get(),
                Robolectric.buildActivity(KunrenHelp.class).setup().get(),
                Robolectric.buildActivity(KunrenTebiki.class).setup().get(),
                Robolectric.buildActivity(KunrenAppActivity.class).setup().get(),
                Robolectric.buildActivity(OpenSourceActivity.class).setup().get(),
                Robolectric.buildActivity(WebViewActivity.class).setup().get(),
                Robolectric.buildActivity(FinishActivity.class).setup().get(),
                Robolectric.buildActivity(AlarmNotification.class, alarm).setup().get(),
        };
        for (Activity screen : screens) {
            // Clearing toasts before each screen ensures the checked toast comes from that screen
            // and not from an earlier one.
            ShadowToast.reset();
            // The menu key must be consumed, so onKeyDown returns true.
            assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
            // The screen's class name is the assertion message, so a failure names the screen that
            // failed.
            assertEquals(screen.getClass().getSimpleName(), app.getString(R.string.error_unable_menu), ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
        }
    }
}
