/*
 * Robolectric tests that drive AutomaticBluetoothService with Bluetooth ACL connect and disconnect
 * broadcasts for a device named "MyCar". They check what its repeatTTS speaks, which media it
 * plays, and the torch, vibrator and adapter state. setUp stores the device name, builds the
 * matching shadow device and records every MediaPlayer created. Each test must call start with the
 * preference keys to switch on before using send, leave or weather, because tearDown uses the
 * controller and service that start sets. tearDown also shuts down both service executors and
 * clears the proxy properties that weather sets.
 */
package com.quarador.automaticbluetoothenable;

import static android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED;
import static android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openweathermap.WeatherServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import pl.charmas.android.reactivelocation2.ReactiveLocationProvider;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    Application app;
    SharedPreferences p;
    BluetoothDevice car;
    ServiceController<AutomaticBluetoothService> c;
    AutomaticBluetoothService s;
    /**
     * Every ShadowMediaPlayer created, in creation order; played() reads this list and then
     * empties it.
     */
    List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        p = PreferenceManager.getDefaultSharedPreferences(app);
        // The same name is given to car on the next lines, so the broadcast device and the
        // preference agree.
        p.edit().putString("device_name", "MyCar").commit();
        car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(car).setName("MyCar");
        // The listener fires for each MediaPlayer created while the test runs, including those the
        // service creates.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        // c and s are only set by start, so every test must call start before tearDown runs.
        c.destroy();
        // Either executor may not have been created, hence the null check; shutdownNow stops
        // scheduled tasks from running into the next test.
        for (ExecutorService e : new ExecutorService[] {s.scheduleTaskExecutor, s.scheduleTaskExecutor2})
            if (e != null) e.shutdownNow();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Keys are committed before create() so they are already set when the service starts, and the
     * spoken text is cleared so later reads reflect only the test's own events.
     */
    void start(String... keys) {
        SharedPreferences.Editor e = p.edit();
        for (String k : keys) e.putBoolean(k, true);
        e.commit();
        c = Robolectric.buildService(AutomaticBluetoothService.class).create();
        s = c.get();
        shadowOf(s.repeatTTS).clearLastSpokenText();
    }

    /**
     * Idling the main looper runs the queued receivers. The returned text is not cleared first, so
     * it may be left over from an earlier event if nothing new is spoken.
     */
    String send(String action) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(s.repeatTTS).getLastSpokenText();
    }

    String leave(int minutes) {
        // Back-dates the drive start: leave(65) sets started_driving_time 3,900,000 ms ago, which
        // youDroveIsSpoken expects as "1 hours and 5 minutes".
        p.edit().putBoolean("enable_bt_inapp", true).putLong("started_driving_time", System.currentTimeMillis() - minutes * 60_000L).commit();
        return send(ACTION_ACL_DISCONNECTED);
    }

    String weather(int port, double lat, double lon) throws Exception {
        // Standard Java proxy properties send plain HTTP requests to the local server on port;
        // tearDown clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The last known GPS location supplies the lat and lon the weather request is made for.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        // Cleared so that a null return means nothing was spoken for this connect.
        shadowOf(s.repeatTTS).clearLastSpokenText();
        send(ACTION_ACL_CONNECTED);
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs one task at a time in order, so when this countDown runs, any
        // task queued there earlier by the connect has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(s.repeatTTS).getLastSpokenText();
    }

    DataSource media(String source) {
        DataSource d = DataSource.toDataSource(source);
        // A duration of 1000 ms and no preparation delay; babyReminderLoops advances the clock by
        // the same 1000 ms per play.
        ShadowMediaPlayer.addMediaInfo(d, new MediaInfo(1000, 0));
        return d;
    }

    DataSource played() {
        DataSource d = null;
        // When several players have started, the last one in creation order wins; null means none
        // started.
        for (ShadowMediaPlayer m : players) if (m.getState() == State.STARTED) d = m.getDataSource();
        players.clear();
        return d;
    }

    // The weather of the last known location is asked from the server and spoken.
    @Test
    public void weatherAnnouncement() throws Exception {
        start("weather_enable");
        WeatherServer w = WeatherServer.start(0);
        try {
            // The two coordinates get different conditions from WeatherServer, so the spoken text
            // must follow the location.
            assertEquals("In todays weather will be light rain", weather(w.port(), 51.4, -0.2));
            assertEquals("In todays weather will be clear sky", weather(w.port(), 40.5, -3.6));
        } finally {
            w.stop();
        }
        // This server replies with only {"cod":200}, 11 bytes to match the declared length. The
        // null expected below means no weather is spoken for a reply without details.
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        h.createContext("/", x -> {
            x.sendResponseHeaders(200, 11);
            x.getResponseBody().write("{\"cod\":200}".getBytes());
            x.close();
        });
        h.start();
        try {
            assertNull(weather(h.getAddress().getPort(), 51.4, -0.2));
        } finally {
            h.stop(0);
        }
    }

    // With last_driving_time the drive is spoken in hours and minutes.
    @Test
    public void youDroveIsSpoken() {
        start("last_driving_time");
        assertEquals("You drove 1 hours  and 5 minutes ", leave(65));
        assertEquals("You drove 5 minutes ", leave(5));
    }

    // A posted notification is spoken only while notification_reader is on.
    @Test
    public void notificationReader() {
        start();
        // A separate listener service; its notifications are expected to be spoken through s's
        // repeatTTS.
        NotificationListener l = Robolectric.buildService(NotificationListener.class).create().get();
        Notification n = new Notification.Builder(app).setContentTitle("Mom").setContentText("Call me").build();
        StatusBarNotification sbn = new StatusBarNotification("com.example", "com.example", 1, null, 0, 0, n, Process.myUserHandle(), null, 0);
        l.onNotificationPosted(sbn);
        shadowOf(Looper.getMainLooper()).idle();
        // notification_reader is not yet set, so nothing may be spoken.
        assertNull(shadowOf(s.repeatTTS).getLastSpokenText());
        p.edit().putBoolean("notification_reader", true).commit();
        l.onNotificationPosted(sbn);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mom. Call me", shadowOf(s.repeatTTS).getLastSpokenText());
    }

    // The chosen sound on connect and leaving, the app's own when none is chosen or it fails.
    @Test
    public void connectAndLeaveSounds() {
        DataSource own = media("android.resource://" + app.getPackageName() + "/" + R.raw.quarador);
        DataSource horn = media("content://media/internal/audio/media/7");
        // Registering an IOException makes this source fail to play, which must fall back to the
        // app's own sound.
        DataSource broken = DataSource.toDataSource("content://media/internal/audio/media/8");
        ShadowMediaPlayer.addException(broken, new IOException("unplayable"));
        start("sound_enable");
        p.edit().putString("sound_file", "content://media/internal/audio/media/7").commit();
        send(ACTION_ACL_CONNECTED);
        assertEquals(horn, played());
        leave(5);
        assertEquals(horn, played());
        // An empty sound_file counts as no sound chosen.
        p.edit().putString("sound_file", "").commit();
        send(ACTION_ACL_CONNECTED);
        assertEquals(own, played());
        p.edit().putString("sound_file", "content://media/internal/audio/media/8").commit();
        send(ACTION_ACL_CONNECTED);
        assertEquals(own, played());
    }

    // The baby reminder plays baby_looping times, vibrating before each play.
    @Test
    public void babyReminderLoops() {
        DataSource baby = media("android.resource://" + app.getPackageName() + "/" + R.raw.baby);
        // Set before start, together with baby_reminder.
        p.edit().putInt("baby_looping", 3).commit();
        start("baby_reminder");
        Vibrator v = app.getSystemService(Vibrator.class);
        leave(5);
        // The last player created is the reminder's.
        ShadowMediaPlayer m = players.get(players.size() - 1);
        assertEquals(baby, m.getDataSource());
        for (int i = 0; i < 3; i++) {
            assertEquals(State.STARTED, m.getState());
            assertTrue(shadowOf(v).isVibrating());
            v.cancel();
            // Advancing by the 1000 ms media duration ends one play, which must start the next
            // play with a new vibration. After three plays the player is expected to be in END.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        assertEquals(State.END, m.getState());
        assertFalse(shadowOf(v).isVibrating());
    }

    // flash_light turns the torch on on leaving and off 30 s later, also when the car
    // connected under 10 s before (its sound-routing task must not stop the flashlight's), and
    // Bluetooth turned on again by "car" meanwhile still goes off after its 35 s.
    @Test
    public void flashLight() throws Exception {
        CameraManager cm = app.getSystemService(CameraManager.class);
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        start("flash_light");
        send(ACTION_ACL_CONNECTED);
        // Taken after the connect, so the 30 s and 35 s deadlines are measured from leaving.
        long t0 = System.currentTimeMillis();
        leave(5);
        assertTrue(shadowOf(cm).getTorchMode("0"));
        // An IN_VEHICLE detection with confidence 80 is expected to turn Bluetooth on again.
        ReactiveLocationProvider.onActivityDetected(new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 80), 0, 0));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        while (shadowOf(cm).getTorchMode("0") && System.currentTimeMillis() - t0 < 45_000) Thread.sleep(50);
        assertFalse(shadowOf(cm).getTorchMode("0"));
        assertTrue(System.currentTimeMillis() - t0 >= 29_500);
        while (BluetoothAdapter.getDefaultAdapter().isEnabled() && System.currentTimeMillis() - t0 < 45_000) Thread.sleep(50);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
