/*
 * Joins the Passport account dialogs: opens each one in NB's Activity (closing the one before),
 * keeps the remembered accounts in the "belsano_passport" preferences, newest first, and hands a
 * finished login to BELSANO so the game gets 200 with pfUid and pfToken.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.toast.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Singleton that opens account dialogs one at a time and stores remembered accounts as a JSON
 * array string under the users key, each entry holding name, token, uid and time in epoch
 * milliseconds.
 */
public class Passport {
    private static final String TAG = "Passport";
    private static Passport sInstance = null;

    protected boolean isLoginShowPhone = false;
    protected boolean isFromSwitchLogin = false;
    protected int from = 0;

    /**
     * The dialog currently open; show and loginSuccess dismiss it before another opens or the
     * login is reported.
     */
    private Dialog mDialog;

    private Passport() {
    }

    public static Passport getInstance() {
        synchronized (Passport.class) {
            if (sInstance == null) {
                sInstance = new Passport();
            }
            return sInstance;
        }
    }

    private Activity getContext() {
        // Every dialog is built on NB's context, which must be an Activity or the cast throws.
        return (Activity) NB.getInstance().getContext();
    }

    private void show(Dialog dialog) {
        // Only one dialog is on screen at a time: the previous one is dismissed before the new one
        // is stored and shown.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = dialog;
        dialog.show();
    }

    public void showLoginNewView() {
        show(new PassportLoginNew(getContext()));
    }

    public void showLoginNewView(int from, String username) {
        show(new PassportLoginNew(getContext(), from, username));
    }

    public void showRegView() {
        show(new PassportReg(getContext()));
    }

    public void showRegView(String username) {
        show(new PassportReg(getContext(), username));
    }

    public void showSwiftLoginView() {
        show(new PassportSwitchLogin(getContext()));
    }

    /** Logs the remembered account in with its stored token. */
    protected void showAutoLoginView(String username) {
        // An unknown username yields an empty token, which is passed on as is.
        show(new PassportAutoLogin(getContext(), username, getUserToken(username)));
    }

    public void showRetrievePwdView() {
        show(new PassportRetrievePwd(getContext()));
    }

    public void showRetrievePwdVerify(String mobile) {
        show(new PassportRetrievePwdVerify(getContext(), mobile));
    }

    public void showRetrievePwdToKfView() {
        show(new PassportRetrievePwdToKf(getContext()));
    }

    public void showChangePwdView() {
        show(new PassportChangePwd(getContext()));
    }

    public void showChangePwdVerify(String mobile) {
        show(new PassportChangePwdVerify(getContext(), mobile));
    }

    public void showChangePwdToNewView(String username) {
        show(new PassportChangePwdToNew(getContext(), username));
    }

    protected void showSaveUserPwdView(String username, String password, PassportSaveAccountImage.onLister lister) {
        show(new PassportSaveAccountImage(getContext(), username, password, lister));
    }

    public void stringBuilderTextview(TextView textView) {
        NB.getInstance().stringBuilderTextview(textView);
    }

    public void editPwdSuccess() {
        // A changed password returns the user to the login dialog.
        showLoginNewView();
    }

    public void startOneLogin() {
        PassportOneLogin.start(getContext());
    }

    public void loginSuccess(String uid, String token, boolean isNew, String mobile) {
        NBUtils.log(TAG, "loginSuccess:" + uid + (isNew ? " (new)" : ""));
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // The map handed on holds only uid and token; isNew only affects the log line.
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("uid", uid);
        paramMap.put("token", token);
        BELSANO.getInstance().loginFinish(paramMap);
    }

