/*
 * Drives the app's home screen. On start it stores the current version code, which forces the
 * agreement screen again whenever the stored code differs. Accepting the agreement records it and
 * checks phone permission; declining closes the app. The entry button opens a camera entry screen
 * when camera permission is granted, or else a dialog whose cancellation opens the manual
 * InputActivity. A result from either screen is stored, gets two alarms scheduled and shows a
 * completion message. Request codes 0 to 5 tell the child screens apart, though onActivityResult
 * acts only on 0, 1 and 2, and onResume refreshes the screen through KunrenManager each time it
 * returns.
 */
package com.ixvano.android.bousaikunren;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvano.android.bousaikunren2.R;

public class MainActivity extends Activity implements DateDialogListener, PermissionDialogListener, DeleteConfirmListener,
        ConfirmListener {

    /**
     * All stored settings, drill records, alarms and screen refreshes go through this one
     * KunrenManager.
     */
    KunrenManager settings = new KunrenManager();

    private void checkPhonePermission() {
        AppLog.log(2, "");

        // Only an explicit denial shows the dialog; a grant does nothing more here.
        if (PermissionChecker.checkPhoneStatePermission(getApplicationContext()) == PackageManager.PERMISSION_DENIED) {
            AppLog.log(7, "permission.READ_PHONE_STATE is denied");

            showPhonePermissionDenied();
        }

        AppLog.log(3, "");
    }

    private void showPhonePermissionDenied() {
        AppLog.log(2, "");

        final FragmentManager manager = getFragmentManager();
        // The tag lookup keeps a second copy of the dialog from being added while one is already
        // attached.
        if (manager.findFragmentByTag("PermissionPopupFragmentPhone") == null) {
            final PermissionDeniedDialog newPopUpFragment = PermissionDeniedDialog.newInstance(
                    getResources().getString(R.string.denied_dialog_title),
                    getResources().getString(R.string.message_phone_permission_denied),
                    0);
            newPopUpFragment.setListener(this);
            newPopUpFragment.setCancelable(false);

            Handler handler = new Handler(Looper.getMainLooper());
            // Posting to the main looper shows the dialog in a later message rather than inside
            // the current callback, which may be onActivityResult.
            handler.post(new Runnable() {
                public void run() {
                    newPopUpFragment.show(manager, "PermissionPopupFragmentPhone");
                }
            });
        }

        AppLog.log(3, "");
    }

    private void startEntryCamera() {
        AppLog.log(2, "");
        Intent intent;

        // Lollipop and later get the Camera2-based screen; both screens go out under request code
        // 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(this, Camera2EntryActivity.class);
        } else {
            intent = new Intent(this, CameraEntryActivity.class);
        }
        startActivityForResult(intent, 0);

        AppLog.log(3, "");
    }

    private void startInputActivity() {
        AppLog.log(2, "");
        Intent intent = new Intent(this, InputActivity.class);
        // Request code 1 shares its result handling with code 0 in onActivityResult.
        startActivityForResult(intent, 1);

        AppLog.log(3, "");
    }

    private void showCameraPermissionDenied() {
        AppLog.log(2, "");

        final FragmentManager manager = getFragmentManager();
        if (manager.findFragmentByTag("PermissionPopupFragmentCamera") == null) {
            final PermissionDeniedDialog newPopUpFragment = PermissionDeniedDialog.newInstance(
                    getResources().getString(R.string.denied_dialog_title),
                    getResources().getString(R.string.message_camera_permission_denied),
                    1);
            newPopUpFragment.setListener(this);
            newPopUpFragment.setCancelable(false);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    newPopUpFragment.show(manager, "PermissionPopupFragmentCamera");
                }
            });
        }

        AppLog.log(3, "");
    }

    private void checkCameraPermission() {
        AppLog.log(2, "");

        // Any state other than granted counts as denied here, so the camera screen opens only once
        // the permission is granted.
        if (PermissionChecker.checkCameraPermission(getApplicationContext()) != PackageManager.PERMISSION_GRANTED) {
            AppLog.log(7, "permission.CAMERA is denied");

            showCameraPermissionDenied();
        } else {
            startEntryCamera();
        }

        AppLog.log(3, "");
    }

    @Override
    public void onSettingsRequested(int request) {
        AppLog.log(2, "");
        AppLog.log(3, "");
    }

    @Override
    public void onCancel() {
        AppLog.log(2, "");
        AppLog.log(3, "");
    }

    @Override
    public void onDateConfirmed(String kunrenDate) {
        AppLog.log(2, "");
        settings.deleteByDate(getApplicationContext(), kunrenDate);
        settings.refreshScreen(this);
        AppLog.log(3, "");
    }

    @Override
    public void onConfirm() {
        AppLog.log(2, "");
        AppLog.log(3, "");
    }

    @Override
    public void onDialogCancelled(int permissionType) {
        AppLog.log(2, "");

        switch (permissionType) {
            case 0:
                finish();
                break;

            case 1:
                // Without camera permission the user can still register by typing the data in.
                startInputActivity();
                break;

            default:
                break;
        }

        AppLog.log(3, "");
    }


    @Override
    public void onDeleteConfirmed() {
        // Reached from the dialog opened by btnKunrenTest. It is started from the application
        // context, which requires FLAG_ACTIVITY_NEW_TASK, and it passes the fixed id "kunren_test"
        // to AlarmNotification.
        Intent intent = new Intent(getApplicationContext(), AlarmNotification.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(AlarmScheduler.EXTRA_KUNREN_ID, "kunren_test");
        getApplicationContext().startActivity(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppLog.log(2, "");
        Bundle extras;

        switch (requestCode) {
            case 0:
            case 1:
                if (resultCode == RESULT_OK) {
                    // The bundle carries the name, date and ID keys set by InputActivity; it is
                    // stored first, and scheduleAlarm then runs twice, with 0 and then 1 as its
                    // last argument.
                    extras = intent.getExtras();
                    settings.insertKunren(this.getApplicationContext(), extras);
                    settings.scheduleAlarm(getApplicationContext(), extras, 0);
                    settings.scheduleAlarm(getApplicationContext(), extras, 1);
                    final FragmentManager manager = getFragmentManager();
                    // The text for code 1 from getCheckErrorMessage serves as the completion
                    // message.
                    final MessageDialogFragment newFragment = MessageDialogFragment.newInstance("", settings.getCheckErrorMessage(this, 1));
                    newFragment.setListener(this);
                    newFragment.setCancelable(false);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            newFragment.show(manager, "RegistrationCompleteDialogFragment");
                        }
                    });
                    // Runs at once, before the posted dialog appears.
                    settings.refreshScreen(this);
                }
                break;

            case 2:
                if (resultCode == RESULT_OK) {
                    // Storing 1 lets later launches skip the agreement screen; the phone check
                    // that onCreate put off runs now.
                    settings.updateAgreement(getApplicationContext(), 1);
                    checkPhonePermission();
                } else if (resultCode == RESULT_CANCELED) {
                    // Declining the agreement closes the app.
                    finish();
                }
                break;

            default:
                break;
        }

        AppLog.log(3, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.log(2, "");
        setContentView(R.layout.activity_main);

        int appVersionNow = settings.getAppVersion(getApplicationContext());
        // With a stored code of, say, 140, the code is rewritten to 150 and agreement is reset to
        // 0, so the check below reopens the agreement screen after every version change.
        if (150 != appVersionNow) {
            settings.updateAppVersion(getApplicationContext(), 150);
            settings.updateAgreement(getApplicationContext(), 0);
        }
        if (settings.getAppAgreement(getApplicationContext()) == 0) {
            Intent agreementIntent = new Intent(MainActivity.this, WebViewActivity.class);
            startActivityForResult(agreementIntent, 2);
        } else if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            checkPhonePermission();
        }

        Button btnEntry = findViewById(R.id.btnEntry);
        btnEntry.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCameraPermission();
            }
        });

        Button btnKunrenTest = findViewById(R.id.btnKunrenTest);
        btnKunrenTest.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentManager manager = getFragmentManager();
                DeleteConfirmDialog newFragment = DeleteConfirmDialog.newInstance("", getResources().getString(R.string.message_kunren_test_check));
                newFragment.setListener(MainActivity.this);
                newFragment.setCancelable(false);
                // The dialog can't be dismissed by tapping outside it, and its confirm arrives in
                // onDeleteConfirmed.
                newFragment.show(manager, "KunrenTestDialogFragment");
            }
        });

        TextView tebiki = findViewById(R.id.textBousai);
        tebiki.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentTebiki = new Intent(MainActivity.this, KunrenTebiki.class);
                startActivityForResult(intentTebiki, 5);
            }
        });

        Intent intent = new Intent(this, ShutdownReceiver.class);
        // From Oreo on, a plain background service start can be refused, so startForegroundService
        // is used there, after AppNotificationHelper has been set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppNotificationHelper.getInstance(this);
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        AppLog.log(3, "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.log(2, "");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        AppLog.log(3, "");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.log(2, "");
        super.onNewIntent(intent);
        if (intent != null) {
            String action = intent.getAction();
            AppLog.log(4, "action:" + action);
            if (action != null) {
                // This action closes the dialog tagged "CommonDialogFragment" if one is attached
                // and leaves other dialogs alone.
                if (action.equals("DismissDeleteDialog")) {
                    Fragment deleteDialogFragment = getFragmentManager().findFragmentByTag("CommonDialogFragment");
                    AppLog.log(4, "dialogFragment:" + deleteDialogFragment);
                    if (deleteDialogFragment != null && deleteDialogFragment instanceof DialogFragment) {
                        AppLog.log(4, "deleteDialogFragment dismiss!");
                        ((DialogFragment) deleteDialogFragment).dismiss();
                    }
                }
            }
        }
        AppLog.log(3, "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.log(2, "");
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.menuHelp:
                Intent intentHelp = new Intent(MainActivity.this, KunrenHelp.class);
                // Request codes 3, 4 and 5 fall to the default case in onActivityResult, so
                // nothing comes back from these screens.
                startActivityForResult(intentHelp, 3);
                return true;
            case R.id.menuAppInfo:
                Intent intentAppInfo = new Intent(MainActivity.this, KunrenAppActivity.class);
                startActivityForResult(intentAppInfo, 4);
                return true;

            default:
                AppLog.log(3, "");
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        AppLog.log(2, "");
        // Redrawing on every resume shows records that changed while another screen was in front.
        settings.refreshScreen(this);
        AppLog.log(3, "");
    }


}
