/*
 * Launches the app once under Robolectric, with native graphics so that drawing yields real
 * pixels, and reports what ends up on screen. The server must be started and set as the proxy
 * before the launch, so the app's first requests already reach it; the Done press, when the screen
 * has it, must come before following the app onward, since it is what moves past the setup screen.
 */
package com.go.weather.gowidget.weatherwidget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: the stand-in server answers the outside services through the JVM
 * proxy, the launcher activity of the manifest starts, a first run presses Done, and the screen on
 * top is printed and saved as target/screenshot.png. Not part of the test suite; run it with
 * `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        server.useProxy();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity top = AppRunner.launch(launch);
        View done = top.findViewById(R.id.tvDone);
        // Done is only shown on a first run; a returning launch goes on without it.
        if (done != null && done.isShown()) {
            done.performClick();
        }
        // Eight seconds of app time for the splash and first loads; the returned activity is
        // whatever is then on top.
        top = AppRunner.follow(top, 8000);
        System.out.println("Screen on top: " + top.getClass().getSimpleName());
        print(top.getWindow().getDecorView(), "  ");
        View root = top.getWindow().getDecorView();
        // Sized from the laid-out window, so the image matches the screen as drawn.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        server.stop();
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped with its whole subtree; the indent is passed down unchanged, so
        // every printed line gets the same two spaces.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
