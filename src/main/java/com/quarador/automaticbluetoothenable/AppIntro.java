/*
 * Shows a splash screen with one tip and an animated icon, then opens MainActivity after TIME_OUT
 * milliseconds. If the "disable_intro" preference is true, it opens MainActivity at once. The tip
 * index is kept in default shared preferences and advanced by one on each showing, so successive
 * launches cycle through R.array.intro_array. Back presses are swallowed, so the screen leaves
 * only through go_to_main.
 */
package com.quarador.automaticbluetoothenable;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class AppIntro extends AppCompatActivity
{
    //Screen Timer set to 5000 milliseconds (5 seconds)
    private static int TIME_OUT = 5000;
    TextView tips;
    Handler handler = new Handler();

    /**
     * Indexed by the same intro_index as the tip array, so it needs at least as many entries as
     * R.array.intro_array has tips.
     */
    Techniques[] animations = {
            Techniques.Tada,
            Techniques.BounceIn,
            Techniques.Tada,
            Techniques.BounceIn,
            Techniques.FlipInY,
            Techniques.Wave,
            Techniques.Swing
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_intro);

        getSupportActionBar().hide();

        // Retrieve application preferences
        SharedPreferences prefsy = PreferenceManager.getDefaultSharedPreferences(this);
        boolean disable_intro = prefsy.getBoolean("disable_intro",false);

        if(disable_intro){
            go_to_main();
        }
        else{
            tips = (TextView)findViewById(R.id.tips);

            String[] tip = getResources().getStringArray(R.array.intro_array);

            int intro_index = prefsy.getInt("intro_index",0);

            // Wraps back to the first tip after the last one was shown: with 5 tips, a stored 5
            // becomes 0.
            if(intro_index == tip.length){
                intro_index = 0;
            }

            //Animate icon for the current tip
            YoYo.with(animations[intro_index])
                    .duration(2000)
                    .playOn(findViewById(R.id.icon));

            //Set current tip
            YoYo.with(Techniques.FadeIn)
                    .duration(500)
                    .playOn(tips);

            tips.setText(tip[intro_index]);

            SharedPreferences.Editor editor = prefsy.edit();
            // Stores the index for the next launch: after showing tip 0, it stores 1. commit
            // writes synchronously before the timer is posted.
            editor.putInt("intro_index", ++intro_index).commit();

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    // Start your app main activity
                    go_to_main();
                }
            }, TIME_OUT);
        }
    }

    // A recreated intro (after a rotation) posts its own timer, so this one's is dropped.
    @Override
    protected void onDestroy() {
        // Passing null removes every pending Runnable on this handler, so go_to_main cannot run
        // after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //disable back button
    @Override
    public void onBackPressed() {
    }

    /**
     * Calling finish after startActivity removes the intro from the back stack, so Back on the
     * main screen does not return here. The fade animations replace the default transition.
     */
    private void go_to_main()
    {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
