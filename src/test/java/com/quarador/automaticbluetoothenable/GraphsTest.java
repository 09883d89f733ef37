/*
 * Tests StackedBarActivity, and the path to it from MainActivity, under Robolectric with a
 * controlled main looper. store serialises a TreeMap from day to hour values into an app-private
 * file; every map gets the given day plus day 3 holding 1.05. The helpers read the total_time
 * text, switch the spinner and wait, and capture the chart's text by drawing it onto a Canvas
 * subclass that records each drawText string. setUp clears the static
 * MainActivity.mInterstitialAd, because statics outlive each test's activities.
 */
package com.quarador.automaticbluetoothenable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GraphsTest
{
    private Context app;
    private StackedBarActivity graphs;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        MainActivity.mInterstitialAd = null;
    }

    private static void idle(int seconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Writes the weekly file as AutomaticBluetoothService does.
    private void store(String file, int day, float... hours) throws Exception
    {
        TreeMap<Integer, float[]> map = new TreeMap<>();
        map.put(day, hours);
        // Day 3 appears in both files with 1.05, so each dataset shows a 1:05 segment on the Wed
        // bar.
        map.put(3, new float[] {1.05f});
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(file, Context.MODE_PRIVATE))) {
            out.writeObject(map);
        }
    }

    private void choose(int pos)
    {
        ((Spinner) graphs.findViewById(R.id.spinner1)).setSelection(pos);
        idle(3);
    }

    private String total()
    {
        return ((TextView) graphs.findViewById(R.id.total_time)).getText().toString();
    }

    // The texts the chart draws: segment labels, then the x axis labels.
    private List<String> drawn()
    {
        final List<String> texts = new ArrayList<>();
        // Only drawText(String, float, float, Paint) is recorded, so the list holds the drawn
        // strings in draw order and no shapes.
        graphs.findViewById(R.id.chart1).draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint)
            {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void graphsLockedUntilFirstDrive()
    {
        // With the tutorial off, its dialog is not shown, so the latest dialog below is the unlock
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_tutorial", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.graphs).performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.unlock_graph_dialog), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Once an end_driving_time is stored (here 1000), the same click starts StackedBarActivity
        // instead of showing the dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("end_driving_time", 1000L).commit();
        main.findViewById(R.id.graphs).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(StackedBarActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void weeklyBarsTotalsLabelsAndTap() throws Exception
    {
        store("weekly_driving_graph.txt", 1, 0.45f, 0.30f);
        store("weekly_no_driving_graph.txt", 0, 2.5f);
        graphs = Robolectric.buildActivity(StackedBarActivity.class).setup().get();
        idle(3);
        String total = app.getString(R.string.total_time) + ": ";
        // The values are hours.minutes: 0:45 + 0:30 + 1:05 = 2:20. So 0.45 means 45 minutes, not
        // three quarters of an hour.
        assertEquals(total + "02:20 " + app.getString(R.string.hours_minutes), total());
        List<String> texts = drawn();
        // Segment labels come first, in bar order and stacked in stored order, followed by the
        // seven axis labels.
        assertEquals(Arrays.asList("0:45", "0:30", "1:05", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"), texts);
        View chart = graphs.findViewById(R.id.chart1);
        // x = 1.5/7 of the width is the middle of the second of seven slots, Monday's bar. Its
        // toast sums that day: 0:45 + 0:30 = 1:15.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, chart.getWidth() * 1.5f / 7, 10, 0));
        assertEquals("Monday " + total + "01:15", ShadowToast.getTextOfLatestToast());
        // Spinner position 1 shows weekly_no_driving_graph.txt. 2.5 is shown as 2:50 because a
        // one-digit minutes part is padded with a 0, and 2:50 + 1:05 = 3:55.
        choose(1);
        assertEquals(total + "03:55 " + app.getString(R.string.hours_minutes), total());
        assertEquals(Arrays.asList("2:50", "1:05"), drawn().subList(0, 2));
        // With the driving file deleted, position 0 leaves the total empty and the chart draws no
        // text at all, not even axis labels.
        app.deleteFile("weekly_driving_graph.txt");
        choose(0);
        assertEquals("", total());
        assertTrue(drawn().isEmpty());
    }
}
