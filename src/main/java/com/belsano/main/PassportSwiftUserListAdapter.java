/*
 * Fills a popup list of remembered login accounts and links each row back to header views owned by
 * the caller. Selecting a row copies its icon, name, masked name and login interval into those
 * header views and closes the popup. Deleting a row asks for confirmation, removes the account
 * through Passport, then shows the remaining last user in the header, or a no-record placeholder
 * when none remain. Rows show either the plain or the masked name depending on whether the masked
 * text is non-empty, and the header follows the same rule.
 */
package com.belsano.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.data.PassportSwitchUserListData;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.LinkedList;

public class PassportSwiftUserListAdapter extends BaseAdapter {
    /**
     * Row data read by position in getCount, getItem and getView; this adapter never adds or
     * removes entries.
     */
    private LinkedList<PassportSwitchUserListData> mData;
    private Context sContext;
    /**
     * These header views and the popup are supplied by the caller and updated from row clicks;
     * imgBottom holds the arrow that is reset to nb_ic_arrows_bottom whenever the popup closes
     * from here.
     */
    private ImageView imgBottom;
    private ImageView imgUser;
    private TextView username ;
    private TextView hideUserName ;
    private TextView times ;
    private PopupWindow popupWindow;

    public PassportSwiftUserListAdapter(LinkedList<PassportSwitchUserListData> mData, Context sContext,ImageView imgBottom,ImageView imgUser,TextView username,TextView hideUserName,TextView times,PopupWindow popupWindow) {
        this.mData = mData;
        this.sContext = sContext;
        this.imgBottom=imgBottom;
        this.imgUser = imgUser;
        this.username = username;
        this.hideUserName = hideUserName;
        this.times = times;
        this.popupWindow=popupWindow;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return  mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable if the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is inflated on every call; the passed convertView is replaced, not
        // reused.
        convertView = LayoutInflater.from(sContext).inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_switch_username_list_item"), parent, false);
        ImageView imgDelete = convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgDelete"));
        ImageView imgUser = convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgUser"));
        TextView tv_user = convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_user"));
        TextView hide_user = convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_user_hide"));
        TextView tv_msg = convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_msg"));
        LinearLayout userLl = convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "userLl"));
        RelativeLayout rlDelete = convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "rlDelete"));

        imgDelete.setBackgroundResource(mData.get(position).getDeleteIcon());
        imgUser.setBackgroundResource(mData.get(position).getUserIcon());
        tv_msg.setText(mData.get(position).getTimeMsg());
        tv_user.setText(mData.get(position).getUserName());
        hide_user.setText(mData.get(position).getHideUserName());
        // A row with any masked-name text shows only that text; with an empty masked name it shows
        // the plain name.
        if(hide_user.getText().length() > 0){
            hide_user.setVisibility(View.VISIBLE);
            tv_user.setVisibility(View.GONE);
        }else{
            hide_user.setVisibility(View.GONE);
            tv_user.setVisibility(View.VISIBLE);
        }

        // Tapping the icon, either name, the time message or the row container selects the
        // account; only imgDelete and rlDelete start deletion.
        imgUser.setOnClickListener(v -> {
            selectedOnClick(imgUser ,tv_user ,hide_user);
        });

        tv_user.setOnClickListener(v -> {
            selectedOnClick(imgUser ,tv_user ,hide_user);
        });

        hide_user.setOnClickListener(v -> {
            selectedOnClick(imgUser ,tv_user ,hide_user);
        });

        tv_msg.setOnClickListener(v -> {
            selectedOnClick(imgUser ,tv_user ,hide_user);
        });

        userLl.setOnClickListener(v -> {
            selectedOnClick(imgUser ,tv_user ,hide_user);
        });

        imgDelete.setOnClickListener(v -> {
            deleteOnClick(tv_user );
        });

        rlDelete.setOnClickListener(v -> {
            deleteOnClick(tv_user );
        });

        return convertView;
    }

    /**
     * Copies the tapped row into the header views and closes the popup. Here imgUser is the header
     * field, while the row's icon comes in as ivHead.
     */
    private void selectedOnClick(ImageView ivHead ,TextView userName ,TextView hideUser) {

        imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_bottom")));
        username.setText(userName.getText().toString());
        hideUserName.setText(hideUser.getText().toString());
        // The login interval is looked up by the plain name, not the masked one.
        times.setText(Passport.getInstance().getLoginIntervalTimeMsg(userName.getText().toString()));


        // The header reuses the row icon's Drawable object rather than a resource id.
        imgUser.setBackground(ivHead.getBackground());
        String s = hideUser.getText().toString();

        // Follows the same visibility rule as getView, so the header matches the row that was
        // tapped.
        if(s!= null && !s.equals("")) {
            username.setVisibility(View.GONE);
            hideUserName.setVisibility(View.VISIBLE);
        } else {
            username.setVisibility(View.VISIBLE);
            hideUserName.setVisibility(View.GONE);
        }

        popupWindow.dismiss();

    }

    private void deleteOnClick(TextView userName) {
        // Read before the dialog opens and captured by the confirm callback, so it names the row
        // that was tapped.
        String this_user = userName.getText().toString();
        // The prompt inserts the name into nb_delete_user_trace, masking it with hidePhone4 when
        // NBUtils recognises it as a phone number.
        new PromptDialog(sContext)
                .setPromptText(String.format(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_delete_user_trace")), NBUtils.isPhoneNumber(this_user)
                        ? NBUtils.hidePhone4(this_user) : this_user))
                .setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_determine")))
                .setLeftBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_cancel")))
                .setViewWidth(290)
                .setDialogClickListener(new PromptDialog.onLister() {
                    @Override
                    public void leftBtnCallback() {
                        // Cancel still closes the popup and resets the arrow, so the list must be
                        // reopened after either choice.
                        popupWindow.dismiss();
                        imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_bottom")));
                    }

                    @Override
                    public void rightBtnCallback() {
                        popupWindow.dismiss();
                        imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_bottom")));
                        // Removes the account through Passport; the header is then rebuilt from
                        // Passport's remaining users, not from mData.
                        Passport.getInstance().removeUser(this_user);
                        ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_delete_success")));
                        LinkedList<String> users = Passport.getInstance().getUsers();
                        if (users != null && users.size() != 0){
                            // When users remain, the header shows lastUser; a null or empty result
                            // leaves the header text unchanged.
                            String s = Passport.getInstance().lastUser();
                            if(s!= null && !s.equals("")) {
                                username.setText(s);
                                times.setText(Passport.getInstance().getLoginIntervalTimeMsg(s));
                                // Phone numbers show the masked form; other names set hideUserName
                                // to the same text but keep it hidden, so the plain name is shown.
                                if (NBUtils.isPhoneNumber(s)) {
                                    hideUserName.setText(NBUtils.hidePhone4(s));
                                    username.setVisibility(View.GONE);
                                    hideUserName.setVisibility(View.VISIBLE);
                                } else {
                                    hideUserName.setText(s);
                                    username.setVisibility(View.VISIBLE);
                                    hideUserName.setVisibility(View.GONE);
                                }
                            }
                        }else {
                            // With no users left, the arrow is hidden and the header shows the
                            // no-record text with an empty, hidden masked name.
                            imgBottom.setVisibility(View.INVISIBLE);
                            username.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_no_login_record")));
                            username.setVisibility(View.VISIBLE);
                            hideUserName.setText("");
                            hideUserName.setVisibility(View.GONE);

                            // The hint is two localized strings joined with no separator added
                            // here.
                            times.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_please_use")) +
                                    sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_other_login")));
                        }
                    }
                }).show();

    }

}
