/*
 * Shows a welcome-back dialog for a remembered account and logs that account in with its saved
 * username and password two seconds after it is shown. show() starts a one-shot timer whose task
 * moves to the UI thread and posts to the login endpoint. Both HTTP callbacks feed loginResult,
 * which routes on the response code to the logged-in state, a login view or a toast. The switch
 * link cancels the pending timer and opens the quick-login view, so tapping it within the delay
 * stops the automatic login.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.dialog.BaseDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PassportAutoLogin extends BaseDialog {
    private static final String TAG = "PassportAutoLogin";
    /**
     * The Activity this dialog was built with; the context must be an Activity or the cast throws.
     */
    private Activity sContext = null;
    private String mLastUsername = null;
    private String mLastPassword = null;

    /**
     * Created by show() and set back to null only by the switch click.
     */
    private Timer mTimer = null;
    private TextView username = null;

    public PassportAutoLogin(Context context, String username, String password) {
        super(context);
        sContext = (Activity) context;
        mLastUsername = username;
        mLastPassword = password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_auto_login"));
        username = ((TextView)findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "username")));
        // The greeting is the welcome string followed by the account; phone-number accounts go
        // through hidePhone4, and other names appear unchanged.
        username.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_welcome_back"))
                            + (NBUtils.isPhoneNumber(mLastUsername) ? NBUtils.hidePhone4(mLastUsername) : mLastUsername));

        View view = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "switchUsername"));
        view.setOnClickListener(switchUsername());
    }

    @Override
    public void show() {
        NBUtils.log(TAG, "PassportAutoLogin.show");
        super.show();
        // Daemon timer, so its thread does not keep the process alive; the task runs once after
        // 2000 ms.
        mTimer = new Timer(true);
        mTimer.schedule(new TimerTask() {
            public void run() {
                // A TimerTask runs on the timer's own thread, so the request is started from the
                // Activity's UI thread instead.
                sContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> param = new HashMap<>();
                        param.put("username", mLastUsername);
                        param.put("password", mLastPassword);

                        // Both callbacks call loginResult, so only the code field decides the
                        // outcome, not which callback fired.
                        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/login", NBHTTP.getCommonReqParams(param), new NBHTTPResult() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                loginResult(data);
                            }

                            @Override
                            public void onFailed(JSONObject data) {
                                loginResult(data);
                            }
                        });
                    }
                });
            }
        }, 2000);
    }

    private void loginResult(JSONObject json) {
        // With no response nothing is shown or opened, and this dialog stays on screen.
        if (json == null) {
            return;
        }

        // 999 is the fallback when code is missing, and the default branch swaps in a localized
        // failure message for it.
        int code = json.optInt("code", 999);
        JSONObject data = null;
        String msg = json.optString("msg");
        String uid = null;
        String token = null;
        String isMobileBind = null;

        switch (code) {
            case 200:
                data = json.optJSONObject("data");
                uid = data.optString("uid");
                token = data.optString("token");
                isMobileBind = data.optString("mobile_bind");
                Passport.getInstance().loginSuccess(uid, token, false, isMobileBind);
                break;
            // 888 and 889 open the login view with the value 2 and the saved username, without a
            // toast.
            case 888:
            case 889:
                Passport.getInstance().showLoginNewView(2, mLastUsername);
                break;
            // For example, {code:406, msg:"x"} toasts x and then opens the login view as 888 does.
            case 406:
                ToastUtil.showShortToastCenter(msg);
                Passport.getInstance().showLoginNewView(2, mLastUsername);
                break;
            // Any other code, such as 500, toasts the server msg and opens the login view with no
            // arguments.
            default:
                if (code == 999) {
                    msg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string","nb_msg_auto_login_failed"));
                }
                ToastUtil.showShortToastCenter(msg);
                Passport.getInstance().showLoginNewView();
                break;
        }
    }

    private View.OnClickListener switchUsername() {
        return (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling stops an auto-login that has not fired yet; a task already running is
                // not interrupted.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }

                String lastUser = Passport.getInstance().lastUser();

                Passport
                        .getInstance()
                        .addUser(lastUser, Passport.getInstance().getUserToken(lastUser),
                                Passport.getInstance().getUserUid(lastUser));

                Passport.getInstance().showSwiftLoginView();
            }
        });
    }
}
