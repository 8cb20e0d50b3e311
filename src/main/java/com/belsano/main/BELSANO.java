/*
 * Connects a game to the Tap SDK login and to AppLog statistics through one singleton, with most
 * steps going through calls on NB.getInstance(). The game calls registerListener or init with an
 * NBResult, and the outcomes of init, login, pay, logout and exit come back through that static
 * listener as codes: 100/101 for init, 200/201 for login, 300/301 for pay, 400 for logout and 500
 * for exit. Init and login each make a "before" call, then a Tap SDK step, then an "after" call
 * whose code decides what the game receives. Login needs init to have succeeded; a login asked for
 * earlier is held by a flag and run when init finishes.
 */
package com.belsano.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;
import com.belsano.XXPermissions.OnPermission;
import com.belsano.XXPermissions.XXPermissions;
import com.belsano.helper.EventType;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.BELSANOInterface;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.securepreferences.SecurePreferences;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.toast.ToastUtil;
import com.tapsdk.bootstrap.Callback;
import com.tapsdk.bootstrap.TapBootstrap;
import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.bootstrap.exceptions.TapError;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;
import com.tds.common.entities.TapConfig;
import com.tds.common.utils.TapGameUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BELSANO implements BELSANOInterface {
    private static final String TAG = "BELSANO";
    /**
     * Activity set by registerListener and used for every toast, resource lookup, Tap SDK call and
     * permission request, so registerListener (or init) must run before any other method here.
     */
    private static Activity sContext;

    /**
     * Becomes true only when initAfter reports 100; login() checks it before starting.
     */
    private boolean isInitSuccess = false;
    /**
     * Set when login() is called before init has finished, so that initFinish runs the login once
     * init succeeds.
     */
    private boolean isRunLogin = false;
    /**
     * True only after AppLog.init completes without throwing; statisticsLogin and statisticsPay
     * report nothing while it is false.
     */
    private boolean isOpenTt = false;

    private String openid = "";
    private String unionid = "";
    private AccessToken accessToken = null;


    private Context context;
    /**
     * The game's listener, shared by all flows; the anonymous NBResult callbacks below forward
     * their outcome to it.
     */
    static NBResult sGameNBResult;

    private static BELSANO sInstance = null;

    private BELSANO() {

    }

    /**
     * Locks on the class so that threads racing on the first call still get the same single
     * instance.
     */
    public static BELSANO getInstance() {
        synchronized (BELSANO.class) {
            if (sInstance == null) {
                sInstance = new BELSANO();
            }
            return sInstance;
        }
    }

    /**
     * 注册监听
     *
     * @param activity
     *
     * @param nbResult
     */
    @Override
    public void registerListener(Context activity, NBResult nbResult) {
        // The cast throws ClassCastException if a non-Activity Context is passed.
        sContext = (Activity) activity;
        sGameNBResult = nbResult;
        this.context = activity;
    }

    /**
     * 初始化SDK
     *
     * @param activity
     * @param resultListener
     */
    @Override
    public void init(Context activity, final NBResult resultListener) {
        Log.d(TAG, "初始化ing");

        // A repeated init does not re-register the listener; it returns 100 and the current pfid
        // to the new resultListener and stops.
        if (NB.getInstance().isInitEnd()) {
            NBUtils.log(TAG, "!!!重复初始化!!!");
            Map<String, String> appIdMap = new HashMap();
            appIdMap.put("pfid", NB.getInstance().getPFid());
            resultListener.onResult(100, appIdMap);
            return;
        }
        registerListener(activity, resultListener);
        // Only code 102 from initBefore moves on to the Tap SDK setup; any other code is reported
        // to the game as 101.
        NB.getInstance().initBefore(sContext, new NBResult() {
            @Override
            public void onResult(int retCode, Map<String, String> retMap) {
                if (retCode != 102) {
                    sGameNBResult.onResult(101, retMap);
                } else {
                    initPFSDK();
                }
            }
        });
    }

    /**
     * 初始化渠道SDK
     */
    private void initPFSDK() {
        Log.d(TAG, "开始初始化渠道SDK");
        statisticsInit();

        // Region type 0 is passed to TapConfig unchanged.
        int regionType = 0;
        TapConfig tapConfig = new TapConfig.Builder()
                .withAppContext(sContext)
                .withClientId(ConstSDK.CLIENT_ID)
                .withClientToken(ConstSDK.CLIENT_TOKEN)
                .withServerUrl(ConstSDK.SERVER_API)
                .withRegionType(regionType)
                .build();
        // initFinish runs right after TapBootstrap.init returns, without waiting on any Tap
        // callback.
        TapBootstrap.init(sContext, tapConfig);

        initFinish();
    }

    /**
     * 初始化完成
     */
    private void initFinish() {
        NB.getInstance().initAfter(new NBResult() {
            @Override
            public void onResult(int resultCode, Map<String, String> returnMap) {
                // On 100 the game gets its pfid first, then isInitSuccess is set, so a queued
                // login runs only after the init result has been delivered.
                if (resultCode == 100) {
                    Map<String, String> appIdMap = new HashMap();
                    appIdMap.put("pfid", NB.getInstance().getPFid());
                    sGameNBResult.onResult(100, appIdMap);
                    Log.d(TAG, "初始化成功," + "版本号为：" + getSDKVersion() + "(" + NB.getInstance().getPFid() + ")");
                    isInitSuccess = true;
                    // When the permission step is on, storage read and write are requested at most
                    // once per day; see requestPermission.
                    if (ConstSDK.IS_OPEN_PERMISSION) {
                        requestPermission(sContext, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    // Runs the login the game asked for while init was still in progress.
                    if (isRunLogin) {
                        login();
                    }
                } else {
                    Log.d(TAG, "初始化失败，版本号为：" + getSDKVersion() + "(" + NB.getInstance().getPFid() + "/" + resultCode + ")");
                    sGameNBResult.onResult(101, NBResult.DEFAULT_RESULT);
                }
            }
        });
    }


    @Override
    public void login() {
        Log.d(TAG, "登录ing");

        // If a session already exists, the stored uid and token are returned as 200 again instead
        // of starting a second login.
        if (NB.getInstance().isLogined()) {
            ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_toast_logined")));
            Map<String, String> retMaps = new HashMap();
            retMaps.put("pfUid", NB.getInstance().getPFUid());
            retMaps.put("pfToken", NB.getInstance().getNBToken());
            sGameNBResult.onResult(200, retMaps);
            return;
        }

        // No failure is reported here; the call is held until initFinish sees 100.
        if (!isInitSuccess) {
            Log.d(TAG, "初始化未完成，等待初始化成功后再登录，等待中。。。");
            isRunLogin = true;
            return;
        }

        NB.getInstance().loginBefore(new NBResult() {
            @Override
            public void onResult(int resultCode, Map<String, String> returnMap) {
                // loginBefore must report 202 before the Tap login starts; any other code becomes
                // 201 for the game.
                if (resultCode != 202) {
                    sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
                } else {
                    loginPF();
                }
            }
        });
    }

    /**
     * TapLogin完成
     */
    private void tapLoginFinish() {
        // Reads the signed-in Tap profile and token and passes openid, unionid and the token's
        // toString() form to loginFinish. It runs right after loginWithTapTap succeeds or when a
        // TDSUser already exists.
        Profile profile = TapLoginHelper.getCurrentProfile();
        openid = profile.getOpenid();
        unionid = profile.getUnionid();
        accessToken = TapLoginHelper.getCurrentAccessToken();

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("openid", openid);
        paramMap.put("unionid", unionid);
        paramMap.put("accessToken", accessToken.toString());

        loginFinish(paramMap);
    }

    private void loginPF() {
        Log.d(TAG, "渠道SDK登录ing");
        // A cached TDSUser skips the Tap login screen and goes straight to tapLoginFinish.
        if (TDSUser.currentUser() == null) {
            TDSUser.loginWithTapTap(sContext, new Callback<TDSUser>() {
                @Override
                public void onSuccess(TDSUser tdsUser) {
                    tapLoginFinish();
                }

                @Override
                public void onFail(TapError tapError) {
                    // A failed Tap login is fatal here: after the toast and the 201 result, every
                    // activity in the task is finished and the process is killed.
                    Toast.makeText(sContext, tapError.getMessage(), Toast.LENGTH_SHORT).show();
                    sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
                    ActivityCompat.finishAffinity(sContext);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, "basic_info");
        } else {
            tapLoginFinish();
        }
    }

    /**
     * 渠道登录完成
     *
     * @param paramMap
     */
    void loginFinish(Map<String, String> paramMap) {
        Log.d(TAG, "loginFinish 登录中...");
        // loginAfter's code decides the outcome: 200 reports the returned uid and token to the
        // game as pfUid and pfToken; anything else reports 201.
        NB.getInstance().loginAfter(paramMap, new NBResult() {
            @Override
            public void onResult(int resultCode, Map<String, String> returnMap) {
                if (resultCode != 200) {
                    Log.d(TAG, "loginFinish 登录失败o(╥﹏╥)o");
                    sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
                } else {
                    // Login statistics run before the game is notified.
                    statisticsLogin();
                    Map<String, String> returnMaps = new HashMap();
                    returnMaps.put("pfUid", returnMap.get("uid"));
                    returnMaps.put("pfToken", returnMap.get("token"));
                    sGameNBResult.onResult(200, returnMaps);
                    Log.d(TAG, "登录成功(*^▽^*)");
                }
            }
        });
    }

    /**
     * 注销账号
     */
    @Override
    public void logout() {
        Log.d(TAG, "注销帐号");
        // The uid and token are read before NB's logout and the Tap logOut, so the 400 result
        // carries the values of the session that just ended.
        Map<String, String> returnMaps = new HashMap();
        returnMaps.put("pfUid", NB.getInstance().getPFUid());
        returnMaps.put("pfToken", NB.getInstance().getNBToken());

        NB.getInstance().logout();
        TDSUser.logOut();
        sGameNBResult.onResult(400, returnMaps);
    }

    /**
     * 切换账号
     */
    @Override
    public void switchAccount() {
        Log.d(TAG, "切换帐号");
        // Logout reports 400 before login starts, so the game sees the logout and then the new
        // login result.
        logout();
        login();
    }

    /**
     * 提交游戏角色信息
     *
     * @param types
     * @param returnParams
     */
    @Override
    public void submitServerAndRole(NBServerRoleSubmitTypes types, Map<String, String> returnParams) {
        NBUtils.log(TAG, "submitServerAndRole:" + types + "," + returnParams.toString());
        NB.getInstance().submitServerAndRole(types, returnParams);
        // Passes the submit type so the per-type branch in toDataChannel can run.
        toDataChannel(types);
    }

    /**
     * 提交游戏角色信息
     *
     * @param returnParams
     */
    public void submitServerAndRole(Map<String, String> returnParams) {
        NBUtils.log(TAG, "submitServerAndRole:" + returnParams.toString());
        NB.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.ENTER_GAME, returnParams);
        // Passing null makes toDataChannel take the branch that checks whether the stored server
        // and role fields are complete.
        toDataChannel(null);
    }

    /**
     * 向渠道提交
     *
     * @param types
     */
    private void toDataChannel(NBServerRoleSubmitTypes types) {
        // Reads the server and role values stored by submitServerAndRole and passes name, level
        // and server name to the statistics hook before choosing a branch by type.
        String serverId = NB.getInstance().getServerId();
        String serverName = NB.getInstance().getServerName();
        String roleId = NB.getInstance().getRoleId();
        String roleName = NB.getInstance().getRoleName();
        String roleLevel = NB.getInstance().getRoleLevel();
        String roleCTime = NB.getInstance().getRoleCreateTime();
        statisticsData(roleName, roleLevel, serverName);

        if (types != null) {
            switch (types) {
                case ENTER_GAME:

                    break;
                case ROLE_LEVELUP:

                    break;
                case SELECT_SERVER:

                    break;
                case CREATE_ROLE:

                    break;
                case SELECT_ROLE:

                    break;
                case EXIT_GAME:

                    break;
            }
        } else {
            // Returns early if any stored server or role field, or the role creation time, is an
            // empty string.
            if (serverId.equals("") || serverName.equals("") || roleId.equals("") || roleName.equals("") || roleLevel.equals("")) {
                return;
            } else {
                if (roleCTime.equals("")) {
                    return;
                } else {

                }
            }
        }
    }

    /**
     * 支付
     *
     * @param nbPayInfo
     */
    @Override
    public void pay(final NBPayInfo nbPayInfo) {
        Log.d(TAG, "支付ing [若无法唤出支付，请检查数据接口是否调用]");
        NBUtils.log(TAG, "支付:" + nbPayInfo.toString());
        if (!NB.getInstance().isLogined()) {
            ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_toast_login")));
            NBUtils.log(TAG, "!!!支付:请先登录帐号!!!");
            return;
        }

        // A non-zero TEST_AMOUNT_CP replaces the game's order amount before the order is sent.
        if (ConstSDK.TEST_AMOUNT_CP != 0) {
            nbPayInfo.setOrderAmount(ConstSDK.TEST_AMOUNT_CP);
        }

        // Only one payment can run at a time; a second pay call while NB reports paying shows a
        // toast and returns with no result.
        if (NB.getInstance().isPaying()) {
            ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_toast_paying")));
            NBUtils.log(TAG, "!!!支付:支付正在进行!!!");
            return;
        }

        NB.getInstance().pay(nbPayInfo, new NBResult() {
            @Override
            public void onResult(int resultCode, Map<String, String> returnMap) {
                // Reads the SDK order id, goods id and amount from the result map, together with
                // the game's own order id used in every reply.
                String sdkOrderId = returnMap.get("sdkOrderId");
                String goodsId = returnMap.get("sdkGoodsId");
                String amount = returnMap.get("sdkOrderAmount");
                Map<String, String> retMaps = new HashMap();
                retMaps.put("cpOrderId", nbPayInfo.getCpOrderId());

                switch (resultCode) {
                    // Code 302 means the order was created, so the payment is handed to Passport
                    // and the game receives nothing yet. Code 303 means order creation failed, and
                    // 304 means the payment succeeded.
                    case 302:
                        Passport.getInstance().pay(sdkOrderId, nbPayInfo.getCpOrderId(), goodsId);
                        break;
                    case 303:
                        ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_toast_pay_order_failed")));
                        sGameNBResult.onResult(301, retMaps);
                        break;
                    case 304:
                        NBUtils.log(TAG, "支付成功:" + retMaps.get("cpOrderId"));
                        sGameNBResult.onResult(300, retMaps);

                        // Purchase statistics run only after the 300 success has been sent to the
                        // game.
                        statisticsPay(nbPayInfo, amount, goodsId, sdkOrderId);
                        break;
                    default:
                        sGameNBResult.onResult(301, retMaps);
                        break;
                }
            }
        });
    }

    /**
     * 是否有退出界面
     *
     * @return
     */
    @Override
    public boolean isExitGame() {
        // Always returns false.
        return false;
    }

    /**
     * 跳转评论区
     *
     * @return 是否成功
     */
    public boolean toEvaluate() {
        // Opens the Tap review page for ConstSDK.APP_ID and returns whether it opened; debug
        // builds also show a toast with the outcome.
        boolean ret = TapGameUtil.openReviewInTapTap(sContext, ConstSDK.APP_ID);

        if (ret) {
            Log.d(TAG, "打开评论区成功");
            if (NBUtils.isApkInDebug(sContext)) {
                ToastUtil.showShortToastCenter("debug提示 打开评论区成功");
            }
            return true;
        } else {
            if (NBUtils.isApkInDebug(sContext)) {
                ToastUtil.showShortToastCenter("debug提示 打开评论区失败");
            }
            return false;
        }
    }

    /**
     * 退出
     */
    @Override
    public void exit() {
        Log.d(TAG, "退出游戏");

        NB.getInstance().exit();
        sGameNBResult.onResult(500, NBResult.DEFAULT_RESULT);
    }

    @Override
    public void onStart() {
        // The lifecycle and activity callbacks below pass their arguments to the matching method
        // on NB.getInstance() unchanged.
        NB.getInstance().onStart();
    }

    @Override
    public void onRestart() {
        NB.getInstance().onRestart();
    }

    @Override
    public void onPause() {
        NB.getInstance().onPause();
        // Pause and resume also call the statistics hooks after forwarding.
        statisticsOnPause();
    }

    @Override
    public void onResume() {
        NB.getInstance().onResume();
        statisticsOnResume();
    }

    @Override
    public void onStop() {
        NB.getInstance().onStop();
    }

    @Override
    public void onDestroy() {
        NB.getInstance().onDestroy();
    }

    @Override
    public void finish() {
        NB.getInstance().finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        NB.getInstance().onNewIntent(intent);
    }

    @Override
    public void onAttachedToWindow() {
        NB.getInstance().onAttachedToWindow();
    }


    /**
     * SDK 广告 事件上报
     *
     * @param nbEventType  事件类型
     * @param adId         广告id
     * @param eventName    事件名称: 广告名称
     */
    @Override
    public void adRecord(EventType nbEventType, String adId, String eventName) {
        // Passes the event type's getEventType() value in place of the enum.
        NB.getInstance().adRecord(nbEventType.getEventType(), adId, eventName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NB.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        NB.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        NB.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        NB.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NB.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * 获取OAID
     * @param context
     * @return OAID
     */
    public String getOAID(Context context) {
        return NBMsa.getOAID(context);
    }


    /**
     * 获取协议地址
     * @return （协议类型，URL地址）
     */
    public HashMap<String, String> getAgreementUrl() {
        return NBAG.getInstance().getAgreementUrl();
    }

    /**
     * 标记用户同意协议
     * @param context
     */
    public void setAgreeAgreement(Activity context) {
        NBAG.getInstance().setAgreeAgreement(context);
    }

    /**
     * 显示协议
     * @param context
     */
    public void showAgreement(Activity context, NBAG.onLister onLister) {
        NBAG.getInstance().showAgreement(context, onLister);
    }


    /**
     * 权限申请
     * @param activity
     */
    private void requestPermission(Activity activity, String... permission) {
        // Today's value comes from NBUtils.currentTimeStampFormatDay_() parsed as an int; the
        // stored value is the last day a request was checked.
        int today_ = Integer.valueOf(NBUtils.currentTimeStampFormatDay_());
        SecurePreferences securePreferences = new SecurePreferences(sContext, "nb_requestPermission_sp_key");
        int spTime_ = securePreferences.getInt("nb_requestPermission_sp_key", 20220901);
        // Today's value is saved before the check, so a second call on the same day finds today_
        // equal to spTime_ and skips. If the stored value is 7 and today is 8, the first call
        // requests; a later call that day compares 8 > 8 and does not.
        securePreferences.edit().putInt("nb_requestPermission_sp_key", today_).commit();

        // A request happens only if a permission is missing and the day value has gone up since
        // the last check.
        if (!XXPermissions.hasPermission(activity, permission) && today_ > spTime_) {
            // Outcomes are only logged; denial does not stop init or login.
            XXPermissions.with(sContext).constantRequest().permission(permission).request(new OnPermission() {
                @Override
                public void hasPermission(List<String> granted, boolean isAll) {
                    Log.d(TAG, isAll ? "所有权限已获取" : "部份权限申请被永久拒绝");
                }

                @Override
                public void noPermission(List<String> denied, boolean quick) {
                    if(quick) {
                        Log.d(TAG, "权限申请被永久拒绝，需要手动授予权限");
                    }
                }
            });
        } else {
            Log.d(TAG, "所有权限已获取，或今日已申请");
        }

    }


    private void statisticsInit() {
        try {
            // The AppLog setup is skipped when TOUTIAO_APP_ID is empty or "0", which leaves
            // isOpenTt false.
            if (!ConstSDK.TOUTIAO_APP_ID.equals("") && !ConstSDK.TOUTIAO_APP_ID.equals("0")) {
                final boolean DEBUG = NBUtils.isApkInDebug(context);
                final InitConfig config = new InitConfig(ConstSDK.TOUTIAO_APP_ID, ConstSDK.PF_KEY_TO_BELSANO);
                config.setUriConfig(0);
                config.setEnablePlay(true);
                config.setImeiEnable(true);
                config.setMacEnable(true);
                config.setAndroidIdEnabled(true);
                config.setAutoTrackEnabled(true);
                // AppLog logging is on only in debug builds.
                if (DEBUG) {
                    config.setLogEnable(true);
                } else {
                    config.setLogEnable(false);
                }
                AppLog.setEncryptAndCompress(true);
                AppLog.init(sContext, config);
                Log.d("NB", "头条初始化成功：" + ConstSDK.TOUTIAO_APP_ID);
                isOpenTt = true;
            }
        } catch (Exception e) {
            Log.d("NB", "头条初始化异常：" + ConstSDK.TOUTIAO_APP_ID);
        }
    }

    private void statisticsOnResume() {

    }

    private void statisticsOnPause() {

    }

    private void statisticsLogin() {
        try {
            // Reports a register event with method "cm" and success true after each successful
            // login.
            if (isOpenTt) {
                GameReportHelper.onEventRegister("cm", true);
                Log.d(TAG, "头条登录统计OK");
            }

        } catch (Exception e) {
            Log.d(TAG, "头条登录异常");
        }
    }

    private void statisticsData(String roleName, String roleLevel, String serverName) {

    }

    private void statisticsPay(NBPayInfo nbPayInfo, String amount, String goodsId, String orderId) {
        try {
            if (isOpenTt) {
                int num = 1;

                String cm = "cm";

                // Reports one unit of goodsId under orderId. The amount is PAY_REAL_AMOUNT when
                // that is non-zero; otherwise it is the SDK amount divided by 100 in integer math,
                // so "650" gives 6. A missing or non-numeric amount throws, and the catch below
                // logs it.
                GameReportHelper.onEventPurchase("goods", goodsId, orderId, num, cm, "¥", true, ConstSDK.PAY_REAL_AMOUNT == 0 ? Integer.parseInt(amount) / 100 : ConstSDK.PAY_REAL_AMOUNT);
                Log.d(TAG, "头条支付统计OK");
            }
        } catch (Exception e) {
            Log.d(TAG, "头条支付统计异常");
        }
    }

    public String getSDKVersion() {
        // Returns ConstNB.VERSION, which is also written into the init log lines.
        return ConstNB.VERSION;
    }
}
