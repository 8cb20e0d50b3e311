/*
 * First step of the change-password flow: the user types an account, and checkAccount asks the
 * is-bind endpoint whether that account has a bound mobile. A non-empty mobile in the reply opens
 * the verification screen with that number; otherwise the new-password screen opens for the typed
 * account. The back image and the back key share one routing, which returns to the quick-login
 * view when Passport's isFromSwitchLogin flag is set, clearing it, and to the login view
 * otherwise.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.ui.dialog.BaseDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportChangePwd extends BaseDialog {
    private static final String TAG = "PassportChangePwd";
    /**
     * The Activity passed to this instance's constructor.
     */
    private Activity sContext = null;
    private EditText mUsername = null;

    public PassportChangePwd(Context context) {
        super(context);
        sContext = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_change_pwd"));

        View view = null;
        view = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBack"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The flag is cleared after use so a later visit not started from the switch
                // screen falls back to the login view.
                if (Passport.getInstance().isFromSwitchLogin) {
                    Passport.getInstance().showSwiftLoginView();
                    Passport.getInstance().isFromSwitchLogin = false;
                } else {
                    Passport.getInstance().showLoginNewView();
                }
            }
        });

        mUsername = (EditText) findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "etUser"));

        view = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgClean"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUsername.setText("");
            }
        });

        view = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btnNext"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAccount();
            }
        });
    }

    private void checkAccount() {
        // Read once per click and captured as final, so the callback opens the next screen for
        // exactly the text that was sent; an empty field is still sent.
        final String username = mUsername.getText().toString();

        Map<String, String> param = new HashMap<>();
        param.put("condition", username);

        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/is-bind", NBHTTP.getCommonReqParams(param), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject data = json.optJSONObject("data");
                // A reply without a data object is treated as a failure, so its msg is toasted
                // through onFailed.
                if (data == null) {
                    this.onFailed(json);
                    return;
                }

                // 请求成功
                int code = json.optInt("code");
                String msg = json.optString("msg");
                if (code == 200) {
                    // 是否绑定手机
                    final String mobile = data.optString("mobile");
                    // optString yields an empty string when mobile is absent, so a missing key and
                    // an empty value both take the no-phone path.
                    if (!mobile.equals("")) {
                        Passport.getInstance().showChangePwdVerify(mobile);
                    } else {
                        Passport.getInstance().showChangePwdToNewView(username);
                    }
                } else {
                    // A non-200 code with data present only toasts and keeps this screen open.
                    ToastUtil.showShortToastCenter(msg);
                }
            }

            @Override
            public void onFailed(JSONObject json) {
                int code = json.optInt("code");
                String msg = json.optString("msg");
                // 999 gets the localized check-failed text; other codes, including 0 when code is
                // missing, show the server's msg.
                if (code == 999) {
                    msg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_msg_check_account_failed"));
                }
                ToastUtil.showShortToastCenter(msg);
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Passport.getInstance().isFromSwitchLogin) {
                Passport.getInstance().showSwiftLoginView();
                Passport.getInstance().isFromSwitchLogin = false;
            } else {
                Passport.getInstance().showLoginNewView();
            }
        }

        // super still runs after the routing, so the dialog's default back handling also applies.
        return super.onKeyDown(keyCode, event);
    }
}
