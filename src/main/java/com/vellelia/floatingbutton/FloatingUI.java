/*
 * Drives one floating button from any thread: most setters store their value in a field, then post
 * a Runnable to the activity's UI thread that applies it to the view if the view exists.
 * CreateFloatButton inflates the layout, attaches it to the given or decor root, wires touch and
 * click handling, and replays the stored position, borders, image and text. Touches and clicks are
 * sent as JSON through UnityEventMgr, which needs Init first. DeleteFloatButton clears much of the
 * stored state and removes the view, and Release also drops the image cache.
 */
package com.vellelia.floatingbutton;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelia.floatingbutton.bridging.TouchData;
import com.vellelia.floatingbutton.bridging.UnityEventData;

import java.util.HashMap;

public class FloatingUI
{
    private static final String TAG = "FloatingUI";

    public Activity mainActivity;
    /**
     * Bitmaps decoded by AddImageResource and looked up by key in SetButtonImage; the button shows
     * only images added here.
     */
    public HashMap<String, Bitmap> imageResourceMap = new HashMap<>();

    public TextView textView;
    public ImageView imageView;
    public FrameLayout flImageView;
    public FloatingContainer floatContainer;

    public ViewGroup rootView;
    /**
     * Root of the inflated layout; non-null means the button exists, which is how
     * CreateFloatButton and DeleteFloatButton decide whether to act.
     */
    public View unitView;

    public int buttonWidth;
    public int buttonHegiht;
    /**
     * Last requested position, applied when the button is created later.
     */
    public float buttonX;
    public float buttonY;
    public Bitmap bitmap;
    /**
     * Kept with the text fields and sizes below so CreateFloatButton can reapply them if it runs
     * after the setters.
     */
    public String bitmapKey;

    public String text;
    public String textColorCode;
    /**
     * Copies of the borders so a button created later gets the same limits.
     */
    private int topBorder;
    private int bottomBorder;
    private int leftBorder;
    private int rightBorder;

    /**
     * Container position at touch down; a drag of more than 30 px from it in either axis stops the
     * gesture from counting as a click.
     */
    private float moveX;
    private float moveY;

    public int textSize;
    public int textBottomMarginShift;
    public int minTextSize;
    public int maxTextSize;

    public FloatingUI(Activity activity)
    {
        mainActivity = activity;
    }

    /**
     * Sets the object and method names for every event sent from here; until both are non-empty,
     * UnityEventMgr logs and drops events.
     */
    public void Init(String nodeName, String functionName)
    {
        UnityEventMgr.NodeName = nodeName;
        UnityEventMgr.FunctionName = functionName;
    }

    public void CreateFloatButton(int nWidth, int nHeight)
    {
        // Uses the window's decor view as the parent.
        CreateFloatButton(nWidth, nHeight, null);
    }

