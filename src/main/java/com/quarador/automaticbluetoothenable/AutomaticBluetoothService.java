/*
 * Runs as a sticky foreground service that switches Bluetooth on when activity recognition reports
 * driving, and may switch it off again when the car's Bluetooth link drops. Along the way it logs
 * drive times and triggers optional sounds, speech, torch, hotspot and Wi-Fi actions. Activity
 * results from activity_subs, String events from EventBus, and Bluetooth broadcasts in mReceiver
 * are the entry points; they coordinate through shared preferences such as repeat,
 * enable_bt_inapp, devices_connected and the driving timestamps. A car detection calls enableBT,
 * an ACL connect records the start time and runs the arrival actions, and an ACL disconnect of the
 * learned car device leads through force_connection or straight to out_of_car, which records the
 * drive and calls disableBT. Drive and outside-car durations are kept per weekday in two
 * serialized map files.
 */
package com.quarador.automaticbluetoothenable;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.charmas.android.reactivelocation2.ReactiveLocationProvider;

/**
 * Serves as its own TextToSpeech init listener and audio-focus listener; onCreate registers both
 * with this instance.
 */
public class AutomaticBluetoothService extends Service implements TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {
    protected static final String TAG = "BluetoothService";
    /**
     * Created in onCreate and recreated by force_connection if null; it is registered before
     * connection attempts and unregistered by disableBT.
     */
    private BluetoothProfileProxy mBluetoothProfileProxy;
    private ReactiveLocationProvider locationProvider;
    /**
     * activitySubscription is replaced on each restart of activity recognition;
     * locationSubscription holds the last-location request for the weather readout and is disposed
     * after the forecast is spoken or in onDestroy.
     */
    private Disposable activitySubscription, locationSubscription;
    /**
     * scheduleTaskExecutor is reused for several one-shot delays (the 35-second Bluetooth reset,
     * connection retries, the torch timer, the sound-routing delay), so any shutdownNow on it
     * cancels whatever task was stored there last; scheduleTaskExecutor2 holds the three-minute
     * improve_speed reset.
     */
    ScheduledExecutorService scheduleTaskExecutor, scheduleTaskExecutor2;
    /**
     * Name of the most recent detected activity from getNameFromType; mReceiver checks it for
     * "car" before learning the car's device name, and onEvent sets it to "car" directly.
     */
    String new_activity = "";
    private static final int REQUEST_CHECK_SETTINGS = 0;
    /**
     * Connection attempts made by the retry task in force_connection; reset to 0 each time that
     * method starts a new task.
     */
    int count;
    private TalkBroadcastReceiver talkBroadcastReceiver;
    /**
     * Initialized asynchronously; onInit sets its language once the engine reports success.
     */
    TextToSpeech repeatTTS;
    SharedPreferences prefsy;
    wifiHotSpots hotSpots;
    private String mCameraId;
    private CameraManager mCameraManager;
    private List<String> weeks = new ArrayList<>();
    /**
     * Used both as the foreground notification id and as the id of the left-the-car notification,
     * so posting the latter replaces the text of the former.
     */
    static int LEFT_THE_CAR = 777;
    /**
     * Notification id for the one-time message posted after the first recorded drive; that
     * notification is dismissed when tapped.
     */
    static int GRAPHS_READY = 555;

    AudioManager audioM = null;

    String summary = "";
    double latitude = 37.8267; //default location, replaced by the last known location
    double longitude = -122.4233;

