/*
 * Drives AutomaticBluetoothService under Robolectric by feeding it activity-recognition results,
 * activity transitions and Bluetooth ACL broadcasts, then checks the adapter state, stored
 * preferences, saved graph files, notifications and a shadow headset proxy. Each test seeds
 * preferences first and then calls start(), so the service is created with those values. The
 * helpers share the fields set in setUp and start(). Broadcast helpers idle the main looper so
 * receivers have run before any assertion, while checks that depend on the service's own threads
 * poll with connected() or sleep loops. tearDown destroys a service that is still registered and
 * stops its two executors.
 */
package com.quarador.automaticbluetoothenable;

import static android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED;
import static android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED;
import static com.google.android.gms.location.DetectedActivity.IN_VEHICLE;
import static com.google.android.gms.location.DetectedActivity.WALKING;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.google.android.gms.location.*;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNotificationManager;
import pl.charmas.android.reactivelocation2.ReactiveLocationProvider;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Address of the device the tests treat as the car; phone is a second device with a different
     * address.
     */
    static final String CAR = "00:11:22:33:44:55";
    Application app;
    SharedPreferences p;
    BluetoothAdapter bt;
    BluetoothDevice car, phone;
    /**
     * The controller and the instance are kept so that tearDown and lifecycle destroy the same
     * service that start() created.
     */
    ServiceController<AutomaticBluetoothService> c;
    AutomaticBluetoothService s;

    /**
     * Creates a shadow Bluetooth device with the given address and display name; carConnected
     * expects this name to end up in device_name.
     */
    static BluetoothDevice dev(String address, String name) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        return d;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        p = PreferenceManager.getDefaultSharedPreferences(app);
        bt = BluetoothAdapter.getDefaultAdapter();
        car = dev(CAR, "MyCar");
        phone = dev("66:77:88:99:AA:BB", "Phone");
    }

    @After
    public void tearDown() {
        // Skips cleanup when no service was started.
        if (s == null) return;
        // lifecycle already destroys the service, which leaves it unregistered from EventBus, so
        // this check avoids destroying it a second time.
        if (EventBus.getDefault().isRegistered(s)) c.destroy();
        // shutdownNow interrupts tasks still running on the service's executors so they end with
        // the test; either executor may still be null.
        for (ExecutorService e : new ExecutorService[] {s.scheduleTaskExecutor, s.scheduleTaskExecutor2})
            if (e != null) e.shutdownNow();
    }

    void start() {
        // create() runs only onCreate; lifecycle drives onStartCommand separately through
        // startCommand.
        c = Robolectric.buildService(AutomaticBluetoothService.class).create();
        s = c.get();
    }

    /**
     * Delivers one detected activity with the given confidence through the static hook. The
     * assertions follow right after, so the tests rely on the result being handled within this
     * call.
     */
    static void feed(int type, int confidence) {
        ReactiveLocationProvider.onActivityDetected(new ActivityRecognitionResult(new DetectedActivity(type, confidence), 0, 0));
    }

    /**
     * Bluetooth broadcasts carry the device in EXTRA_DEVICE; idling the main looper runs the
     * service's receivers before the caller asserts.
     */
    void send(String action, BluetoothDevice d) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void on(String key, boolean value) {
        p.edit().putBoolean(key, value).commit();
    }

    /**
     * Returns false when onTransitionsDetected finds nothing to deliver to, as happens after the
     * service is destroyed. Otherwise it expects an ActivityTransitionService to be started and
     * runs it by hand, because create() alone does not call onHandleIntent.
     */
    boolean transition() throws Exception {
        ActivityTransitionResult r = new ActivityTransitionResult(Arrays.asList(new ActivityTransitionEvent(IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0)));
        if (!ActivityRecognitionClient.onTransitionsDetected(app, r)) return false;
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(ActivityTransitionService.class.getName(), i.getComponent().getClassName());
        Robolectric.buildService(ActivityTransitionService.class, i).create().get().onHandleIntent(i);
        return true;
    }

    /**
     * Reads a serialized map from day index to float array and returns today's entry; DAY_OF_WEEK
     * runs from 1 (Sunday) to 7, so subtracting 1 gives the keys 0 to 6.
     */
    float[] graph(String file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput(file))) {
            return ((Map<Integer, float[]>) in.readObject()).get(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        }
    }

    /**
     * Installs a shadow headset as the adapter's HEADSET profile proxy, so connections made
     * through the proxy can be observed on it.
     */
    BluetoothHeadset headset() {
        BluetoothHeadset h = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(bt).setProfileProxy(BluetoothProfile.HEADSET, h);
        return h;
    }

    /**
     * Polls every 20 ms until the car shows STATE_CONNECTED on the proxy or the time runs out; a
     * 7000 ms wait is at most about 350 checks. The connection happens on another thread, so a
     * single check could run too early.
     */
    boolean connected(BluetoothHeadset h, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
            if (h.getConnectionState(car) == BluetoothProfile.STATE_CONNECTED) return true;
        return false;
    }

    // A car above 55 turns Bluetooth on, walking re-subscribes at speed 0, below 55 nothing.
    @Test
    public void detectedActivityTurnsBluetoothOn() {
        start();
        assertFalse(bt.isEnabled());
        // Confidence 50 is below the threshold: Bluetooth stays off and enable_bt_inapp is not
        // set.
        feed(IN_VEHICLE, 50);
        assertFalse(bt.isEnabled());
        assertFalse(p.getBoolean("enable_bt_inapp", false));
        // Walking at confidence 80 sets improve_speed and creates the second executor.
        feed(WALKING, 80);
        assertTrue(p.getBoolean("improve_speed", false));
        assertNotNull(s.scheduleTaskExecutor2);
        // With improve_speed cleared, a second walking report does not set it again.
        on("improve_speed", false);
        feed(WALKING, 80);
        assertFalse(p.getBoolean("improve_speed", false));
        // A detected drive also stores repeat as false; the getBoolean default of true makes a
        // missing key fail the check.
        feed(IN_VEHICLE, 80);
        assertTrue(bt.isEnabled());
        assertTrue(p.getBoolean("enable_bt_inapp", false));
        assertFalse(p.getBoolean("repeat", true));
    }

    // An IN_VEHICLE ENTER transition turns Bluetooth on only with high_sensitivity.
    @Test
    public void transitionTurnsBluetoothOnWithHighSensitivity() throws Exception {
        start();
        // Without high_sensitivity the transition is still delivered, but Bluetooth stays off.
        assertTrue(transition());
        assertFalse(bt.isEnabled());
        on("high_sensitivity", true);
        assertTrue(transition());
        assertTrue(bt.isEnabled());
        assertFalse(p.getBoolean("repeat", true));
    }

    // Trip start, time out of the car, car remembered only after "car", device count, app launch.
    @Test
    public void carConnected() throws Exception {
        // end_driving_time is two hours back (7,200,000 ms), which is expected to show up as 2 in
        // today's no-driving graph.
        long now = System.currentTimeMillis();
        p.edit().putLong("end_driving_time", now - 7_200_000).putBoolean("multiple_disconnection", true)
                .putBoolean("launch_app", true).putString("launch_app_package", "com.example.nav").commit();
        // A launcher activity for the stored package has to exist, so that the launch_app step has
        // something to start.
        ComponentName nav = new ComponentName("com.example.nav", "com.example.nav.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(nav);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(nav, f);
        start();
        // Connecting a device other than the car, before any detected drive, still stamps the trip
        // start within 5 s of now, adds the time spent out of the car and launches the app. It
        // stores no device_name.
        send(ACTION_ACL_CONNECTED, phone);
        assertTrue(Math.abs(p.getLong("started_driving_time", 0) - now) < 5000);
        assertArrayEquals(new float[] {2f}, graph("weekly_no_driving_graph.txt"), 0.001f);
        assertEquals("", p.getString("device_name", ""));
        assertEquals(nav, shadowOf(app).getNextStartedActivity().getComponent());
        // After a detected drive, the next connection (the car) is stored as device_name and
        // device_address. The later phone connection does not replace it, and all three
        // connections are counted.
        feed(IN_VEHICLE, 80);
        send(ACTION_ACL_CONNECTED, car);
        send(ACTION_ACL_CONNECTED, phone);
        assertEquals("MyCar", p.getString("device_name", ""));
        assertEquals(CAR, p.getString("device_address", ""));
        assertEquals(3, p.getInt("devices_connected", 0));
    }

    // Leaving the car notifies, stores the end, adds the drive to today's graph, turns Bluetooth off.
    @Test
    public void carDisconnectedLeavesTheCar() throws Exception {
        // Notification 777 carries the left-the-car text. The loop runs a 65-minute drive and then
        // a 10-minute one.
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        start();
        for (int minutes : new int[] {65, 10}) {
            // Each round turns Bluetooth on again through a detected drive, because the first
            // round ends with it off.
            feed(IN_VEHICLE, 80);
            assertTrue(bt.isEnabled());
            send(ACTION_ACL_CONNECTED, car);
            // Backdating the start sets the length of the drive that the disconnect records.
            p.edit().putLong("started_driving_time", System.currentTimeMillis() - minutes * 60_000L).commit();
            send(ACTION_ACL_DISCONNECTED, car);
            String time = p.getString("human_end_driving_time", "");
            assertEquals(new SimpleDateFormat("HH:mm").format(new Date(p.getLong("end_driving_time", 0))), time);
            assertEquals("You left the car at " + time, nm.getNotification(777).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // Only the 65-minute drive posts notification 555; the cancelAll below clears it, so
            // the 10-minute round is checked on its own.
            assertEquals(minutes == 65, nm.getNotification(555) != null);
            // The first round turns Bluetooth off; keep_bluetooth_on, set at the end of that
            // round, keeps it on in the second.
            assertEquals(minutes == 10, bt.isEnabled());
            app.getSystemService(NotificationManager.class).cancelAll();
            on("keep_bluetooth_on", true);
        }
        // Both drives land in today's entry: 65 minutes as 1.05 and 10 minutes as 0.1. These match
        // whole hours plus minutes/100 (1 h 05 min), not decimal hours, which would give 1.083.
        assertArrayEquals(new float[] {1.05f, 0.1f}, graph("weekly_driving_graph.txt"), 0.001f);
    }

    // Bluetooth stays on while other devices are connected; another device's disconnect obeys the rules.
    @Test
    public void bluetoothOffRules() {
        on("multiple_disconnection", true);
        start();
        feed(IN_VEHICLE, 80);
        send(ACTION_ACL_CONNECTED, car);
        send(ACTION_ACL_CONNECTED, phone);
        // The car leaving records the end time, but with multiple_disconnection on, Bluetooth
        // stays on while the phone is still connected.
        send(ACTION_ACL_DISCONNECTED, car);
        assertTrue(p.getLong("end_driving_time", 0) > 0);
        assertTrue(bt.isEnabled());
        // The last connected device leaving turns Bluetooth off.
        send(ACTION_ACL_DISCONNECTED, phone);
        assertFalse(bt.isEnabled());
        // With multiple_disconnection off, a disconnect from a device other than the car leaves
        // Bluetooth on unless turn_bluetooth_off_always is set. The phone is never reconnected, so
        // both of these disconnects arrive for a device that is already disconnected.
        on("multiple_disconnection", false);
        bt.enable();
        send(ACTION_ACL_DISCONNECTED, phone);
        assertTrue(bt.isEnabled());
        on("turn_bluetooth_off_always", true);
        send(ACTION_ACL_DISCONNECTED, phone);
        assertFalse(bt.isEnabled());
    }

    // With stable_connection the car's disconnect retries twice through the headset proxy, then leaves.
    @Test
    public void stableConnectionRetriesBeforeLeaving() throws Exception {
        // device_name names the car that the retries reconnect to.
        p.edit().putString("device_name", "MyCar").putBoolean("stable_connection", true).commit();
        BluetoothHeadset h = headset();
        start();
        feed(IN_VEHICLE, 80);
        send(ACTION_ACL_CONNECTED, car);
        send(ACTION_ACL_DISCONNECTED, car);
        // In each round the car is reconnected within 7 s without an end time being recorded, and
        // then the test drops it again through the shadow.
        for (int i = 0; i < 2; i++) {
            assertTrue(connected(h, 7000));
            assertEquals(0, p.getLong("end_driving_time", 0));
            shadowOf(h).removeDevice(car);
        }
        // After the second drop, waits up to 350 × 20 ms = 7 s for the end time to be written.
        for (int i = 0; i < 350 && p.getLong("end_driving_time", 0) == 0; i++) Thread.sleep(20);
        assertTrue(p.getLong("end_driving_time", 0) > 0);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, h.getConnectionState(car));
    }

    // Bluetooth turning on with force_connection connects the bonded car through the headset proxy.
    @Test
    public void forceConnectionConnectsBondedCar() throws Exception {
        // force_connection connects the bonded device whose name matches device_name.
        p.edit().putString("device_name", "MyCar").putBoolean("force_connection", true).commit();
        BluetoothHeadset h = headset();
        shadowOf(bt).setBondedDevices(new HashSet<>(Arrays.asList(phone, car)));
        start();
        // The STATE_ON broadcast that the adapter sends when Bluetooth comes on.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connected(h, 3000));
        // Only the car is connected, not the bonded phone.
        assertEquals(Arrays.asList(car), h.getConnectedDevices());
    }

    // Foreground notification texts; destroy stops foreground, receivers, EventBus and subscriptions.
    @Test
    public void lifecycle() throws Exception {
        start();
        // The first start, with no human_end_driving_time stored, shows the ready text.
        c.startCommand(0, 1);
        assertEquals(app.getString(R.string.ready), shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        p.edit().putString("human_end_driving_time", "08:15").commit();
        // A second start command rebuilds the foreground notification from the stored end time.
        c.startCommand(0, 2);
        assertEquals("You left the car at 08:15", shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(shadowOf(app).getRegisteredReceivers().isEmpty());
        c.destroy();
        assertTrue(shadowOf(s).isForegroundStopped());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertFalse(EventBus.getDefault().isRegistered(s));
        // After destroy, neither a detected drive nor a transition reaches the service.
        feed(IN_VEHICLE, 80);
        assertFalse(bt.isEnabled());
        assertFalse(transition());
    }
}
