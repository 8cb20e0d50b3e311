/*
 * Resets a forgotten password using a code sent for the bound mobile number. The dialog shows the
 * first and last three characters of mPhone and collects the middle digits in five EditTexts,
 * whose text watchers move focus along the row. Get-code posts the assembled number to sendcode,
 * and a 200 reply sends a Handler message that disables the button for the server's delay in
 * seconds. Change-password first posts the number and code to verify. Only the auth_code from that
 * reply lets changePassword post the new password to reset-pass, after which
 * Passport.editPwdSuccess is called.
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

/**
 * @功能描述：找回密码 验证
 */
public class PassportRetrievePwdVerify extends BaseDialog {

    private static final String TAG = "PassportRetrievePwdVerify";
    /**
     * The Activity this dialog was built with.
     */
    private Activity sContext = null;

    /**
     * Only the first three and last three characters of this string are used, through the two
     * labels.
     */
    private String mPhone;
    private EditText etCode;
    private Button mGetCode;
    private String mCode;

    /**
     * Created in onCreate before any get-code click can post to it. The no-argument Handler binds
     * to the Looper of the thread running onCreate, so the timer and the button changes run there.
     */
    private Handler mHandler;


    //电话号码中间5位
    private EditText etInputPhone1;
    private EditText etInputPhone2;
    private EditText etInputPhone3;
    private EditText etInputPhone4;
    private EditText etInputPhone5;
    private TextView tvPhoneBefore;//电话号码前3位
    private TextView tvPhoneAfter;//电话号码后3位

    /**
     * Rebuilt from the labels and boxes before every request, so edits made between sending and
     * verifying are picked up.
     */
    private String inputPhone;
    private EditText etNewPassword;


