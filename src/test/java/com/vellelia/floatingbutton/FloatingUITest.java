/*
 * Checks FloatingUI against a Robolectric Activity, mostly inside a 1000x1000 FrameLayout root.
 * Each test drives the button through its public calls and through touches dispatched to its
 * container. It then asserts on view state and on the lines UnityPlayer.UnitySendMessage logged
 * under the tag "UnityPlayer". Events are expected as "Game|OnButton|" followed by a JSON object
 * of ActionKey and JsonData. The static helpers png and unity are also used by HeaderPluginTest
 * and UnityExample.
 */
package com.vellelia.floatingbutton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The floating button as Unity drives it: a real Activity, the float_ui layout, touches dispatched
 * to the container, and what Unity receives read from the stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingUITest
{
    private Activity activity;
    private FloatingUI ui;
    private FrameLayout root;

    @Before
    public void setUp()
    {
        // The event target is held in static fields, so a value set by another test could
        // otherwise remain.
        UnityEventMgr.NodeName = "";
        UnityEventMgr.FunctionName = "";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ui = new FloatingUI(activity);
    }

    /** A small PNG, as Unity hands image bytes over. */
    public static byte[] png(int color)
    {
        // Encodes a 4x4 bitmap filled with one colour as PNG bytes, the form AddImageResource
        // takes.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Creates the button in a 1000x1000 root, with its events sent to Game.OnButton. */
    private void create(int width, int height)
    {
        root = new FrameLayout(activity);
        // A fixed root size makes the clamp and snap limits in the tests below known numbers.
        activity.setContentView(root, new ViewGroup.LayoutParams(1000, 1000));
        ui.Init("Game", "OnButton");
        ui.CreateFloatButton(width, height, root);
        settle();
    }

    private static void settle()
    {
        // Advances the main looper by a second of virtual time, so layout passes and posted work
        // run before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void touch(int action, float rawX, float rawY)
    {
        // Events go straight to the container with no hit-testing, so (500, 500) works wherever
        // the container sits. Drags follow only the differences between points.
        ui.floatContainer.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, rawX, rawY, 0));
        settle();
    }

    private void tap(float moveBy)
    {
        // Presses at (500, 500), moves twice to the same point moveBy pixels to the right, then
        // lifts there.
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 500 + moveBy, 500);
        touch(MotionEvent.ACTION_MOVE, 500 + moveBy, 500);
        touch(MotionEvent.ACTION_UP, 500 + moveBy, 500);
    }

    private void assertPosition(float x, float y)
    {
        assertEquals(x, ui.floatContainer.getX(), 0.01f);
        assertEquals(y, ui.floatContainer.getY(), 0.01f);
    }

    /** Messages the Unity stand-in was given, as "object|method|message". */
    public static List<String> unity()
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String event(String action, String json)
    {
        // Builds the line UnityPlayer logs for one event. JsonData is itself a JSON string, so
        // position JSON inside it arrives escaped.
        return "Game|OnButton|{\"ActionKey\":\"" + action + "\",\"JsonData\":\"" + json + "\"}";
    }

    @Test
    public void createPutsButtonWithCachedTextAndImageIntoDecorViewAndDeleteTakesItOut()
    {
        ui.AddImageResource("icon", png(Color.RED));
        ui.SetButtonImage("icon");
        ui.SetText("Go", "#0000FF", 12);
        ui.CreateFloatButton(0, 80);
        // A zero width creates nothing, so unitView stays null.
        assertNull(ui.unitView);

        ui.CreateFloatButton(100, 80);
        View unitView = ui.unitView;
        // A second create while a button exists is ignored, so the checks below still find 100x80.
        ui.CreateFloatButton(50, 50);
        settle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // With no root given, the button goes into the window's decor view, and the text and image
        // set before creation are applied to it.
        assertSame(decor, unitView.getParent());
        View button = decor.findViewById(R.id.FL_button);
        assertEquals(100, button.getWidth());
        assertEquals(80, button.getHeight());
        TextView text = decor.findViewById(R.id.textView);
        assertEquals("Go", text.getText().toString());
        assertEquals(Color.BLUE, text.getCurrentTextColor());
        BitmapDrawable image = (BitmapDrawable) ui.imageView.getDrawable();
        assertSame(ui.imageResourceMap.get("icon"), image.getBitmap());

        ui.DeleteFloatButton();
        assertNull(decor.findViewById(R.id.FL_button));
        // Delete drops the cached text, while Release also removes the view and sets the image map
        // to null.
        assertNull(ui.text);
        ui.CreateFloatButton(100, 80);
        ui.Release();
        assertNull(decor.findViewById(R.id.FL_button));
        assertNull(ui.imageResourceMap);
    }

    @Test
    public void eventsAreDroppedBeforeInitAndSentToTheNodeAfterIt()
    {
        root = new FrameLayout(activity);
        activity.setContentView(root);
        ui.CreateFloatButton(100, 100, root);
        settle();
        tap(0);
        // Before Init there is no target, so taps send nothing; after Init one tap gives down, up
        // and click.
        assertEquals(Collections.emptyList(), unity());

        ui.Init("Game", "OnButton");
        tap(0);
        assertEquals(3, unity().size());
    }

    @Test
    public void touchSendsDownUpAndClickAsJsonAndPressDimsImage()
    {
        ui.AddImageResource("icon", png(Color.RED));
        create(100, 100);
        ui.SetButtonImage("icon");
        ui.SetButtonPosition(40, 60);

        touch(MotionEvent.ACTION_DOWN, 500, 500);
        // A press puts a colour filter on the image, and release takes it off.
        assertNotNull(ui.imageView.getColorFilter());
        touch(MotionEvent.ACTION_UP, 500, 500);
        assertNull(ui.imageView.getColorFilter());
        // The container's position as JSON floats, escaped because it travels inside the JsonData
        // string.
        String position = "{\\\"X\\\":40.0,\\\"Y\\\":60.0}";
        assertEquals(Arrays.asList(event(UnityEventMgr.ACTION_TOUCH_DOWN, position),
                event(UnityEventMgr.ACTION_TOUCH_UP, position),
                event(UnityEventMgr.ACTION_CLICK, "")), unity());
    }

    @Test
    public void tapCountsAsClickUpTo30PixelsOfMovement()
    {
        create(100, 100);
        // A tap moved 30 px still ends with a click; at 31 px only down and up are sent.
        tap(30);
        assertEquals(event(UnityEventMgr.ACTION_CLICK, ""), unity().get(2));

        ShadowLog.clear();
        tap(31);
        assertEquals(2, unity().size());
    }

    @Test
    public void dragFollowsFingerInsideBorders()
    {
        // The first border value limits the top and the fourth limits the right, as the clamp
        // results below show.
        ui.SetBorder(200, 0, 0, 20);
        create(100, 100);
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 550, 480);
        assertPosition(50, 200);
        // x is held at 1000 - 100 - 20 = 880: root width, less button width, less the right
        // border. y stays inside the limits and moves freely.
        touch(MotionEvent.ACTION_MOVE, 5550, 780);
        assertPosition(880, 500);
    }

    @Test
    public void releaseSnapsToTheNearestEdgeOfTheBorderedArea()
    {
        create(100, 100);
        ui.SetBorder(200, 0, 0, 0);
        // This is 10 px below the top border of 200, so release snaps up to y = 200 and keeps x.
        ui.SetButtonPosition(400, 210);
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_UP, 500, 500);
        assertPosition(400, 200);

        // The left and bottom edges are both 300 px away here (300 - 0 and 1000 - 100 - 600), and
        // the snap goes left.
        ui.SetButtonPosition(300, 600);
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_UP, 500, 500);
        assertPosition(0, 600);

        ui.SetBorder(0, 0, 0, 0);
        ui.SetButtonSize(100, 200);
        settle();
        // A 200 px tall button at (450, 450) is 450 px from the left, right and top edges but only
        // 1000 - 200 - 450 = 350 from the bottom, so it snaps down to y = 800.
        ui.SetButtonPosition(450, 450);
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_UP, 500, 500);
        assertPosition(450, 800);
    }

    @Test
    public void setButtonPositionIsClampedAndCheckButtonSafeAreaAppliesNewBorders()
    {
        create(100, 100);
        // The position is clamped to the root: x to 1000 - 100 = 900 and y up to 0.
        ui.SetButtonPosition(5000, -5);
        assertPosition(900, 0);

        ui.SetBorder(30, 0, 0, 20);
        // New borders alone do not move the button; CheckButtonSafeArea applies them, giving x =
        // 900 - 20 = 880 and y = 30.
        assertPosition(900, 0);
        ui.CheckButtonSafeArea();
        assertPosition(880, 30);
    }

    @Test
    public void setButtonSizeResizesTheButton()
    {
        create(100, 100);
        ui.SetButtonSize(60, 40);
        settle();
        assertEquals(60, ui.flImageView.getWidth());
        assertEquals(40, ui.floatContainer.getHeight());
    }

    @Test
    public void setButtonImageShowsAnAddedImage()
    {
        create(100, 100);
        ui.AddImageResource("icon", png(Color.GREEN));
        ui.SetButtonImage("icon");
        assertSame(ui.imageResourceMap.get("icon"), ((BitmapDrawable) ui.imageView.getDrawable()).getBitmap());
    }

    @Test
    public void setTextFixesOrAutoSizesTheTextAndSetTextLayoutShiftsIt()
    {
        create(100, 100);
        ui.SetText("Hi", "#00FF00", 18);
        assertEquals(Color.GREEN, ui.textView.getCurrentTextColor());
        assertEquals(18f, ui.textView.getTextSize(), 0.01f);
        // Three arguments fix the text size, while four turn on uniform auto-size between the
        // given minimum and maximum.
        assertEquals(TextView.AUTO_SIZE_TEXT_TYPE_NONE, ui.textView.getAutoSizeTextType());

        ui.SetText("Hello", "#FF0000", 10, 30);
        assertEquals(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM, ui.textView.getAutoSizeTextType());
        assertEquals(10, ui.textView.getAutoSizeMinTextSize());
        assertEquals(30, ui.textView.getAutoSizeMaxTextSize());

        // An unreadable colour leaves the earlier red in place, while the text still changes.
        ui.SetText("Plain", "not a colour", 40);
        assertEquals("Plain", ui.textView.getText().toString());
        assertEquals(Color.RED, ui.textView.getCurrentTextColor());

        ui.SetTextLayout(15);
        // SetTextLayout sets the text's bottom margin.
        assertEquals(15, ((FrameLayout.LayoutParams) ui.textView.getLayoutParams()).bottomMargin);
    }

    @Test
    public void autoSizedTextStaysAutoSizedAfterDeleteAndCreate()
    {
        create(100, 100);
        ui.SetText("Hi", "#FFFFFF", 10, 30);
        ui.DeleteFloatButton();
        // Text set while no button exists is kept, auto-size included, and applied when the button
        // is created again.
        ui.SetText("Hi", "#FFFFFF", 10, 30);
        ui.CreateFloatButton(100, 100, root);
        assertEquals(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM, ui.textView.getAutoSizeTextType());
    }

    @Test
    public void setHiddenTogglesTheButtonAndBringToFrontRaisesIt()
    {
        create(100, 100);
        ui.SetHidden(true);
        assertEquals(View.GONE, ui.floatContainer.getVisibility());
        ui.SetHidden(false);
        assertEquals(View.VISIBLE, ui.floatContainer.getVisibility());

        // Adds a view above the button, so BringToFront has to move it back to the last, topmost
        // child.
        root.addView(new View(activity));
        ui.BringToFront();
        assertSame(ui.unitView, root.getChildAt(root.getChildCount() - 1));
    }

    @Test
    public void getNativeScreenSizeGivesTheDisplayInPixels()
    {
        // 320 by 470 is the size of Robolectric's default display.
        assertArrayEquals(new float[] {320, 470}, ui.GetNativeScreenSize(), 0.01f);
    }

    @Test
    public void sizeChangeRescalesTheCentreOrTheCornerWhenNoButtonSizeIsGiven()
    {
        create(100, 100);
        ui.SetButtonPosition(450, 450);
        // As the numbers work out, x keeps the centre in proportion: (450 + 50) * 500 / 1000 - 50
        // = 200. With a height of 0, y scales the corner instead: 450 * 500 / 1000 = 225.
        ui.SizeChangeUpdatePosition(100, 0, 1000, 1000, 500, 500);
        assertPosition(200, 225);
    }
}