    String apiKey = "YOUR_OPENWEATHERMAP_API_KEY";
    /**
     * get_last_known_location appends "&lon=" and "&lat=" with the current coordinates to form
     * each request.
     */
    String forecastURL = "http://api.openweathermap.org/data/2.5/weather?&appid=" + apiKey;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        start_forground();
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again and re-posts the foreground notification.
        return START_STICKY;
    }

    /**
     * Sets up every listener and subscription that onDestroy tears down; the receivers registered
     * here must stay paired with the unregisterReceiver calls there, because unregistering a
     * receiver that was never registered throws.
     */
    @Override
    public void onCreate() {
        // Loaded first because activity_subs and the checks below read preferences.
        prefsy = PreferenceManager.getDefaultSharedPreferences(this);
        EventBus.getDefault().register(this);

        MainActivity.start_activity_transition(this);

        locationProvider = new ReactiveLocationProvider(this);
        audioM = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        hotSpots = new wifiHotSpots(AutomaticBluetoothService.this);
        mBluetoothProfileProxy = new BluetoothProfileProxy(AutomaticBluetoothService.this);
        // The preference holds the detection interval in seconds, 60 when unset.
        activity_subs(prefsy.getInt("connection_speed", 60));

        //BT notifications
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // One receiver handles connect, disconnect and adapter state changes and dispatches on the
        // intent action.
        registerReceiver(mReceiver, filter);
        registerReceiver(mReceiver, filter1);
        registerReceiver(mReceiver, filter2);

        //repeat notification and talk to me receiver
        talkBroadcastReceiver = new TalkBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quarador.automaticbluetoothenable.notificationlistenerexample");
        registerReceiver(talkBroadcastReceiver, intentFilter);
        //Init the Text-To-Speech engine
        repeatTTS = new TextToSpeech(this, this);

        // CameraManager.setTorchMode needs API 23, so the camera is looked up only there; on older
        // versions mCameraId stays null and the torch methods skip the call.
        if (Build.VERSION.SDK_INT >= 23) {
            mCameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
            try {
                // An empty camera list throws here and is logged, leaving mCameraId null.
                mCameraId = mCameraManager.getCameraIdList()[0];
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

        // While no car device has been learned, Bluetooth is switched off at start unless the user
        // asked to keep it on; once a name is stored this step is skipped.
        String device_name = prefsy.getString("device_name", "");
        if (device_name.equals("")) {
            boolean keep_bluetooth_on = prefsy.getBoolean("keep_bluetooth_on", false);
            if (!keep_bluetooth_on) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                mBluetoothAdapter.disable();
            }
        }

        // The count of connected devices starts at zero on each service creation; the ACL receiver
        // increments and decrements it from there.
        SharedPreferences.Editor Edit = prefsy.edit();
        Edit.putInt("devices_connected", 0);
        Edit.commit();

        // Makes sure both graph files exist; an empty file reads back as null in read_from_file,
        // which save_drive_diff treats as a new map.
        CreateFiles();
        // Holding music focus lets onAudioFocusChange hear when another app takes or returns
        // focus.
        audioM.requestAudioFocus(AutomaticBluetoothService.this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

    }

    /**
     * Subscribes to activity recognition at the given interval in seconds and drives the car and
     * walking state machine. The repeat preference gates the trigger: true means the next
     * confident car result may enable Bluetooth, false means it already fired. An interval of 0 is
     * the fast mode entered after a confident walking result.
     */
    public void activity_subs(final int connection_speed) {
        // The interval is converted from seconds to milliseconds; 60 becomes 60000.
        activitySubscription = locationProvider
                .getDetectedActivity(connection_speed * 1000)
                .subscribe(new Consumer<ActivityRecognitionResult>() {
                    @Override
                    public void accept(ActivityRecognitionResult detectedActivity) throws Exception {
                        // Only the most probable activity is considered; the branches below check
                        // its confidence against 55.
                        new_activity = getNameFromType(detectedActivity.getMostProbableActivity().getType());
                        boolean repeat = prefsy.getBoolean("repeat", true);
                        // Walking above 55 while in normal mode switches to interval 0 and sets
                        // improve_speed for three minutes; at interval 0 this branch is skipped,
                        // so fast mode is not restarted on every walking result.
                        if (new_activity.equals("walking") && detectedActivity.getMostProbableActivity().getConfidence() > 55 && connection_speed != 0) {
                            //User might of exited the car restart the activities faster
                            SharedPreferences.Editor Edit = prefsy.edit();
                            Edit.putBoolean("improve_speed", true);
                            Edit.commit();
                            restart_activity_subs(0, true);
                        } else if (new_activity.equals("car") && detectedActivity.getMostProbableActivity().getConfidence() > 55 && repeat) {
                            // A confident car result with repeat still true clears repeat before
                            // enabling Bluetooth, so further car results during the same trip do
                            // nothing.
                            SharedPreferences.Editor Edit = prefsy.edit();
                            Edit.putBoolean("repeat", false);
                            Edit.commit();
                            //Turn on BT
                            enableBT("OLD");
                        } else if (!new_activity.equals("car") && !repeat) {
                            // Any non-car result after a trigger re-arms repeat for the next trip.
                            SharedPreferences.Editor Edit = prefsy.edit();
                            Edit.putBoolean("repeat", true);
                            Edit.commit();
                            // The return to the stored interval happens only here, so it needs a
                            // non-walking, non-car result after a car trigger and an expired
                            // improve_speed; e.g. at interval 0 with 60 stored, a "still" result
                            // after the three-minute reset restarts at 60 seconds.
                            if (!new_activity.equals("walking") && connection_speed != prefsy.getInt("connection_speed", 60)) {
                                //Restart the connection speed if it was changed but improve_speed is off
                                boolean improve_speed = prefsy.getBoolean("improve_speed", false);
                                if (!improve_speed) {
                                    restart_activity_subs(prefsy.getInt("connection_speed", 60), false);
                                }
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Crashlytics.logException(throwable);
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Disposes the current activity subscription before starting a new one, so only one stream
     * delivers results; when improve_speed is true it also schedules the reset of that preference.
     */
    private void restart_activity_subs(final int detection_speed, final boolean improve_speed) {
        destroy_activity_subs();
        activity_subs(detection_speed);
        if (improve_speed) {
            //After 3 minutes restore the improve_speed to false
            final ScheduledExecutorService improveSpeedExecutor = Executors.newScheduledThreadPool(1);
            // The task is scheduled at a fixed rate but shuts down its own executor on its first
            // run, so it acts as a single three-minute delay.
            scheduleTaskExecutor2 = improveSpeedExecutor;
            // This schedule a runnable task every 3 minutes
            improveSpeedExecutor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    SharedPreferences.Editor Edit = prefsy.edit();
                    Edit.putBoolean("improve_speed", false);
                    Edit.commit();
                    improveSpeedExecutor.shutdownNow();
                }
            }, 3, 3, TimeUnit.MINUTES);
        }
    }

    /**
     * Does nothing below API 23; any camera error, including a null camera id, is logged instead
     * of thrown.
     */
    public void turnOnFlashLight() {
        try {
            if (Build.VERSION.SDK_INT >= 23)
                mCameraManager.setTorchMode(mCameraId, true);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void turnOffFlashLight() {
        try {
            if (Build.VERSION.SDK_INT >= 23)
                mCameraManager.setTorchMode(mCameraId, false);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Posts a notification whose text is id and whose notification id is ind; passing LEFT_THE_CAR
     * or GRAPHS_READY also selects the priority and auto-cancel settings below.
     */
    public void SendNotification(String id, int ind) {

        Intent notificationIntent = new Intent(this, MainActivity.class);


        // Builds a back stack from MainActivity's declared parent, so tapping the notification
        // opens MainActivity with normal Up navigation.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT means these notifications share one
        // PendingIntent, updated in place.
        PendingIntent notificationPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // Kept at minimum priority because it shares its id with the foreground notification.
        if (ind == LEFT_THE_CAR) {
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }

        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Bluetooth Auto Car")
                .setContentText(id)
                .setContentIntent(notificationPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Only the graphs message disappears when tapped.
        if (ind == GRAPHS_READY) {
            builder.setAutoCancel(true);
        }
        // Notifying with an id already in use replaces that notification instead of adding
        // another.
        mNotificationManager.notify(ind, builder.build());
    }

    /**
     * Posts the persistent foreground notification; it shows the ready text until a leave time has
     * been stored, then the last left-the-car time.
     */
    private void start_forground() {
        Intent notificationIntent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        PendingIntent notificationPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);

        // human_end_driving_time is written by out_of_car as HH:mm; empty means no drive has been
        // recorded yet.
        if (prefsy.getString("human_end_driving_time", "").equals("")) {
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Bluetooth Auto Car")
                    .setContentText(getString(R.string.ready))
                    .setContentIntent(notificationPendingIntent);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Bluetooth Auto Car")
                    .setContentText(getString(R.string.left_the_car_notification) + " " +
                            prefsy.getString("human_end_driving_time", ""))
                    .setContentIntent(notificationPendingIntent);
        }

        // Making the service foreground with this notification keeps it running while the
        // notification is shown.
        startForeground(LEFT_THE_CAR, builder.build());
    }

    /**
     * Converts a DetectedActivity type code into the strings compared elsewhere; only "car" and
     * "walking" change behavior, and any unlisted type becomes "unknown".
     */
    private String getNameFromType(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "car";
            case DetectedActivity.ON_BICYCLE:
                return "bicycle";
            case DetectedActivity.ON_FOOT:
                return "foot";
            case DetectedActivity.RUNNING:
                return "running";
            case DetectedActivity.WALKING:
                return "walking";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.TILTING:
                return "tilting";
            default:
                return "unknown";
        }
    }

    /**
     * Records that the app turned Bluetooth on, then enables the adapter if it is off. If nothing
     * cancels it within 35 seconds, the timer turns Bluetooth back off; mReceiver on connect and
     * force_connection cancel it by shutting down scheduleTaskExecutor. The flag is set even when
     * the adapter was already on.
     */
    public void enableBT(String debug) {

        SharedPreferences.Editor Edit = prefsy.edit();
        Edit.putBoolean("enable_bt_inapp", true);
        Edit.commit();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            // enable() starts the adapter asynchronously; mReceiver sees the STATE_ON broadcast
            // that follows.
            mBluetoothAdapter.enable();

            //In case BT doesn't connected from the car
            scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
            // This schedule a runnable task every 35 seconds
            scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                // Clears repeat so the next non-car result re-arms the trigger, switches Bluetooth
                // off, then shuts down scheduleTaskExecutor so the fixed-rate task does not run
                // again.
                public void run() {
                    //Reset the state if 35 sec are passed
                    SharedPreferences.Editor Edit = prefsy.edit();
                    Edit.putBoolean("repeat", false);
                    Edit.commit();
                    disableBT();
                    scheduleTaskExecutor.shutdownNow();
                }
            }, 35, 35, TimeUnit.SECONDS);

        }
    }

    /**
     * Clears the in-app flag and, only when the adapter is on, applies the user's off rules and
     * undoes the arrival actions: audio routing, the profile proxy, hotspot and Wi-Fi.
     */
    public void disableBT() {
        SharedPreferences.Editor Edit = prefsy.edit();
        Edit.putBoolean("enable_bt_inapp", false);
        Edit.commit();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {

            boolean keep_bluetooth_on = prefsy.getBoolean("keep_bluetooth_on", false);
            boolean multiple_disconnection = prefsy.getBoolean("multiple_disconnection", false);
            // In multiple-device mode the adapter stays on while devices_connected is above zero,
            // e.g. with one other device still counted; keep_bluetooth_on keeps it on in both
            // modes.
            if(multiple_disconnection) {
                int devices_connected = prefsy.getInt("devices_connected", 0);
                if (devices_connected == 0 && !keep_bluetooth_on) {
                    mBluetoothAdapter.disable();
                }
            }else if (!keep_bluetooth_on) {
                mBluetoothAdapter.disable();
            }

            //Try disconnecting the profile proxy which is causing the phone calls to route thru BT
            if (mBluetoothProfileProxy != null && mBluetoothProfileProxy.isRegistered()) {
                // The proxy is unregistered even when the adapter was left on; any error is only
                // printed.
                try {
                    mBluetoothProfileProxy.unregister();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            // Both options restore normal mode and speakerphone through turn_off; with
            // route_any_sound off, routing is handled per focus change in onAudioFocusChange
            // instead.
            boolean waze_enable = prefsy.getBoolean("waze_enable", false);
            if (waze_enable) {
                turn_off();
            } else {
                //No waze? then route all annonying sounds thru BT when the option is turned on
                boolean any_sound_enable = prefsy.getBoolean("any_sound_enable", false);
                if (any_sound_enable) {
                    boolean route_any_sound = prefsy.getBoolean("route_any_sound", true);
                    if (route_any_sound) {
                        turn_off();
                    }
                }
            }

            // hotSpots gets false here and true on connect in mReceiver; wifi_on likewise mirrors
            // the wifi_off step there.
            boolean hot_spot_enable = prefsy.getBoolean("hot_spot_enable", false);
            if (hot_spot_enable) {
                hotSpots.startHotSpot(false);
            }

            boolean wifi_on = prefsy.getBoolean("wifi_on", false);
            if (wifi_on) {
                hotSpots.turnWiFi(true);
            }

        }
    }

    /**
     * Undoes onCreate and leaves the foreground state just before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        MainActivity.deregisterHandler(this);
        // Unregistering from EventBus stops onEvent deliveries to the destroyed service.
        EventBus.getDefault().unregister(this);
        destroy_activity_subs();
        if (locationSubscription != null) {
            if (!locationSubscription.isDisposed()) {
                try {
                    locationSubscription.dispose();
                } catch (IllegalArgumentException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }
        if (repeatTTS != null) {
            try {
                repeatTTS.stop();
                repeatTTS.shutdown();
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }
        }

        if (mBluetoothProfileProxy != null && mBluetoothProfileProxy.isRegistered()) {
            try {
                // Called only while the proxy is registered; any Throwable is printed so the rest
                // of shutdown still runs.
                mBluetoothProfileProxy.finalize();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        audioM.abandonAudioFocus(AutomaticBluetoothService.this);
        // Both receivers were registered in onCreate, so these calls pair with those
        // registrations.
        unregisterReceiver(mReceiver);
        unregisterReceiver(talkBroadcastReceiver);
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Can be called repeatedly: a null or already disposed subscription is left alone.
     */
    private void destroy_activity_subs() {
        if (activitySubscription != null) {
            if (!activitySubscription.isDisposed()) {
                try {
                    activitySubscription.dispose();
                } catch (IllegalArgumentException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Repeatedly asks the profile proxy to connect device until it reports connected or
     * retry_index attempts are used up. out_of_car chooses the give-up path: treat the drop as
     * leaving the car, or only turn off Bluetooth the app enabled. Timing with retry_index 3:
     * checks at 1, 6 and 11 seconds each try to connect, and the check at 16 seconds gives up if
     * still not connected.
     */
    private void force_connection(final BluetoothDevice device, final boolean out_of_car, final int retry_index) {

        // Cancels any pending delay in the shared executor, such as enableBT's 35-second reset, so
        // it cannot switch Bluetooth off during the retries.
        if (scheduleTaskExecutor != null) {
            scheduleTaskExecutor.shutdownNow();
        }

        if (mBluetoothProfileProxy == null) {
            mBluetoothProfileProxy = new BluetoothProfileProxy(AutomaticBluetoothService.this);
        }
        // Registration happens before the retry task starts, and that task's first step queries
        // getConnectionState.
        if (!mBluetoothProfileProxy.isRegistered()) {
            mBluetoothProfileProxy.register();
        }

        scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
        // Starts the attempt counter fresh for this device.
        count = 0;
        scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    // A confirmed connection ends the retries with no further action.
                    if (mBluetoothProfileProxy.getConnectionState(device) == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                        scheduleTaskExecutor.shutdownNow();

                    } else {
                        // With retry_index 2, the first two unsuccessful checks each attempt a
                        // connection and the third gives up.
                        if (count < retry_index) {
                            count++;
                            mBluetoothProfileProxy.connect(device);

                        } else {
                            //Stop trying to connect to the car
                            scheduleTaskExecutor.shutdownNow();
                            if (out_of_car) {
                                out_of_car();
                            } else {
                                //The Bt was auto enabled by us and should be auto disabled
                                boolean enable_bt_inside_app = prefsy.getBoolean("enable_bt_inapp", false);
                                // Bluetooth is turned off only if this app enabled it, and repeat
                                // is cleared so a later non-car result re-arms the car trigger.
                                if (enable_bt_inside_app) {
                                    SharedPreferences.Editor Edit = prefsy.edit();
                                    Edit.putBoolean("repeat", false);
                                    Edit.commit();
                                    disableBT();
                                }
                            }
                        }

                    }
                } catch (Throwable t) {
                    // Catching everything keeps the fixed-rate task alive, since a
                    // ScheduledExecutorService stops repeating a task once a run throws.
                    Log.e("ScheduledExecutor", "StackTrace:" + "\n" + Log.getStackTraceString(t));
                }
            }
        }, 1, 5, TimeUnit.SECONDS);

    }

    /**
     * Handles leaving the car: stamps the end time, updates the notification, turns Bluetooth off,
     * and records the drive duration for today's weekday. It then runs the optional sound, spoken
     * duration, reminder and torch actions.
     */
    private void out_of_car() {

        //First drive ever: tell the user the graphs are unlocked
        if (prefsy.getLong("end_driving_time", 0) == 0) {
            // end_driving_time is still 0 only before the first recorded drive, so this check has
            // to come before the timestamp is written below.
            SendNotification(getString(R.string.feature_unlocked_notification), GRAPHS_READY);
        }

        //Leaving car getting out
        //Nofication
        DateFormat dfTime = new SimpleDateFormat("HH:mm");
        // Local 24-hour time, e.g. 17:05, shown in both notifications.
        String time = dfTime.format(Calendar.getInstance().getTime());
        // Re-arms the car trigger for the next trip and stores the end time that mReceiver reads
        // on the next connection to compute the time spent outside the car.
        SharedPreferences.Editor Edit = prefsy.edit();
        Edit.putBoolean("repeat", true);
        Edit.putLong("end_driving_time", System.currentTimeMillis());
        Edit.putString("human_end_driving_time", time);
        Edit.commit();
        SendNotification(getString(R.string.left_the_car_notification) + " " + time, LEFT_THE_CAR);

        disableBT();

        //Calculate driving graph
        long time_drove = Math.abs(prefsy.getLong("started_driving_time", 0) - System.currentTimeMillis());
        // Splits elapsed milliseconds into whole hours and leftover whole minutes, dropping
        // seconds; 95 minutes 40 seconds gives 1 hour and 35 minutes.
        long hours = TimeUnit.MILLISECONDS.toHours(time_drove);
        time_drove -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(time_drove);
        // Encodes the duration as hours plus minutes over 100, so 1 h 35 min becomes 1.35 and 0 h
        // 7 min becomes 0.07; the fractional part is minutes, not a decimal fraction of an hour.
        float driving_diff = hours + (minutes / 100f);

        // Rounded to two decimals before saving, because float math can yield 1.3499999 for 1.35.
        save_drive_diff(two_digits_converter(driving_diff), "weekly_driving_graph.txt");

        //leaving the car sound
        boolean sound_enable = prefsy.getBoolean("sound_enable", false);
        if (sound_enable) {
            String sound_file = prefsy.getString("sound_file", "");
            // Uses the user's chosen sound URI when set; an empty setting or a failing data source
            // falls back to the bundled sound, releasing the unused player first.
            MediaPlayer mp = new MediaPlayer();

            if (sound_file.equals("")) {
                mp.release();
                mp = MediaPlayer.create(this, R.raw.quarador);
            } else {
                Uri soundURI = Uri.parse(sound_file);
                try {
                    mp.setDataSource(this, soundURI);
                    mp.prepare();
                } catch (IOException e) {
                    mp.release();
                    mp = MediaPlayer.create(this, R.raw.quarador);
                    e.printStackTrace();
                }
            }
            // A max_looping of 0 plays the sound once; the sound id only decides whether
            // play_sound also vibrates.
            play_sound(this, R.raw.quarador, 0, mp);
        }

        boolean last_driving_time = prefsy.getBoolean("last_driving_time", false);
        if (last_driving_time) {

            String building_driving_time = "";
            if (hours > 0) {
                building_driving_time = building_driving_time + hours + " hours ";
            }

            if (minutes > 0) {
                if (hours > 0) {
                    building_driving_time = building_driving_time + " and ";
                }
                building_driving_time = building_driving_time + minutes + " minutes ";
            }

            // Example: 1 hour 5 minutes is spoken as "You drove 1 hours  and 5 minutes ".
            sayThis("You drove " + building_driving_time);
        }

        boolean baby_reminder_enable = prefsy.getBoolean("baby_reminder", false);
        if (baby_reminder_enable) {
            //Play sound if baby left in the car feature
            MediaPlayer mp = MediaPlayer.create(this, R.raw.baby);
            // With the default of 2, the reminder plays twice and vibrates before the replay.
            int baby_looping = prefsy.getInt("baby_looping", 2);
            play_sound(this, R.raw.baby, baby_looping, mp);
        }

        boolean flash_light = prefsy.getBoolean("flash_light", false);
        if (flash_light) {
            turnOnFlashLight();
            //Turn it back off after 30 seconds
            final ScheduledExecutorService flashLightExecutor = Executors.newSingleThreadScheduledExecutor();
            // Stored in scheduleTaskExecutor, so a shutdownNow on that field within 30 seconds
            // also cancels this torch-off task.
            scheduleTaskExecutor = flashLightExecutor;
            flashLightExecutor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    turnOffFlashLight();
                    flashLightExecutor.shutdownNow();
                }
            }, 30, 30, TimeUnit.SECONDS);

        }

    }

    /**
     * Sends audio over the Bluetooth SCO link by entering communication mode and turning the
     * speakerphone off; turn_off reverses each step.
     */
    private void turn_on() {
        audioM.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioM.setBluetoothScoOn(true);
        audioM.startBluetoothSco();
        audioM.setSpeakerphoneOn(false);
    }

    /**
     * Returns to normal mode with SCO stopped and speakerphone on.
     */
    private void turn_off() {
        audioM.setMode(AudioManager.MODE_NORMAL);
        audioM.setBluetoothScoOn(false);
        audioM.stopBluetoothSco();
        audioM.setSpeakerphoneOn(true);
    }

    //Sounds that overlap restore the volume from before the first one, after the last one ends
    static int sounds_playing = 0;
    /**
     * Music stream volume from when the first of the overlapping sounds started.
     */
    static int volume_before_sounds;

    /**
     * Plays mp on the music stream at maximum volume and restores the earlier volume once every
     * sound started here has finished. max_looping counts total plays: the completion listener
     * replays until baby_counter reaches it, so 0 or 1 plays once and 3 plays three times. The
     * player is released after its last play.
     */
    public static void play_sound(final Context context, int sound, int max_looping, MediaPlayer mp) {

        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only the first of overlapping sounds saves the volume; a later one would save the
        // already raised maximum.
        if (sounds_playing == 0) {
            volume_before_sounds = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        // A null player plays nothing and is not counted.
        if (mp != null) {
            sounds_playing++;
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.start();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // Per-player play counter; the first play already counts as 1.
                int baby_counter = 1;

                @Override
                public void onCompletion(MediaPlayer player) {
                    if (baby_counter < max_looping) {

                        //Warn them it will play again
                        Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
                        // Vibrator pattern: the first value is the initial delay, then alternating
                        // on and off durations in milliseconds; -1 means no repeat.
                        long[] pattern = {0, 500, 1000, 300, 200, 100, 500, 200,
                                100};
                        vibrator.vibrate(pattern, -1);

                        baby_counter++;
                        //play it again
                        player.seekTo(0);
                        player.start();
                    } else {
                        player.stop();
                        player.release();
                        // Decrements before comparing, so only the last sound to finish restores
                        // the volume.
                        if (--sounds_playing == 0) {
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_before_sounds, 0);
                        }
                    }
                }
            });

            // The baby reminder also vibrates once at the start of its first play.
            if (sound == R.raw.baby) {
                Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
                long[] pattern = {0, 500, 1000, 300, 200, 100, 500, 200,
                        100};
                vibrator.vibrate(pattern, -1);
            }
        }
    }


    /**
     * Changes audio routing on focus changes only while the app enabled Bluetooth and routing is
     * set to follow focus (any_sound_enable on, route_any_sound off). A duckable transient loss
     * routes through SCO and a full gain returns to normal; other changes are only logged.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        boolean enable_bt_inside_app = prefsy.getBoolean("enable_bt_inapp", false);
        boolean any_sound_enable = prefsy.getBoolean("any_sound_enable", false);
        boolean route_any_sound = prefsy.getBoolean("route_any_sound", true);

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.i(TAG, "AUDIOFOCUS_GAIN");
                if (enable_bt_inside_app) {
                    if (any_sound_enable && !route_any_sound) {
                        turn_off();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.e(TAG, "AUDIOFOCUS_LOSS");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                if (enable_bt_inside_app) {
                    if (any_sound_enable && !route_any_sound) {
                        turn_on();
                    }
                }
                break;
        }
    }

    //TEXT TO TALK TO SPEECH FUNCTIONALITY BELOW


    private void sayThis(String what) {

        // Speaks what through repeatTTS, logging instead of throwing any exception from the
        // engine.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 added the four-argument speak with an utterance id; QUEUE_FLUSH drops
                // anything still queued, so a new message cuts off the previous one.
                repeatTTS.speak(what, TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                //noinspection deprecation
                repeatTTS.speak(what, TextToSpeech.QUEUE_FLUSH, null);
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }
    }

    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {

            try {
                // US English is set once the engine reports success.
                repeatTTS.setLanguage(Locale.US);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }

        } else {
            Log.e("FAILED ", "TTS FAILED");
        }

    }

    //Weather section

    private void get_last_known_location() {

        // Requests the last known location; each result updates latitude and longitude and starts
        // a forecast download, and errors are logged to Crashlytics.
        locationSubscription = locationProvider.getLastKnownLocation()
                .subscribe(new Consumer<Location>() {
                    @Override
                    public void accept(Location location) throws Exception {


                        latitude = location.getLatitude();
                        longitude = location.getLongitude();

                        // For the default coordinates this appends "&lon=-122.4233&lat=37.8267".
                        String tmp_url = forecastURL + "&lon=" + longitude + "&lat=" + latitude;

                        // The network call runs on the AsyncTask background thread, and the reply
                        // is handled on the main thread in onPostExecute.
                        new RetrieveFeedTask().execute(tmp_url);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Crashlytics.logException(throwable);
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Downloads the forecast text in doInBackground, then on the main thread speaks the first
     * weather description found in the JSON.
     */
    class RetrieveFeedTask extends AsyncTask<String, Void, String> {

        private Exception exception;

        protected void onPreExecute() {
        }

        /**
         * Only the first URL is used; any failure, including an error HTTP status that makes
         * getInputStream throw, returns null.
         */
        protected String doInBackground(String... urls) {

            String urlCall = urls[0];
            try {
                URL url = new URL(urlCall);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    // Lines are joined with newline separators; the JSON parser ignores the added
                    // whitespace.
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();
                } finally {
                    // Runs whether reading succeeded or not, releasing the connection.
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }
        }

        /**
         * A null response means the download failed, and nothing is spoken.
         */
        protected void onPostExecute(String response) {
            if (response != null) {
                Log.i("INFO", response);
                try {

                    final JSONObject jsonObject = new JSONObject(response);
                    // Expects a "weather" array whose first object holds "description"; a missing
                    // key or an empty array throws JSONException, which is logged.
                    final JSONArray jsonArray = jsonObject.getJSONArray("weather");
                    final JSONObject item = jsonArray.getJSONObject(0);
                    String summary = item.get("description").toString();
                    sayThis("In todays weather will be " + summary);

                    // Disposing here ends the location request once the weather has been spoken.
                    if (!locationSubscription.isDisposed()) {
                        locationSubscription.dispose();
                    }

                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }
    }

    //driving graph section

    private void write_to_file(NavigableMap<Integer, float[]> map, String file_name) {
        // Serializes the whole map with Java serialization, replacing any previous content of the
        // private file.
        try {
            FileOutputStream out = openFileOutput(file_name, Context.MODE_PRIVATE);
            ObjectOutputStream oout = new ObjectOutputStream(out);
            oout.writeObject(map);
            oout.flush();
            oout.close();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Returns null for an empty or missing file or any read error, which save_drive_diff treats as
     * no data.
     */
    private NavigableMap<Integer, float[]> read_from_file(String file_name) {
        ObjectInputStream ois;
        NavigableMap<Integer, float[]> map;
        try (FileInputStream fs = openFileInput(file_name)) {
            ois = new ObjectInputStream(fs);
            // The stored object is expected to be the TreeMap written by write_to_file.
            map = (TreeMap<Integer, float[]>) ois.readObject();
            ois.close();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
            map = null;
        }
        return map;
    }

    /**
     * Adds one duration to the entry for today's weekday (0 for Sunday to 6 for Saturday) in the
     * given file. A value saved on the same weekday as the previous save is appended to that day's
     * array; any other weekday replaces the day's array with a single value. The last saved
     * weekday is kept per file name in preferences.
     */
    private void save_drive_diff(float driving_diff, String file_name) {

        if (!fileExistance(file_name)) {
            CreateFiles();
        }

        NavigableMap<Integer, float[]> meMap = read_from_file(file_name);
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 gives 0..6.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

        // The key joins the file name and "last_day_saved", so the driving file and the
        // outside-car file each track their own weekday.
        int last_day_saved = prefsy.getInt(file_name + "last_day_saved", -1);
        if (meMap != null) {
            // Example: two drives on a Tuesday give {2: [0.45, 1.1]}; a drive on the next day adds
            // 3: [0.3] and leaves the Tuesday entry unchanged.
            if (last_day_saved == day) {
                float[] f = meMap.get(day);
                float[] new_f = new float[f.length + 1];
                for (int i = 0; i < f.length; i++) {
                    new_f[i] = f[i];
                }
                new_f[new_f.length - 1] = driving_diff;
                meMap.put(day, new_f);
            } else {
                meMap.put(day, new float[]{driving_diff});
            }
        } else {
            // A first save, or a file that reads back as null, starts a new map holding only
            // today's value.
            meMap = new TreeMap<>();
            meMap.put(day, new float[]{driving_diff});
        }

        SharedPreferences.Editor Edit = prefsy.edit();
        // Stored before the map is written, so the weekday is recorded even if the write fails.
        Edit.putInt(file_name + "last_day_saved", day);
        Edit.commit();

        write_to_file(meMap, file_name);
    }

    /**
     * getFileStreamPath resolves names in the same directory that openFileInput and openFileOutput
     * use.
     */
    private boolean fileExistance(String fname) {
        File file = getFileStreamPath(fname);
        return file.exists();
    }

    /**
     * Rounds to two decimals: 1.349999 × 100 = 134.9999, rounded to 135, divided back to 1.35.
     */
    private float two_digits_converter(float f) {
        int f2 = Math.round(f * 100);
        return (float) f2 / 100;
    }

    /**
     * Creates both graph files empty if absent, in the app's files directory.
     */
    private void CreateFiles() {

        File weekly_no_driving_file = new File(getFilesDir(), "weekly_no_driving_graph.txt");
        File weekly_driving_file = new File(getFilesDir(), "weekly_driving_graph.txt");
        try {
            if (!weekly_driving_file.exists()) {
                weekly_driving_file.createNewFile();
            }

            if (!weekly_no_driving_file.exists()) {
                weekly_no_driving_file.createNewFile();
            }

        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Any String posted on the default EventBus triggers this; with high_sensitivity on and the
     * trigger still armed, it acts like a car detection without waiting for activity recognition.
     */
    @Subscribe
    public void onEvent(String event) {
        boolean high_sensitivity = prefsy.getBoolean("high_sensitivity", false);
        boolean repeat = prefsy.getBoolean("repeat", true);
        if (high_sensitivity && repeat) {
            //Fake a car event no need to reset in case it's already turned on
            new_activity = "car";
            // Setting new_activity to "car" also lets mReceiver learn the device name on the
            // following connection.
            SharedPreferences.Editor Edit = prefsy.edit();
            Edit.putBoolean("repeat", false);
            Edit.commit();
            enableBT("NEW");
        }

    }

    /**
     * Reads aloud the "notification_text" extra of broadcasts sent with the action registered in
     * onCreate.
     */
    public class TalkBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String receivedNotification = intent.getStringExtra("notification_text");
            sayThis(receivedNotification);
        }

    }

    /**
     * Handles the three Bluetooth broadcasts registered in onCreate; it runs on the main thread
     * and calls the service's methods directly.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // A connection means Bluetooth is in use, so the pending 35-second reset or
                // another delay held in the shared executor is cancelled.
                if (scheduleTaskExecutor != null) {
                    scheduleTaskExecutor.shutdownNow();
                }

                //save the started driving time
                long started_driving_time = System.currentTimeMillis();
                // This timestamp is the drive start that out_of_car later subtracts from the
                // current time.
                SharedPreferences.Editor Edit = prefsy.edit();
                Edit.putLong("started_driving_time", started_driving_time);
                Edit.commit();
                long end_driving_time = prefsy.getLong("end_driving_time", 0);

                //save the time spent outside the car
                if (end_driving_time != 0) {
                    // Time between the last leave and this connection, encoded like the drive
                    // duration, e.g. 2 h 40 min becomes 2.4; nothing is saved before the first
                    // recorded leave.
                    long time_drove = Math.abs(end_driving_time - started_driving_time);
                    long hours = TimeUnit.MILLISECONDS.toHours(time_drove);
                    time_drove -= TimeUnit.HOURS.toMillis(hours);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(time_drove);

                    float driving_diff = hours + (minutes / 100f);
                    save_drive_diff(two_digits_converter(driving_diff), "weekly_no_driving_graph.txt");
                }

                // The weather readout runs asynchronously: location first, then the download, then
                // speech.
                boolean weather_enable = prefsy.getBoolean("weather_enable", false);
                if (weather_enable) {
                    //Receive location, get the weather and voice it out
                    get_last_known_location();
                }

                boolean sound_enable = prefsy.getBoolean("sound_enable", false);
                if (sound_enable) {
                    //Play sound
                    String sound_file = prefsy.getString("sound_file", "");
                    MediaPlayer mp = new MediaPlayer();

                    if (sound_file.equals("")) {
                        mp.release();
                        mp = MediaPlayer.create(AutomaticBluetoothService.this, R.raw.quarador);
                    } else {
                        Uri soundURI = Uri.parse(sound_file);

                        try {
                            mp.setDataSource(AutomaticBluetoothService.this, soundURI);
                            mp.prepare();
                        } catch (IOException e) {
                            mp.release();
                            mp = MediaPlayer.create(AutomaticBluetoothService.this, R.raw.quarador);
                            e.printStackTrace();
                        }
                    }
                    play_sound(AutomaticBluetoothService.this, R.raw.quarador, 0, mp);
                }

                // Mirrors disableBT: hotSpots gets true here and false there, and Wi-Fi is turned
                // off here when wifi_off is set.
                boolean hot_spot_enable = prefsy.getBoolean("hot_spot_enable", false);
                if (hot_spot_enable) {
                    hotSpots.startHotSpot(true);
                }

                boolean wifi_off = prefsy.getBoolean("wifi_off", false);
                if (wifi_off) {
                    hotSpots.turnWiFi(false);
                }

                // The car's device is learned only on a connection while the last activity is car
                // and no name is stored yet, so the first such connection sets it; the editor from
                // above is reused and committed again.
                if (new_activity.equals("car")) {
                    String device_name = prefsy.getString("device_name", "");
                    if (device_name.equals("")) {
                        // Get the BluetoothDevice object from the Intent
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Save the car's device name
                        if (device != null) {

                            if (device.getName() != null) {
                                Edit.putString("device_name", device.getName());
                            }
                            if (device.getAddress() != null) {
                                Edit.putString("device_address", device.getAddress());
                            }
                            Edit.commit();
                        }
                    }
                }

                // Each connection raises the count used by the multiple-device rules; the
                // disconnect branch lowers it.
                boolean multiple_disconnection = prefsy.getBoolean("multiple_disconnection", false);
                if (multiple_disconnection) {
                    int devices_connected = prefsy.getInt("devices_connected", 0);
                    devices_connected++;
                    Edit.putInt("devices_connected", devices_connected);
                    Edit.commit();
                }

                boolean launch_app = prefsy.getBoolean("launch_app", false);
                if (launch_app) {
                    String launch_app_package = prefsy.getString("launch_app_package", "");
                    if (!launch_app_package.equals("")) {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(launch_app_package);
                        if (launchIntent != null) {
                            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                            // service context.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(launchIntent);
                        }
                    }
                }

                //Route the sound to BT in case that the calling event happened too fast
                final ScheduledExecutorService routeSoundExecutor = Executors.newSingleThreadScheduledExecutor();
                // Replaces the shared executor reference, so a later shutdown of
                // scheduleTaskExecutor can cancel this delayed routing task.
                scheduleTaskExecutor = routeSoundExecutor;
                // This schedule a runnable task every 10 seconds
                routeSoundExecutor.scheduleAtFixedRate(new Runnable() {
                    // Runs once after 10 seconds and, when sound routing is set to always on,
                    // routes audio through SCO.
                    public void run() {

                        boolean any_sound_enable = prefsy.getBoolean("any_sound_enable", false);
                        if (any_sound_enable) {
                            boolean route_any_sound = prefsy.getBoolean("route_any_sound", true);
                            if (route_any_sound) {
                                turn_on();
                            }
                        }

                        //Stop it after the first run
                        routeSoundExecutor.shutdownNow();
                    }
                }, 10, 10, TimeUnit.SECONDS);

            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                //Leaving car getting out
                boolean multiple_disconnection = prefsy.getBoolean("multiple_disconnection", false);
                if (multiple_disconnection) {
                    SharedPreferences.Editor Edit = prefsy.edit();
                    int devices_connected = prefsy.getInt("devices_connected", 0);
                    devices_connected--;
                    // Clamped at zero because disconnects can outnumber counted connects, for
                    // example devices that were linked before the service reset the count in
                    // onCreate.
                    if (devices_connected < 0) {
                        devices_connected = 0;
                    }
                    Edit.putInt("devices_connected", devices_connected);
                    Edit.commit();
                }

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                boolean turn_bluetooth_off_always = prefsy.getBoolean("turn_bluetooth_off_always", false);
                boolean enable_bt_inside_app = prefsy.getBoolean("enable_bt_inapp", false);

                // Only Bluetooth that the app enabled is subject to the car rules; a device counts
                // as the car when it matches the stored name or address.
                if (device!=null && enable_bt_inside_app) {
                    //If disconnected device was car device keep trying to connect
                    //or if it's not car device disable with delay the use of BT only on calling use
                    if ((device.getName() != null && device.getName().equals(prefsy.getString("device_name", "")))
                            || (device.getAddress() != null && device.getAddress().equals(prefsy.getString("device_address", "")))) {
                        boolean stable_connection = prefsy.getBoolean("stable_connection", false);

                        if (stable_connection) {
                            //Retry connecting a couple of times before treating it as leaving the car
                            int retry_index = 2;
                            // Retries twice before treating the drop as leaving the car;
                            // force_connection gives the timing.
                            force_connection(device, true, retry_index);
                        } else {
                            // Without stable_connection a single car disconnect ends the drive at
                            // once.
                            out_of_car();
                        }
                    } else if (turn_bluetooth_off_always) {
                        // A non-car device switches Bluetooth off only when the user asks for that
                        // always, or in multiple-device mode once no devices remain counted.
                        disableBT();
                    } else if(multiple_disconnection) {
                        int devices_connected = prefsy.getInt("devices_connected", 0);
                        if (devices_connected == 0 ) {
                            disableBT();
                        }
                    }
                }else if (turn_bluetooth_off_always) {
                    // The same rules apply when the app did not enable Bluetooth or the device is
                    // unknown.
                    disableBT();
                } else if(multiple_disconnection) {
                    int devices_connected = prefsy.getInt("devices_connected", 0);
                    if (devices_connected == 0 ) {
                        disableBT();
                    }
                }

            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // -1 marks a missing extra and falls through to the default case.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {

                    case BluetoothAdapter.STATE_ON:
                        // When the adapter turns on with forced connection enabled, the first
                        // bonded device whose name equals the stored car name gets three
                        // connection attempts; on failure Bluetooth is turned off only if the app
                        // enabled it.
                        boolean force_connection = prefsy.getBoolean("force_connection", false);
                        if (force_connection) {
                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // Initializes Bluetooth adapter.
                            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                            for (BluetoothDevice bt : pairedDevices) {
                                String device_name = bt.getName();
                                if (device_name != null && device_name.equals(prefsy.getString("device_name", ""))) {
                                    //Keep trying to connect for about 15 seconds
                                    int retry_index = 3;
                                    force_connection(bt, false, retry_index);
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

}
