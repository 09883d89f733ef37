/*
 * Shows a stacked bar chart of weekly times loaded from one of two serialized files in app-private
 * storage, chosen with a spinner. A spinner choice clears the chart, loads the map through
 * read_from_file into newMap, and DrawGraph turns each key into one bar whose float[] values
 * become its stack segments, writing their sum into total_time. Tapping a bar calls
 * onValueSelected, which reads the same newMap to total that bar and shows it in a toast with the
 * weekday name. Every value is read as hours.minutes, so the decimal digits count as minutes, not
 * as a fraction of an hour.
 */
package com.quarador.automaticbluetoothenable;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class StackedBarActivity extends FragmentActivity
        implements OnChartValueSelectedListener
{
    private BarChart mChart;
    /**
     * Holds the map most recently loaded by the spinner, keyed by bar x position. It is null
     * before any load and after a missing or unreadable file, and onValueSelected then does
     * nothing.
     */
    private NavigableMap<Integer, float[]> newMap = null;
    private TextView total_time;
    /**
     * Indexed by the rounded x of a tapped bar, so key 0 maps to Sunday.
     */
    protected String[] mWeek = new String[] {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barchart);

        mChart = findViewById(R.id.chart1);
        total_time = findViewById(R.id.total_time);
        mChart.setOnChartValueSelectedListener(this);

        Spinner dropdown = findViewById(R.id.spinner1);
        String[] items = new String[]{getString(R.string.in_car_graph), getString(R.string.out_of_car_graph)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, items);
        dropdown.setAdapter(adapter);

        //  Set what happens when a choice is made.
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Old data and text are removed before loading, so a missing file leaves an empty
                // chart rather than the previous graph.
                mChart.invalidate();
                mChart.clear();
                total_time.setText("");
                switch (pos)
                {
                    case 0:
                    {
                        //  The time I was driving in my car.
                        newMap = read_from_file("weekly_driving_graph.txt");
                        break;
                    }
                    case 1:
                    {
                        //  The time I was not in my car.
                        newMap = read_from_file("weekly_no_driving_graph.txt");
                        break;
                    }
                }
                // read_from_file returns null for a missing or unreadable file, and drawing is
                // skipped in that case.
                if (newMap != null)
                    DrawGraph(newMap);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        {   // // Chart Style // //
            Description description = mChart.getDescription();
            description.setEnabled(false);

            mChart.setMaxVisibleValueCount(40);
            // scaling can now only be done on x- and y-axis separately
            mChart.setPinchZoom(false);
            mChart.setDrawGridBackground(false);
            mChart.setDrawBarShadow(false);
            mChart.setDrawValueAboveBar(false);
            mChart.setHighlightFullBarEnabled(false);

            // Bars start from zero even though the left axis itself is hidden.
            mChart.getAxisLeft().setAxisMinimum(0f);
            mChart.getAxisRight().setEnabled(false);
            mChart.getAxisLeft().setEnabled(false);

            IAxisValueFormatter xAxisFormatter = new WeekAxisValueFormatter(mChart);

            XAxis xAxis = mChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setGranularity(1f); // one label per day
            xAxis.setLabelCount(7);
            xAxis.setValueFormatter(xAxisFormatter);

            Legend l = mChart.getLegend();
            l.setEnabled(false);
        }   // // Chart Style // //


        SharedPreferences prefsy = PreferenceManager.getDefaultSharedPreferences(this);
        MainActivity.displayAd(prefsy);
    }


    /**
     * Builds one stacked BarEntry per map key, with the key as x and the float[] as segments. It
     * sums every segment of every bar into one hours:minutes total shown in total_time.
     */
    public void DrawGraph(NavigableMap<Integer, float[]> mmap)
    {
        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        int TotalHours = 0;
        int TotalMinutes = 0;
        for (Map.Entry<Integer, float[]> entry : mmap.entrySet())
        {
            yVals1.add(new BarEntry(entry.getKey(), entry.getValue()));
            float[] value = entry.getValue();
            //  Each value is stored as hours.minutes.
            for (float f : value)
            {
                String[] separated = String.valueOf(f).split("\\.");
                // A single decimal digit is padded so that 1.5 reads as 1 hour 50 minutes, not 5
                // minutes.
                if (separated[1].length() == 1)
                    separated[1] = separated[1] + "0";
                int hours = Integer.valueOf(separated[0]);
                int minutes = Integer.valueOf(separated[1]);
                TotalHours = TotalHours + hours;
                TotalMinutes = TotalMinutes + minutes;
                // Carries whole hours out of the running minutes. For example, 1.50 plus 2.45
                // gives 3 hours 95 minutes, which becomes 4 hours 35 minutes.
                if (TotalMinutes > 59)
                {
                    TotalHours = TotalHours + (TotalMinutes / 60);
                    TotalMinutes = TotalMinutes % 60;
                }
            }
        }
        // Both parts are zero-padded to at least two digits, so 4 hours 5 minutes shows as 04:05.
        total_time.setText(getString(R.string.total_time) + ": " + String.format("%02d", TotalHours) + ":" + String.format("%02d", TotalMinutes) + " " + getString(R.string.hours_minutes));

        BarDataSet set1 = new BarDataSet(yVals1, "Weekly Graph");
        set1.setDrawIcons(false);
        // Three colors are used, one for each stack segment returned by getColors.
        set1.setColors(getColors());
        set1.setStackLabels(new String[]{"18.32", "19.25", "22.23"});

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        BarData data = new BarData(dataSets);
        data.setValueFormatter(new MyValueFormatter());
        data.setValueTextSize(8f);
        data.setValueTextColor(Color.WHITE);

        // setData must come before setFitBars and the redraw, which lay out and paint the new
        // bars; the animation then runs for 3000 ms on each axis.
        mChart.setData(data);
        mChart.setFitBars(true);
        mChart.invalidate();
        mChart.animateXY(3000,3000);
    }

    /**
     * Totals only the tapped bar, using the same hours.minutes parsing and carry as DrawGraph. The
     * bar's float x is rounded back to the integer key used in newMap.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h)
    {
        BarEntry entry = (BarEntry)e;
        int TotalHours = 0;
        int TotalMinutes = 0;
        if (newMap != null)
        {
            float[] values = newMap.get(Math.round(entry.getX()));
            for (float f : values)
            {
                String[] separated = String.valueOf(f).split("\\.");
                if (separated[1].length() == 1)
                    separated[1] = separated[1] + "0";
                int hours = Integer.valueOf(separated[0]);
                int minutes = Integer.valueOf(separated[1]);
                TotalHours = TotalHours + hours;
                TotalMinutes = TotalMinutes + minutes;
                if (TotalMinutes > 59)
                {
                    TotalHours = TotalHours + (TotalMinutes / 60);
                    TotalMinutes = TotalMinutes % 60;
                }
            }
            // The same rounded x picks the weekday name from mWeek for the toast.
            Toasty.warning(getBaseContext(),mWeek[Math.round(entry.getX())] + " " +getString(R.string.total_time) + ": " + String.format("%02d", TotalHours) + ":" + String.format("%02d", TotalMinutes), Toast.LENGTH_LONG, true).show();
        }
    }

    @Override
    public void onNothingSelected(){}


    /**
     * Takes the first three MATERIAL_COLORS entries, matching a stack size of three.
     */
    private int[] getColors()
    {
        int stacksize = 3;

        int[] colors = new int[stacksize];

        for (int i = 0; i < colors.length; i++)
            colors[i] = ColorTemplate.MATERIAL_COLORS[i];

        return colors;
    }


    /**
     * Returns the deserialized map, or null when the file is absent. It also returns null when
     * opening, reading or the TreeMap cast throws, because the exception is caught.
     * try-with-resources closes the file stream even on failure.
     */
    private NavigableMap<Integer, float[]> read_from_file(String file_name)
    {
        NavigableMap<Integer, float[]> map = null;
        if (!fileExistance(file_name))
        {
            //  The data file does not exist yet.
        } else
        {
            try (FileInputStream fs = openFileInput(file_name))
            {
                ObjectInputStream ois = new ObjectInputStream(fs);
                map = (TreeMap) ois.readObject();
                ois.close();
            } catch (Exception ex) { map = null; ex.printStackTrace(); }
        }
        return map;
    }

    private boolean fileExistance(String fname)
    {
        // Resolves the name inside the same private files directory that openFileInput reads from.
        File file = getFileStreamPath(fname);
        return file.exists();
    }
}
