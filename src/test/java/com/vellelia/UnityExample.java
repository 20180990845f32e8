/*
 * Drives both plug-ins the way the game's scripts would, on a Robolectric Activity, and prints the
 * results. It sets up and places the floating button, shows the header, taps the floating button
 * and then the header's button, and lists every message the UnityPlayer log received.
 */
package com.vellelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.vellelia.floatingbutton.FloatingUI;
import com.vellelia.floatingbutton.FloatingUITest;
import com.vellelia.headerplugin.HeaderPlugin;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part under Robolectric: makes the game's Activity and calls both plug-ins as the C#
 * side would, then taps each button once as a player would. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
    @Test
    public void run()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloatingUI floating = new FloatingUI(activity);
        floating.Init("GameManager", "OnFloatingButton");
        floating.AddImageResource("icon", FloatingUITest.png(Color.rgb(255, 140, 0)));
        floating.SetButtonImage("icon");
        floating.SetText("Menu", "#FFFFFF", 14);
        floating.CreateFloatButton(96, 96);
        // Runs the main looper's queued work for a second of virtual time, so the button is laid
        // out before it is moved and measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        floating.SetButtonPosition(200, 300);

        HeaderPlugin.showHeader(activity, "#3050C0", "#30A0C0", 0, 320, 56, 0, 0, "Stage 1", 200, 40, 60, 8,
                40, 40, 272, 8, "#FFFFFF", 20, null, "X", "GameManager", "OnHeaderButton");

        System.out.println("Floating button at (" + floating.floatContainer.getX() + ", " + floating.floatContainer.getY()
                + "), size " + floating.flImageView.getWidth() + "x" + floating.flImageView.getHeight()
                + ", text \"" + floating.textView.getText() + "\"");
        System.out.println("IsHeaderShown: " + HeaderPlugin.IsHeaderShown());

        // A down and an up at the same point with no move count as a tap, so the log gets
        // touch-down, touch-up and click events.
        floating.floatContainer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 350, 0));
        floating.floatContainer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, 350, 0));
        // Takes the most recently shown popup as the header, whose first child is the header's
        // button.
        ViewGroup header = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // Clicking sends the header event and hides the header, so the next line prints false.
        header.getChildAt(0).performClick();
        System.out.println("IsHeaderShown after its button: " + HeaderPlugin.IsHeaderShown());
        for (String message : FloatingUITest.unity())
        {
            System.out.println("Unity received: " + message);
        }
    }
}
