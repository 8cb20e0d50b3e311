/*
 * Keeps one float view per Activity: getInstance replaces the instance when a different Activity
 * is passed, and initShow builds the button and red dot once, attaches them to the content
 * FrameLayout and shows them. display, hide and close change visibility or detach the view and
 * tell the FloatListener. The red dot state is static, so a dot set before any view exists is
 * applied when initShow next runs. The icon bitmap is fetched on a background thread and set on
 * the UI thread.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.belsano.helper.utils.NBUtils;

import java.io.InputStream;
import java.net.URL;

/**
 * The float button over the game's content, at its left edge. A click opens the side panel; a red
 * dot on it marks unread messages. Its icon is loaded from the sys-param image url.
 */
class NBFloatView {
    private static NBFloatView sInstance = null;
    /**
     * Survives instance replacement, so the wanted dot state carries over to a new Activity.
     */
    private static boolean sRedDot = false;

    /**
     * Cast to Activity in the constructor, so any other Context throws ClassCastException.
     */
    private final Activity sContext;
    private FrameLayout floatView;
    private View redDot;
    private FloatListener listener;

    protected interface FloatListener {
        void onShow();

        void onClick();

        void onHide();

        void onClose();
    }

    private NBFloatView(Context context) {
        sContext = (Activity) context;
    }

    protected static NBFloatView getInstance(Context context) {
        synchronized (NBFloatView.class) {
            // Identity decides reuse: the same Activity keeps its instance and view, any other
            // gets a fresh instance with no view yet.
            if (sInstance == null || sInstance.sContext != context) {
                sInstance = new NBFloatView(context);
            }
            return sInstance;
        }
    }

    protected void setListener(FloatListener listener) {
        this.listener = listener;
    }

    protected void initShow(final String imageUrl, String translucentUrl) {
        // Building happens once per instance; later calls only refresh the dot and show the view
        // again.
        if (floatView == null) {
            floatView = new FrameLayout(sContext);
            final Button button = new Button(sContext);
            button.setText("SDK");
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick();
                }
            });
            floatView.addView(button, new FrameLayout.LayoutParams(NBUtils.dp2px(56), NBUtils.dp2px(56)));
            redDot = new View(sContext);
            redDot.setBackgroundColor(Color.RED);
            floatView.addView(redDot, new FrameLayout.LayoutParams(NBUtils.dp2px(10), NBUtils.dp2px(10), Gravity.END | Gravity.TOP));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL);
            ((FrameLayout) sContext.findViewById(android.R.id.content)).addView(floatView, params);
            // A null or empty url keeps the plain SDK button.
            if (imageUrl != null && !imageUrl.equals("")) {
                new Thread(() -> {
                    try (InputStream in = new URL(imageUrl).openStream()) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        sContext.runOnUiThread(() -> button.setBackground(new android.graphics.drawable.BitmapDrawable(sContext.getResources(), bitmap)));
                    } catch (Exception e) {
                        NBUtils.log("NBFloatView", "浮标图片加载失败:" + imageUrl);
                    }
                }).start();
            }
        }
        // redDot is always set by the building branch above, so it is non-null here.
        redDot.setVisibility(sRedDot ? View.VISIBLE : View.GONE);
        display();
    }

    protected void display() {
        if (floatView != null) {
            floatView.setVisibility(View.VISIBLE);
            if (listener != null) {
                listener.onShow();
            }
        }
    }

    protected void hide() {
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
            if (listener != null) {
                listener.onHide();
            }
        }
    }

    protected void close() {
        if (floatView != null) {
            ((ViewGroup) floatView.getParent()).removeView(floatView);
            // The view must still have a parent when detached; clearing the field lets a later
            // initShow build a fresh one.
            floatView = null;
            if (listener != null) {
                listener.onClose();
            }
        }
    }

    protected static void showRedDot() {
        setRedDot(true);
    }

    protected static void hideRedDot() {
        setRedDot(false);
    }

    private static void setRedDot(boolean show) {
        sRedDot = show;
        if (sInstance != null && sInstance.redDot != null) {
            // Posted to the owning Activity's UI thread, so the dot may be changed from any
            // thread.
            sInstance.sContext.runOnUiThread(() -> sInstance.redDot.setVisibility(show ? View.VISIBLE : View.GONE));
        }
    }
}