    public PassportRetrievePwdVerify(Context context, String mPhone) {
        super(context);
        sContext = (Activity) context;
        this.mPhone = mPhone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_retrieve_pwd_verify"));

        // 上一步
        this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBack")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Passport.getInstance().showLoginNewView();
            }
        });

        mGetCode = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_get_code"));
        mGetCode.setOnClickListener(btGetCodeClick());

        //验证码
        etCode = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_code"));


        tvPhoneBefore = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_phone_before"));
        // For an 11-character mPhone, substring(0, 3) gives this label characters 0-2, and the
        // after label gets substring(8, 11). A null or empty mPhone leaves both labels blank, so
        // only the typed boxes form the number.
        tvPhoneBefore.setText(null == mPhone || mPhone.equals("") ? "" : mPhone.substring(0, 3));

        tvPhoneAfter = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_phone_after"));
        tvPhoneAfter.setText(null == mPhone || mPhone.equals("") ? "" : mPhone.substring(mPhone.length() - 3, mPhone.length()));

        // 更改密码
        this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btnChangePwd")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckCodeVerification();
            }
        });

        etNewPassword = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_new_pwd"));

        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 200 is the reply code that the sendcode success path copies into msg.what;
                    // any other value of what is ignored.
                    case 200:
                        Bundle data = msg.getData();
                        int delay = data.getInt("delay");
                        mGetCode.setClickable(false);
                        mGetCode.setEnabled(false);
                        // delay is in seconds. A delay of 60 gives a 60000 ms timer ticking every
                        // 1000 ms, and each tick shows millisUntilFinished / 1000, the whole
                        // seconds left, in parentheses before the nb_verify_retry text.
                        CountDownTimer time = new CountDownTimer(delay * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                mGetCode.setText("（" + millisUntilFinished / 1000 + "）" + sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_verify_retry")));
                            }

                            @Override
                            public void onFinish() {
                                // The button is re-enabled and relabeled only when the full
                                // countdown ends, since nothing here cancels the timer early.
                                mGetCode.setClickable(true);
                                mGetCode.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_get_code")));
                                mGetCode.setEnabled(true);
                            }
                        };
                        time.start();
                        break;
                    default:
                        break;
                }

            }
        };

        //设置手机号输入框如何跳转
        etInputPhone1 = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_input_phone_1"));
        etInputPhone2 = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_input_phone_2"));
        etInputPhone3 = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_input_phone_3"));

        etInputPhone4 = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_input_phone_4"));
        etInputPhone5 = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_input_phone_5"));
        //设置输入法获取焦点
        NBUtils.editTextGetFocus(etInputPhone1);

        // Links the boxes in order 1→2→3→4→5, and the last box points at etCode, so a digit typed
        // into the fifth box moves focus to the code field.
        setInputPhone(etInputPhone1, etInputPhone2);

        setInputPhone(etInputPhone2, etInputPhone3);

        setInputPhone(etInputPhone3, etInputPhone4);

        setInputPhone(etInputPhone4, etInputPhone5);

        setInputPhone(etInputPhone5, etCode);

        TextView tv_agreement_msg = this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_agreement_msg"));
        Passport.getInstance().stringBuilderTextview(tv_agreement_msg);

    }

    /**
     * Adds a forward watcher that focuses getEtFocus when text is inserted at position 0 with
     * nothing replaced. Unless getEtFocus is etCode, it also adds a watcher on getEtFocus that
     * focuses inputPhone on any change there, so boxes 2 to 5 each carry one watcher of each kind.
     */
    private void setInputPhone(final EditText inputPhone, final EditText getEtFocus) {
        inputPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing "5" into an empty box gives start 0, before 0 and count 1, so focus moves
                // on. Replacing a selected first character gives before 1, and deleting or editing
                // later positions also leaves focus in place.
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

        // etCode gets no backward watcher, so typing the verification code never pulls focus back
        // to the fifth box.
        if (getEtFocus == etCode) {
            return;
        }
        getEtFocus.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                NBUtils.editTextGetFocus(inputPhone);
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
     * @方法描述：获取验证码
     */
    private View.OnClickListener btGetCodeClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is the before label, then the five boxes in order, then the after
                // label. With one digit per box and an 11-character mPhone this gives 3 + 5 + 3 =
                // 11 characters.
                inputPhone = tvPhoneBefore.getText().toString()
                        + etInputPhone1.getText().toString()
                        + etInputPhone2.getText().toString()
                        + etInputPhone3.getText().toString()
                        + etInputPhone4.getText().toString()
                        + etInputPhone5.getText().toString()
                        + tvPhoneAfter.getText().toString();

                Map <String, String> params = new HashMap <>();
                // The verify request sends the same "findpass" codetype.
                params.put("codetype", "findpass");
                params.put("mobile", inputPhone);


                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/sendcode", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject data = json.optJSONObject("data");
                        // Missing data routes to onFailed, so no countdown starts.
                        if (null == data) {
                            this.onFailed(json);
                            return;
                        }

                        int code = json.optInt("code");
                        int delay = data.optInt("delay");
                        String message = json.optString("msg");
                        // The code is checked before the message is posted, so a non-200 reply
                        // only toasts msg and leaves the button enabled.
                        if (code != 200) {
                            ToastUtil.showShortToastCenter(message);
                            return;
                        }
                        // The message carries code as what, so handleMessage's case 200 matches.
                        // delay travels in the Bundle under "delay" and is 0 when data has no such
                        // field.
                        Message msg = new Message();
                        msg.what = code;
                        Bundle bundle = new Bundle();
                        bundle.putInt("delay", delay);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);

                        ToastUtil.showShortToastCenter(message);
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                        String message = json.optString("msg");
                        int code = json.optInt("code");

                        // For code 999 the local nb_get_code_error text replaces the server msg.
                        if (code == 999) {
                            message = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_get_code_error"));
                        }
                        ToastUtil.showShortToastCenter(message);
                    }
                });
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Passport.getInstance().showLoginNewView();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @方法描述：检验验证码
     */
    private void CheckCodeVerification() {
        // mCode comes from etCode untrimmed, and nothing checks that it is non-empty before
        // sending.
        mCode = etCode.getText().toString();

        inputPhone = tvPhoneBefore.getText().toString()
                + etInputPhone1.getText().toString()
                + etInputPhone2.getText().toString()
                + etInputPhone3.getText().toString()
                + etInputPhone4.getText().toString()
                + etInputPhone5.getText().toString()
                + tvPhoneAfter.getText().toString();

        Map <String, String> params = new HashMap <>();
        params.put("codetype", "findpass");
        params.put("mobile", inputPhone);
        // The code is sent with the same codetype and a freshly assembled mobile built the same
        // way as for sendcode.
        params.put("vcode", mCode);

        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/verify", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject data = json.optJSONObject("data");
                if (null == data) {
                    this.onFailed(json);
                    return;
                }

                int code = json.optInt("code");
                String message = json.optString("msg");

                // Only a 200 reply with data reaches changePassword; otherwise msg is toasted and
                // no reset is attempted.
                if (code != 200) {
                    NBUtils.log("PassportRetrievePwdVerify", "验证码校验失败 code:" + code);
                    ToastUtil.showShortToastCenter(message);
                    return;
                }

                // The auth_code returned by verify is the value passed on to reset-pass; optString
                // gives "" if it is absent, and that empty value is still sent.
                String auth_code = data.optString("auth_code");
                changePassword(auth_code);
            }

            @Override
            public void onFailed(JSONObject json) {
                String message = json.optString("msg");
                int code = json.optInt("code");
                if (code == 999) {
                    message = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_get_code_error"));
                }
                ToastUtil.showShortToastCenter(message);
            }
        });

    }

    /**
     * @方法描述：更改密码
     */
    private void changePassword(String auth_code) {
        // Rebuilt again, so the mobile sent to reset-pass matches the boxes at this moment.
        inputPhone = tvPhoneBefore.getText().toString()
                + etInputPhone1.getText().toString()
                + etInputPhone2.getText().toString()
                + etInputPhone3.getText().toString()
                + etInputPhone4.getText().toString()
                + etInputPhone5.getText().toString()
                + tvPhoneAfter.getText().toString();

        Map <String, String> params = new HashMap <>();
        // One field fills both password and password_repeat, and nothing checks length or
        // emptiness before sending.
        params.put("password", etNewPassword.getText().toString());
        params.put("password_repeat", etNewPassword.getText().toString());
        params.put("auth_code", auth_code);
        params.put("mobile", inputPhone);


        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/reset-pass", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject json) {
                // hide runs on both outcomes. On success, editPwdSuccess is called before the
                // server msg is toasted, and neither code nor data is checked on this path.
                NBLoading.getInstance().hide();
                Passport.getInstance().editPwdSuccess();
                ToastUtil.showShortToastCenter(json.optString("msg"));
            }

            @Override
            public void onFailed(JSONObject json) {
                NBLoading.getInstance().hide();

                String message = json.optString("msg");
                int code = json.optInt("code");
                // Code 999 shows the local nb_msg_change_pwd_failed text instead of the server
                // msg.
                if (code == 999) {
                    message = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_msg_change_pwd_failed"));
                }
                ToastUtil.showShortToastCenter(message);
            }
        });

    }

}
