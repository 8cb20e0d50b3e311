/*
 * Runs the account registration dialog. onCreate loads the passport_reg layout by resource name,
 * wires the back, register and clear buttons, and fills in the username box when a name was passed
 * in. A register click checks the agreement box, then posts the username and password to the
 * register endpoint through NBHTTP. On success it gives the returned username, token and uid to
 * Passport through addUser and then loginSuccess. The back button and the hardware back key both
 * return to the login view through Passport.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.dialog.BaseDialog;
import com.belsano.ui.dialog.NBLoading;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportReg extends BaseDialog {


    private static final String TAG = "Passport";
    /**
     * Each instance resolves resources and toasts against the Activity it was built with. Both
     * constructors cast the context, so passing a Context that is not an Activity throws
     * ClassCastException.
     */
    private Activity sContext = null;

    private TextView tv_agreement;

    private EditText mUsername;
    private EditText mPassword;
    private CheckBox checkBox;
    /**
     * This stays "" with the one-argument constructor, and onCreate copies it into the username
     * box only when it is non-null and non-empty.
     */
    private String username = "";

    public PassportReg(Context context) {
        super(context);
        sContext = (Activity) context;
    }

    public PassportReg(Context context, String username) {
        super(context);
        sContext = (Activity) context;
        this.username = username;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_reg"));

        this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBack")).setOnClickListener(backBtnClick());                    //返回点击事件
        this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_reg_login")).setOnClickListener(regBtnClick());        //注册点击事件

        checkBox = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nb_agree_checkbox"));
        // The box is cleared on every onCreate, so the user must tick the agreement again each
        // time the dialog is built before a registration can be sent.
        checkBox.setChecked(false);

        mUsername = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_username"));
        mPassword = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_pwd"));

        if (null != username && !username.equals("")) {
            mUsername.setText(username);
        }

        tv_agreement = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_agreement"));
        Passport.getInstance().stringBuilderTextview(tv_agreement);

        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgUserClean")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUsername.setText("");
            }
        });

        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgPwdClean")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPassword.setText("");
            }
        });
    }

    private View.OnClickListener backBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showLoginNewView();
            }
        };
    }

    private View.OnClickListener regBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This guard comes first, so an unticked box returns with a toast before the
                // keyboard is hidden, the loading label is shown or any request is made.
                if (!checkBox.isChecked()) {
                    ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_check_agreement")));
                    return;
                }

                NBUtils.hiddenKeyboard(sContext);
                // Only the username is trimmed. The password is sent exactly as typed, and the
                // same value also fills password_repeat because this dialog has a single password
                // field.
                final String user = mUsername.getText().toString().trim();
                String pwd = mPassword.getText().toString();

                Map <String, String> params = new HashMap <>();
                params.put("username", user);
                params.put("password", pwd);
                params.put("password_repeat", pwd);

                // Loading is shown before the post, and both callbacks call hide, including the
                // path where onSuccess hands off to onFailed.
                NBLoading.getInstance().setLabel(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_registering"))).show();

                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/register", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        NBLoading.getInstance().hide();
                        JSONObject data = json.optJSONObject("data");
                        // A reply without a data object counts as a failure, so its code and msg
                        // go through the same toast rules as any other failure.
                        if (null == data) {
                            this.onFailed(json);
                            return;
                        }

                        String resUsername = data.optString("username");
                        String resPassword = data.optString("password");
                        String resUid = data.optString("uid");
                        String resToken = data.optString("token");
                        String bindMobile = data.optString("mobile_bind");

                        // addUser runs before loginSuccess, so the account is recorded with its
                        // token and uid before the login result is delivered. mobile_bind is
                        // passed on as a string.
                        Passport.getInstance().addUser(resUsername, resToken, resUid);
                        Passport.getInstance().loginSuccess(resUid, resToken, true, bindMobile);
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                        NBLoading.getInstance().hide();

                        int code = json.optInt("code");
                        // Codes 888 and 889 stop here with no toast; the loading indicator has
                        // already been hidden.
                        if (888 == code || 889 == code) {
                            return;
                        }
                        String message = json.optString("msg");

                        // Code 999 replaces the server msg with the local nb_msg_reg_failed
                        // string; for any other code the msg is shown as received.
                        if (code == 999) {
                            message = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_msg_reg_failed"));
                        }
                        ToastUtil.showShortToastCenter(message);
                    }
                });
            }
        };
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The login view is shown and the event still goes to super, so the dialog's default back
        // handling also runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Passport.getInstance().showLoginNewView();
        }
        return super.onKeyDown(keyCode, event);
    }
}
