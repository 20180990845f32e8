/*
 * Shows a header bar over an activity as a non-focusable PopupWindow. The header has a gradient
 * background, an optional clickable button and an optional title label, and a separate black
 * PopupWindow can cover the screen area above it. Static fields hold both popups and the header
 * position, so only one header exists at a time. showHeader removes any previous header first,
 * SetHeaderVisible re-shows or dismisses the stored header popup, and hideBackground or
 * DestroyActivityHeader release both popups. showHeader, SetHeaderVisible and
 * DestroyActivityHeader post their view work to the UI thread. Clicking the button sends a message
 * to Unity by reflection and then hides the header.
 */
package com.vellelia.headerplugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class HeaderPlugin {

    /**
     * Header popup, null before the first showHeader and after hideBackground.
     * SetHeaderVisible(false) only dismisses it and keeps the reference, so it can be shown again.
     */
    private static PopupWindow sPopup;

    // 用於遮擋狀態列及與 header 之間間隙的黑色 View PopupWindow
    private static PopupWindow sTopMaskPopup;

    // showHeader 呈現 header 的位置，SetHeaderVisible 重新顯示時沿用
    private static int sPopupX;
    /**
     * Holds adjustedBgTop rather than bgTop, so for a bgTop near zero this is the status bar
     * height.
     */
    private static int sPopupY;

    /**
     * All sizes and offsets are pixels that are truncated to int. The label and button positions
     * are margins from the header's top-left corner. texture holds encoded image bytes for the
     * button icon, and objectName and methodName name the Unity receiver for clicks. Returns at
     * once; the views are built later on the UI thread.
     */
    public static void showHeader(
            final Activity activity, final String colorStart, final String colorEnd, final float degrees, final float bgWidth,
            final float bgHeight, final float bgLeft, final float bgTop, final String labelText, float labelWidth,
            float labelHeight, final float labelLeft, final float labelTop, float btnWidth, float btnHeight,
            final float btnLeft, final float btnTop, final String labelTextColor, final int fontSize, final byte[] texture, final String buttonText, final String objectName, final String methodName) {

        // A null activity does nothing, since the UI thread and the decor view both come from it.
        if (activity == null) return;

        activity.runOnUiThread(() -> {

            // Dismisses any previous header and mask, so repeated calls replace the popups instead
            // of stacking them.
            hideBackground();
            Log.d("原生標題", "== showHeader 呼叫 ==");
            Log.d("原生標題", "背景位置 X:" + bgLeft + " Y:" + bgTop);
            Log.d("原生標題", "背景大小 W:" + bgWidth + " H:" + bgHeight);

            // 1) 擷取狀態列高度
            int statusBarH = getStatusBarHeight(activity);
            Log.d("原生標題", "狀態列高度: " + statusBarH);

            // 儲存是否需要絕對遮擋和遮擋高度
            boolean fullMask = false;
            float maskTop = 0f;

            // 當 bgTop 介於 -1 與 0 之間 (考慮到 float 精度問題) 時視為貼齊頂部，需要遮蔽狀態列
            if (Math.abs(bgTop) < 1.0f && bgTop <= 0.0f) {
                if (statusBarH <= 0) {
                    // 沒有狀態列高度，不需要遮罩
                    fullMask = false;
                    maskTop = 0f;
                } else {
                    // bgTop 是 0 或接近 0，但有狀態列，需要遮蔽狀態列高度。
                    fullMask = true;
                    maskTop = statusBarH;
                    Log.d("原生標題", "檢測到極小負數或0，需要遮罩，間隙高度: " + maskTop);
                }
            } else if (bgTop > 0 && bgTop < statusBarH) {
                // bgTop 大於 0 但小於狀態列高度，需要遮蔽間隙。
                fullMask = true;
                maskTop = statusBarH;
                Log.d("原生標題", "bgTop 小於狀態列高度，需要遮罩，間隙高度: " + maskTop);

            } else if (bgTop > statusBarH) {
                // bgTop 大於狀態列高度，需要遮蔽從頂部到 bgTop 的區域
                fullMask = true;
                maskTop = bgTop; // maskTop 是遮罩底部距離頂部的高度。
                Log.d("原生標題", "bgTop 大於狀態列高度，需要遮罩，間隙高度: " + maskTop);
            }

            // No mask from an earlier call can remain here, because hideBackground at the start
            // already removed it.
            if (fullMask && maskTop > 0) {
                // 創建主要的黑色遮蔽 PopupWindow，遮蔽高度為 maskTop
                createTopMask(activity, bgWidth, maskTop);
            }

            // 2) 使用 FrameLayout 作為標題內容，背景為漸層
            final FrameLayout root = new FrameLayout(activity);

            // Turns the angle into a unit direction. 0 degrees runs left to right, and 90 runs top
            // to bottom because screen y grows downward.
            double rad = Math.toRadians(degrees);
            float x = (float) Math.cos(rad);
            float y = (float) Math.sin(rad);

            float centerX = bgWidth / 2f;
            float centerY = bgHeight / 2f;
            // The gradient ends sit one full max(width, height) on each side of the centre, so the
            // view shows only the middle of the colour ramp. For example, 400x100 at 0 degrees
            // runs from x=-200 to x=600, while the view covers 0 to 400.
            float length = Math.max(bgWidth, bgHeight);

            float dx = x * length;
            float dy = y * length;

            int cStart = parseColorSafe(colorStart, Color.BLUE);
            int cEnd = parseColorSafe(colorEnd, Color.GREEN);

            ShapeDrawable backgroundDrawable = new ShapeDrawable(new RectShape());
            Shader shader = new LinearGradient(
                    centerX - dx, centerY - dy,
                    centerX + dx, centerY + dy,
                    cStart,
                    cEnd,
                    Shader.TileMode.CLAMP
            );
            backgroundDrawable.getPaint().setShader(shader);
            root.setBackground(backgroundDrawable);


            // 3) 調整整體內容顯示的 Y 坐標 (避免遮蓋狀態列)
            // 如果 bgTop 為 0 或接近 0，則將內容顯示在狀態列之下
            float adjustedBgTop = bgTop;
            // Uses the same near-zero range as the mask check and moves the header below the
            // status bar. For example, bgTop 0 with a 60 px bar shows the header at y=60, while
            // the mask fills 0 to 60.
            if (Math.abs(adjustedBgTop) < 1.0f && adjustedBgTop <= 0.0f) {
                // 將內容移到狀態列下方
                adjustedBgTop = statusBarH;
                Log.d("原生標題", "修正顯示位置 Y: " + adjustedBgTop);
            }

            // 使用 adjustedBgTop，確保整體顯示正確
            sPopup = new PopupWindow(root,
                    (int) bgWidth,
                    (int) bgHeight,
                    /*focusable*/false);
            // Stored so SetHeaderVisible can show the same popup at the same place again.
            sPopupX = (int) bgLeft;
            sPopupY = (int) adjustedBgTop;
            // The button and title are added to root after this call, so they appear inside the
            // popup that is already showing.
            sPopup.showAtLocation(activity.getWindow().getDecorView(),
                    Gravity.TOP | Gravity.LEFT,
                    sPopupX, // X 坐標通常不變
                    sPopupY); // 使用调整後的 Y 坐標
            // --- 新增按鈕/文字 ---
            if ((texture != null && texture.length > 0) || (buttonText != null && !buttonText.isEmpty())) {
                // The button is built only when there is an icon, a text, or both. Both fill the
                // same btnWidth x btnHeight box, and the text is drawn over the icon because
                // FrameLayout draws later children on top.
                final FrameLayout buttonContainer = new FrameLayout(activity);
                if (texture != null && texture.length > 0) {
                    // decodeByteArray returns null for bytes it cannot decode, which leaves the
                    // ImageView empty.
                    Bitmap iconBitmap = BitmapFactory.decodeByteArray(texture, 0, texture.length);
                    ImageView iconView = new ImageView(activity);
                    iconView.setImageBitmap(iconBitmap);
                    FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams((int) btnWidth, (int) btnHeight);
                    buttonContainer.addView(iconView, iconParams);
                }
                if (buttonText != null && !buttonText.isEmpty()) {
                    TextView textView = new TextView(activity);
                    textView.setText(buttonText);
                    textView.setTextColor(Color.WHITE);
                    textView.setGravity(Gravity.CENTER);
                    FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams((int) btnWidth, (int) btnHeight);
                    buttonContainer.addView(textView, textParams);
                }
                // Clicks do nothing unless both names are set. The call looks up
                // UnityPlayer.UnitySendMessage by reflection and passes an empty message. The
                // header is hidden only when the call succeeds; any failure, including a missing
                // class, is logged and the header stays.
                buttonContainer.setOnClickListener(view -> {
                    if (objectName != null && methodName != null) {
                        try {
                            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                            java.lang.reflect.Method m = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
                            m.invoke(null, objectName, methodName, "");
                            Log.d("按鈕被點擊了", "HeaderPlugin sent to " + objectName + "." + methodName);
                            hideBackground();
                        } catch (Exception e) {
                            Log.e("HeaderPlugin", "UnitySendMessage failed", e);
                        }
                    }
                });
                // 關鍵：將按鈕/文字容器加到 root，並用 leftMargin/topMargin 控制位置
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) btnWidth, (int) btnHeight);
                // Margins place the button relative to the header's top-left corner.
                params.leftMargin = (int) btnLeft;
                params.topMargin = (int) btnTop;
                root.addView(buttonContainer, params);
            }
            // --- 標題 ---
            if (labelText != null && !labelText.isEmpty()) {
                // The title is added after the button, so where the two overlap the title is drawn
                // on top.
                TextView titleView = new TextView(activity);
                titleView.setText(labelText);
                titleView.setTextColor(parseColorSafe(labelTextColor, Color.WHITE));
                // 將 fontSize（像素）直接指定給 setTextSize()：
                titleView.setTextSize(
                        android.util.TypedValue.COMPLEX_UNIT_PX, // 告訴系統：後面的數字是「像素」
                        fontSize                                 // 你傳進來的 fontSize 直接用像素值
                );
                titleView.setGravity(Gravity.CENTER);


                FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams((int) labelWidth, (int) labelHeight);
                titleParams.leftMargin = (int) labelLeft;
                titleParams.topMargin = (int) labelTop;
                root.addView(titleView, titleParams);
            }
        });
    }

    /**
     * 創建一個黑色遮蔽 View，並用 PopupWindow 方式最頂層顯示。
     * 高度由參數 <maskHeight> 決定，寬度用背景寬，位置在螢幕最頂端。
     */
    private static void createTopMask(final Activity activity, final float bgWidth, final float maskHeight) {
        // An earlier mask is dismissed before the field is replaced, so no showing mask is left
        // without a reference.
        if (sTopMaskPopup != null && sTopMaskPopup.isShowing()) {
            sTopMaskPopup.dismiss();
        }

        // The mask starts at x=0 while the header starts at bgLeft, so the two line up
        // horizontally only when bgLeft is 0.
        View maskView = new View(activity);
        maskView.setBackgroundColor(Color.BLACK);

        // PopupWindow 的寬度設定為背景寬度
        // 高度設定為遮蔽高度
        sTopMaskPopup = new PopupWindow(
                maskView,
                (int) bgWidth,
                (int) maskHeight,
                false
        );

        // Turning off clipping lets the popup extend past the window's bounds, so it can sit at
        // y=0.
        sTopMaskPopup.setClippingEnabled(false);

        // 不要把這個 mask popup 設成可觸控或可焦點
        sTopMaskPopup.setTouchable(false);
        sTopMaskPopup.setFocusable(false);
        sTopMaskPopup.setOutsideTouchable(false);
        sTopMaskPopup.setBackgroundDrawable(null);

        // 讓它在螢幕最頂端 (Y=0)，X=0
        sTopMaskPopup.showAtLocation(
                activity.getWindow().getDecorView(),
                Gravity.TOP | Gravity.LEFT,
                0, // X 坐標從螢幕最左邊開始
                0 // Y 坐標從螢幕最頂端開始
        );
        Log.d("HeaderPlugin", "已創建頂部黑色遮蔽，寬度=" + bgWidth + ", 高度=" + maskHeight);
    }

    /**
     * 移除全螢幕頂部的遮蔽 View（如果有的話）。
     */
    private static void removeTopMask() {
        if (sTopMaskPopup != null && sTopMaskPopup.isShowing()) {
            sTopMaskPopup.dismiss();
        }
        // Clearing the field means SetHeaderVisible(true) cannot bring the mask back after it is
        // removed; only showHeader creates a new one.
        sTopMaskPopup = null;
    }

    /**
     * 透過 WindowInsets API (API30+) 回傳系統狀態列高度，取不到時改用系統資源 status_bar_height
     */
    private static int getStatusBarHeight(Activity activity) {
        // Returns pixels, or 0 when neither source gives a value, which showHeader treats as
        // having no status bar.
        int statusBarHeight = 0;
        // Below API 30, or when getRootWindowInsets returns null because the view is not attached,
        // the value stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                statusBarHeight = insets.getInsets(WindowInsets.Type.statusBars()).top;
            }
        }
        // A zero inset, such as from a hidden status bar, also falls back to the resource value.
        if (statusBarHeight == 0) {
            // 替代方案: 使用資源ID
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }

    /**
     * Reads the popup state on the calling thread. Returns false both when no header exists and
     * after SetHeaderVisible(false).
     */
    public static boolean IsHeaderShown() {
        return sPopup != null && sPopup.isShowing();
    }

    /**
     * Runs on the calling thread; showHeader and DestroyActivityHeader call it on the UI thread.
     * Clearing sPopup makes SetHeaderVisible do nothing until showHeader runs again.
     */
    public static void hideBackground() {
        if (sPopup != null && sPopup.isShowing()) {
            sPopup.dismiss();
        }
        sPopup = null;
        // 也移除 top mask（若有）
        removeTopMask();
    }

    /**
     * Hiding keeps the header popup for reuse but removes the mask through removeTopMask. A later
     * show brings back the header at its stored position without the mask.
     */
    public static void SetHeaderVisible(final Activity activity, final boolean isVisible) {
        if (activity == null) return;

        // 切換到 UI 執行緒
        activity.runOnUiThread(() -> {
            // Reached both before any showHeader and after hideBackground has cleared the popup.
            if (sPopup == null) {
                Log.w("HeaderPlugin", "Header 還沒建立，無法切換顯示狀態");
                return;
            }

            if (isVisible) {
                // 顯示出來
                if (!sPopup.isShowing()) {
                    // 用 showHeader 當初的位置重新呈現
                    sPopup.showAtLocation(
                            activity.getWindow().getDecorView(),
                            Gravity.TOP | Gravity.LEFT,
                            sPopupX,
                            sPopupY
                    );
                }
                // 同步顯示 topMask（如果 maskPopup 還存在但被隱藏過）
                if (sTopMaskPopup != null && !sTopMaskPopup.isShowing()) {
                    sTopMaskPopup.showAtLocation(
                            activity.getWindow().getDecorView(),
                            Gravity.TOP | Gravity.LEFT,
                            0,
                            0
                    );
                }
                Log.d("HeaderPlugin", "Header 已顯示");
            } else {
                // 隱藏起來
                if (sPopup.isShowing()) {
                    sPopup.dismiss();
                }
                // 也把 top mask 一同移除
                removeTopMask();
                Log.d("HeaderPlugin", "Header 已隱藏");
            }
        });
    }

    /**
     * Posts hideBackground to the UI thread, which releases both popups; after this the header
     * returns only through showHeader.
     */
    public static void DestroyActivityHeader(final Activity activity) {
        if (activity == null) return;

        activity.runOnUiThread(() -> hideBackground());
    }

    /**
     * Accepts the formats Color.parseColor knows, such as #RRGGBB, #AARRGGBB or a colour name. Any
     * exception it throws is caught, logged and answered with defaultColor.
     */
    private static int parseColorSafe(String hexColor, int defaultColor) {
        try {
            return Color.parseColor(hexColor);
        } catch (Exception e) {
            Log.e("HeaderPlugin", "Invalid color: " + hexColor + ", using default.");
            return defaultColor;
        }
    }
}
