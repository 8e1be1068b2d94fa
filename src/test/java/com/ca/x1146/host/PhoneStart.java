/*
 * Runs one test that boots the host, puts a bonded meter in range, starts MainActivity, then walks
 * its view tree to print the visible texts and renders it into a PNG.
 */
package com.ca.x1146.host;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ca.x1146.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would (README: mvn test -Dtest=PhoneStart): CA1146Application,
 * MainActivity resumed, CommunicationService created and bound, a paired meter stand-in in
 * range. Prints the texts on screen and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    @Test
    public void start() throws Exception {
        Phone.boot();
        BluetoothDevice device = Phone.device("00:11:22:33:44:55", "C.A529 meter", BluetoothDevice.BOND_BONDED);
        // The meter is registered before the activity starts, so a socket opened while it starts
        // already finds a meter.
        Phone.inRange(device, Phone.meter());
        // setup() takes the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks that startup posted to the main looper, so the texts printed reflect
        // them.
        Phone.idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
        printTexts(root);
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screenshot(root).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    static void printTexts(View view) {
        // GONE and INVISIBLE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Texts are printed depth first in child order; empty texts are left out, and a disabled
        // view is marked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText()
                    + (view.isEnabled() ? "" : "  (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static Bitmap screenshot(View root) {
        // Uses the size from layout; a root that was never laid out has a width or height of 0,
        // and createBitmap throws IllegalArgumentException for that.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
