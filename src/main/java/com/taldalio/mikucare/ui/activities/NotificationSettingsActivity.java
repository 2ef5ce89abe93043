/*
 * Builds a settings screen that mirrors a view model's notification and sensitivity state for the
 * selected device and writes user changes back to it. Each switch click passes the switch's new
 * checked state to a matching view model setter. The notificationSettings stream pushes stored
 * values back into the switches, changing only those that differ. The three seek bars send only
 * the position held when the user lets go, raised by one, and the sensitivity stream lowers stored
 * values by one to place them. Device choice goes through an action bar spinner whose listener is
 * detached while the view model moves the selection, and every subscription is registered through
 * addDisposable.
 */
package com.taldalio.mikucare.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.viewmodels.NotificationSettingsViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import timber.log.Timber;

public class NotificationSettingsActivity extends MikuActivity {

    private NotificationSettingsViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);

        // The action bar title is replaced by a custom spinner layout used to pick a device; if
        // there is no action bar this setup is skipped.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setCustomView(R.layout.view_spinner);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        final Spinner spinner = findViewById(R.id.spinner);

        // A new view model is made for each onCreate, before any subscription below, because every
        // stream and setter used here comes from it.
        viewModel = new NotificationSettingsViewModel(application());

        addDisposable(viewModel.deviceNames()
                .subscribe(deviceNames -> {
                    // A fresh adapter is built on each emission, so the spinner always lists the
                    // latest device names rather than appending to old ones.
                    final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, deviceNames);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                }));

        addDisposable(viewModel.deviceIndexChanged()
                .subscribe(integer -> {
                    // The listener is removed while the selection is set from code, so the change
                    // is not reported back through selectDevice. It is first attached here, so
                    // spinner picks are not forwarded until the view model has sent an index.
                    spinner.setOnItemSelectedListener(null);
                    spinner.setSelection(integer, false);
                    spinner.setOnItemSelectedListener(deviceSelectedListener);
                }));

        final SwitchCompat alarms = findViewById(R.id.switch_alarms);

        // Clicks are used rather than checked-change events, so the setChecked calls made by the
        // settings stream below never echo back into the view model. By the time the click arrives
        // the switch has already toggled, so isChecked reads the new state.
        addDisposable(RxView.clicks(alarms)
                .subscribe(o -> {
                    viewModel.setAlarms(alarms.isChecked());
                }));

        final SwitchCompat pushNotifications = findViewById(R.id.switch_push_notifications);

        addDisposable(RxView.clicks(pushNotifications)
                .subscribe(o -> {
                    viewModel.setPushNotifications(pushNotifications.isChecked());
                }));

        final SwitchCompat noMovement = findViewById(R.id.switch_push_notifications_no_movement);

        addDisposable(RxView.clicks(noMovement)
                .subscribe(o -> {
                    viewModel.setNoMovement(noMovement.isChecked());
                }));

        final SwitchCompat sound = findViewById(R.id.switch_push_notifications_sound);

        addDisposable(RxView.clicks(sound)
                .subscribe(o -> {
                    viewModel.setSound(sound.isChecked());
                }));

        final SwitchCompat baby_asleep = findViewById(R.id.switch_push_notifications_baby_asleep);

        addDisposable(RxView.clicks(baby_asleep)
                .subscribe(o -> {
                    viewModel.setAsleep(baby_asleep.isChecked());
                }));

        final SwitchCompat baby_awake = findViewById(R.id.switch_push_notifications_baby_awake);

        addDisposable(RxView.clicks(baby_awake)
                .subscribe(o -> {
                    viewModel.setAwake(baby_awake.isChecked());
                }));

        final SwitchCompat carePlusNotifications = findViewById(R.id.switch_careplus_notifications);

        addDisposable(RxView.clicks(carePlusNotifications)
                .subscribe(o -> {
                    viewModel.setCarePlusNotifications(carePlusNotifications.isChecked());
                }));

        final View pushNotificationSettings = findViewById(R.id.view_push_notifications);

        addDisposable(
                viewModel.notificationSettings()
                        .subscribe(notificationSettings -> {
                            Timber.d("received notification settings from viewModel: %s", notificationSettings);

                            // Each switch is compared before it is set, so only switches whose
                            // stored value differs are touched. The care plus switch is not synced
                            // by this stream.
                            boolean isAlarmsChecked = alarms.isChecked();

                            if (isAlarmsChecked != notificationSettings.alarmTone)
                                alarms.setChecked(notificationSettings.alarmTone);

                            boolean onOffline = pushNotifications.isChecked();
                            if (onOffline != notificationSettings.onOffline) {
                                pushNotifications.setChecked(notificationSettings.onOffline);
                            }

                            // The push sub-options panel follows the stored onOffline value, not
                            // the click, so it only shows or hides once the view model emits.
                            if (notificationSettings.onOffline) {
                                pushNotificationSettings.setVisibility(View.VISIBLE);
                            } else {
                                pushNotificationSettings.setVisibility(View.GONE);
                            }

                            boolean onNoMovement = noMovement.isChecked();
                            if (onNoMovement != notificationSettings.onNoMovement) {
                                noMovement.setChecked(notificationSettings.onNoMovement);
                            }

                            boolean onSound = sound.isChecked();
                            if (onSound != notificationSettings.onSound) {
                                sound.setChecked(notificationSettings.onSound);
                            }

                            boolean onAsleep = baby_asleep.isChecked();
                            if (onAsleep != notificationSettings.onAsleep) {
                                baby_asleep.setChecked(notificationSettings.onAsleep);
                            }

                            boolean onAwake = baby_awake.isChecked();
                            if (onAwake != notificationSettings.onAwake) {
                                baby_awake.setChecked(notificationSettings.onAwake);
                            }

                        }));

        final View soundSensitivity = findViewById(R.id.view_sound_sensitivity);

        // The whole sound sensitivity section is shown or hidden by this flag; the seek bar inside
        // is wired regardless.
        addDisposable(viewModel.canAdjustSound()
                .subscribe(canAdjust -> {
                    if (canAdjust) {
                        soundSensitivity.setVisibility(View.VISIBLE);
                    } else {
                        soundSensitivity.setVisibility(View.GONE);
                    }
                }));

        SeekBar seekbar = findViewById(R.id.seekbar_sound);

        // The change-event stream is split in two: the progress subject carries every position,
        // and the stop subject fires when the user releases the bar. Start-tracking events are
        // ignored.
        PublishSubject<Integer> soundSeekBarProgress = PublishSubject.create();
        PublishSubject<Boolean> soundSeekBarStop = PublishSubject.create();

        addDisposable(
                RxSeekBar.changeEvents(seekbar)
                        .subscribe(event -> {
                            // Progress events also come from setProgress calls made by the
                            // sensitivity stream, but only a release sends a value, so those calls
                            // do not write back.
                            if (event instanceof SeekBarProgressChangeEvent) {
                                soundSeekBarProgress.onNext(((SeekBarProgressChangeEvent) event).progress());
                            }

                            if (event instanceof SeekBarStopChangeEvent) {
                                soundSeekBarStop.onNext(true);
                            }
                        }));

        // On release, withLatestFrom takes the last position seen; a release before any progress
        // event is dropped. Positions are zero-based while the view model's values are one higher,
        // so position 0 sends 1 and position 4 sends 5.
        addDisposable(
                soundSeekBarStop.withLatestFrom(soundSeekBarProgress, (s, p) -> p)
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(seekbarResult -> seekbarResult + 1)
                        .subscribe(seek -> {
                            viewModel.setSoundSensitivity(seek);
                        }));

        final View soundWarningView = findViewById(R.id.view_sound_warning);
        addDisposable(
                RxView.clicks(soundWarningView)
                        .subscribe(aVoid -> {
                            // Shows the same dialog as the other two warning views; these views
                            // are only enabled while the seek bars are disabled.
                            showDisabledWarning();
                        })
        );

        final View sleepSensitivity = findViewById(R.id.view_sleep_sensitivity);

        addDisposable(viewModel.canAdjustSleep()
                .subscribe(canAdjust -> {
                    if (canAdjust) {
                        sleepSensitivity.setVisibility(View.VISIBLE);
                    } else {
                        sleepSensitivity.setVisibility(View.GONE);
                    }
                }));

        SeekBar sleepSeekBar = findViewById(R.id.seekbar_sleep);

        // Same release-only pattern as the sound bar, feeding setSleepSensitivity.
        PublishSubject<Integer> sleepSeekBarProgress = PublishSubject.create();
        PublishSubject<Boolean> sleepSeekBarStop = PublishSubject.create();

        addDisposable(
                RxSeekBar.changeEvents(sleepSeekBar)
                        .subscribe(event -> {
                            if (event instanceof SeekBarProgressChangeEvent) {
                                sleepSeekBarProgress.onNext(((SeekBarProgressChangeEvent) event).progress());
                            }

                            if (event instanceof SeekBarStopChangeEvent) {
                                sleepSeekBarStop.onNext(true);
                            }
                        }));

        addDisposable(
                sleepSeekBarStop.withLatestFrom(sleepSeekBarProgress, (s, p) -> p)
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(seekbarResult -> seekbarResult + 1)
                        .subscribe(seek -> {
                            viewModel.setSleepSensitivity(seek);
                        }));

        final View sleepWarningView = findViewById(R.id.view_sleep_warning);
        addDisposable(
                RxView.clicks(sleepWarningView)
                        .subscribe(aVoid -> {
                            showDisabledWarning();
                        })
        );

        final View wakeSensitivity = findViewById(R.id.view_wake_sensitivity);

        addDisposable(viewModel.canAdjustWake()
                .subscribe(canAdjust -> {
                    if (canAdjust) {
                        wakeSensitivity.setVisibility(View.VISIBLE);
                    } else {
                        wakeSensitivity.setVisibility(View.GONE);
                    }
                }));

        SeekBar wakeSeekBar = findViewById(R.id.seekbar_wake);

        // Same release-only pattern as the sound bar, feeding setWakeSensitivity.
        PublishSubject<Integer> wakeSeekBarProgress = PublishSubject.create();
        PublishSubject<Boolean> wakeSeekBarStop = PublishSubject.create();

        addDisposable(
                RxSeekBar.changeEvents(wakeSeekBar)
                        .subscribe(event -> {
                            if (event instanceof SeekBarProgressChangeEvent) {
                                wakeSeekBarProgress.onNext(((SeekBarProgressChangeEvent) event).progress());
                            }

                            if (event instanceof SeekBarStopChangeEvent) {
                                wakeSeekBarStop.onNext(true);
                            }
                        }));

        addDisposable(
                wakeSeekBarStop.withLatestFrom(wakeSeekBarProgress, (s, p) -> p)
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(seekbarResult -> seekbarResult + 1)
                        .subscribe(seek -> {
                            viewModel.setWakeSensitivity(seek);
                        }));

        final View wakeWarningView = findViewById(R.id.view_wake_warning);
        addDisposable(
                RxView.clicks(wakeWarningView)
                        .subscribe(aVoid -> {
                            showDisabledWarning();
                        })
        );

        addDisposable(
                viewModel.sensitivity()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(sensitivity -> {
                            // Each stored value is lowered by one to get a bar position, the
                            // reverse of the release mapping above; a stored sound value of 3 puts
                            // the bar at 2.
                            seekbar.setProgress(sensitivity.sound - 1);
                            sleepSeekBar.setProgress(sensitivity.sleepTime - 1);
                            wakeSeekBar.setProgress(sensitivity.wakeTime - 1);
                        }));

        // Enabled and clickable are switched together on all three bars. The warning views get the
        // opposite state, so tapping a section only explains why it is locked while its bar is
        // off.
        addDisposable(
                viewModel.enableControls()
                        .subscribe(enabled -> {
                            seekbar.setEnabled(enabled);
                            seekbar.setClickable(enabled);
                            sleepSeekBar.setEnabled(enabled);
                            sleepSeekBar.setClickable(enabled);
                            wakeSeekBar.setEnabled(enabled);
                            wakeSeekBar.setClickable(enabled);
                            soundWarningView.setEnabled(!enabled);
                            sleepWarningView.setEnabled(!enabled);
                            wakeWarningView.setEnabled(!enabled);
                        })
        );

        final View carePlus = findViewById(R.id.view_careplus);

        addDisposable(viewModel.enableCarePlus()
                .subscribe(enable -> {
                    // The care plus section is only ever hidden here; a later true value does not
                    // show it again.
                    if (!enable) {
                        carePlus.setVisibility(View.GONE);
                    }
                }));
    }

    /**
     * Held in a field so the same instance can be detached and reattached around programmatic
     * selection. The spinner position is passed straight through as the device index, and clearing
     * the selection does nothing.
     */
    private final AdapterView.OnItemSelectedListener deviceSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            viewModel.selectDevice(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    protected void onDestroy() {
        // The view model is created by this activity, so the activity ends it here, before the
        // superclass teardown.
        viewModel.onDestroy();

        super.onDestroy();
    }

    /**
     * A new dialog with fixed text is built on each tap and shown under a fixed tag.
     */
    private void showDisabledWarning() {
        Timber.d("show disabled warning");

        final MikuDialogFragment fragment = new MikuDialogFragment();
        fragment.setTitle("Unable to update setting");
        fragment.setMessage("Please connect to the miku from the Monitor tab and try again.");
        fragment.setPositiveButton("OK");

        fragment.show(getSupportFragmentManager(), "DisabledWarningDialogFragment");
    }
}
