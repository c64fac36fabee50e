/*
 * Builds Main through Robolectric and runs the pending main-thread work. It then lays the window
 * out at a fixed 480×800 and prints every visible piece of text, depth first. The same laid-out
 * window is drawn into a bitmap and saved as a PNG, and native graphics mode makes that drawing
 * produce real pixels.
 */
package com.syviza.winefree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app in its host, Robolectric: the App, then Main. Prints the text on the screen and
 * writes a picture of it to target/start.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Idling runs the work Main posted during setup, so the printed and drawn screen is the
        // settled one.
        shadowOf(getMainLooper()).idle();
        View decor = main.getWindow().getDecorView();
        int width = 480, height = 800;
        // Exact measure specs force the window to the chosen size, whatever the host's display is.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        print(decor);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }

    private static void print(View view)
    {
        // An invisible view hides its whole subtree, so its children aren't printed either.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            // Empty text is skipped and the rest is trimmed, giving one line per view.
            System.out.println(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
