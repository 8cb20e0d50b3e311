/*
 * Shows the SDK login dialog with two panels and sends the chosen credentials to the passport
 * service over NBHTTP: phone number plus SMS code, or account name plus password. initView wires
 * every widget and picks the opening panel from two inputs: the Passport singleton's shared
 * isLoginShowPhone flag and any username passed in for account switching. Title clicks and dismiss
 * keep that flag in step with isPhoneLoginShow and the underline state, so loginClick always
 * follows the visible panel. On success the uid and token go to Passport.addUser and
 * Passport.loginSuccess; failures raise toasts or prompt dialogs. The SMS button posts a message
 * to a Handler created in onCreate, which runs a countdown that keeps the button disabled.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.manifest.R;
import com.belsano.ui.data.PassportUserListData;
import com.belsano.ui.dialog.BaseDialog;
import com.belsano.ui.dialog.NBLoading;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements OnItemClickListener only to clear isUsernameListShow when a row of the username popup
 * is clicked; picking and deleting accounts go through the adapter's own listener callbacks in
 * showUserList.
 */
public class PassportLoginNew extends BaseDialog implements AdapterView.OnItemClickListener {
    private static final String TAG = "PassportLoginNew";
    private View userView;
    private TextView tv_q_reg, tv_reg, tv_kf_or_more;
    private LinearLayout ll_title1, ll_title2;
    private TextView title1, title2;
    /**
     * Set by each constructor; every resource lookup, string and dialog in this class goes
     * through this activity.
     */
    private Activity sContext;
    private EditText etUsername, etPassword, etPhone, etCode;
    private Button etGetCode;
    private CheckBox checkBox;
    private ImageView imgBack, imgMore, imgBottom, imgShow;

    private Handler mHandler;
    private Button btLogin;
    private TextView tv_agreement; //终端用户使用协议文本
    /**
     * Only isPhoneLoginShow starts true, and initView overwrites it from the underline state
     * before any click can read it.
     */
    private boolean isUsernameListShow, isPasswordShow, isPhoneLoginShow = true; // 是否显示用户名列表，密码是否显示，是否显示手机号登录

    // 用户名列表对象
    private List<PassportUserListData> mData = null;
    /**
     * Both the adapter and the popup are rebuilt on every showUserList call; the popup is kept in
     * a field so the adapter callbacks can dismiss it.
     */
    private PassportLoginUserListAdapter mAdapter = null;
    private PopupWindow usernameListPopWindow = null;
    private int from = 0; //0=登录页面，1=一键登录页面, 2=切换登录
    private String fromUser = ""; //从上个界面带过来的用户名，用作切换账号用
    /**
     * The username actually sent on account login. etUsername may show a masked phone number, so
     * userLogin reads this field, not the text box; the text watcher, list selection and
     * deleteOverClick update it.
     */
    private String realUser = "";
    private boolean isTitle1ShowUnderline = false; //标题1是否显示下划线
    /**
     * Records which panel is active and gives the underline to exactly one title: true underlines
     * title1 (phone panel), false underlines title2 (account panel). The flag is later copied into
     * isPhoneLoginShow and into Passport, so it is the single source of the login mode.
     */
    private void setTitle1Underline(boolean show) {
        isTitle1ShowUnderline = show;
        title1.setBackground(sContext.getDrawable(show ? R.drawable.style_login_title_show_underline : R.drawable.style_login_title_hide_underline));
        title2.setBackground(sContext.getDrawable(show ? R.drawable.style_login_title_hide_underline : R.drawable.style_login_title_show_underline));
    }

    /**
     * Takes the mode from the Passport singleton's from field, which dismiss writes back, so a
     * dialog built with this constructor reuses the previous dialog's mode. The context must be an
     * Activity or the cast throws ClassCastException.
     */
    public PassportLoginNew(Context context) {
        super(context);
        sContext = (Activity) context;
        from = Passport.getInstance().from;
    }

