package com.quarador.automaticbluetoothenable;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Labels the x axis of the weekly graph: x values 0 to 6 are the days from Sunday to Saturday.
 * Values outside the week get no label.
 */
public class WeekAxisValueFormatter implements IAxisValueFormatter
{
    private final String[] mDays = new String[] {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private BarChart chart;

    public WeekAxisValueFormatter(BarChart chart)
    {
        this.chart = chart;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis)
    {
        int day = Math.round(value);
        if(day < 0 || day >= mDays.length){
            return "";
        }
        return mDays[day];
    }
}
