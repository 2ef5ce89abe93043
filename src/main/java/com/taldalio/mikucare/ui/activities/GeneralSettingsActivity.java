/*
 * Builds a settings screen whose widgets mirror streams from a GeneralSettingsViewModel and send
 * user edits back to it. All wiring happens in onCreate: each control gets a listener that calls a
 * view model setter, plus a subscription that writes the view model's current value back into the
 * control. Several of those subscriptions detach the listener first, so a programmatic update is
 * not echoed back as a user change. Video quality edits go through a confirmation dialog in
 * promptVideoChange, and taps on warning overlays open showDisabledWarning. Every subscription
 * goes to addDisposable, and onDestroy releases the view model.
 */
package com.taldalio.mikucare.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.utils.RemoteConfigManager;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.ui.views.SegmentedGroup;
import com.taldalio.mikucare.viewmodels.GeneralSettingsViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import timber.log.Timber;

public class GeneralSettingsActivity extends MikuActivity {

  private GeneralSettingsViewModel viewModel;

  /**
   * Sends the chosen spinner position to selectDevice. It is attached only inside the
   * deviceIndexChanged subscription, so spinner picks reach the view model only after it has
   * reported an index once.
   */
  private final AdapterView.OnItemSelectedListener deviceSelectedListener =
      new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view,
            int pos, long id) {
          viewModel.selectDevice(pos);
        }

        // Leaving the spinner with nothing selected changes nothing.
        public void onNothingSelected(AdapterView<?> parent) {

        }
      };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_general_settings);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setCustomView(R.layout.view_spinner);
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
    }

    Spinner spinner = findViewById(R.id.spinner);

    // Must be assigned before any listener below can fire, since every one of them calls into
    // viewModel.
    viewModel = new GeneralSettingsViewModel(application());
    // Each emitted list of names replaces the whole adapter rather than updating the old one.
    addDisposable(viewModel.deviceNames().subscribe(deviceNames -> {
      ArrayAdapter adapter =
          new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, deviceNames);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(adapter);
    }));

    addDisposable(viewModel.deviceIndexChanged().subscribe(deviceIndex -> {
      // The listener is removed while the selection is set in code, so the change is not sent back
      // to selectDevice as if the user had picked it.
      spinner.setOnItemSelectedListener(null);
      spinner.setSelection(deviceIndex, false);
      spinner.setOnItemSelectedListener(deviceSelectedListener);
    }));

    SegmentedGroup groupTempUnit = findViewById(R.id.segmented_temperature_unit);
    RadioButton temperatureUnitCelsius = findViewById(R.id.radio_celsius);
    RadioButton temperatureUnitFahrenheit = findViewById(R.id.radio_fahrenheit);

    // Only the Celsius id stores true; any other checked id stores false.
    RadioGroup.OnCheckedChangeListener tempUnitChanged = (group, checkedId) -> {
      viewModel.setUsingCelsius(checkedId == R.id.radio_celsius);
    };
    groupTempUnit.setOnCheckedChangeListener(tempUnitChanged);

    addDisposable(viewModel.isUsingCelsius().subscribe(usingCelsius -> {
      // The listener is removed so that checking both buttons here does not call setUsingCelsius
      // back with the value just received.
      groupTempUnit.setOnCheckedChangeListener(null);
      temperatureUnitCelsius.setChecked(usingCelsius);
      temperatureUnitFahrenheit.setChecked(!usingCelsius);
      groupTempUnit.setOnCheckedChangeListener(tempUnitChanged);
    }));

    SwitchCompat vitalsSwitch = findViewById(R.id.vitals_switch);
    TextView vitalsTitle = findViewById(R.id.vitals_title);
    ImageView vitalsLogo = findViewById(R.id.vitals_logo);

    // Listens for clicks rather than checked changes, so only user taps reach setTrackingVitals;
    // the setChecked calls from isTrackingVitals raise no click and cannot loop.
    addDisposable(RxView.clicks(vitalsSwitch).subscribe(o -> viewModel.setTrackingVitals(vitalsSwitch.isChecked())));

    addDisposable(viewModel.isTrackingVitals().subscribe(vitalsSwitch::setChecked));
    // When vitals display is off, the switch is hidden and the title and logo are tinted Fossil
    // instead of PureWhite.
    addDisposable(viewModel.isVitalsDisplay().subscribe(vitalsDisplay -> {
      int visibility = vitalsDisplay ? View.VISIBLE : View.GONE;
      int color = vitalsDisplay
          ? ContextCompat.getColor(this, R.color.PureWhite)
          : ContextCompat.getColor(this, R.color.Fossil);
      vitalsSwitch.setVisibility(visibility);
      vitalsTitle.setTextColor(color);
      vitalsLogo.setColorFilter(color);
    }));

    SwitchCompat ledSwitch = findViewById(R.id.switch_led);
    addDisposable(RxView.clicks(ledSwitch).subscribe(unit -> viewModel.setLED(ledSwitch.isChecked())));
    addDisposable(viewModel.led().subscribe(ledSwitch::setChecked));

    // Overlay for the LED row; its enabled state is the opposite of the controls' state (see
    // enableControls below).
    View disabledViewLed = findViewById(R.id.view_led_warning);
    addDisposable(RxView.clicks(disabledViewLed).subscribe(unit -> showDisabledWarning()));

    View viewBrightness = findViewById(R.id.view_brightness);
    addDisposable(viewModel.canAdjustBrightness().subscribe(enable -> {
      if (enable) {
        viewBrightness.setVisibility(View.VISIBLE);
      } else {
        viewBrightness.setVisibility(View.GONE);
      }
    }));

    SeekBar seekBarBrightness = findViewById(R.id.seekbar_brightness);

    // brightnessSubject carries each slider position and stopChangeSubject marks the release, so
    // only the final value is sent, not every drag step.
    PublishSubject<Integer> brightnessSubject = PublishSubject.create();
    PublishSubject<Boolean> stopChangeSubject = PublishSubject.create();
    addDisposable(RxSeekBar.changeEvents(seekBarBrightness)
        .subscribe(event -> {
          if (event instanceof SeekBarProgressChangeEvent) {
            SeekBarProgressChangeEvent progressChangeEvent = (SeekBarProgressChangeEvent) event;
            brightnessSubject.onNext(progressChangeEvent.progress());
          }
          if (event instanceof SeekBarStopChangeEvent) {
            stopChangeSubject.onNext(true);
          }
        }));

    // Maps the 0..100 slider linearly onto 0..ln(100) and exponentiates the result, so the slider
    // is logarithmic; scale is ln(100)/100, about 0.04605.
    double minX = 0.0;
    double maxX = 100.0;
    double minY = 0.0;
    double maxY = Math.log(100);
    double scale = (maxY - minY) / (maxX - minX);
    // withLatestFrom emits only when a stop arrives, paired with the latest progress; a stop with
    // no earlier progress event emits nothing.
    addDisposable(stopChangeSubject.withLatestFrom(brightnessSubject, (stopChange, brightness) -> brightness)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(progress -> {
          Timber.d("changed brightness: %s", progress);
          // Example: progress 50 gives exp(0.04605 × 50) = exp(2.3026), about 10, and progress 0
          // gives exp(0) = 1. The int cast truncates, so the top of the slider lands at about 100.
          int brightness = (int) Math.exp(minY + (scale * (progress - minX)));
          Timber.d("sending log brightness: %s", brightness);
          viewModel.setBrightness(brightness);
        }));

    addDisposable(viewModel.brightness()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(logBrightness -> {
          Timber.d("received brightness: %s", logBrightness);
          // Inverse of the mapping above: a brightness of 10 gives ln(10) / 0.04605, about 50.
          // setProgress raises a progress event but no stop event, so this value is not sent back
          // to setBrightness.
          int progress = (int) (minX + (Math.log(logBrightness) - minY) / scale);
          Timber.d("setting log brightness: %s", progress);
          seekBarBrightness.setProgress(progress);
        }));

    View viewBrightnessWarning = findViewById(R.id.view_brightness_warning);
    addDisposable(RxView.clicks(viewBrightnessWarning).subscribe(unit -> showDisabledWarning()));

    RadioButton videoqualitylow = findViewById(R.id.radio_video_quality_low);
    RadioButton videoQualityStandard = findViewById(R.id.radio_video_quality_standard);
    RadioButton videoQualityHigh = findViewById(R.id.radio_video_quality_high);
    // video quality values: 1 = low, 2 = standard, 3 = high
    View.OnClickListener videoQualityChanged = v -> {
      // Each of the three buttons that share this listener maps to 1, 2 or 3.
      int quality = 0;
      if (v.getId() == R.id.radio_video_quality_low) {
        quality = 1;
      } else if (v.getId() == R.id.radio_video_quality_standard) {
        quality = 2;
      } else if (v.getId() == R.id.radio_video_quality_high) {
        quality = 3;
      }
      // The new value goes through a confirmation dialog instead of straight to the view model.
      promptVideoChange(quality);
    };
    videoqualitylow.setOnClickListener(videoQualityChanged);
    videoQualityStandard.setOnClickListener(videoQualityChanged);
    videoQualityHigh.setOnClickListener(videoQualityChanged);
    // Only buttons whose state differs are changed. These buttons use click listeners, so
    // setChecked here does not open the prompt again.
    addDisposable(viewModel.videoQuality().subscribe(videoQuality -> {
      Timber.d("video quality changed: %s", videoQuality);
      boolean low = videoQuality == 1;
      boolean standard = videoQuality == 2;
      boolean high = videoQuality == 3;
      if (videoqualitylow.isChecked() != low) {
        videoqualitylow.setChecked(low);
      }
      if (videoQualityStandard.isChecked() != standard) {
        videoQualityStandard.setChecked(standard);
      }
      if (videoQualityHigh.isChecked() != high) {
        videoQualityHigh.setChecked(high);
      }
    }));

    SegmentedGroup groupIR = findViewById(R.id.segmented_night_vision);

    RadioButton irOn = findViewById(R.id.radio_night_vision_on);
    RadioButton irAuto = findViewById(R.id.radio_night_vision_auto);
    RadioButton irOff = findViewById(R.id.radio_night_vision_off);

    RadioGroup.OnCheckedChangeListener irModeChanged = (group, checkedId) -> {
      Timber.d("night vision changed: %s", checkedId);
      // Mapping is 0 for on, 1 for auto and 2 for off. Any other checked id, including -1 when the
      // group is cleared, falls back to auto.
      int selection = 1; // default to auto
      if (checkedId == R.id.radio_night_vision_on) {
        selection = 0;
      } else if (checkedId == R.id.radio_night_vision_off) {
        selection = 2;
      }
      viewModel.setIrMode(selection);
    };

    groupIR.setOnCheckedChangeListener(irModeChanged);

    addDisposable(viewModel.irMode().subscribe(irMode -> {
      Timber.d("ir mode changed: %s", irMode);
      // The listener is detached during these updates; otherwise each setChecked would call
      // setIrMode with an in-between state.
      groupIR.setOnCheckedChangeListener(null);
      boolean on = irMode == 0;
      boolean auto = irMode == 1;
      boolean off = irMode == 2;
      if (irOn.isChecked() != on) {
        irOn.setChecked(on);
      }
      if (irAuto.isChecked() != auto) {
        irAuto.setChecked(auto);
      }
      if (irOff.isChecked() != off) {
        irOff.setChecked(off);
      }
      groupIR.setOnCheckedChangeListener(irModeChanged);
    }));

    View disabledViewIR = findViewById(R.id.view_night_vision_warning);
    addDisposable(RxView.clicks(disabledViewIR).subscribe(unit -> showDisabledWarning()));

    View appTheme = findViewById(R.id.app_theme_container);
      // When this flag is true, the theme container is hidden and none of the theme controls below
      // are wired.
      boolean allowLight = RemoteConfigManager.Companion.getInstance().isDarkThemeOnly();
      appTheme.setVisibility(allowLight ? View.GONE : View.VISIBLE);
      if (!allowLight) {
          SegmentedGroup groupAppTheme = findViewById(R.id.segmented_app_theme);
          RadioButton appThemeLight = findViewById(R.id.radio_app_theme_light);
          RadioButton appThemeAuto = findViewById(R.id.radio_app_theme_auto);
          RadioButton appThemeDark = findViewById(R.id.radio_app_theme_dark);
          // The night mode is applied immediately, then the mode string is stored. Any id other
          // than light or dark counts as auto.
          groupAppTheme.setOnCheckedChangeListener((group, checkedId) -> {
              String mode;
              if (checkedId == R.id.radio_app_theme_light) {
                  AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                  mode = "light";
              } else if (checkedId == R.id.radio_app_theme_dark) {
                  AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                  mode = "dark";
              } else {
                  AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                  mode = "auto";
              }
              viewModel.setAppTheme(mode);
          });
          // The group listener stays attached here, so a check made by this subscription also runs
          // the listener above with the same mode.
          addDisposable(viewModel.appTheme().subscribe(mode -> {
              boolean light = mode.equals("light");
              boolean auto = mode.equals("auto");
              boolean dark = mode.equals("dark");
              if (appThemeLight.isChecked() != light) {
                  appThemeLight.setChecked(light);
              }
              if (appThemeAuto.isChecked() != auto) {
                  appThemeAuto.setChecked(auto);
              }
              if (appThemeDark.isChecked() != dark) {
                  appThemeDark.setChecked(dark);
              }
          }));
      }

    // Enables or disables the device controls together. The warning overlays get the opposite
    // state, so their click handlers can fire only while the controls are disabled.
    addDisposable(viewModel.enableControls().subscribe(enable -> {
      ledSwitch.setEnabled(enable);
      ledSwitch.setClickable(enable);
      seekBarBrightness.setEnabled(enable);
      seekBarBrightness.setClickable(enable);
      groupIR.setEnabled(enable);
      groupIR.setClickable(enable);
      irOn.setEnabled(enable);
      irOn.setClickable(enable);
      irOff.setEnabled(enable);
      irOff.setClickable(enable);
      irAuto.setEnabled(enable);
      irAuto.setClickable(enable);
      disabledViewLed.setEnabled(!enable);
      viewBrightnessWarning.setEnabled(!enable);
      disabledViewIR.setEnabled(!enable);
    }));

    View viewNoAccess = findViewById(R.id.view_no_access);
    addDisposable(viewModel.noAccess().subscribe(noAccess -> {
      if (noAccess) {
        viewNoAccess.setVisibility(View.VISIBLE);
      } else {
        viewNoAccess.setVisibility(View.GONE);
      }
    }));

    // The back button lives inside the no-access overlay and closes the activity.
    Button button = viewNoAccess.findViewById(R.id.button_back);
    addDisposable(RxView.clicks(button).subscribe(unit -> finish()));
  }

  @Override
  protected void onDestroy() {
    // The view model is released before the activity's own teardown.
    viewModel.onDestroy();
    super.onDestroy();
  }

  /**
   * Shows an OK/Cancel dialog. OK commits the quality, while Cancel or dismissal calls
   * revertVideoQuality, which the videoQuality subscription uses to restore the radio buttons.
   */
  private void promptVideoChange(int videoQuality) {
    Timber.d("prompt video quality change: %s", videoQuality);
    MikuDialogFragment videoChangeDialog = new MikuDialogFragment()
        .setTitle("Change Video Quality")
        .setMessage("Miku will be disconnected for less than a minute while new video settings are loading")
        .setPositiveButton("OK")
        .setNegativeButton("Cancel");
    addDisposable(videoChangeDialog.buttonClicked().subscribe(ok -> {
      if (ok) {
        viewModel.setVideoQuality(videoQuality);
      } else {
        viewModel.revertVideoQuality();
      }
    }));
    addDisposable(videoChangeDialog.dismissed().subscribe(dismiss -> {
      viewModel.revertVideoQuality();
    }));
    videoChangeDialog.show(getSupportFragmentManager(), "VideoChangeDialogFragment");
  }

  /**
   * Dialog with only an OK button; nothing is done with its result.
   */
  private void showDisabledWarning() {
    Timber.d("show disabled warning");
    new MikuDialogFragment()
        .setTitle("Unable to update setting")
        .setMessage("Please connect to the miku from the Monitor tab and try again.")
        .setPositiveButton("OK")
        .show(getSupportFragmentManager(), "DisabledWarningDialogFragment");
  }
}