    /**
     * Same as above but with an explicit mode; fromUser stays empty, so the last stored user is
     * preloaded.
     */
    public PassportLoginNew(Context context, int from) {
        super(context);
        sContext = (Activity) context;
        this.from = from;
    }

    /**
     * A non-empty fromUser marks account switching: initView preloads it and opens the account
     * panel.
     */
    public PassportLoginNew(Context context, int from, String fromUser) {
        super(context);
        sContext = (Activity) context;
        this.from = from;
        this.fromUser = fromUser;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initView, because every findViewById there resolves
        // against this layout.
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_login_new"));
        initView();
        // Created on the thread running onCreate and bound to that thread's looper; btGetCodeClick
        // posts here so the countdown and widget changes run on this thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 200 is the only code handled; btGetCodeClick sets what to the response code and
                // only sends after checking that it is 200.
                if (msg.what == 200) {
                    Bundle data = msg.getData();
                    int delay = data.getInt("delay");
                    etGetCode.setClickable(false);
                    etGetCode.setEnabled(false);
                    etCode.requestFocus();
                    // Counts down delay seconds with one tick per second. For delay 60 the total
                    // is 60000 ms, and the label shows roughly 59, 58 and so on down to 1, since
                    // millisUntilFinished / 1000 drops the remainder. A delay of 0, as when the
                    // field is absent, finishes at once and re-enables the button.
                    new CountDownTimer(delay * 1000, 1000) {
                        /**
                         * 在倒计时过程中调用
                         */
                        @Override
                        public void onTick(long millisUntilFinished) {
                            etGetCode.setText("（" + millisUntilFinished / 1000 + "）" + sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_verify_retry")));
                        }

                        /**
                         * 在倒计时完成，即倒计时结束后调用
                         */
                        @Override
                        public void onFinish() {
                            // Re-enables the button and restores its label so another code can be
                            // requested.
                            etGetCode.setClickable(true);
                            etGetCode.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_get_code")));
                            etGetCode.setEnabled(true);
                        }
                    }.start();
                }
            }
        };
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // 快速注册控件
        tv_q_reg = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_q_reg"));
        // 账户注册控件
        tv_reg = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_reg"));
        // 在线客服／忘记密码
        tv_kf_or_more = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_kf_or_more"));
        // （手机登录/账号登录）内容区
        ll_title1 = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "ll_title1"));
        ll_title2 = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "ll_title2"));
        // 标题1，标题2
        title1 = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_title_1"));
        title2 = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_title_2"));
        userView = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "userView"));
        // 默认显示（手机登录）控件（隐藏账号登录控件）

        ll_title2.setVisibility(View.GONE);
        setTitle1Underline(true);

        // 用户名/手机号
        etUsername = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_username"));
        // 密码
        etPassword = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_pwd"));
        // 切换登录，显示上次用户名
        if (fromUser != null && !fromUser.equals("")) {
            realUser = fromUser;
            etUsername.setText(NBUtils.isPhoneNumber(fromUser) ? NBUtils.hidePhone4(fromUser) : fromUser);
            ll_title1.setVisibility(View.GONE);
            ll_title2.setVisibility(View.VISIBLE);
            setTitle1Underline(false);
        } else {
            // Without fromUser, the last stored user is preloaded the same way and the phone panel
            // is provisionally chosen.
            String lastUsername = Passport.getInstance().lastUser();
            realUser = lastUsername;
            etUsername.setText(NBUtils.isPhoneNumber(lastUsername) ? NBUtils.hidePhone4(lastUsername) : lastUsername);
            ll_title1.setVisibility(View.VISIBLE);
            ll_title2.setVisibility(View.GONE);
            setTitle1Underline(true);
        }
        // 同意/不同意控件
        checkBox = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nb_agree_checkbox"));
        // The agreement box starts unchecked every time the dialog is created, so login and quick
        // registration are refused until the user ticks it.
        checkBox.setChecked(false);
        // 初始化提示文本内容
        tv_agreement = (TextView) findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_agreement"));
        Passport.getInstance().stringBuilderTextview(tv_agreement);

        // Final panel choice. The phone panel opens only when the shared isLoginShowPhone flag is
        // set and no fromUser was passed; otherwise the account panel opens, so a switch-account
        // call always lands on the password panel. The link text follows the panel: customer
        // service for phone, forgot password for account.
        if (Passport.getInstance().isLoginShowPhone && (fromUser == null || fromUser.equals(""))) {
            tv_kf_or_more.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_connect_kf")));
            ll_title1.setVisibility(View.VISIBLE);
            ll_title2.setVisibility(View.GONE);
            setTitle1Underline(true);
        } else {
            tv_kf_or_more.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_forget_pwd")));
            ll_title1.setVisibility(View.GONE);
            ll_title2.setVisibility(View.VISIBLE);
            setTitle1Underline(false);
        }
        // Syncs the local mode and the shared Passport flag with the panel just chosen, so
        // loginClick and the link handler read the mode the user sees.
        isPhoneLoginShow = isTitle1ShowUnderline;
        Passport.getInstance().isLoginShowPhone = isTitle1ShowUnderline;
        // 标题1单击监听事件
        title1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching tabs updates the shared flag at once, not only on dismiss.
                isPhoneLoginShow = true;
                Passport.getInstance().isLoginShowPhone = isPhoneLoginShow;
                tv_kf_or_more.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_connect_kf")));
                ll_title1.setVisibility(View.VISIBLE);
                ll_title2.setVisibility(View.GONE);
                setTitle1Underline(true);
            }
        });
        // 标题2单击监听事件
        title2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPhoneLoginShow = false;
                Passport.getInstance().isLoginShowPhone = isPhoneLoginShow;
                tv_kf_or_more.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_forget_pwd")));
                ll_title1.setVisibility(View.GONE);
                ll_title2.setVisibility(View.VISIBLE);
                setTitle1Underline(false);
            }
        });
        // 快速注册监听事件
        tv_q_reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quick registration, like login, is refused while the agreement box is unchecked.
                if (!checkBox.isChecked()) {
                    ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_check_agreement")));
                    return;
                }

                // When accounts are already stored, a confirmation prompt comes first and qReg
                // runs only from its right button. With no stored accounts it registers directly.
                if (Passport.getInstance().getUsers().size() > 0) {

                    new PromptDialog(sContext)
                            .setPromptText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_prompt_quick_reg")))
                            .setLeftBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_cancel")))
                            .setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_determine")))
                            .setViewWidth(290)
                            .setDialogClickListener(new PromptDialog.onLister() {
                                @Override
                                public void rightBtnCallback() {
                                    qReg();
                                }

                                @Override
                                public void leftBtnCallback() {
                                }
                            }).show();

                } else {
                    qReg();
                }
            }
        });
        // 注册监听事件
        tv_reg.setOnClickListener(view -> Passport.getInstance().showRegView());
        // 在线客服／忘记密码
        tv_kf_or_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The link depends on the active panel. On the phone panel it opens customer
                // service, through WeChat when ConstSDK.IS_OPEN_WX_KF is set and otherwise at NB's
                // URL. On the account panel it opens password retrieval.
                if (isPhoneLoginShow) {
                    if (ConstSDK.IS_OPEN_WX_KF) NB.getInstance().JumpWechatKf(sContext);
                    else NBUtils.jumpUrl(sContext, NB.getInstance().getKfUrl());
                } else {
                    Passport.getInstance().showRetrievePwdView();
                }

            }
        });
        // 登录按钮
        btLogin = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_determine"));
        // The listener is built once here; it reads isPhoneLoginShow at click time, so later tab
        // switches take effect.
        btLogin.setOnClickListener(loginClick());


        etPhone = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_phone"));
        etCode = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_code"));
        etGetCode = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_get_code"));
        // 获取验证码
        etGetCode.setOnClickListener(btGetCodeClick());
        // 返回
        imgBack = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBack"));
        // Back is made invisible for from 0, and for from 2 when the stored list is non-null and
        // empty; the click handler below acts only on from 1 and from 2.
        LinkedList<String> users = Passport.getInstance().getUsers();
        if (from == 0 || (from == 2 && users != null && users.size() == 0)) {
            imgBack.setVisibility(View.INVISIBLE);
        }
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From one-key login, back restarts that flow and closes this dialog; from
                // switching, it shows the swift login view without dismissing this one.
                if (from == 1) {
                    Passport.getInstance().startOneLogin();
                    dismiss();
                } else if (from == 2) {
                    Passport.getInstance().showSwiftLoginView();
                }
            }
        });
        // 菜单按钮
        imgMore = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgMore"));
        imgMore.setOnClickListener(view -> showMenu());
        // 显示用户列表下拉按钮
        imgBottom = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBottom"));
        imgBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the list flag and arrow icon, then calls showUserList on either branch,
                // so each click builds and shows a new popup.
                if (isUsernameListShow) {
                    isUsernameListShow = false;
                    imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_bottom")));
                } else {
                    isUsernameListShow = true;
                    imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_top")));
                }
                showUserList();
            }
        });
        // The dropdown arrow is hidden when the stored user list is empty.
        imgBottom.setVisibility(users != null && users.size() == 0 ? View.INVISIBLE : View.VISIBLE);

        // 显示密码按钮
        imgShow = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgShow"));
        imgShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps between masked and plain input; HideReturnsTransformationMethod shows the
                // characters as typed.
                if (isPasswordShow) {
                    isPasswordShow = false;
                    imgShow.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_pwd_hide")));
                    etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    isPasswordShow = true;
                    imgShow.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_pwd_show")));
                    etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                // Moves the caret to the end after the transformation change; the conditional
                // yields etPassword.length() in both cases.
                etPassword.setSelection(etPassword.length() > 0 ? etPassword.length() : 0);
            }
        });

        // Added only after the username field was filled above, so the preloaded masked text does
        // not reach realUser. From here on, every change, including later setText calls, copies
        // the visible text into realUser.
        etUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                NBUtils.log("", "etUsername beforeTextChanged");

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                NBUtils.log("", "etUsername onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                NBUtils.log("", "etUsername afterTextChanged");
                // Typing therefore replaces any full hidden number with exactly what the box
                // shows.
                realUser = etUsername.getText().toString();
            }
        });
    }

    /**
     * 获取验证码按钮事件
     */
    private View.OnClickListener btGetCodeClick() {
        View.OnClickListener data = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The phone number is trimmed for the code request, whereas phoneLogin sends the
                // untrimmed text.
                String phone = etPhone.getText().toString().trim();
                Map<String, String> params = new HashMap<>();
                params.put("codetype", "login");
                params.put("mobile", phone);
                // Requests an SMS code of type login; NBHTTP.getCommonReqParams merges the common
                // request parameters into the map.
                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/sendcode", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject data = json.optJSONObject("data");
                        // A success response without a data object goes to onFailed, which shows
                        // its msg.
                        if (data == null) {
                            onFailed(json);
                            return;
                        }
                        int code = json.optInt("code");
                        int delay = data.optInt("delay");
                        String msg = json.optString("msg");
                        // Only code 200 starts the countdown; any other code just shows the server
                        // message. The delay travels in a Bundle through mHandler with what equal
                        // to 200.
                        if (code != 200) {
                            ToastUtil.showShortToastCenter(msg);
                            return;
                        } else {
                            Message message = new Message();
                            message.what = code;
                            Bundle bundle = new Bundle();
                            bundle.putInt("delay", delay);
                            message.setData(bundle);
                            mHandler.sendMessage(message);
                            ToastUtil.showShortToastCenter(msg);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                        String msg = json.optString("msg");
                        int code = json.optInt("code");
                        // 999 gets a local error string instead of the server message.
                        if (code == 999) {
                            msg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_get_code_error"));
                        }
                        ToastUtil.showShortToastCenter(msg);
                    }
                });
            }
        };
        return data;
    }

    /**
     * 登录按钮事件
     */
    private View.OnClickListener loginClick() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the agreement first, then logs in by the active panel: SMS login, or
                // account login with realUser rather than the possibly masked text in etUsername.
                if (!checkBox.isChecked()) {
                    ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_check_agreement")));
                    return;
                }
                if (isPhoneLoginShow) {
                    phoneLogin();
                } else {
                    userLogin(realUser, etPassword.getText().toString());
                }
            }
        };
        return onClickListener;
    }

    /**
     * 帐号登录逻辑
     */
    private void userLogin(String username, String pwd) {
        // The loading dialog opened here is hidden first thing in both callbacks, so it closes
        // whatever the result.
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", pwd);
        NBLoading.getInstance().setLabel(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_logining"))).show();
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/login", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject json) {
                NBLoading.getInstance().hide();
                JSONObject data = json.optJSONObject("data");
                // A success response without data is handled as a failure.
                if (data == null) {
                    onFailed(json);
                    return;
                }
                // A missing code counts as 999. A 404 in either callback leads to regNewUserPrompt
                // with the name that was sent.
                int code = json.optInt("code", 999);
                if (code == 404) {
                    regNewUserPrompt(username);
                    return;
                }
                String uid = data.optString("uid");
                String token = data.optString("token");
                String mobilePhone = data.optString("mobile_bind");

                // For any other code with data present, the account is stored with its token and
                // login completes with false as the third argument, unlike the true passed after
                // quick registration and username-based SMS login.
                Passport.getInstance().addUser(username, token, uid);
                Passport.getInstance().loginSuccess(uid, token, false, mobilePhone);
            }

            @Override
            public void onFailed(JSONObject json) {
                NBLoading.getInstance().hide();
                int code = json.optInt("code", 999);
                String msg = json.optString("msg");
                // 999, also the value when code is absent, shows a generic failure string; other
                // codes show the server msg.
                if (code == 404) {
                    regNewUserPrompt(username);
                } else if (code == 999) {
                    ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_msg_login_failed")));
                } else {
                    ToastUtil.showShortToastCenter(msg);
                }
            }
        });
    }

    /**
     * Offers to register the name that was sent. The right button prefills registration from
     * etUsername's current text, not from the username argument.
     */
    private void regNewUserPrompt(String username) {
        new PromptDialog(sContext)
                .setPromptText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_prompt_unfound")) + "“" + username + "”" + sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_prompt_if_reg")))
                .setLeftBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_cancel")))
                .setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_determine")))
                .setViewWidth(290)
                .setDialogClickListener(new PromptDialog.onLister() {
                    @Override
                    public void rightBtnCallback() {
                        Passport.getInstance().showRegView(etUsername.getText().toString());
                    }

                    @Override
                    public void leftBtnCallback() {
                    }
                }).show();
    }

    /**
     * 手机号登录逻辑
     */
    private void phoneLogin() {
        // Phone and code are sent without local checks, so empty fields are left for the server to
        // reject.
        String phone = etPhone.getText().toString();
        String code = etCode.getText().toString();
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("smscode", code);
        NBLoading.getInstance().setLabel(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_logining"))).show();
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/smslogin", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject json) {
                NBLoading.getInstance().hide();
                JSONObject data = json.optJSONObject("data");
                if (data == null) {
                    onFailed(json);
                    return;
                }
                // msg is read from data here, not from the top level as in the other callbacks.
                String msg = data.optString("msg");
                int code = json.optInt("code");
                String uid = data.optString("uid");
                String token = data.optString("token");
                data.optString("password");
                String username = data.optString("username");
                String mobilePhone = data.optString("mobile_bind");

                // Code 200 logs in. With an empty username, the phone number becomes the stored
                // account name and setUserToken also saves its token. Otherwise the returned
                // username is stored and loginSuccess gets true. 406 shows data's msg; other codes
                // only close the loading dialog.
                switch (code) {
                    case 200:
                        if (username.equals("")) {
                            Passport.getInstance().addUser(phone, token, uid);
                            Passport.getInstance().loginSuccess(uid, token, false, mobilePhone);
                            Passport.getInstance().setUserToken(phone, token);
                        } else {
                            Passport.getInstance().addUser(username, token, uid);
                            Passport.getInstance().loginSuccess(uid, token, true, mobilePhone);
                        }
                        break;
                    case 406:
                        ToastUtil.showShortToastCenter(msg);
                        break;
                }
            }

            @Override
            public void onFailed(JSONObject json) {
                NBLoading.getInstance().hide();
                String msg = json.optString("msg");
                ToastUtil.showShortToastCenter(msg);
            }
        });
    }

    /**
     * Sends only the common parameters; a successful response supplies the username, password, uid
     * and token that are used below.
     */
    private void qReg() {
        NBLoading.getInstance().setLabel(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_quick_reging"))).show();
        Map<String, String> params = new HashMap<>();
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/register-quick", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject json) {
                NBLoading.getInstance().hide();
                JSONObject data = json.optJSONObject("data");
                if (data == null) {
                    onFailed(json);
                    return;
                }
                String username = data.optString("username");
                String password = data.optString("password");
                String uid = data.optString("uid");
                String token = data.optString("token");
                // The account is stored before the save-image step, so it is in the user list on
                // both branches.
                Passport.getInstance().addUser(username, token, uid);
                NBUtils.log(TAG, "快速注册成功：" + uid);

                String mobilePhone = data.optString("mobile_bind");

                // With IS_SAVE_ACCOUNT_IMAGE on, loginSuccess waits until the save dialog reports
                // dismissal; otherwise it runs at once. In both cases this dialog closes right
                // after.
                if (ConstSDK.IS_SAVE_ACCOUNT_IMAGE) {
                    // 保存用户帐号 和 密码
                    Passport.getInstance().showSaveUserPwdView(username, password, new PassportSaveAccountImage.onLister() {
                        @Override
                        public void dismissCallback() {
                            Passport.getInstance().loginSuccess(uid, token, true, mobilePhone);
                        }
                    });
                } else {
                    // 进入主页
                    Passport.getInstance().loginSuccess(uid, token, true, mobilePhone);
                }

                dismiss();
            }

            @Override
            public void onFailed(JSONObject json) {
                NBLoading.getInstance().hide();
                int code = json.optInt("code");
                String msg = json.optString("msg");
                // 888 and 889 return with no message. 999 swaps in a local failure string; 406
                // shows the message in a one-button prompt and every other code in a toast.
                if (code == 888) {
                    return;
                }
                if (code == 889) {
                    return;
                }
                if (code == 999) {
                    msg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_msg_reg_failed"));
                }
                if (code == 406) {
                    new PromptDialog(sContext)
                            .setPromptText(msg)
                            .setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_dialog_ok")))
                            .setViewWidth(290)
                            .setDialogClickListener(new PromptDialog.onLister() {
                                @Override
                                public void rightBtnCallback() {
                                }

                                @Override
                                public void leftBtnCallback() {
                                }
                            }).show();
                } else {
                    ToastUtil.showShortToastCenter(msg);
                }
            }
        });
    }

    private void showMenu() {
        // Inflates a fresh menu on each call, sized to its content and focusable, so it takes
        // input until closed.
        View view = LayoutInflater.from(sContext).inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_menu_pop_item"), null, false);
        TextView changePwdView = view.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_change_pwd"));
        TextView parentsGuardianView = view.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_parents_guardian"));
        TextView sdkVersion = view.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_sdk_version"));
        sdkVersion.setText("v 4.2.5.2");
        final PopupWindow menuPopWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);//LayoutParams.WRAP_CONTENT是显示图片全部，这个也可以自定
        // A transparent background drawable goes with the focusable flag so touches outside close
        // the popup.
        menuPopWindow.setBackgroundDrawable(new ColorDrawable(0));
        menuPopWindow.setTouchable(true);
        // Returning false leaves every touch to the popup's normal handling.
        menuPopWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        // Each menu entry closes the menu before opening its target.
        changePwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuPopWindow.dismiss();
                Passport.getInstance().showChangePwdView();
            }
        });
        parentsGuardianView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuPopWindow.dismiss();
                NBUtils.jumpUrl(sContext, NB.getInstance().getParentUrl());
            }
        });

        // 显示在标题2下方，同时设置偏移量
        menuPopWindow.showAsDropDown(title2, 30, -30);
    }

    // 显示用户列表
    private void showUserList() {
        View view = LayoutInflater.from(sContext).inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_username_list_pop"), null, false);
        // The list popup is 230 by 120 dp converted to pixels and is anchored under userView.
        usernameListPopWindow = new PopupWindow(
                view,
                NBUtils.dp2px(230),
                NBUtils.dp2px(120),
                true);
        usernameListPopWindow.setBackgroundDrawable(new ColorDrawable(0));
        usernameListPopWindow.setTouchable(true);
        // Any touch routed through the popup resets the flag and the arrow icon, then normal
        // handling continues because false is returned.
        usernameListPopWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isUsernameListShow = false;
                imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_bottom")));
                return false;
            }
        });
        usernameListPopWindow.showAsDropDown(userView, 0, 0);
        ListView listView = (ListView) view.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "userLv"));
        // Rows are rebuilt from Passport's stored users on each opening, each with the close icon
        // used for deletion.
        mData = new LinkedList<>();
        LinkedList<String> users = Passport.getInstance().getUsers();
        for (String item : users) {
            mData.add(new PassportUserListData(item, GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_close")));
        }
        mAdapter = new PassportLoginUserListAdapter((LinkedList<PassportUserListData>) mData, sContext, new PassportLoginUserListAdapter.PassportLoginUserListListener() {
            @Override
            public void selectedClick(String username, String displayName) {
                // Shows displayName when one is given, otherwise the username. realUser must be
                // set after setText, because the text watcher copies the displayed text into
                // realUser during setText.
                etUsername.setText(displayName.equals("") ? username : displayName);
                imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_bottom")));
                usernameListPopWindow.dismiss();
                realUser = username;
            }

            @Override
            public void deleteOverClick() {
                // After a deletion the popup closes and the field falls back to Passport's last
                // user, masked if it is a phone number; realUser is set after setText, as above.
                usernameListPopWindow.dismiss();
                imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_bottom")));
                String lastUsername = Passport.getInstance().lastUser();
                etUsername.setText(NBUtils.isPhoneNumber(lastUsername) ? NBUtils.hidePhone4(lastUsername) : lastUsername);
                realUser = lastUsername;

            }

            @Override
            public void setUserNull() {
                // When the adapter reports no users left, both fields clear and the back button
                // and dropdown arrow are hidden.
                etUsername.setText("");
                etPassword.setText("");
                imgBack.setVisibility(View.INVISIBLE);
                imgBottom.setVisibility(View.INVISIBLE);
            }
        });

        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // The selector is given the nb_gray color resource id for the pressed row.
        listView.setSelector(GetResourceIDUtils.getResourceId(sContext, "color", "nb_gray"));   //选中项颜色
        listView.setVerticalScrollBarEnabled(true);   //显示滚动条

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only clears the flag; the arrow icon is reset by the adapter callbacks or the touch
        // interceptor.
        isUsernameListShow = false;
    }

    @Override
    public void dismiss() {
        // After closing, the mode goes back to Passport.from, which the single-argument
        // constructor reads. isLoginShowPhone is set from the visible panel, so the next dialog
        // opens on the same tab unless a fromUser forces the account panel.
        super.dismiss();
        Passport.getInstance().from = from;

        isPhoneLoginShow = isTitle1ShowUnderline;
        Passport.getInstance().isLoginShowPhone = isPhoneLoginShow;
    }

}
