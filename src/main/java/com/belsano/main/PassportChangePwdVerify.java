/*
 * Drives a password-reset dialog that checks a phone number by SMS code. The phone is shown
 * masked: the first and last three characters come from the stored number, and the user types the
 * digits between them into five input boxes. The full number is rebuilt from those views before
 * each request. Tapping the code button posts to sendcode; on success a Handler message starts a
 * countdown that disables the button. The change button posts the code to verify, then hands the
 * returned auth_code to changePassword, which posts to reset-pass. The back arrow and the back key
 * both return to the login view through the Passport singleton.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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

public class PassportChangePwdVerify extends BaseDialog {

    private static final String TAG = "PassportChangePwdVerify";
    /**
     * Holds the constructor's Context cast to Activity, so passing any other Context throws
     * ClassCastException; it is used for every resource and string lookup.
     */
    private Activity sContext;
    private TextView tvPhoneBefore;
    private TextView tvPhoneAfter;
    private EditText etCode;
    private EditText etNewPassword;
    private EditText etInputPhone1, etInputPhone2,etInputPhone3,etInputPhone4,etInputPhone5;
    private Button mGetCode;
    private Handler mHandler;
    /**
     * The verification code typed by the user, read when the change button is pressed.
     */
    private String mCode;
    /**
     * Shared by all three request methods, and rebuilt from the prefix view, the five boxes and
     * the suffix view before each request.
     */
    private String inputPhone;
    /**
     * Source of the visible first three and last three characters of the phone number.
     */
    private String mPhone;

    public PassportChangePwdVerify(Context context,String phone) {
        super(context);
        sContext = (Activity) context;
        this.mPhone = phone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_change_pwd_verify"));
        // 点击返回按钮回到登录界面
        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBack")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Passport.getInstance().showLoginNewView();
            }
        });

        mGetCode = (Button) findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_get_code"));
        mGetCode.setOnClickListener(btGetCodeClick());
        etCode = (EditText) findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_code"));
        tvPhoneBefore = (TextView) findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_phone_before"));
        // For "13812345678" the prefix shows "138"; null or empty shows nothing, and a non-empty
        // number needs at least three characters or substring throws.
        tvPhoneBefore.setText(mPhone==null || mPhone.equals("")?"": mPhone.substring(0, 3));
        tvPhoneAfter = (TextView) findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_phone_after"));
        // For "13812345678" (length 11) this is substring(8, 11), giving "678".
        tvPhoneAfter.setText(mPhone==null || mPhone.equals("")?"": mPhone.substring(mPhone.length() - 3, mPhone.length()));
        View btnChangePwd = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btnChangePwd"));
        btnChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckCodeVerification();
            }
        });

        etNewPassword = (EditText) findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_new_pwd"));

        // Bound to the looper of the thread running onCreate, so the countdown and button changes
        // requested from the send-code callback run on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 200:
                        Bundle data = msg.getData();
                        // Server delay in seconds; for example 60 gives a 60000 ms timer that
                        // ticks every 1000 ms.
                        final int delay = data.getInt("delay");
                        mGetCode.setClickable(false);
                        mGetCode.setEnabled(false);
                        CountDownTimer countDownTimer = new CountDownTimer(delay * 1000, 1000) {
                            @Override
                            public void onTick(long l) {
                                // Integer division shows whole seconds left; a tick at 59500 ms
                                // shows 59.
                                mGetCode.setText("（" + (l / 1000) + "）"+sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_verify_retry")));
                            }

                            @Override
                            public void onFinish() {
                                // Restores the button label and re-enables it so a new code can be
                                // requested.
                                mGetCode.setClickable(true);
                                mGetCode.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_get_code")));
                                mGetCode.setEnabled(true);
                            }
                        };
                        countDownTimer.start();
                        break;
                }
            }
        };

        //控件关联，自动聚焦
        etInputPhone1 = (EditText) findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_input_phone_1"));
        etInputPhone2 = (EditText) findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_input_phone_2"));
        etInputPhone3 = (EditText) findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_input_phone_3"));
        etInputPhone4 = (EditText) findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_input_phone_4"));
        etInputPhone5 = (EditText) findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_input_phone_5"));
        // Starts typing in the first middle-digit box.
        NBUtils.editTextGetFocus(etInputPhone1);
        // Chains the boxes so typing moves forward one box; the last link forwards to the code
        // field.
        setInputPhone(etInputPhone1,etInputPhone2);
        setInputPhone(etInputPhone2,etInputPhone3);
        setInputPhone(etInputPhone3,etInputPhone4);
        setInputPhone(etInputPhone4,etInputPhone5);
        setInputPhone(etInputPhone5,etCode);

        //协议声明变色
		Passport.getInstance().stringBuilderTextview((TextView) findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_agreement_msg")));

    }

    /**
     * 控件关联工具类
     */
    private void setInputPhone(final EditText focus, final EditText getEtFocus){
        focus.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // True only when text is inserted at the start and nothing is replaced, such as
                // typing "5" into an empty box (start 0, before 0, count 1); deleting that
                // character has before 1, so it does not advance.
                if (start == 0 && before == 0) {
                    NBUtils.editTextGetFocus(getEtFocus);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //验证码输入框不回跳到手机号输入框
        if(getEtFocus == etCode){
            // The code field gets no backward listener, so typing the SMS code never pulls focus
            // back to the fifth box.
            return;
        }

        // Any change in the next box, deletion included, moves focus back to this one; watchers
        // run in the order they were added, so in boxes two to four this fires before that box's
        // own forward listener.
        getEtFocus.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                NBUtils.editTextGetFocus(focus);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * 触发获取验证码事件
     */
    private View.OnClickListener btGetCodeClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With prefix "138", boxes "1","2","3","4","5" and suffix "678", this gives
                // "13812345678".
                inputPhone = tvPhoneBefore.getText().toString() + etInputPhone1.getText().toString()+etInputPhone2.getText().toString()+
                        etInputPhone3.getText().toString()+etInputPhone4.getText().toString()+etInputPhone5.getText().toString()+
                        tvPhoneAfter.getText().toString();
                Map<String, String> params = new HashMap<>();
                // The same code type is sent again with the verify request.
                params.put("codetype", "findpass");
                params.put("mobile", inputPhone);
                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/sendcode",
                        NBHTTP.getCommonReqParams(params),
                        new NBHTTPResult() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                JSONObject data = result.optJSONObject("data");
                                // A response without a data object is handled like a failure, so
                                // its msg is toasted.
                                if (data == null) {
                                    onFailed(result);
                                    return;
                                }
                                int code = result.optInt("code");
                                int delay = data.optInt("delay");
                                String msg = result.optString("msg");
                                // Any code other than 200 only shows the server message; 200
                                // becomes message.what, which matches the handler's only case.
                                if(code != 200){
                                    ToastUtil.showShortToastCenter(msg);
                                }else{
                                    Message message = new Message();
                                    message.what = code;
                                    Bundle mBundle = new Bundle();
                                    mBundle.putInt("delay", delay);
                                    message.setData(mBundle);
                                    mHandler.sendMessage(message);
                                    ToastUtil.showShortToastCenter(msg);
                                }
                            }

                            @Override
                            public void onFailed(JSONObject result) {
                                String msg = result.optString("msg");
                                // Code 999 replaces the server text with the local get-code error
                                // string.
                                if (result.optInt("code") == 999) {

                                    msg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_get_code_error"));
                                }
                                ToastUtil.showShortToastCenter(msg);
                            }
                        });
            }
        };
    }

    /**
     * 返回键回到登录界面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Opens the login view, then still passes the event to the base dialog handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Passport.getInstance().showLoginNewView();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 验证码校验
     */
    private void CheckCodeVerification() {
        // The first step of the reset: the code typed here must verify before changePassword is
        // called.
        mCode = etCode.getText().toString();
        inputPhone = tvPhoneBefore.getText().toString() + etInputPhone1.getText().toString()+etInputPhone2.getText().toString()+
                etInputPhone3.getText().toString()+etInputPhone4.getText().toString()+etInputPhone5.getText().toString()+
                tvPhoneAfter.getText().toString();
        Map<String, String> params = new HashMap<>();
        params.put("codetype", "findpass");
        params.put("mobile", inputPhone);
        params.put("vcode", mCode);
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/verify",
                NBHTTP.getCommonReqParams(params),
                new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONObject data = result.optJSONObject("data");
                        // As with sendcode, a missing data object goes to the failure toast.
                        if (data == null) {
                            onFailed(result);
                            return;
                        }
                        int code = result.optInt("code");
                        String msg = result.optString("msg");
                        if (code != 200) {
                            // Only logs and shows the server message; the reset does not continue.
                            NBUtils.log(TAG, "验证码校验失败 code:" + code);
                            ToastUtil.showShortToastCenter(msg);
                        } else {
                            // 成功取得返回的auth_code，修改密码
                            String authCode = data.optString("auth_code");
                            // optString returns an empty string if auth_code is absent, and that
                            // value is sent as is.
                            changePassword(authCode);                        }
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        String msg = result.optString("msg");
                        if (result.optInt("code") == 999) {

                            msg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_get_code_error"));
                        }
                        ToastUtil.showShortToastCenter(msg);
                    }
                });
    }

    /**
     * 设置新密码
     */
    private void changePassword(String authCode) {

        // The phone is rebuilt from the views, so edits made after verification are included.
        inputPhone = tvPhoneBefore.getText().toString() + etInputPhone1.getText().toString()+etInputPhone2.getText().toString()+
                etInputPhone3.getText().toString()+etInputPhone4.getText().toString()+etInputPhone5.getText().toString()+
                tvPhoneAfter.getText().toString();
        Map<String, String> params = new HashMap<>();
        params.put("password", etNewPassword.getText().toString());
        // The dialog has one password field, so the same text fills both password and
        // password_repeat.
        params.put("password_repeat", etNewPassword.getText().toString());
        params.put("auth_code", authCode);
        params.put("mobile", inputPhone);
        NBHTTP.getInstance().post(
                PassportConst.SDK_HOST + "/passport/mobile/reset-pass",
                NBHTTP.getCommonReqParams(params),
                new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // Hides the loading indicator, then reports the success to Passport and
                        // shows the server message.
                        NBLoading.getInstance().hide();
                        Passport.getInstance().editPwdSuccess();
                        ToastUtil.showShortToastCenter(result.optString("msg"));

                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        // The loading indicator is hidden on this path as well.
                        NBLoading.getInstance().hide();
                        String msg = result.optString("msg");
                        if (result.optInt("code") == 999) {
                            // Code 999 replaces the server text with the local
                            // change-password-failed string.
                            msg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_msg_change_pwd_failed"));
                        }
                        ToastUtil.showShortToastCenter(msg);
                    }
                });

    }

}
