/*
 * Rows of PassportLoginNew's account drop-down: a tap selects the account, the close icon asks
 * and then forgets it, reporting setUserNull when no account is left.
 */
package com.belsano.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.data.PassportUserListData;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.LinkedList;

public class PassportLoginUserListAdapter extends BaseAdapter {
    private final LinkedList<PassportUserListData> mData;
    private final Context sContext;
    private final PassportLoginUserListListener listener;

    public PassportLoginUserListAdapter(LinkedList<PassportUserListData> mData, Context sContext, PassportLoginUserListListener listener) {
        this.mData = mData;
        this.sContext = sContext;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so each call binds
        // fresh click listeners to that position's account.
        convertView = LayoutInflater.from(sContext).inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_switch_username_list_item"), parent, false);
        String user = mData.get(position).getName();
        // displayName is the masked phone for phone-number accounts and "" for any other name. The
        // TextView falls back to the raw name on "", so "player1" shows as is while "13800000001"
        // shows only its hidePhone4 form.
        String displayName = NBUtils.isPhoneNumber(user) ? NBUtils.hidePhone4(user) : "";
        ((TextView) convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_user"))).setText(displayName.equals("") ? user : displayName);
        // The item's icon is set as the background of imgDelete.
        convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgDelete")).setBackgroundResource(mData.get(position).getIcon());
        // selectedClick gets both the raw name and displayName, and displayName is "" for names
        // that are not phone numbers.
        convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "userLl")).setOnClickListener(v -> listener.selectedClick(user, displayName));
        // Tapping the close area only opens the confirmation, and nothing is removed until its
        // right button is pressed.
        convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "rlDelete")).setOnClickListener(v -> delete(user));
        return convertView;
    }

    /**
     * The account is removed through Passport and never from mData, so the rows only change when
     * whoever owns the list refreshes it, for example in deleteOverClick.
     */
    private void delete(String user) {
        new PromptDialog(sContext)
                .setPromptText(String.format(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_delete_user_trace")), NBUtils.isPhoneNumber(user) ? NBUtils.hidePhone4(user) : user))
                .setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_determine")))
                .setLeftBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_cancel")))
                .setViewWidth(290)
                .setDialogClickListener(new PromptDialog.onLister() {
                    // Cancel leaves the account stored and calls no listener.
                    @Override
                    public void leftBtnCallback() {
                    }

                    @Override
                    public void rightBtnCallback() {
                        // Order matters here: the account is removed first, so the emptiness check
                        // below already sees the list without it.
                        Passport.getInstance().removeUser(user);
                        ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_delete_success")));
                        // When the last account is deleted, setUserNull fires first, and
                        // deleteOverClick still follows on every confirmed delete.
                        if (Passport.getInstance().getUsers().isEmpty()) {
                            listener.setUserNull();
                        }
                        listener.deleteOverClick();
                    }
                }).show();
    }

    /**
     * selectedClick fires on a row tap, deleteOverClick after each confirmed delete, and
     * setUserNull only when Passport has no account left.
     */
    public interface PassportLoginUserListListener {
        void selectedClick(String username, String displayName);

        void deleteOverClick();

        void setUserNull();
    }
}
