/*
 * Runs the one-click login. init registers ConstSDK.APP_ID_OL with OneLoginClient and has to run
 * before start. start asks the client for a token and posts it as ol_token with the common request
 * params. A reply carrying data stores the account and reports the login through Passport. Every
 * other outcome falls back to showLoginNewView(0, "").
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.toast.ToastUtil;
import com.onelogin.OneLoginClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One-click login with the carrier's token for this phone's number: the backend checks it at
 * ConstSDK.CHECK_PHONE_URL and answers the account. Without a token, or on a refusal, the login
 * view opens instead.
 */
class PassportOneLogin {
    private static final String TAG = "PassportOneLogin";

    protected static void init(Context context) {
        OneLoginClient.init(context, ConstSDK.APP_ID_OL);
    }

    protected static void start(final Activity context) {
        OneLoginClient.requestToken(context, new OneLoginClient.TokenListener() {
            @Override
            public void onSuccess(String token) {
                Map<String, String> params = new HashMap<>();
                params.put("ol_token", token);
                NBHTTP.getInstance().post(PassportConst.SDK_HOST + ConstSDK.CHECK_PHONE_URL, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject data = json.optJSONObject("data");
                        // A success reply without a data object goes down the failure path, so the
                        // user still reaches the login view.
                        if (data == null) {
                            onFailed(json);
                            return;
                        }
                        String mobile = data.optString("mobile");
                        // addUser runs before loginSuccess, so the account is already remembered
                        // when the login is reported. An is_new of 1 marks a new account; a
                        // missing value reads as 0 and counts as existing.
                        Passport.getInstance().addUser(mobile, data.optString("token"), data.optString("uid"));
                        Passport.getInstance().loginSuccess(data.optString("uid"), data.optString("token"), data.optInt("is_new") == 1, mobile);
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                        ToastUtil.showShortToastCenter(json.optString("msg"));
                        Passport.getInstance().showLoginNewView(0, "");
                    }
                });
            }

            @Override
            public void onFailed(String msg) {
                // A token failure is only logged and shows no toast, unlike a backend refusal.
                NBUtils.log(TAG, "一键登录不可用:" + msg);
                Passport.getInstance().showLoginNewView(0, "");
            }
        });
    }
}
