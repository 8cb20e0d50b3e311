/*
 * Shows the last remembered account with its last login time. The arrow drops down the other
 * remembered accounts (PassportSwiftUserListAdapter), enter logs the shown account in through
 * PassportAutoLogin, and the other-login link opens PassportLoginNew with from 2.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.data.PassportSwitchUserListData;
import com.belsano.ui.dialog.BaseDialog;

import java.util.LinkedList;

public class PassportSwitchLogin extends BaseDialog {
    private final Activity sContext;
    private ImageView imgBottom;
    private ImageView imgUser;
    private TextView username;
    private TextView hideUserName;
    private TextView times;

    public PassportSwitchLogin(Context context) {
        super(context);
        // The context is cast to Activity at construction, so passing any other Context throws
        // ClassCastException right here.
        sContext = (Activity) context;
    }

    /**
     * Looks views up by their id name through GetResourceIDUtils instead of generated R constants.
     */
    private View view(String id) {
        return findViewById(GetResourceIDUtils.getResourceId(sContext, "id", id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_switch_login"));
        imgBottom = (ImageView) view("imgBottom");
        imgUser = (ImageView) view("imgUser");
        username = (TextView) view("tv_user");
        hideUserName = (TextView) view("tv_user_hide");
        times = (TextView) view("tv_msg");

        // For a phone number, the masked text is shown and the raw username view is set GONE but
        // still holds the raw name. For other names, hideUserName stays empty and username is
        // visible. Example: "player1" shows as is.
        String last = Passport.getInstance().lastUser();
        username.setText(last);
        hideUserName.setText(NBUtils.isPhoneNumber(last) ? NBUtils.hidePhone4(last) : "");
        username.setVisibility(hideUserName.getText().length() > 0 ? View.GONE : View.VISIBLE);
        times.setText(Passport.getInstance().getLoginIntervalTimeMsg(last));

        imgBottom.setOnClickListener(v -> showUserList());
        view("btn_determine").setOnClickListener(v -> {
            // Enter reads the raw name from username, which the drop-down adapter is also handed.
            // If that name is no longer among Passport's users, it falls back to the login view
            // with from 2.
            if (Passport.getInstance().getUsers().contains(username.getText().toString())) {
                Passport.getInstance().showAutoLoginView(username.getText().toString());
            } else {
                Passport.getInstance().showLoginNewView(2, "");
            }
        });
        view("tv_other_login").setOnClickListener(v -> Passport.getInstance().showLoginNewView(2, ""));
    }

    private void showUserList() {
        // The arrow switches to nb_ic_arrows_top while the list is open.
        imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_top")));
        View listView = LayoutInflater.from(sContext).inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_username_list_pop"), null);
        // The popup is as wide as userLl, 120 dp tall and focusable. With the transparent
        // background set below, a touch outside it dismisses it.
        PopupWindow popupWindow = new PopupWindow(listView, view("userLl").getWidth(), NBUtils.dp2px(120), true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        LinkedList<PassportSwitchUserListData> data = new LinkedList<>();
        // One row per remembered account in getUsers order, each with the masked name or "", its
        // last-login message, user icon 0 and the close drawable.
        for (String user : Passport.getInstance().getUsers()) {
            data.add(new PassportSwitchUserListData(user, NBUtils.isPhoneNumber(user) ? NBUtils.hidePhone4(user) : "",
                    Passport.getInstance().getLoginIntervalTimeMsg(user), 0,
                    GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_close")));
        }
        ((ListView) listView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "userLv")))
                .setAdapter(new PassportSwiftUserListAdapter(data, sContext, imgBottom, imgUser, username, hideUserName, times, popupWindow));
        // The popup drops down directly under userLl with no offset.
        popupWindow.showAsDropDown(view("userLl"), 0, 0);
    }
}
