/*
 * Main screen of the alarm app. It reads the saved alarm time, tone and wake-check setting from
 * AlarmConfig, shows them, and turns taps into calls on AlarmConfig, AlarmScheduler,
 * WakeCheckManager and AlarmSoundService. Every action that changes state ends in updateUi, which
 * redraws the status card and re-runs the four permission checks behind the reliability card. The
 * reliability button walks those same checks in a fixed order and opens the screen for the first
 * one still missing. A main-thread handler and one AlarmTonePlayer are shared by the tone preview;
 * each new preview and onStop clear its pending stop.
 */
package com.dalrivo.alarm;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code sent with both POST_NOTIFICATIONS prompts; nothing in this class reads the
     * result back.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1001;

    private TextView statusText;
    private TextView timeText;
    private TextView nextAlarmText;
    private TextView reliabilityText;
    private Button toggleAlarmButton;
    private Button reliabilityButton;
    private Button previewToneButton;
    private SwitchCompat wakeCheckSwitch;
    private Spinner toneSpinner;
    /**
     * Raised while saved settings are pushed into widgets. The widget listeners return early while
     * it is set, so they do not write those values straight back.
     */
    private boolean bindingSettings;
    /**
     * Runs the delayed end of a tone preview on the main thread, where the button text can be
     * changed.
     */
    private final Handler previewHandler = new Handler(Looper.getMainLooper());
    /**
     * One player is reused across previews so that a new preview can stop the previous sound
     * first.
     */
    private final AlarmTonePlayer previewPlayer = new AlarmTonePlayer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        statusText = findViewById(R.id.statusText);
        timeText = findViewById(R.id.timeText);
        nextAlarmText = findViewById(R.id.nextAlarmText);
        reliabilityText = findViewById(R.id.reliabilityText);
        toggleAlarmButton = findViewById(R.id.toggleAlarmButton);
        reliabilityButton = findViewById(R.id.reliabilityButton);
        previewToneButton = findViewById(R.id.previewToneButton);
        wakeCheckSwitch = findViewById(R.id.wakeCheckSwitch);
        toneSpinner = findViewById(R.id.toneSpinner);
        // Views are looked up before the picker and the listeners use them. updateUi runs last, so
        // its first draw sees the saved state with every listener in place.
        configureTonePicker();

        bindActions();
        // On API 33 and later this may show the notification prompt at launch; older versions need
        // no runtime grant.
        requestNotificationPermissionIfNeeded();
        updateUi();
    }

    private void configureTonePicker() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
            this,
            R.array.alarm_tone_labels,
            R.layout.spinner_item
        );
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        toneSpinner.setAdapter(adapter);
        // Position 1 maps to the "system" tone and every other position to "melodic". The saved
        // choice is restored before the listener is attached.
        toneSpinner.setSelection(AlarmConfig.TONE_SYSTEM.equals(AlarmConfig.getTone(this)) ? 1 : 0);
        toneSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(position -> {
            if (bindingSettings) return;
            // Saves the choice as soon as it is picked, using the same position mapping as
            // previewTone.
            AlarmConfig.setTone(this, position == 1
                ? AlarmConfig.TONE_SYSTEM
                : AlarmConfig.TONE_MELODIC
            );
        }));
    }

    private void bindActions() {
        findViewById(R.id.setAlarmButton).setOnClickListener(v -> showTimePicker());
        toggleAlarmButton.setOnClickListener(v -> toggleAlarm());
        findViewById(R.id.testAlarmButton).setOnClickListener(v -> testAlarm());
        findViewById(R.id.testWakeCheckButton).setOnClickListener(v -> testWakeCheck());
        reliabilityButton.setOnClickListener(v -> fixNextReliabilitySetting());
        previewToneButton.setOnClickListener(v -> previewTone());
        // The flag is raised while the saved value is pushed into the switch; the listener below
        // ignores changes made while it is set.
        bindingSettings = true;
        wakeCheckSwitch.setChecked(AlarmConfig.areWakeChecksEnabled(this));
        bindingSettings = false;
        wakeCheckSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (bindingSettings) return;
            AlarmConfig.setWakeChecksEnabled(this, isChecked);
            Toast.makeText(
                this,
                isChecked ? R.string.wake_checks_on : R.string.wake_checks_off,
                Toast.LENGTH_SHORT
            ).show();
            updateUi();
        });
    }

    /**
     * Flips the armed state. When enabling, the stored hour and minute are saved again and passed
     * to scheduleAlarm, so the last chosen time is reused without opening the picker.
     */
    private void toggleAlarm() {
        if (AlarmConfig.isEnabled(this)) {
            AlarmScheduler.cancelAlarm(this);
            AlarmConfig.disable(this);
            Toast.makeText(this, R.string.alarm_off, Toast.LENGTH_SHORT).show();
        } else {
            AlarmConfig.save(this, AlarmConfig.getHour(this), AlarmConfig.getMinute(this));
            AlarmScheduler.scheduleAlarm(
                this,
                AlarmConfig.getHour(this),
                AlarmConfig.getMinute(this)
            );
            Toast.makeText(this, R.string.alarm_on, Toast.LENGTH_SHORT).show();
        }
        updateUi();
    }

    private void showTimePicker() {
        Calendar now = Calendar.getInstance();
        // The picker opens on the saved time when the alarm is armed, and on the current clock
        // time otherwise. For example, if the alarm is disarmed at 22:41, it opens at 22:41.
        int currentHour = AlarmConfig.isEnabled(this)
            ? AlarmConfig.getHour(this)
            : now.get(Calendar.HOUR_OF_DAY);
        int currentMinute = AlarmConfig.isEnabled(this)
            ? AlarmConfig.getMinute(this)
            : now.get(Calendar.MINUTE);

        TimePickerDialog dialog = new TimePickerDialog(
            this,
            (view, hourOfDay, minute) -> {
                // save is the same call toggleAlarm uses to enable, so picking a time while
                // disarmed also arms the alarm.
                AlarmConfig.save(this, hourOfDay, minute);
                AlarmScheduler.scheduleAlarm(this, hourOfDay, minute);
                updateUi();
                Toast.makeText(this, R.string.alarm_saved, Toast.LENGTH_SHORT).show();
            },
            currentHour,
            currentMinute,
            DateFormat.is24HourFormat(this)
        );
        dialog.show();
    }

    private void testAlarm() {
        // Runs the full ringing path at once. A fresh session id links the sound service and the
        // ring screen through the "session_id" extra.
        long sessionId = WakeCheckManager.beginSession(this);
        AlarmScheduler.cancelWakeChecks(this);
        AlarmSoundService.startAlarm(this, sessionId);
        startActivity(new Intent(this, AlarmRingActivity.class)
            .putExtra(AlarmScheduler.EXTRA_SESSION_ID, sessionId));
    }

    /**
     * Simulates the first wake check of a new session. Check index 0 is marked started and its
     * timeout is scheduled 30000 ms (30 s) ahead. Then the sound and the check screen start with
     * the same session id.
     */
    private void testWakeCheck() {
        AlarmScheduler.cancelWakeChecks(this);
        long sessionId = WakeCheckManager.beginSession(this);
        WakeCheckManager.markCheckStarted(this, sessionId, 0);
        AlarmScheduler.scheduleWakeCheckTimeout(
            this,
            sessionId,
            0,
            WakeCheckTimeoutReceiver.RESPONSE_TIMEOUT_MS
        );
        AlarmSoundService.startWakeCheck(this, sessionId, 0);
        startActivity(new Intent(this, WakeCheckActivity.class)
            .putExtra(AlarmScheduler.EXTRA_SESSION_ID, sessionId));
    }

    private void previewTone() {
        // Clears any pending stop from an earlier preview so it cannot cut this one short, then
        // stops the previous sound.
        previewHandler.removeCallbacksAndMessages(null);
        previewPlayer.stop();
        // The spinner position is stored before playing, so previewing also changes the saved
        // tone; play then reads it back from AlarmConfig.
        AlarmConfig.setTone(
            this,
            toneSpinner.getSelectedItemPosition() == 1
                ? AlarmConfig.TONE_SYSTEM
                : AlarmConfig.TONE_MELODIC
        );
        previewPlayer.play(this, AlarmConfig.getTone(this));
        previewToneButton.setText(R.string.preview_playing);
        // After 6000 ms the sound stops and the button returns to its idle label.
        previewHandler.postDelayed(() -> {
            previewPlayer.stop();
            previewToneButton.setText(R.string.preview_tone);
        }, 6000L);
    }

    /**
     * Redraws everything from AlarmConfig and the system services rather than from widget state,
     * so it can be called after any change and on every resume.
     */
    private void updateUi() {
        if (AlarmConfig.isEnabled(this)) {
            int hour = AlarmConfig.getHour(this);
            int minute = AlarmConfig.getMinute(this);
            statusText.setText(R.string.alarm_armed);
            timeText.setText(formatAlarmTime(hour, minute));

            // The next trigger is computed from the current time in the default time zone. Only
            // its date part is shown, in the medium date format.
            long nextAlarm = AlarmPolicy.nextTriggerMillis(
                System.currentTimeMillis(),
                hour,
                minute,
                TimeZone.getDefault()
            );
            nextAlarmText.setText(getString(
                R.string.next_alarm,
                DateFormat.getMediumDateFormat(this).format(new Date(nextAlarm))
            ));
            toggleAlarmButton.setText(R.string.disable_alarm);
        } else {
            statusText.setText(R.string.alarm_disarmed);
            timeText.setText(R.string.no_alarm_time);
            nextAlarmText.setText(R.string.choose_alarm_hint);
            toggleAlarmButton.setText(R.string.enable_alarm);
        }
        wakeCheckSwitch.setText(AlarmConfig.areWakeChecksEnabled(this)
            ? R.string.wake_check_schedule_on
            : R.string.wake_check_schedule_off);
        updateReliabilityCard();
    }

    /**
     * Puts the given hour and minute on today's date only to format them in the user's time style.
     * For example, 7 and 30 becomes something like "07:30" or "7:30 AM", depending on the 24-hour
     * setting.
     */
    private String formatAlarmTime(int hour, int minute) {
        Calendar display = Calendar.getInstance();
        display.set(Calendar.HOUR_OF_DAY, hour);
        display.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(this).format(display.getTime());
    }

    /**
     * Counts each missing requirement and collects its message, one per line. With zero issues the
     * button is disabled. Otherwise the count picks the plural form and is also passed as its
     * format argument; for example, 2 issues gives the plural text for 2.
     */
    private void updateReliabilityCard() {
        StringBuilder issues = new StringBuilder();
        int issueCount = 0;

        if (!hasExactAlarmAccess()) {
            issueCount++;
            // This is always the first check, so its message needs no separator and is appended
            // directly.
            issues.append(getString(R.string.exact_alarm_missing));
        }
        if (!hasNotificationAccess()) {
            issueCount++;
            appendIssue(issues, getString(R.string.notification_missing));
        }
        if (!hasFullScreenAccess()) {
            issueCount++;
            appendIssue(issues, getString(R.string.full_screen_missing));
        }
        if (!isBatteryExempt()) {
            issueCount++;
            appendIssue(issues, getString(R.string.battery_missing));
        }

        if (issueCount == 0) {
            reliabilityText.setText(R.string.reliability_ready);
            reliabilityButton.setText(R.string.reliability_ready_button);
            reliabilityButton.setEnabled(false);
        } else {
            reliabilityText.setText(issues.toString());
            reliabilityButton.setText(
                getResources().getQuantityString(
                    R.plurals.fix_reliability_settings,
                    issueCount,
                    issueCount
                )
            );
            reliabilityButton.setEnabled(true);
        }
    }

    /**
     * Adds a newline only between entries, so the text never starts with a blank line.
     */
    private static void appendIssue(StringBuilder issues, String issue) {
        if (issues.length() > 0) {
            issues.append("\n");
        }
        issues.append(issue);
    }

    /**
     * Handles one missing item per tap, in the same order as the card: exact alarms,
     * notifications, full-screen intents, then battery optimization. Each branch returns after
     * opening its screen, and onResume refreshes the card when the user comes back.
     */
    private void fixNextReliabilitySetting() {
        if (!hasExactAlarmAccess() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            startActivity(new Intent(
                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + getPackageName())
            ));
            return;
        }

        if (!hasNotificationAccess() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATION_PERMISSION_REQUEST
            );
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            && !hasFullScreenAccess()) {
            startActivity(new Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + getPackageName())
            ));
            return;
        }

        if (!isBatteryExempt()) {
            startActivity(new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName())
            ));
        }
    }

    /**
     * Exact-alarm access is checked only on API 31 and later; a missing AlarmManager counts as no
     * access.
     */
    private boolean hasExactAlarmAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }

    /**
     * Below API 33 notifications need no runtime permission, so they count as granted.
     */
    private boolean hasNotificationAccess() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Full-screen intent access is checked only from API 34; earlier versions report true.
     */
    private boolean hasFullScreenAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        return manager != null && manager.canUseFullScreenIntent();
    }

    /**
     * A missing PowerManager is treated as exempt, so it never adds an issue.
     */
    private boolean isBatteryExempt() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        return powerManager == null
            || powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !hasNotificationAccess()) {
            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATION_PERMISSION_REQUEST
            );
        }
    }

    /**
     * Refreshes after returning from the settings screens the reliability button opens. Then, if
     * the alarm is armed, it has AlarmConfig schedule again from the stored preferences.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateUi();
        if (AlarmConfig.isEnabled(this)) {
            AlarmConfig.rescheduleFromPrefs(this);
        }
    }

    /**
     * Removing the pending callback also drops the step that resets the button text, so the text
     * is reset here directly.
     */
    @Override
    protected void onStop() {
        previewHandler.removeCallbacksAndMessages(null);
        previewPlayer.stop();
        previewToneButton.setText(R.string.preview_tone);
        super.onStop();
    }
}
