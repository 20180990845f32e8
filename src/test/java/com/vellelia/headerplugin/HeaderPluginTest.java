/*
 * Exercises HeaderPlugin's static calls on a Robolectric Activity whose status bar is 24 px tall.
 * The plugin keeps its header and top-mask popups in private static fields, which these tests read
 * by reflection to check size, placement and children. Button clicks are checked through the lines
 * FloatingUITest.unity() collects from the UnityPlayer log.
 */
package com.vellelia.headerplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelia.floatingbutton.FloatingUITest;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** HeaderPlugin's static calls as Unity makes them, on a real Activity (status bar 24 px). */
@RunWith(RobolectricTestRunner.class)
public class HeaderPluginTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The popups sit in static fields that are not tied to one test's Activity, so they are
        // hidden after each test.
        HeaderPlugin.hideBackground();
    }

    /** A 300x60 header at (10, bgTop) with a title and a 40x40 button at (250, 10) that calls objectName.OnHeader. */
    private void show(Activity target, float bgTop, String labelColor, byte[] texture, String buttonText, String objectName) {
        HeaderPlugin.showHeader(target, "#0000FF", "#00FF00", 0, 300, 60, 10, bgTop,
                "Title", 200, 40, 50, 10, 40, 40, 250, 10, labelColor, 20, texture, buttonText, objectName, "OnHeader");
    }

    private static PopupWindow popup(String field) {
        return ReflectionHelpers.getStaticField(HeaderPlugin.class, field);
    }

    private static ViewGroup header() {
        return (ViewGroup) popup("sPopup").getContentView();
    }

    private static int headerTop() {
        // Reads y from the window layout params on the popup's root view, which is where the
        // header window is placed.
        return ((WindowManager.LayoutParams) header().getRootView().getLayoutParams()).y;
    }

    private static int maskHeight() {
        PopupWindow mask = popup("sTopMaskPopup");
        // A mask that is missing or not showing counts as height 0.
        return mask != null && mask.isShowing() ? mask.getHeight() : 0;
    }

    @Test
    public void showHeaderShowsGradientHeaderBelowStatusBarWithMaskTitleAndButton() {
        show(activity, 0, "#FF0000", FloatingUITest.png(Color.RED), "Go", "Game");

        assertTrue(HeaderPlugin.IsHeaderShown());
        PopupWindow popup = popup("sPopup");
        assertEquals(300, popup.getWidth());
        assertEquals(60, popup.getHeight());
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) header().getRootView().getLayoutParams();
        assertEquals(10, place.x);
        // With bgTop 0 the header is pushed below the 24 px status bar, and the mask covers that
        // bar.
        assertEquals(24, place.y);
        assertEquals(24, maskHeight());
        assertTrue(header().getBackground() instanceof ShapeDrawable);

        // Child 0 of the header is the button, holding the image first and then the text; child 1
        // is the title.
        ViewGroup button = (ViewGroup) header().getChildAt(0);
        assertNotNull(((BitmapDrawable) ((ImageView) button.getChildAt(0)).getDrawable()).getBitmap());
        assertEquals("Go", ((TextView) button.getChildAt(1)).getText().toString());
        TextView title = (TextView) header().getChildAt(1);
        assertEquals("Title", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(20f, title.getTextSize(), 0.01f);
    }

    @Test
    public void maskCoversStatusBarOrGapAboveHeaderBelowIt() {
        show(activity, 10, "#FF0000", null, "Go", "Game");
        // A top of 10 is kept even though it lies inside the status bar, and the mask stays 24 px.
        // At 100 the mask grows to fill the whole gap above the header.
        assertEquals(10, headerTop());
        assertEquals(24, maskHeight());

        show(activity, 100, "#FF0000", null, "Go", "Game");
        assertEquals(100, headerTop());
        assertEquals(100, maskHeight());
    }

    @Test
    public void badTitleColourFallsBackToWhiteAndButtonShowsOnlyWhatIsGiven() {
        show(activity, 0, "no colour", null, "Go", "Game");
        assertEquals(Color.WHITE, ((TextView) header().getChildAt(1)).getCurrentTextColor());
        // With no texture the button holds only its text, and with empty text only its image; a
        // null colour also falls back to white.
        assertEquals(1, ((ViewGroup) header().getChildAt(0)).getChildCount());

        show(activity, 0, null, FloatingUITest.png(Color.RED), "", "Game");
        assertEquals(Color.WHITE, ((TextView) header().getChildAt(1)).getCurrentTextColor());
        ViewGroup button = (ViewGroup) header().getChildAt(0);
        assertEquals(1, button.getChildCount());
        assertTrue(button.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void buttonClickSendsToUnityThenHidesHeaderAndMask() {
        show(activity, 0, "#FF0000", null, "Go", "Game");
        header().getChildAt(0).performClick();
        // The click sends an empty message to Game.OnHeader, then hides the header and mask.
        assertEquals(Collections.singletonList("Game|OnHeader|"), FloatingUITest.unity());
        assertFalse(HeaderPlugin.IsHeaderShown());
        assertEquals(0, maskHeight());

        // With a null object name the click sends nothing and the header stays up, so the list
        // still holds only the first message.
        show(activity, 0, "#FF0000", null, "Go", null);
        header().getChildAt(0).performClick();
        assertEquals(Collections.singletonList("Game|OnHeader|"), FloatingUITest.unity());
        assertTrue(HeaderPlugin.IsHeaderShown());
    }

    @Test
    public void setHeaderVisibleTogglesShownHeaderAndDestroyRemovesIt() {
        HeaderPlugin.SetHeaderVisible(activity, true);
        // Before any header exists, asking to show it does nothing.
        assertFalse(HeaderPlugin.IsHeaderShown());

        show(activity, 0, "#FF0000", null, "Go", "Game");
        HeaderPlugin.SetHeaderVisible(activity, false);
        assertFalse(HeaderPlugin.IsHeaderShown());
        assertEquals(0, maskHeight());
        HeaderPlugin.SetHeaderVisible(activity, true);
        assertTrue(HeaderPlugin.IsHeaderShown());
        // Showing again restores the same x of 10 and top of 24.
        assertEquals(10, ((WindowManager.LayoutParams) header().getRootView().getLayoutParams()).x);
        assertEquals(24, headerTop());

        HeaderPlugin.DestroyActivityHeader(activity);
        assertFalse(HeaderPlugin.IsHeaderShown());
        // Destroy clears the popup field, after which SetHeaderVisible has nothing to show.
        assertNull(popup("sPopup"));
        HeaderPlugin.SetHeaderVisible(activity, true);
        assertFalse(HeaderPlugin.IsHeaderShown());
    }

    @Test
    public void nullActivityIsIgnored() {
        // A null Activity shows nothing, and null passed to SetHeaderVisible or
        // DestroyActivityHeader leaves the existing header and mask as they were.
        show(null, 0, "#FF0000", null, "Go", "Game");
        assertFalse(HeaderPlugin.IsHeaderShown());

        show(activity, 0, "#FF0000", null, "Go", "Game");
        HeaderPlugin.SetHeaderVisible(null, false);
        HeaderPlugin.DestroyActivityHeader(null);
        assertTrue(HeaderPlugin.IsHeaderShown());
        assertEquals(24, maskHeight());
    }
}
