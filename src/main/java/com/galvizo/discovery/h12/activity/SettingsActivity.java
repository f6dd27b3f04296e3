/*
 * Shows the app's preference screen with a toolbar, a reminder toggle and time, a language list,
 * and share and contact entries. onCreate loads the preference XML and seeds hour and minute from
 * the saved reminder text. It then attaches the change listeners. The time picker reports back
 * through onTimeSet, which stores the formatted time, reschedules the reminder and logs analytics.
 * Turning the reminder off cancels the alarm and disables the boot receiver, and a language change
 * can recreate the activity.
 */
package com.galvizo.discovery.h12.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.galvizo.discovery.h12.receiver.BootReceiver;
import com.galvizo.discovery.h12.receiver.ReminderReceiver;
import com.galvizo.discovery.scorpio.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import preferences.AdDisplayCounter;

import utils.AppSettingsUtil;
import utils.NotificationScheduler;

import message.MessagePresenter;

/**
 * The activity is its own TimePickerDialog listener, so both the reminder toggle and the time
 * entry end in onTimeSet.
 */
public class SettingsActivity
		extends PreferenceActivity
		implements TimePickerDialog.OnTimeSetListener
{
	/**
	 * Set to this activity in onCreate; the listeners and changeLanguage use it as their Context.
	 */
	private Context context;
	/**
	 * Reminder hour in 0-23 form, seeded in onCreate from the saved time and used as the picker's
	 * starting value.
	 */
	private int hour;
	private int minute;
	
	private Preference reminderTimePref;
	private Preference sharePref;
	private Preference contactPref;
	
	/**
	 * Loaded in onCreate; onTimeSet writes the chosen time text to it.
	 */
	private AdDisplayCounter settings;
	
	/**
	 * Static, so all instances share it; each onCreate reassigns it before any listener logs
	 * through it.
	 */
	private static FirebaseAnalytics analytics;
	
	/**
	 * Builds a Calendar for the hour and minute through NotificationScheduler, then formats it in
	 * the device's clock style.
	 */
	private static String formatTime(Context context, int hour, int minute) {
		return formatCalendar(context, NotificationScheduler.buildCalendar(hour, minute));
	}
	
	private static String formatCalendar(Context context, Calendar cal) {
		// For 14:05 this gives 14:05 on a 24-hour device and 2:05 PM otherwise; a null Calendar
		// yields an empty string.
		String format = (is24HourFormat(context)) ? "kk:mm" : "h:mm aa";
		return (cal == null) ? "" : (String) DateFormat.format(format, cal);
	}
	
	private static boolean is24HourFormat(Context context) {
		return DateFormat.is24HourFormat(context);
	}
	
	/**
	 * Acts only when the language code differs from the current configuration's: with en active,
	 * choosing fr applies fr, saves it, recreates the activity and shows a restart toast, while
	 * choosing en again does nothing.
	 */
	private void changeLanguage(String selectedLanguage)
	{
		// Si la language selctionnée est différente on redémarre l'appli pour la prendre en compte
		
		Locale selectedLocale = new Locale(selectedLanguage);
		
		Configuration config = context.getResources().getConfiguration();
		
		if (!config.locale.getLanguage().equals(selectedLocale.getLanguage()))
		{
			// Sets the new locale both as the JVM default and on the base context's resources
			// before the activity is recreated.
			Locale.setDefault(selectedLocale);
			config.locale = selectedLocale;
			
			this.getBaseContext().getResources().updateConfiguration(
					config,
					this.getResources().getDisplayMetrics()
			);
			
			AppSettingsUtil.saveLanguage(context, selectedLanguage);
			
			this.recreate();
			Toast.makeText(this.context, this.context.getString(R.string.notification_restart_app), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The dialog supplies a 24-hour value; the formatted text becomes both the summary and the
	 * stored hour, and the reminder is rescheduled for that time.
	 */
	public void onTimeSet(TimePicker view, int hour, int minute)
	{
		this.hour = hour;
		this.minute = minute;
		
		final String time = formatTime(this, this.hour, this.minute);
		
		this.reminderTimePref.setSummary(time);
		
		this.settings.setSelectedHour(time);
		
		NotificationScheduler.scheduleReminder(
				context,
				this.hour,
				this.minute);
		
		// Two events are logged: a btn_click tagged with screen and action, and settings_hour
		// carrying the formatted time text.
		Bundle prefChangeEventTime = new Bundle();
		prefChangeEventTime.putString(
				"app_screen",
				"settings"
		);
		prefChangeEventTime.putString(
				"app_action",
				"change_time"
		);
		this.analytics.logEvent("btn_click", prefChangeEventTime);
		
		Bundle prefParam = new Bundle();
		prefParam.putString("hour", time);
		this.analytics.logEvent("settings_hour", prefParam);
	}
	
	/**
	 * Opens at the current hour and minute, in 24-hour mode when the device uses it.
	 */
	private void showTimePicker() {
		new TimePickerDialog(
				SettingsActivity.this,
				SettingsActivity.this,
				this.hour,
				this.minute,
				DateFormat.is24HourFormat(this)).show();
	}
	
	@SuppressWarnings("deprecated")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must run before the findPreference calls below, or they would find nothing.
		addPreferencesFromResource(R.xml.settings);
		
		// Insert the toolbar above the preference list
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list)
				.getParent().getParent()
				.getParent();
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View bar = inflater.inflate(R.layout.settings_toolbar, root, false);
		// The root must be a LinearLayout three levels above the list, or the cast above throws;
		// index 0 puts the toolbar above the list.
		root.addView(bar, 0);
		
		Toolbar toolbar = (Toolbar) bar;
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		this.context = this;
		
		MessagePresenter.init(this);
		
		this.settings = AdDisplayCounter.getInstance(this);
		this.settings.load(this);
		
		this.analytics = FirebaseAnalytics.getInstance(this);
		
		this.reminderTimePref = findPreference("settings_reminders_time");
		
		String savedTime = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(
						"selected_hour",
						"10:00 AM");
		
		// Text shorter than six characters is parsed as hh:mm, longer text with an AM/PM marker;
		// the default 10:00 AM gives hour 10, minute 0.
		String format = (savedTime.length() < 6) ? "hh:mm" : "hh:mm a";
		
		this.reminderTimePref.setSummary(savedTime);
		
		// If parsing fails, date stays null, formatting it throws, and the catches fall back to 10
		// and 0.
		Date date = null;
		try
		{
			date = new SimpleDateFormat(format,
					Locale.ENGLISH).parse(savedTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		try {
			// H yields the 0-23 hour, so 02:30 PM read with hh:mm a gives 14.
			this.hour = Integer.parseInt(new SimpleDateFormat("H").format(date));
		} catch (Exception e) {
			this.hour = 10;
		}
		try {
			this.minute = Integer.parseInt(new SimpleDateFormat("mm").format(date));
		} catch (Exception e) {
			this.minute = 0;
		}
		
		((CheckBoxPreference) findPreference("settings_reminders"))
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			// Returning true accepts the new checkbox value. Turning it on opens the picker, whose
			// onTimeSet schedules the reminder; turning it off cancels the alarm.
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				Bundle event = new Bundle();
				
				String logActionMessage = "";
				if (newValue.toString().equals("true")) {
					SettingsActivity.this.showTimePicker();
					
					event.putString(
							"app_screen",
							"settings"
					);
					
					logActionMessage = "reminder_on";
				} else {
					// Cancels any alarm set with a matching broadcast PendingIntent for
					// ReminderReceiver with request code 0.
					Intent alarmIntent = new Intent(SettingsActivity.this.context, ReminderReceiver.class);
					
					PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(SettingsActivity.this.context, 0, alarmIntent, 0);
					
					AlarmManager alarmManager = (AlarmManager)SettingsActivity.this.getSystemService(Context.ALARM_SERVICE);
					alarmManager.cancel(alarmPendingIntent);
					
					ComponentName receiver = new ComponentName(SettingsActivity.this.context, BootReceiver.class);
					// BootReceiver is turned off without stopping the app.
					SettingsActivity.this.context.getPackageManager().setComponentEnabledSetting(receiver,
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
					
					event.putString(
							"app_screen",
							"settings"
					);
					
					logActionMessage = "reminder_off";
				}
				
				// Both branches share one btn_click event; only app_action differs.
				event.putString(
						"app_action",
						logActionMessage
				);
				
				SettingsActivity.this.analytics.logEvent("btn_click", event);
				
				return true;
			}
		});
		
		ListPreference languagePref = (ListPreference)findPreference("settings_langage");
		
		// With no value on the list yet, it is seeded from the settings_langage shared preference,
		// falling back to en.
		if (languagePref.getValue() == null) {
			languagePref.setValue(
					PreferenceManager.getDefaultSharedPreferences(this)
					.getString("settings_langage", "en"));
		}
		
		languagePref.setSummary(AppSettingsUtil.getLanguageName(this.context));
		
		languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Logging and returning true still happen after changeLanguage, even when it
				// recreates the activity.
				SettingsActivity.this.changeLanguage(newValue.toString());
				
				Bundle event = new Bundle();
				event.putString(
						"app_screen",
						"settings"
				);
				event.putString(
						"app_action",
						"change_lang"
				);
				
				SettingsActivity.this.analytics.logEvent("btn_click", event);
				
				return true;
			}
		});
		
		this.sharePref = findPreference("settings_share");
		this.contactPref = findPreference("settings_contact");
		
		getListView().setCacheColorHint(Color.TRANSPARENT);
	}
	
	/**
	 * An IllegalStateException from onBackPressed is recorded to Crashlytics, and the home item
	 * still counts as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home) {
			try {
				onBackPressed();
			} catch (IllegalStateException e) {
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				crashlytics.log("IllegalStateException when clicking on Home button on Settings Page");
				crashlytics.recordException(e);
				
				return true;
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The clicked preference is matched by identity against the fields set in onCreate, and every
	 * click is also passed to the superclass.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if (preference == this.reminderTimePref) {
			showTimePicker();
		}
		else if (preference == this.sharePref) {
			// A plain-text message built from the subject, content and short store link strings is
			// offered through a chooser.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject));
			
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_content) + " " + getString(R.string.play_url_short));
			intent.setType("text/plain");
			startActivity(Intent.createChooser(intent, getString(R.string.title_window_share_app)));
			
			Bundle event = new Bundle();
			event.putString(
					"app_screen",
					"settings"
			);
			event.putString(
					"app_action",
					"share_app"
			);
			
			this.analytics.logEvent("btn_click", event);
		} else if (preference == this.contactPref) {
			// AppSettingsUtil handles the contact action; here only the contact_us event is
			// logged.
			AppSettingsUtil.openContact(this.context);
			
			Bundle contactEvent = new Bundle();
			contactEvent.putString(
					"app_screen",
					"settings"
			);
			contactEvent.putString(
					"app_action",
					"contact_us"
			);
			
			this.analytics.logEvent("btn_click", contactEvent);
		}
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
