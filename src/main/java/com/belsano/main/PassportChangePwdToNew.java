/*
 * Lets the user replace an account's password by entering the current one and a new one, which are
 * posted to the edit-password endpoint. initView wires the two clear buttons, the back image and
 * the change button. The change handler shows a shared loading indicator, and each callback hides
 * it before reporting. On success the account is stored again with an empty token and the uid from
 * the reply, then Passport is told the edit succeeded; on failure only a toast is shown and the
 * dialog stays open.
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
import com.belsano.ui.dialog.NBLoading;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportChangePwdToNew extends BaseDialog {
    private static final String TAG = "PassportChangePwdToNew";
    private Activity sContext = null;
    /**
     * The account whose password is changed, supplied by the caller and sent unchanged.
     */
    private String username = null;
    private EditText etPassword = null;
    private EditText etNewPassword = null;

    public PassportChangePwdToNew(Context context, String username) {
        super(context);
        sContext = (Activity) context;
        this.username = username;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_change_pwd_to_new"));
        initView();
    }

    private void initView() {
        etPassword = (EditText) findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_pwd"));
        etNewPassword = (EditText) findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_new_pwd"));
        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBack")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showLoginNewView();
            }
        });
        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgClean")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etPassword.setText("");
            }
        });
        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgCleanNew")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etNewPassword.setText("");
            }
        });
        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btnChange")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is one new-password field, so its value is sent as both password and
                // password_repeat and the two always match in the request.
                final String pwd = etNewPassword.getText().toString();

                Map<String, String> param = new HashMap<>();
                param.put("username", username);
                param.put("password_old", etPassword.getText().toString());
                param.put("password", pwd);
                param.put("password_repeat", pwd);

                // The loading indicator is shown before the request and hidden at the start of
                // both callbacks, so it never outlasts the reply.
                NBLoading.getInstance().setLabel(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_modifying"))).show();
                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/edit-password", NBHTTP.getCommonReqParams(param), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        NBLoading.getInstance().hide();

                        String msg = json.optString("msg");
                        ToastUtil.showShortToastCenter(msg);

                        // Stores the account with an empty string as its token and the uid read
                        // from the reply's data object, or an empty uid when data is no object.
                        Passport
                                .getInstance()
                                .addUser(username, "",
                                        json.optJSONObject("data") == null ? "" : json.optJSONObject("data").optString("uid"));

                        // addUser has already run when success is signalled.
                        Passport.getInstance().editPwdSuccess();
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                        NBLoading.getInstance().hide();

                        String msg = json.optString("msg");
                        int code = json.optInt("code");
                        // 999 maps to the localized change-failed text; any other code, for
                        // example 400, toasts the server's msg as given.
                        if (code == 999) {
                            msg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_msg_change_pwd_failed"));
                        }
                        ToastUtil.showShortToastCenter(msg);
                    }
                });
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Unlike the previous step, back ignores isFromSwitchLogin and always opens the login
            // view, and super then applies the default back handling as well.
            Passport.getInstance().showLoginNewView();
        }

        return super.onKeyDown(keyCode, event);
    }
}
