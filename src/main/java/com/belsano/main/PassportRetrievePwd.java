/*
 * Starts password recovery by asking the server whether an entered account has a bound mobile
 * number. confirmAccountClick posts the raw account text as "condition" to the is-bind endpoint.
 * On a 200 reply with data, a non-empty mobile opens the verify dialog through
 * Passport.showRetrievePwdVerify(mobile), and an empty one calls Passport's
 * showRetrievePwdToKfView. The back button and the hardware back key both return to the login
 * view.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.ui.dialog.BaseDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportRetrievePwd extends BaseDialog {

    private static final String TAG = "PassportRetrievePwd";
    /**
     * The Activity this dialog was built with. A context that is not an Activity fails the cast.
     */
    private Activity sContext = null;

    private EditText confirmAccount;
    private TextView tvPrompt;
    private String mAccount = "";

    public PassportRetrievePwd(Context context) {
        super(context);
        sContext = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_retrieve_pwd"));
        this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBack")).setOnClickListener(retrievePwdBackClick());
        this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "confirmAccountBtn")).setOnClickListener(confirmAccountClick());
        this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "cleanAccountImageB")).setOnClickListener(cleanAccountClick());
        confirmAccount = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "confirmAccountEditT"));

        tvPrompt = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tvPrompt"));
        tvPrompt.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_prompt_retrieve_pwd")));
        // This is called after setText, so Passport receives a view that already holds the
        // nb_prompt_retrieve_pwd string.
        Passport.getInstance().stringBuilderTextview(tvPrompt);
    }

    private View.OnClickListener retrievePwdBackClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showLoginNewView();
            }
        };
    }

    private View.OnClickListener confirmAccountClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account text is taken untrimmed and stored on every click; an empty box is
                // still sent.
                mAccount = confirmAccount.getText().toString();

                Map <String, String> params = new HashMap <>();
                params.put("condition", mAccount);

                // Unlike registration, no loading indicator is shown around this request.
                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/is-bind", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject data = json.optJSONObject("data");
                        // A missing data object goes to onFailed, so the toast comes from msg or
                        // the 999 fallback rather than from the code check below.
                        if (null == data) {
                            this.onFailed(json);
                            return;
                        }

                        int code = json.optInt("code");
                        String message = json.optString("msg");
                        // Having data is not enough: a reply with data but a code other than 200
                        // only toasts msg and opens no further dialog.
                        if (code != 200) {
                            ToastUtil.showShortToastCenter(message);
                            return;
                        }

                        String mobile = data.optString("mobile");
                        // optString returns "" when mobile is absent, so an account without the
                        // field takes the same path as one with an empty value.
                        if (!mobile.equals("")) {
                            Passport.getInstance().showRetrievePwdVerify(mobile);
                        } else {
                            Passport.getInstance().showRetrievePwdToKfView();
                        }
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                        String message = json.optString("msg");
                        int code = json.optInt("code");

                        // Only code 999 swaps in the local nb_msg_check_account_failed text; every
                        // other code shows the server msg.
                        if (code == 999) {
                            message = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_msg_check_account_failed"));
                        }
                        ToastUtil.showShortToastCenter(message);
                    }
                });
            }
        };
    }

    private View.OnClickListener cleanAccountClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAccount.setText("");
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key shows the login view and still forwards to super, so the default dialog
        // back handling also runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Passport.getInstance().showLoginNewView();
        }
        return super.onKeyDown(keyCode, event);
    }
}
