/*
 * Builds a picker of launchable apps by asking the package manager for every activity that answers
 * MAIN with the LAUNCHER category, sorting those results by display name and showing their labels
 * in a plain ListView that is the whole content. The ResolveInfo list and the label list share one
 * order, so a clicked position indexes both, and the click handler reads the package from the
 * captured apps list.
 */
package com.quarador.automaticbluetoothenable;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the launchable apps by label. A pick stores the app's package in "launch_app_package",
 * which the service launches when the car connects, and closes the screen.
 */
public class AppInfoActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> apps = pm.queryIntentActivities(launcher, 0);
        // The sort runs before the labels are built so that label i and apps.get(i) stay aligned,
        // which the click handler relies on.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

        ArrayList<String> labels = new ArrayList<>();
        for(ResolveInfo app : apps){
            labels.add(app.loadLabel(pm).toString());
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // commit() writes synchronously before finish(). An app with several launcher
                // activities shows up once per activity, but each of those rows stores the same
                // package.
                PreferenceManager.getDefaultSharedPreferences(AppInfoActivity.this).edit()
                        .putString("launch_app_package", apps.get(position).activityInfo.packageName).commit();
                finish();
            }
        });
        setContentView(list);
    }
}