    /**
     * A platform order has no payment channel in this build, so it is reported to the game as
     * unpaid.
     */
    public void pay(String sdkOrderId, String cpOrderId, String goodsId) {
        NBUtils.log(TAG, "平台订单未支付:" + sdkOrderId + "/" + goodsId);
        Activity context = getContext();
        ToastUtil.showShortToastCenter(context.getString(GetResourceIDUtils.getResourceId(context, "string", "nb_toast_pay_failed")));
        Map<String, String> retMaps = new HashMap<>();
        retMaps.put("cpOrderId", cpOrderId);
        // The game receives code 301 with only cpOrderId in the map; sdkOrderId and goodsId appear
        // only in the log.
        BELSANO.sGameNBResult.onResult(301, retMaps);
    }

    private SharedPreferences preferences() {
        // Read on each call, so every account method sees the latest saved list.
        return NB.getInstance().getContext().getSharedPreferences("belsano_passport", Context.MODE_PRIVATE);
    }

    private JSONArray accounts() {
        try {
            // A missing key reads as an empty array, and unparseable text also falls back to
            // empty, so callers never see a JSON error.
            return new JSONArray(preferences().getString("users", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private JSONObject account(String username) {
        JSONArray accounts = accounts();
        for (int i = 0; i < accounts.length(); i++) {
            // Entries are read as objects; the first whose name matches wins.
            if (accounts.optJSONObject(i).optString("name").equals(username)) {
                return accounts.optJSONObject(i);
            }
        }
        // No match returns an empty object, so optString on it gives an empty string and optLong
        // its default.
        return new JSONObject();
    }

    /** Puts the account first, as the last user, with the current time as its last login. */
    public void addUser(String username, String token, String uid) {
        // Removing first keeps names unique, so re-adding moves the account to the front instead
        // of duplicating it: [b, a] plus a becomes [a, b].
        removeUser(username);
        JSONArray accounts = accounts();
        try {
            JSONArray saved = new JSONArray().put(new JSONObject().put("name", username).put("token", token)
                    .put("uid", uid).put("time", System.currentTimeMillis()));
            for (int i = 0; i < accounts.length(); i++) {
                saved.put(accounts.get(i));
            }
            // commit writes before returning, so the next read already sees the new order.
            preferences().edit().putString("users", saved.toString()).commit();
        } catch (JSONException ignored) {
        }
    }

    public void removeUser(String username) {
        JSONArray accounts = accounts();
        JSONArray saved = new JSONArray();
        for (int i = 0; i < accounts.length(); i++) {
            // Every entry with that name is dropped; an unknown name rewrites the list unchanged.
            if (!accounts.optJSONObject(i).optString("name").equals(username)) {
                saved.put(accounts.opt(i));
            }
        }
        preferences().edit().putString("users", saved.toString()).commit();
    }

    public LinkedList<String> getUsers() {
        LinkedList<String> users = new LinkedList<>();
        JSONArray accounts = accounts();
        for (int i = 0; i < accounts.length(); i++) {
            users.add(accounts.optJSONObject(i).optString("name"));
        }
        return users;
    }

    public String lastUser() {
        LinkedList<String> users = getUsers();
        // Newest first, so the head is the account added or refreshed most recently; with no
        // accounts the result is an empty string.
        return users.isEmpty() ? "" : users.getFirst();
    }

    public void setUserToken(String username, String token) {
        // Keeps the stored uid but moves the account to the front with a fresh time, since addUser
        // rewrites the whole entry; an unknown name is added with an empty uid.
        JSONObject account = account(username);
        addUser(username, token, account.optString("uid"));
    }

    public String getUserToken(String username) {
        return account(username).optString("token");
    }

    public String getUserUid(String username) {
        return account(username).optString("uid");
    }

    public String getLoginIntervalTimeMsg(String username) {
        // Whole minutes since the stored time, truncated: 150000 ms gives 2. An unknown name falls
        // back to now, giving 0.
        long minutes = (System.currentTimeMillis() - account(username).optLong("time", System.currentTimeMillis())) / 60000;
        Activity context = getContext();
        return String.format(context.getString(GetResourceIDUtils.getResourceId(context, "string", "nb_login_interval")), minutes);
    }
}
