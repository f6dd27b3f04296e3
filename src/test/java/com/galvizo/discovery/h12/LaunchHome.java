/*
 * Opens the home screen in a simulated device and shows what it looks like. main runs the test
 * through JUnit so the Robolectric runner applies. launch opens the launcher intent on Wi-Fi,
 * lists the visible texts, then draws the decor view into a PNG.
 */
package com.galvizo.discovery.h12;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvizo.discovery.h12.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as the launcher does, on a device with Wi-Fi: prints the texts the home screen
 * shows and writes a screenshot to target/home.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchHome {

    public static void main(String[] args) {
        // Going through JUnitCore rather than calling launch directly lets the runner build the
        // Android environment; each failure's stack trace is printed and the exit code is 1.
        Result result = JUnitCore.runClasses(LaunchHome.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws IOException {
        TestDevice.useWifi();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // visible() attaches the window so the decor view is laid out with a size; a zero width or
        // height would make createBitmap throw.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().visible().get();

        View screen = home.getWindow().getDecorView();
        printTexts(screen);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or opening the stream throws an IOException;
        // try-with-resources closes the file even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so nothing below it is printed; empty texts are
        // skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
