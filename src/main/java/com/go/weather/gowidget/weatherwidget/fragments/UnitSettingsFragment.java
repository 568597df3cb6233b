/*
 * A dialog for editing display units: temperature scale, 12- or 24-hour time, date format, wind
 * speed, pressure and precipitation. loadPreferences copies the stored values into package fields
 * and labels; it runs from onCreateView and again on each onResume. The toggles and the
 * MaterialDialog single-choice lists then change only those fields and labels. Nothing is written
 * until Done, when savePreferences stores each value, reloads WeatherFormatter and fires the
 * matching WeatherRegistry notifier before closing through the activity's back press. Cancelling a
 * list dialog leaves the pending value unchanged.
 */
package com.go.weather.gowidget.weatherwidget.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.utils.AppConstants;
import com.go.weather.gowidget.weatherwidget.utils.NotificationScheduler;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.models.Precipitation;
import com.go.weather.gowidget.weatherwidget.models.Pressure;
import com.go.weather.gowidget.weatherwidget.models.WindSpeed;
import com.go.weather.gowidget.weatherwidget.weather.WeatherRegistry;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UnitSettingsFragment extends DialogFragment implements OnClickListener {
    /**
     * Taken from the host activity in onCreate and used by initViews, loadPreferences and the unit
     * lists.
     */
    private Context context;
    private View rootView;

    /* Variables */
    boolean fahrenheit = false;
    boolean use12HourFormat = false;
    /**
     * An empty value or "SYSTEM_DATE_FORMAT" means the system date format; otherwise it holds one
     * entry of AppConstants.DATE_FORMATS.
     */
    String dateFormat = "";
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";

    /**
     * Label lists built on the first open of each unit dialog and then reused.
     */
    private List<String> windSpeedUnits;
    private List<String> precipitationUnits;
    private List<String> pressureUnits;

    /* Views */
    private TextView dateFormatText;
    private TextView distanceText;
    private TextView pressureText;
    private TextView precipitationText;

    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;

    /* Init */
    public static UnitSettingsFragment newInstance() {
        Bundle bundle = new Bundle();
        UnitSettingsFragment fragment = new UnitSettingsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate and before onCreateView, which needs it in initViews and
        // loadPreferences.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        initViews();
        // Must run after initViews because it writes into the toggles and labels found there.
        loadPreferences();
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    private void initViews() {
        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format);

        dateFormatText = (TextView) rootView.findViewById(R.id.tv_date_format);
        pressureText = (TextView) rootView.findViewById(R.id.tv_pressure_format);
        precipitationText = (TextView) rootView.findViewById(R.id.tv_precipitation_format);
        distanceText = (TextView) rootView.findViewById(R.id.tv_distance_format);

        TextView precipitationLabel = (TextView) rootView.findViewById(R.id.tv_precipitation);

        View distanceLayout = rootView.findViewById(R.id.rl_distance_format);
        View pressureLayout = rootView.findViewById(R.id.rl_pressure_format);
        View precipitationLayout = rootView.findViewById(R.id.rl_precipitation_format);
        View dateFormatLayout = rootView.findViewById(R.id.rl_date_format);
        View doneButton = rootView.findViewById(R.id.btn_done);

        dateFormatLayout.setOnClickListener(this);
        distanceLayout.setOnClickListener(this);
        pressureLayout.setOnClickListener(this);
        precipitationLayout.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // Toggle changes only update the pending fields; the stored settings change on Done.
        temperatureToggle.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            onTemperatureChecked(buttonView, isChecked);
        });

        timeFormatToggle.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            onTimeFormatChecked(buttonView, isChecked);
        });
        // Colons are removed from the label text, so a value like "Precipitation:" is shown as
        // "Precipitation".
        precipitationLabel.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":", ""));
    }

    private void onTemperatureChecked(CompoundButton buttonView, boolean isChecked) {
        fahrenheit = isChecked;
    }

    private void onTimeFormatChecked(CompoundButton buttonView, boolean isChecked) {
        use12HourFormat = isChecked;
    }

    private void loadPreferences() {
        // These two settings are stored as text; Boolean.parseBoolean yields true only for "true"
        // in any case, and false for null or anything else.
        use12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
        // Defaults are Kmh, mbar and mm when nothing is stored.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
        // setChecked fires the change listeners, which set the same values into the fields again.
        timeFormatToggle.setChecked(use12HourFormat);
        temperatureToggle.setChecked(fahrenheit);
        // For a chosen pattern the label shows today's date in that pattern instead of the pattern
        // itself.
        dateFormatText.setText(dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT") ? context.getString(R.string.lbl_system) : UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        // Enum valueOf requires the stored text to equal a constant name; any other text throws
        // IllegalArgumentException.
        distanceText.setText(WeatherFormatter.getUnitLabel(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureText.setText(WeatherFormatter.getUnitLabel(context, Pressure.valueOf(pressureUnit)));

        precipitationText.setText(WeatherFormatter.getUnitLabel(context, Precipitation.valueOf(precipitationUnit)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Copies the dialog window's current attributes, then makes the window full width, content
        // height and centred.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        // Stored values are read again here, so pending choices not yet saved are replaced by the
        // stored ones whenever the dialog resumes.
        loadPreferences();
    }

    private void savePreferences() {
        // Compares the pending temperature and time-format choices with the values
        // WeatherFormatter currently reports. The ongoing notification is refreshed only when one
        // of them differs and that notification is enabled.
        if (!String.valueOf(fahrenheit).equals(String.valueOf(WeatherFormatter.isFahrenheit(context))) || !String.valueOf(use12HourFormat).equals(String.valueOf(WeatherFormatter.is12HourFormat(context)))) {
            if (WeatherFormatter.isOngoingNotificationEnabled(context))
                NotificationScheduler.showOngoingNotification(getActivity());
        }
        // Each setting is written before its reload or notifier call, so listeners read the new
        // value.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheit), getActivity());
        WeatherFormatter.reloadSettings(getContext());
        WeatherRegistry.temperatureUnitNotifier.notifyChanged();

        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(use12HourFormat), getActivity());
        WeatherFormatter.reloadSettings(getContext());
        WeatherRegistry.lifecycleNotifier.notifyTimeFormatChanged();

        // May store an empty string if no date format was ever chosen, which loadPreferences
        // treats like the system format.
        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        WeatherRegistry.lifecycleNotifier.notifyDateFormatChanged();

        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        WeatherRegistry.windSpeedUnitNotifier.notifyChanged();

        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        WeatherRegistry.pressureUnitNotifier.notifyChanged();

        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        WeatherRegistry.precipitationUnitNotifier.notifyChanged();

        // Closes through the host activity's back handling rather than by dismissing the dialog
        // directly.
        getActivity().onBackPressed();
    }

    private String getSystemDateFormat() {
        // Reads the system date pattern; if it is null or empty, the locale's medium date format
        // is used instead. The result is today's date in that format, trimmed.
        String systemPattern = android.provider.Settings.System.getString(getContext().getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
        java.text.DateFormat formatter = TextUtils.isEmpty(systemPattern) ? DateFormat.getMediumDateFormat(getContext().getApplicationContext()) : new SimpleDateFormat(systemPattern);
        return formatter.format(System.currentTimeMillis()).trim();
    }

    private void showDateFormatDialog() {
        List<String> values = new ArrayList<>();
        // Index 0 is the system entry, so list index = DATE_FORMATS index + 1.
        values.add(getSystemDateFormat() + " (" + getContext().getString(R.string.lbl_system) + ")");
        for (int i = 0; i < AppConstants.DATE_FORMATS.length; i++) {
            values.add(UtilsLib.getDateTime(System.currentTimeMillis(), AppConstants.DATE_FORMATS[i]) + " (" + AppConstants.DATE_FORMATS[i] + ")");
        }
        // Stays 0, the system entry, when dateFormat is empty, "SYSTEM_DATE_FORMAT" or not in the
        // list. For example, a value equal to DATE_FORMATS[2] gives selectedItem 3.
        int selectedItem = 0;
        for (int i = 0; i < AppConstants.DATE_FORMATS.length; i++) {
            if (dateFormat.equals(AppConstants.DATE_FORMATS[i])) {
                selectedItem = i + 1;
            }
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_date_format)
                .items(values)
                .itemsCallbackSingleChoice(selectedItem, (dialog, itemView, which, text) -> {
                    onDateFormatSelected(dialog, itemView, which, text);
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private boolean onDateFormatSelected(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // Reverses the +1 shift from showDateFormatDialog: choice 3 maps to DATE_FORMATS[2], and
        // choice 0 stores the system marker.
        if (which == 0) {
            dateFormat = "SYSTEM_DATE_FORMAT";
            dateFormatText.setText(getContext().getString(R.string.lbl_system));
        } else {
            dateFormat = AppConstants.DATE_FORMATS[which - 1];
            dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        }
        return true;
    }

    private void showWindSpeedDialog() {
        // Built once and then reused for later openings of this dialog.
        if (windSpeedUnits == null) {
            windSpeedUnits = WindSpeed.getList(context);
        }

        // The preselection is the position of the stored unit in WindSpeed.values(), or 0 if none
        // matches. getList, values() and the fixed mapping in onWindSpeedSelected (Mph, Kmh, Ms,
        // Knot, Fts) must share one order for the shown choice and the stored unit to match.
        int selected = 0;
        for (int i = 0; i < WindSpeed.values().length; i++)
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString()))
                selected = i;

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedUnits)
                .itemsCallbackSingleChoice(selected, (dialog, itemView, which, text) -> {
                    onWindSpeedSelected(dialog, itemView, which, text);
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private boolean onWindSpeedSelected(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // Positions map to units by a fixed order; any index above 4 leaves the pending unit and
        // label unchanged.
        if (which == 0) {
            windSpeedUnit = WindSpeed.Mph.toString();
            distanceText.setText(WeatherFormatter.getUnitLabel(context, WindSpeed.Mph));
        } else if (which == 1) {
            windSpeedUnit = WindSpeed.Kmh.toString();
            distanceText.setText(WeatherFormatter.getUnitLabel(context, WindSpeed.Kmh));
        } else if (which == 2) {
            windSpeedUnit = WindSpeed.Ms.toString();
            distanceText.setText(WeatherFormatter.getUnitLabel(context, WindSpeed.Ms));
        } else if (which == 3) {
            windSpeedUnit = WindSpeed.Knot.toString();
            distanceText.setText(WeatherFormatter.getUnitLabel(context, WindSpeed.Knot));
        } else if (which == 4) {
            windSpeedUnit = WindSpeed.Fts.toString();
            distanceText.setText(WeatherFormatter.getUnitLabel(context, WindSpeed.Fts));
        }
        return true;
    }

    private void showPressureDialog() {
        if (pressureUnits == null) {
            pressureUnits = Pressure.getList(context);
        }

        // Same matching rule as the wind list: the preselected index is the stored unit's position
        // in Pressure.values(), and 0 if none matches.
        int selected = 0;
        for (int i = 0; i < Pressure.values().length; i++)
            if (pressureUnit.equals(Pressure.values()[i].toString()))
                selected = i;

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_unit)
                .items(pressureUnits)
                .itemsCallbackSingleChoice(selected, (dialog, itemView, which, text) -> {
                    onPressureSelected(dialog, itemView, which, text);
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private boolean onPressureSelected(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // Fixed order mmHg, inHg, hPa, mbar; any index above 3 changes nothing.
        if (which == 0) {
            pressureUnit = Pressure.mmHg.toString();
            pressureText.setText(WeatherFormatter.getUnitLabel(context, Pressure.mmHg));
        } else if (which == 1) {
            pressureUnit = Pressure.inHg.toString();
            pressureText.setText(WeatherFormatter.getUnitLabel(context, Pressure.inHg));
        } else if (which == 2) {
            pressureUnit = Pressure.hPa.toString();
            pressureText.setText(WeatherFormatter.getUnitLabel(context, Pressure.hPa));
        } else if (which == 3) {
            pressureUnit = Pressure.mbar.toString();
            pressureText.setText(WeatherFormatter.getUnitLabel(context, Pressure.mbar));
        }
        return true;
    }

    private void showPrecipitationDialog() {
        if (precipitationUnits == null) {
            precipitationUnits = Precipitation.getList(context);
        }

        // Preselects the stored unit's position in Precipitation.values(), and 0 if none matches.
        int selected = 0;
        for (int i = 0; i < Precipitation.values().length; i++)
            if (precipitationUnit.equals(Precipitation.values()[i].toString()))
                selected = i;

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_unit)
                .items(precipitationUnits)
                .itemsCallbackSingleChoice(selected, (dialog, itemView, which, text) -> {
                    onPrecipitationSelected(dialog, itemView, which, text);
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private boolean onPrecipitationSelected(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // Fixed order mm, in; any other index changes nothing.
        if (which == 0) {
            precipitationUnit = Precipitation.mm.toString();
            precipitationText.setText(WeatherFormatter.getUnitLabel(context, Precipitation.mm));
        } else if (which == 1) {
            precipitationUnit = Precipitation.in.toString();
            precipitationText.setText(WeatherFormatter.getUnitLabel(context, Precipitation.in));
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than these five ids are ignored.
        switch (v.getId()) {
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;
            case R.id.rl_pressure_format:
                showPressureDialog();
                break;
            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;
            case R.id.btn_done:
                // This is the only path that writes the pending choices to storage.
                savePreferences();
                break;
        }
    }
}
