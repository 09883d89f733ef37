/*
 * Drives the app's first two screens in one Robolectric test. It builds the intro activity,
 * advances the main looper so the intro's delayed start fires, then builds MainActivity from the
 * intent the intro recorded. show draws each decor view into an ARGB bitmap twice, with a 3 s idle
 * in between. print walks the view tree depth first and writes each visible TextView with
 * non-empty text. A dialog still open over the main screen is printed as well.
 */
package com.quarador.automaticbluetoothenable;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the launcher activity (AppIntro) under Robolectric, the app's host here, lets the
 * intro's 5 s pass, opens the main screen it starts, prints the texts each screen shows and saves
 * each screen as target/intro.png and target/main.png. Run with `mvn test -Pstart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        Activity intro = Robolectric.buildActivity(AppIntro.class).setup().get();
        show("intro", intro);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // getNextStartedActivity gives null if the intro started nothing within the 5 s, and
        // next.getComponent() would then throw.
        Intent next = shadowOf(intro).getNextStartedActivity();
        System.out.println("intro opened: " + next.getComponent().getShortClassName());
        // Building from the captured intent hands MainActivity the same extras the intro sent.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        show("main", main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("main dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void show(String name, Activity activity) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        System.out.println(name + " screen:");
        print(root);
        // setup() has laid out the decor view, so its size is nonzero; createBitmap rejects a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Animations such as the settings icon's cross-fade start at the first draw.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // This second draw replaces the first picture with the screen as it stands after 3 s of
        // animation.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/" + name + ".png");
    }

    private static void print(View view)
    {
        // A hidden view skips its whole subtree, so a visible child of a hidden group is never
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
