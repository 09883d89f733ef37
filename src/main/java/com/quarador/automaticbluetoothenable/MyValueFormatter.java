package com.quarador.automaticbluetoothenable;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Labels a bar segment. Values are stored as hours.minutes and parsed as in
 * StackedBarActivity.DrawGraph, e.g. 1.05 gives "1:05" and 0.3 gives "0:30".
 */
public class MyValueFormatter implements IValueFormatter
{
    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler)
    {
        String[] separated = String.valueOf(value).split("\\.");
        if (separated[1].length() == 1)
            separated[1] = separated[1] + "0";
        int hours = Integer.valueOf(separated[0]);
        int minutes = Integer.valueOf(separated[1]);
        return hours + ":" + String.format("%02d", minutes);
    }
}