    public void CreateFloatButton(int width, int height, final ViewGroup rootViewGroup)
    {
        // A zero width or height creates nothing.
        if (width == 0 || height == 0)
        {
            return;
        }

        // Button already created
        if (unitView != null)
        {
            return;
        }
        // View creation happens on the UI thread, so this method returns before the button exists.
        mainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // A second call posted before this one ran finds the button here
                if (unitView != null)
                {
                    return;
                }
                if (rootViewGroup == null)
                {
                    // Without a given parent, the button is laid over the whole window via the
                    // decor view's root.
                    rootView = (ViewGroup) mainActivity.getWindow().getDecorView().getRootView();
                }
                else
                {
                    rootView = rootViewGroup;
                }

                LayoutInflater inflater = LayoutInflater.from(mainActivity);
                // Inflated against rootView without attaching, so it gets rootView's layout
                // parameters; it is added once its listeners are set.
                unitView = inflater.inflate(R.layout.float_ui, rootView, false);

                floatContainer = unitView.findViewById(R.id.RL_button);
                floatContainer.SetButtonPosition(buttonX, buttonY);
                floatContainer.SetBorder(topBorder, bottomBorder, leftBorder, rightBorder);
                floatContainer.setClickable(true);
                // The listener returns false, so each event then reaches
                // FloatingContainer.onTouchEvent, which does the dragging and snapping; this
                // listener only dims the image and reports events.
                floatContainer.setOnTouchListener(new View.OnTouchListener()
                {
                    private boolean isClick = false;

                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        switch (event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:
                                if (imageView != null)
                                {
                                    ColorMatrix matrix = new ColorMatrix();
                                    // Scales alpha to 0.5 and leaves the color channels, so the
                                    // image shows half transparent while pressed.
                                    matrix.setScale(1f, 1f, 1f, 0.5f);
                                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                                    imageView.setColorFilter(filter);
                                }
                                moveX = floatContainer.getX();
                                moveY = floatContainer.getY();
                                isClick = true;
                                // Reports the container's position, not the finger's.
                                UnityEventMgr.SendToUnity(new UnityEventData(UnityEventMgr.ACTION_TOUCH_DOWN, CreateTouchData(floatContainer.getX(), floatContainer.getY())));
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Dragged too far to count as a click
                                if (Math.abs(moveX - floatContainer.getX()) > 30 || Math.abs(moveY - floatContainer.getY()) > 30)
                                {
                                    isClick = false;
                                    imageView.clearColorFilter();
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                if (imageView != null)
                                {
                                    imageView.clearColorFilter();
                                }
                                // The listener runs before onTouchEvent, so the position sent is
                                // the one before the snap animation starts.
                                UnityEventMgr.SendToUnity(new UnityEventData(UnityEventMgr.ACTION_TOUCH_UP, CreateTouchData(floatContainer.getX(), floatContainer.getY())));
                                if (isClick) {
                                    // FloatingContainer.onTouchEvent doesn't call super, so this
                                    // is the only path to the click listener, and only for touches
                                    // that stayed within the 30 px threshold.
                                    v.performClick();
                                }
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                if (imageView != null) {
                                    imageView.clearColorFilter();
                                }
                                break;
                        }
                        return false;
                    }
                });

                floatContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Click events carry an empty string as data.
                        UnityEventMgr.SendToUnity(new UnityEventData(UnityEventMgr.ACTION_CLICK, ""));
                    }
                });

                rootView.addView(unitView);

                flImageView = unitView.findViewById(R.id.FL_button);
                // The FrameLayout holding image and text is sized to the requested width and
                // height and centered in the container.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                flImageView.setLayoutParams(layoutParams);
                imageView = unitView.findViewById(R.id.IV_buttonImage);

                // Applies a key set before creation; SetButtonImage posts another Runnable, so the
                // image appears in a later UI pass.
                if (bitmapKey != null)
                {
                    SetButtonImage(bitmapKey);
                }

                textView = unitView.findViewById(R.id.textView);
                // A positive textSize selects the fixed-size variant; otherwise the auto-size
                // variant runs with the stored min and max.
                if (text != null && text.length() > 0) {
                    if (textSize > 0)
                    {
                        SetText(text, textColorCode, textSize);
                    }
                    else
                    {
                        SetText(text, textColorCode, minTextSize, maxTextSize);
                    }
                }
            }
        });
    }

    public void DeleteFloatButton()
    {
        // Checked on the caller's thread; if no button exists, nothing is posted.
        if (unitView == null)
        {
            return;
        }

        // View changes run on the UI thread.
        this.mainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Clears text, image and border settings along with the views, so a later
                    // CreateFloatButton doesn't replay them; the position, image cache and min/max
                    // text sizes are kept.
                    floatContainer = null;
                    textView = null;
                    text = null;
                    textColorCode = null;
                    textSize = 0;
                    imageView = null;
                    bitmap = null;
                    bitmapKey = null;
                    topBorder = bottomBorder = leftBorder = rightBorder = 0;

                    rootView.removeView(unitView);
                    unitView = null;
                    rootView = null;
                }
                catch (Exception ex)
                {
                    // An exception here is logged and swallowed, leaving the fields cleared so far
                    // as they are.
                    Log.e(TAG, "DeleteFloatButton - " + ex.getMessage());
                }
            }
        });
    }

    public void SetButtonPosition(final float x, final float y)
    {
        // Stored before the activity check so the position is used when the button is created
        // later.
        buttonX = x;
        buttonY = y;
        if (mainActivity == null)
        {
            return;
        }

        // View changes run on the UI thread.
        this.mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (floatContainer != null)
                {
                    // FloatingContainer clamps it into the current borders.
                    floatContainer.SetButtonPosition(x, y);
                }
            }
        });
    }

    /**
     * Resizes only the inner FrameLayout, still centered in the container.
     */
    public void SetButtonSize(final int nWidth, final int nHeight)
    {
        buttonWidth = nWidth;
        buttonHegiht = nHeight;
        if (mainActivity == null)
        {
            return;
        }

        // View changes run on the UI thread.
        this.mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (flImageView != null)
                {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(nWidth, nHeight);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    flImageView.setLayoutParams(layoutParams);
                }
            }
        });
    }

    public void SetButtonImage(final String key)
    {
        // The key is kept even when no bitmap is loaded under it, so CreateFloatButton retries it;
        // if the button already exists, a bitmap added later appears only after another
        // SetButtonImage call.
        bitmapKey = key;
        if (mainActivity == null)
        {
            return;
        }

        if (!imageResourceMap.containsKey(key))
        {
            return;
        }
        // The bitmap field, not this lookup, is read inside the Runnable, so a later call made
        // before this one runs decides which image is shown.
        bitmap = imageResourceMap.get(key);

        // View changes run on the UI thread.
        this.mainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (imageView != null)
                {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Shows the text at a fixed size in sp, TextView.setTextSize's default unit; color and size
     * are applied only when colorCode is non-empty, and an unparsable code is logged, leaving the
     * previous color and size.
     */
    public void SetText(final String text, final String colorCode, final int size)
    {
        this.text = text;
        this.textColorCode = colorCode;
        this.textSize = size;
        if (mainActivity == null)
        {
            return;
        }

        // View changes run on the UI thread.
        this.mainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (textView != null)
                {
                    textView.setText(text);

                    if (colorCode != null && colorCode.length() > 0)
                    {
                        try
                        {
                            int colorInt = Color.parseColor(colorCode);
                            textView.setTextColor(colorInt);
                            // Auto-sizing is turned off here, or it would override the fixed size
                            // set next.
                            textView.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                            textView.setTextSize(size);
                        }
                        catch (Exception ex)
                        {
                            Log.e(TAG, "SetText - colorCode : " + colorCode + ", msg: " + ex.getMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * Like the fixed-size SetText, but lets the text scale between minSize and maxSize sp in 1 sp
     * steps to fit its view.
     */
    public void SetText(final String text, final String colorCode, final int minSize, final int maxSize)
    {
        this.text = text;
        this.textColorCode = colorCode;
        this.minTextSize = minSize;
        this.maxTextSize = maxSize;
        if (mainActivity == null)
        {
            return;
        }

        // View changes run on the UI thread.
        this.mainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (textView != null)
                {
                    textView.setText(text);

                    if (colorCode != null && colorCode.length() > 0)
                    {
                        try
                        {
                            int colorInt = Color.parseColor(colorCode);
                            textView.setTextColor(colorInt);
                            textView.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                            textView.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, 1, TypedValue.COMPLEX_UNIT_SP);
                        }
                        catch (Exception ex)
                        {
                            Log.e(TAG, "SetText - colorCode : " + colorCode + ", msg: " + ex.getMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * Replaces only the text's bottom margin, in pixels, keeping the other three; the cast
     * requires the text view's parent to be a FrameLayout.
     */
    public void SetTextLayout(final int bottomShift)
    {
        this.textBottomMarginShift = bottomShift;
        if (mainActivity == null)
        {
            return;
        }

        // View changes run on the UI thread.
        this.mainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (textView != null)
                {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
                    layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomShift);
                    textView.setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * Unlike the other setters this posts nothing to the UI thread; it only stores numbers, and
     * the current position isn't re-clamped until CheckButtonSafeArea runs.
     */
    public void SetBorder(final int top, final int bottom, final int left, final int right)
    {
        topBorder = top;
        bottomBorder = bottom;
        leftBorder = left;
        rightBorder = right;

        if (floatContainer != null)
        {
            floatContainer.SetBorder(top, bottom, left, right);
        }
    }

    /**
     * A repeated key replaces the earlier bitmap.
     */
    public void AddImageResource(final String key, final byte[] byteArray)
    {
        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        imageResourceMap.put(key, bitmap);
    }

    public void SetHidden(final boolean isHidden)
    {
        if (mainActivity == null)
        {
            return;
        }

        // View changes run on the UI thread.
        this.mainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (floatContainer != null)
                {
                    // GONE hides the container and takes it out of layout; unitView itself stays
                    // attached.
                    floatContainer.setVisibility(isHidden ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Returns {width, height} of the display in pixels, or {0, 0} without an activity; this is the
     * display's size, not rootView's.
     */
    public float[] GetNativeScreenSize()
    {
        float[] dimensions = new float[2];
        if(mainActivity == null)
        {
            dimensions[0] = 0;
            dimensions[1] = 0;
            return dimensions;
        }

        Resources resources = mainActivity.getBaseContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        dimensions[0] = metrics.widthPixels;
        dimensions[1] = metrics.heightPixels;

        return dimensions;
    }

    public void CheckButtonSafeArea()
    {
        if (mainActivity == null)
        {
            return;
        }

        // View changes run on the UI thread.
        this.mainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (floatContainer != null)
                {
                    // Re-clamps into the current borders, for example after SetBorder or a parent
                    // resize.
                    floatContainer.CheckButtonSafeArea();
                }
            }
        });
    }

    public void SizeChangeUpdatePosition(final float orgButtonWidth, final float orgButtonHeight,
                                         final float orgScreenWidth, final float orgScreenHeight,
                                         final float targetScreenWidth, final float targetScreenHeight)
    {
        if (mainActivity == null)
        {
            return;
        }

        // View changes run on the UI thread.
        this.mainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (floatContainer != null)
                {
                    // Forwards on the UI thread; FloatingContainer does the scaling and clamping.
                    floatContainer.SizeChangeUpdatePosition(orgButtonWidth, orgButtonHeight,
                            orgScreenWidth, orgScreenHeight,
                            targetScreenWidth, targetScreenHeight);
                }
            }
        });
    }

    public void BringToFront()
    {
        if (mainActivity == null)
        {
            return;
        }

        // View changes run on the UI thread.
        this.mainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (unitView != null)
                {
                    // Moves the whole button to the end of its parent's child order, so it is
                    // drawn above its siblings.
                    unitView.bringToFront();
                }
            }
        });
    }

    public void Release()
    {
        // The deletion is posted to the UI thread, while the map is dropped at once.
        DeleteFloatButton();
        imageResourceMap = null;
    }

    private TouchData CreateTouchData(final float x, final float y)
    {
        // TouchData is what Gson serializes for touch events; X and Y are the container's position
        // in its parent's coordinates.
        TouchData data = new TouchData();
        data.X = x;
        data.Y = y;
        return data;
    }
}
