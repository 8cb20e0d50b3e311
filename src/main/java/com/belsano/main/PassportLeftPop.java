/*
 * Builds the side panel as a focusable, full-height PopupWindow of text rows at the left and
 * tracks whether it is open through isLeftPopShow. initView must run before show, since show does
 * nothing without a popup; show calls the listener's onShow, and a dismissal from any cause clears
 * the flag and calls onDismiss. rows keeps the rows in list order so showRed can recolor one by
 * index.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.data.PassportLeftPopItemData;

import java.util.ArrayList;
import java.util.List;

/**
 * The side panel built from the sys-param sidebar: one row per item, opening its url; the last
 * ("hidden_button") row closes the panel. A row with a red point shows its text in red.
 */
class PassportLeftPop {
    private static PassportLeftPop sInstance = null;

    /**
     * Set by show and cleared only in the dismiss listener, so show never opens the same popup
     * twice.
     */
    protected boolean isLeftPopShow = false;
    private Activity sContext;
    private PopupWindow popupWindow;
    private leftPopListener listener;
    private final List<TextView> rows = new ArrayList<>();

    protected interface leftPopListener {
        void onShow();

        void onDismiss();
    }

    protected static PassportLeftPop getInstance() {
        synchronized (PassportLeftPop.class) {
            if (sInstance == null) {
                sInstance = new PassportLeftPop();
            }
            return sInstance;
        }
    }

    protected void initView(Context context, List<PassportLeftPopItemData> listData, final leftPopListener listener) {
        // Closing first keeps an earlier popup from staying on screen once replaced; its dismiss
        // listener still fires, clearing the flag.
        close();
        sContext = (Activity) context;
        rows.clear();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        for (final PassportLeftPopItemData item : listData) {
            TextView row = new TextView(context);
            row.setPadding(NBUtils.dp2px(16), NBUtils.dp2px(12), NBUtils.dp2px(16), NBUtils.dp2px(12));
            // hidden_button shows as <; otherwise an empty desc falls back to the keyword.
            row.setText(item.getKeyword().equals("hidden_button") ? "<" : item.getDesc().equals("") ? item.getKeyword() : item.getDesc());
            row.setTextColor(item.isRed() ? Color.RED : Color.BLACK);
            row.setOnClickListener(v -> {
                // Every row closes the panel first; a row with an empty url does nothing more.
                close();
                if (!item.getUrl().equals("")) {
                    NBUtils.jumpUrl(sContext, item.getUrl());
                }
            });
            rows.add(row);
            layout.addView(row);
        }
        // focusable true gives the popup key focus, so back dismisses it through the listener
        // below.
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isLeftPopShow = false;
                listener.onDismiss();
            }
        });
        this.listener = listener;
    }

    protected void show() {
        if (popupWindow == null || isLeftPopShow) {
            return;
        }
        popupWindow.showAtLocation(sContext.getWindow().getDecorView(), Gravity.START | Gravity.TOP, 0, 0);
        isLeftPopShow = true;
        listener.onShow();
    }

    protected void close() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    protected void update() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.update();
        }
    }

    protected void setAnimationStyle(int style) {
        if (popupWindow != null) {
            popupWindow.setAnimationStyle(style);
        }
    }

    protected void showRed(int i) {
        // An index past the last row is ignored; a negative one throws from get.
        if (i < rows.size()) {
            rows.get(i).setTextColor(Color.RED);
        }
    }
}
