/*
 * Hosts a preference screen that configures the app's Bluetooth auto-connect service and reacts to
 * each toggle as the user changes it. The activity only swaps in MyPreferenceFragment, which loads
 * the preference XML, hides entries the running API level cannot support, disables keys that have
 * not been bought, and attaches one shared change listener. That listener writes derived values
 * such as connection_speed into the default SharedPreferences, restarts AutomaticBluetoothService
 * when needed, and opens dialogs, system settings screens or activities for results. Those results
 * come back through onActivityResult, routed by request codes 32, 33 and 5.
 */
package com.quarador.automaticbluetoothenable;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.Set;

import net.xpece.android.support.preference.AppCompatPreferenceActivity;
import net.xpece.android.support.preference.PreferenceFragment;

/**
 * Settings host activity; all preference logic lives in the nested fragment, so this class holds
 * no state of its own.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends AppCompatPreferenceActivity
{
    /**
     * Each call, including a recreation after rotation, replaces the content view with a fresh
     * MyPreferenceFragment.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
    }

    /**
     * Shows a warning toast and opens the system usage-access screen only when the app-op check
     * fails; nothing is done once access is granted. FLAG_ACTIVITY_NEW_TASK lets this start from
     * any Context, not only an Activity.
     */
    public static void requestUsageStatsPermission(Context context) {
		if(!hasUsageStatsPermission(context)){
            Toasty.warning(context, context.getString(R.string.waze_usage), Toast.LENGTH_LONG, true).show();
		    // if app does not have usage stats permission then request user to grant access for this permission.
		    context.startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
    }

    /**
     * Reads the GET_USAGE_STATS app-op for this process's uid and package; only MODE_ALLOWED
     * counts as granted, so MODE_DEFAULT or MODE_IGNORED both return false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

	/**
	 * Preference fragment holding all settings behaviour; its listener, dialogs and result
	 * handling share the prefsy field.
	 */
	public static class MyPreferenceFragment extends PreferenceFragment  {
		/**
		 * Default SharedPreferences, assigned only in setupSimplePreferencesScreen after its
		 * layout check; it stays null if that method returns early.
		 */
		SharedPreferences prefsy;
		private final boolean ALWAYS_SIMPLE_PREFS = false;
		private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
		private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_notification);
			setupSimplePreferencesScreen();
			// Guards the case where setupSimplePreferencesScreen returned before prefsy was
			// assigned, as it does on extra-large tablets at Honeycomb or later.
			if(prefsy != null)
			{
				MainActivity.displayAd(prefsy);
				boolean LaunchedFeaturesScreen = prefsy.getBoolean("LaunchedFeaturesScreen", false);
			}
		}
 
		/**
		 * Binds the change listener to each listed key, removes preferences the API level cannot
		 * support, and disables unpurchased items. Every findPreference result is passed straight
		 * on, so each listed key must exist in pref_notification.
		 */
		private void setupSimplePreferencesScreen() {
			if (!isSimplePreferences(getActivity())) {
				return;
			}
 
			bindPreferenceSummaryToValue(findPreference("fast_connection"));
			bindPreferenceSummaryToValue(findPreference("super_fast_connection"));
			bindPreferenceSummaryToValue(findPreference("force_connection"));
			bindPreferenceSummaryToValue(findPreference("stable_connection"));
			bindPreferenceSummaryToValue(findPreference("baby_reminder"));
			bindPreferenceSummaryToValue(findPreference("weather_enable"));
			bindPreferenceSummaryToValue(findPreference("sound_enable"));
			bindPreferenceSummaryToValue(findPreference("hot_spot_enable"));
			bindPreferenceSummaryToValue(findPreference("flash_light"));
			bindPreferenceSummaryToValue(findPreference("last_driving_time"));
			bindPreferenceSummaryToValue(findPreference("any_sound_enable"));
			bindPreferenceSummaryToValue(findPreference("multiple_disconnection"));
			bindPreferenceSummaryToValue(findPreference("notification_reader"));
			bindPreferenceSummaryToValue(findPreference("wifi_on"));
			bindPreferenceSummaryToValue(findPreference("wifi_off"));
			bindPreferenceSummaryToValue(findPreference("keep_bluetooth_on"));
			bindPreferenceSummaryToValue(findPreference("turn_bluetooth_off_always"));
			bindPreferenceSummaryToValue(findPreference("launch_app"));
            bindPreferenceSummaryToValue(findPreference("high_sensitivity"));
			bindPreferenceSummaryToValue(findPreference("waze_enable"));

			// Assigned after the bindings but before any listener can fire, since listeners run
			// only on later user changes; every handler that edits prefsy depends on this
			// assignment.
			prefsy = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			// Below API 23 the flash_light entry is removed from the out_of_car category. Its
			// listener was already bound above, but a removed preference can no longer be changed.
			if(Build.VERSION.SDK_INT < 23)
			{
				PreferenceCategory category = (PreferenceCategory) findPreference(
						"out_of_car");
				Preference flash_light = findPreference("flash_light");
				category.removePreference(flash_light);
			}

			// Below API 19 the notification_reader entry is removed from second_category.
			if(Build.VERSION.SDK_INT < 19)
			{
				PreferenceCategory category = (PreferenceCategory) findPreference(
						"second_category");
				Preference notification_reader = findPreference("notification_reader");
				category.removePreference(notification_reader);
			}

			// Below API 17 both force_connection and stable_connection are removed from
			// second_category.
			if(Build.VERSION.SDK_INT < 17)
			{
				PreferenceCategory category = (PreferenceCategory) findPreference(
						"second_category");
				Preference force_connection = findPreference("force_connection");
				category.removePreference(force_connection);
				Preference stable_connection = findPreference("stable_connection");
				category.removePreference(stable_connection);
			}

	    	// A single buy_all_features flag overrides the per-item checks that follow.
	    	boolean all_items_enabled = prefsy.getBoolean("buy_all_features", false);
			
			if(!all_items_enabled)
			{
				// The bound is length-1, so with four product keys only indexes 0 to 2 are checked
				// here.
				for(int i = 0; i < MainActivity.product_key.length-1 ; i++)
				{
					boolean item_enabled = prefsy.getBoolean("buy_" + MainActivity.product_key[i], false);
					
					if(!item_enabled)
					{
						// Each key is looked up as a preference key; keys with no matching
						// preference are skipped by the null check.
						Preference PrefItem = (Preference) findPreference(MainActivity.product_key[i]);
						if(PrefItem != null)
							PrefItem.setEnabled(false);
					}
				}
			}
		}

		/**
		 * Masks screenLayout down to its size bits and compares against XLARGE, so only xlarge
		 * screens pass.
		 */
		private boolean isXLargeTablet(Context context) {
			return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
		}
		/**
		 * ALWAYS_SIMPLE_PREFS is false, so this is true on pre-Honeycomb devices or on any screen
		 * that is not xlarge.
		 */
		private boolean isSimplePreferences(Context context) {
			return ALWAYS_SIMPLE_PREFS
					|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
					|| !isXLargeTablet(context);
		}

		/**
		 * Builds a dialog for the given id; only id 1 is handled, and any other id returns null.
		 * Callers that call show() directly, as the force_connection branch does, must pass 1.
		 */
		public Dialog createNewDialog(int id)
		{
			Dialog dlg = null;
			final AlertDialog.Builder builder;
			
			 switch (id) 
		        {

		        case 1:
					final BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
					Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
					// Holds one row per bonded device name, or a single message row when nothing
					// is bonded.
					final ArrayAdapter<String> mPairedDevicesArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
				    // The ready flag records whether the rows are real device names, so the click
				    // handler never stores a message row as a device name.
				    final boolean ready;
					// If there are paired devices, add each one to the ArrayAdapter
					if (pairedDevices.size() > 0) 
					{
						// Bonded devices exist, so each name becomes a selectable row.
						ready = true;
					    for (BluetoothDevice device : pairedDevices)
					        mPairedDevicesArrayAdapter.add(device.getName());
					} 
					else 
					{
						// With no bonded devices the single row tells the user either that nothing
						// is paired or that Bluetooth must be turned on, depending on whether the
						// adapter is enabled.
						ready = false;
						if(mBtAdapter.isEnabled())
						{
							mPairedDevicesArrayAdapter.add(getString(R.string.no_paired_device));
						}
						else
						{
							mPairedDevicesArrayAdapter.add(getString(R.string.turn_on_bluetooth_dialog));
						}
					}


					builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getString(R.string.choose_device));
				 	builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
				 	{
				 	    @Override
				 	    public void onClick(DialogInterface dialog, int which)
				 	    {
				 	       dialog.dismiss();
				 	    }
				 	});

					// Selecting a row stores that row's name as device_name with a synchronous
					// commit, then calls disable() on the adapter. Clicking a message row does
					// nothing except close the dialog.
					final DialogInterface.OnClickListener l =  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							if(ready) {
								String strName = mPairedDevicesArrayAdapter.getItem(which);

								SharedPreferences.Editor Edit = prefsy.edit();
								Edit.putString("device_name", strName);
								Edit.commit();

								mBtAdapter.disable();
							}

					}};


					builder.setAdapter(mPairedDevicesArrayAdapter, l);
				    dlg = builder.create();
		            break;
		          }	
			return dlg;
		}
	    
		/**
		 * Splits the secure setting enabled_notification_listeners on ':' into flattened component
		 * names and returns true when any of them belongs to this package. An empty or null
		 * setting gives false.
		 */
		private boolean isNotificationServiceEnabled(){
	        String pkgName = getActivity().getPackageName();
	        final String flat = Settings.Secure.getString(getActivity().getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
	        if (!TextUtils.isEmpty(flat)) {
	            // For example, "pkgA/.Svc:pkgB/.Other" yields two names; entries that
	            // unflattenFromString cannot parse come back null and are skipped.
	            final String[] names = flat.split(":");
	            for (int i = 0; i < names.length; i++) {
	                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
	                if (cn != null) {
	                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
	                        return true;
	                    }
	                }
	            }
	        }
	        return false;
	    }
		
		/**
		 * One listener is shared by every bound preference and dispatches on the preference key.
		 * Returning true accepts the new value; the only false return is the force_connection
		 * case.
		 */
		private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				// For checkbox preferences the value is a Boolean, so the branches compare against
				// the strings "true" and "false".
				String stringValue = value.toString();
				String stringKey = preference.getKey();

				// Any change to waze_enable, on or off, asks for usage-access permission on API 24
				// and above.
				if(stringKey.equals("waze_enable"))
				{
					if(Build.VERSION.SDK_INT >= 24)
						requestUsageStatsPermission(getActivity());
				}
				else if(stringKey.equals("sound_enable") && stringValue.equals("true"))
				{
					show_sound_dialog(); 
				}
				else if(stringKey.equals("baby_reminder") && stringValue.equals("true"))
				{					
			        FragmentManager fm = getFragmentManager();
			        BabyDialog dialogFragment = new BabyDialog ();
			        dialogFragment.show(fm, "Sample Fragment");
			        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.baby);
			        AutomaticBluetoothService.play_sound(getActivity(), R.raw.baby, 0, mp);
				}
				else if(stringKey.equals("any_sound_enable") && stringValue.equals("true"))
				{					
			        FragmentManager fm = getFragmentManager();
			        SoundProblemsDialog dialogFragment = new SoundProblemsDialog ();
			        dialogFragment.show(fm, "Sound Fragment");
				}
				else if((stringKey.equals("weather_enable") || stringKey.equals("last_driving_time") || stringKey.equals("notification_reader")) && stringValue.equals("true"))
				{
					// A null resolve result means no activity answers the TTS install action, and
					// then nothing is launched. bindPreferenceSummaryToValue has already disabled
					// these keys in that case.
					if( isActivityCallable() != null)
					{
						try
						{
					        // Request code 32 marks the notification reader, which also needs
					        // listener access afterwards; 33 covers weather and last driving time.
					        // onActivityResult branches on these two values.
					        int request_code = 33;
					        
							if(stringKey.equals("notification_reader"))
								request_code = 32;
					        
							Intent checkIntent = new Intent();
							checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
							startActivityForResult (checkIntent, request_code);						
						}
						catch (ActivityNotFoundException e)
						{  
							  Toasty.warning(getActivity(), "Oops, looks like your device is not supporting this feature!", Toast.LENGTH_LONG, true).show();
						}  
					}
				}		
				else if((stringKey.equals("fast_connection") || stringKey.equals("super_fast_connection")) && stringValue.equals("false"))
				{
					// Turning one speed option off recomputes connection_speed from the other
					// option's stored value. For example, switching fast off while super_fast is
					// true keeps 0, and switching super_fast off while fast is true gives 30; with
					// neither on, the value is 60.
					SharedPreferences.Editor Edit = prefsy.edit();

					if(stringKey.equals("fast_connection"))
					{
						// The other key is read from prefsy, which still holds its saved value
						// because only the key being changed is pending.
						if(prefsy.getBoolean("super_fast_connection", false))
							Edit.putInt("connection_speed", 0);
						else
							Edit.putInt("connection_speed", 60);
					}
					else
					{
						if(prefsy.getBoolean("fast_connection", false))
							Edit.putInt("connection_speed", 30);
						else
							Edit.putInt("connection_speed", 60);
					}

					Edit.commit();
					restart_auto_service();
				}		
				else if(stringKey.equals("fast_connection") && stringValue.equals("true"))
				{	
					// super_fast takes precedence: turning fast on only writes 30 when super_fast
					// is off, leaving 0 in place otherwise.
					if(!prefsy.getBoolean("super_fast_connection", false))
					{
						SharedPreferences.Editor Edit = prefsy.edit();
						Edit.putInt("connection_speed", 30);
						Edit.commit();
						restart_auto_service();
					}				
				}
				else if(stringKey.equals("super_fast_connection") && stringValue.equals("true"))
				{
					// super_fast always forces connection_speed to 0 regardless of
					// fast_connection.
					SharedPreferences.Editor Edit = prefsy.edit();
					Edit.putInt("connection_speed", 0);
					Edit.commit();
					restart_auto_service();
				}
				else if(stringKey.equals("force_connection") && stringValue.equals("true"))
				{
					// Shows the device picker first. If the adapter is off, returning false
					// rejects the change so the checkbox stays unchecked, while the dialog still
					// shows its turn-on message.
					createNewDialog(1).show();
					BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
					
					if(!mBtAdapter.isEnabled()) {
						return false;
					}
				}
				else if(stringKey.equals("hot_spot_enable") && stringValue.equals("true"))
				{
					// The hot spot dialog appears only on API 26 and above; on lower levels the
					// value is accepted without any prompt.
					if( Build.VERSION.SDK_INT >= 26)
					{
						show_hot_spot_dialog();
					}
				}
				else if(stringKey.equals("launch_app") && stringValue.equals("true"))
				{
					Intent appinfo_intent = new Intent(getActivity(), AppInfoActivity.class);
					startActivity(appinfo_intent);
				}

				return true;
			}
			
		};
				 
		/**
		 * Attaches the shared listener. The three TTS-dependent keys are also marked "(Not
		 * supported)" and disabled when no activity resolves the TTS install action.
		 */
		private void bindPreferenceSummaryToValue(Preference preference) {
			preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
			
			if((preference.getKey().equals("weather_enable") || preference.getKey().equals("last_driving_time") || preference.getKey().equals("notification_reader")) && isActivityCallable() == null)
			{
				preference.setTitle(preference.getTitle() + " (Not supported)");
				preference.setEnabled(false);
			}
		}
		
		@Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	    {
	   		// Both TTS request codes share the voice-data check. Any result other than
	   		// CHECK_VOICE_DATA_PASS shows a toast and launches the TTS data installer.
	   		if(requestCode == 33 || requestCode == 32) 
			{	
				  if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) 
				  {
					  Toasty.warning(getActivity(), getString(R.string.choose_voice), Toast.LENGTH_LONG, true).show();
					  Intent installIntent = new Intent();
					  installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					  startActivity(installIntent);
				  }
				  
				  // For the notification reader, the listener settings screen opens only when this
				  // package is not yet listed as an enabled listener.
				  if(requestCode == 32)
				  {
					  if(!isNotificationServiceEnabled())
						  startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
				  }
			}			
		    else if (resultCode == Activity.RESULT_OK && requestCode == 5) 
		    {  
		        // Code 5 is the ringtone picker started from show_sound_dialog, and it is handled
		        // only when the result is RESULT_OK.
		        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		        
		        if (uri != null) 
		        {
		            Uri soundURI = Uri.parse(uri.toString());
			        MediaPlayer mp = new MediaPlayer();
			        
			        try {
			               // Setting the data source and preparing the player checks that the
			               // picked URI is playable before it is stored; any exception skips the
			               // save and shows the invalid-ringtone toast instead.
			               mp.setDataSource(getActivity(), soundURI);
			               mp.prepare();
			               mp.release(); 
			               
				    	   SharedPreferences.Editor edit = prefsy.edit(); 
	
						   edit.putString("sound_file", uri.toString()).commit();
			        }
			        catch(Exception e)
			        {
			        	mp.release();
			        	Toasty.warning(getActivity(), getString(R.string.invalid_ringtone), Toast.LENGTH_LONG, true).show();
			        	e.printStackTrace();
			        }
			    } 
		        else 
				    Toasty.warning(getActivity(), getString(R.string.invalid_ringtone), Toast.LENGTH_LONG, true).show();
		    } 
	    }

		/**
		 * Offers a choice of sound: the default stores an android.resource URI to the bundled raw
		 * sound and plays it at once, while choose opens the system ringtone picker.
		 */
		private void show_sound_dialog()
		{			
			android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.PromoteDialogStyle)
			.setMessage(R.string.sound_dialog)
		    .setPositiveButton(getString(R.string.use_default), new DialogInterface.OnClickListener() 
		            {
		        public void onClick(DialogInterface dialog, int whichButton) 
		        {     
		        	Uri url = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.quarador);
		        	SharedPreferences.Editor edit = prefsy.edit(); 

					edit.putString("sound_file", url.toString()).commit();
		        	
		            MediaPlayer mp = MediaPlayer.create(getActivity(), url);
		            AutomaticBluetoothService.play_sound(getActivity(), R.raw.quarador, 0, mp);
		            dialog.dismiss();
		        }
		     })
		    .setNeutralButton(getString(R.string.choose), new DialogInterface.OnClickListener() 
		            {
		        public void onClick(DialogInterface dialog, int whichButton) 
		        {        
				   Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				   intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				   intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_ringtone));
				   // A null existing URI opens the picker with no item preselected.
				   intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				   // Request code 5 routes the picked ringtone to the RESULT_OK branch of
				   // onActivityResult.
				   startActivityForResult(intent, 5);
		            dialog.dismiss();
		        }
		     }).create();
			
			alertDialog.show(); 
		}

		/**
		 * Restarts AutomaticBluetoothService by stopping and then starting it, so new
		 * connection_speed values take effect. This happens only when stop_it is stored as false;
		 * a missing key defaults to true and does nothing.
		 */
		private void restart_auto_service()
		{
			boolean stop_it = prefsy.getBoolean("stop_it", true);

			if(!stop_it)
			{
				Intent BluetoothIntent = new Intent(getActivity(), AutomaticBluetoothService.class);
				getActivity().stopService(BluetoothIntent);
				getActivity().startService(BluetoothIntent);
			}
		}

		/**
		 * Explains the hot spot option; the positive button opens a chooser for a mail-to intent,
		 * and the neutral button only dismisses.
		 */
		private void show_hot_spot_dialog()
		{			
			android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.PromoteDialogStyle)
			.setMessage(R.string.hot_spot_dialog)
		    .setPositiveButton(getString(R.string.contact), new DialogInterface.OnClickListener() 
		            {
		        public void onClick(DialogInterface dialog, int whichButton) 
		        {     
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					emailIntent.setData(Uri.parse("mailto: support@app.example"));
					startActivity(Intent.createChooser(emailIntent,
							"Bluetooth Auto Car Connection - Hot Spot Feature"));
					dialog.dismiss();
		         }
		     })
		    .setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
		            {
		        public void onClick(DialogInterface dialog, int whichButton) 
		        {        
		            dialog.dismiss();
		        }
		     }).create();
			
			alertDialog.show();
		}
		/**
		 * Returns the activity that handles the TTS install action, or null when none does;
		 * callers use it as an availability check.
		 */
		private ResolveInfo isActivityCallable()
		{
		  PackageManager pm = getActivity().getPackageManager();
		  Intent installIntent = new Intent();
		  installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		  return pm.resolveActivity(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
		}

		/**
		 * Inner, non-static fragment that binds the same keys as the simple screen except
		 * waze_enable. Unlike setupSimplePreferencesScreen, it does no API-level removal and no
		 * purchase check.
		 */
		@SuppressLint("ValidFragment")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public class NotificationPreferenceFragment extends PreferenceFragment {
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				addPreferencesFromResource(R.xml.pref_notification);

				// These calls use the enclosing fragment's bindPreferenceSummaryToValue, while
				// findPreference runs on this fragment.
				bindPreferenceSummaryToValue(findPreference("fast_connection"));
				bindPreferenceSummaryToValue(findPreference("super_fast_connection"));
				bindPreferenceSummaryToValue(findPreference("force_connection"));
				bindPreferenceSummaryToValue(findPreference("stable_connection"));
				bindPreferenceSummaryToValue(findPreference("baby_reminder"));
				bindPreferenceSummaryToValue(findPreference("weather_enable"));
				bindPreferenceSummaryToValue(findPreference("sound_enable"));
				bindPreferenceSummaryToValue(findPreference("hot_spot_enable"));
				bindPreferenceSummaryToValue(findPreference("flash_light"));
				bindPreferenceSummaryToValue(findPreference("last_driving_time"));
				bindPreferenceSummaryToValue(findPreference("any_sound_enable"));
				bindPreferenceSummaryToValue(findPreference("multiple_disconnection"));
				bindPreferenceSummaryToValue(findPreference("notification_reader"));
				bindPreferenceSummaryToValue(findPreference("wifi_on"));
				bindPreferenceSummaryToValue(findPreference("wifi_off"));
				bindPreferenceSummaryToValue(findPreference("keep_bluetooth_on"));
				bindPreferenceSummaryToValue(findPreference("turn_bluetooth_off_always"));
				bindPreferenceSummaryToValue(findPreference("launch_app"));
				bindPreferenceSummaryToValue(findPreference("high_sensitivity"));
			}
		}
	}
}
