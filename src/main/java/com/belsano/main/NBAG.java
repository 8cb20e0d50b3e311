/*
 * Gates the game on the user agreement and privacy policy and remembers acceptance in
 * SharedPreferences. showAgreement checks a stored flag and either calls agreeCallback at once or
 * opens a prompt dialog. Agreeing runs NBMsa.MsaInit, stores both flags and calls agreeCallback.
 * Declining opens a second dialog: "think again" reopens the first dialog, and the other button
 * calls refuseCallback and then finishes the activity and kills the process. A single lazily
 * created instance is shared, and its two URL fields are rebuilt from ConstNB each time they are
 * used.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.dialog.PromptDialog;

import java.util.HashMap;
import java.util.Map;

public class NBAG {


    /**
     * agreeCallback runs either at once, when agreement was stored earlier, or after the agree
     * button; refuseCallback runs just before the activity is finished and the process is killed.
     */
    public interface onLister {
        void agreeCallback();//同意用户协议回调
        void refuseCallback();//拒绝用户协议回调
    }

    /**
     * Each name serves as both the preferences file and the boolean key inside it; reading before
     * any write returns false.
     */
    private final String AG = "NBAGAgreement";//用户协议SP
    private final String AgEd = "NBAGAgreementEd";//已同意标识SP
    private static NBAG sInstance;
    private String regAGUrl = "";//注册协议链接
    private String pyAGUrl = "";//隐私协议链接

    private NBAG() {

    }

    /**
     * The method itself is synchronized, so the inner block re-checks under a second lock; only
     * the first call creates the instance.
     */
    public static synchronized NBAG getInstance() {
        if (sInstance == null) {
            synchronized (NBAG.class) {
                if (sInstance == null) {
                    sInstance = new NBAG();
                }
            }
        }
        return sInstance;
    }

    /**
     * handleCallback must be non-null because both branches call it. Only the AG flag is checked
     * here, and AgEd is not consulted.
     */
    protected void showAgreement(final Activity activity, onLister handleCallback) {
            if(isAgreeAgreement(activity)){
                handleCallback.agreeCallback();
            }else{
                showAgreementDialog(activity, handleCallback);
            }

    }

    //显示用户协议
    protected void showAgreementDialog(final Activity context, final onLister onLister) {
        PromptDialog pd = new PromptDialog(context)
                .setTitleText(context.getString(GetResourceIDUtils.getResourceId(context, "string", "nb_agreement_policy")))
                .setPromptText(context.getString(GetResourceIDUtils.getResourceId(context, "string", "nb_prompt_agreement")))
                .setLeftBtnText(context.getString(GetResourceIDUtils.getResourceId(context, "string", "nb_disapproval")))
                .setRightBtnText(context.getString(GetResourceIDUtils.getResourceId(context, "string", "nb_agree")))
                .setViewWidth(300)
                .setViewHeight(315)
                .setCheckboxOpen(true)
                .setDialogClickListener(new PromptDialog.onLister() {
                    @Override
                    public void leftBtnCallback() {
                        showDisapprovalAgreement(context, onLister);//显示拒绝用户协议
                    }

                    @Override
                    public void rightBtnCallback() {
                        // Security init runs before either flag is written and before
                        // agreeCallback, so the caller's callback runs after all three steps.
                        NBMsa.MsaInit(context); //初始化移动安全
                        setAgreeEd(context, true);
                        setAgreeAgreement(context, true);//记录同意标识
                        onLister.agreeCallback();
                    }
                });
        pd.show();
        // Links are built after show() from ConstNB's current values, so a change to API_HOST or
        // GAME_ID before the next display is picked up.
        regAGUrl = ConstNB.API_HOST + ConstNB.REGISTER_POLICY_URL + "?g=" + ConstNB.GAME_ID;
        pyAGUrl = ConstNB.API_HOST + ConstNB.PRIVACY_POLICY_URL + "?g=" + ConstNB.GAME_ID;

        // Keys are display texts read from the nb_reg_url and nb_py_url string resources, each
        // mapped to its URL; the map goes to NB.stringBuilderTextview with the prompt view and 0.
        Map<String, String> map = new HashMap<>();
        map.put(context.getString(GetResourceIDUtils.getResourceId(context,"string","nb_reg_url")), regAGUrl);
        map.put(context.getString(GetResourceIDUtils.getResourceId(context,"string","nb_py_url")), pyAGUrl);

        NB.getInstance().stringBuilderTextview(context, pd.getPromptContentView(), 0,map);
    }

    //显示拒绝用户协议
    protected void showDisapprovalAgreement(final Activity context, final onLister onLister) {
        PromptDialog pd = new PromptDialog(context)
                .setTitleText(context.getString(GetResourceIDUtils.getResourceId(context, "string", "nb_agreement_policy")))
                .setPromptText(context.getString(GetResourceIDUtils.getResourceId(context, "string", "nb_prompt_disapproval_agreement")))
                .setLeftBtnText(context.getString(GetResourceIDUtils.getResourceId(context, "string", "nb_dialog_cancel_exit")))
                .setRightBtnText(context.getString(GetResourceIDUtils.getResourceId(context, "string", "nb_think_again")))
                .setViewWidth(300)
                .setDialogClickListener(new PromptDialog.onLister() {
                    @Override
                    public void leftBtnCallback() {
                        // The callback must do its work synchronously, because the activity is
                        // finished and the process killed as soon as it returns.
                        onLister.refuseCallback();
                        context.finish();
                        Process.killProcess(Process.myPid());
                        System.exit(0);
                    }

                    @Override
                    public void rightBtnCallback() {
                        // Each tap builds a fresh agreement dialog, so the user can move between
                        // the two dialogs any number of times.
                        showAgreementDialog(context, onLister);//关闭重新显示用户协议
                    }
                });
        pd.show();
    }

    //设置是否允许协议
    protected void setAgreeAgreement(Context mContext, boolean b) {
        // commit() writes synchronously and returns a success flag, which is ignored here.
        mContext.getSharedPreferences(AG, Context.MODE_PRIVATE).edit().putBoolean(AG, b).commit();
    }

    //获取是否允许该协议
    protected boolean isAgreeAgreement(Context mContext) {
        //如果获取不到就是false
        return mContext.getSharedPreferences(AG, Context.MODE_PRIVATE).getBoolean(AG, false);
    }

    //设置已同意标识
    protected void setAgreeEd(Context mContext, boolean b) {
        // Like setAgreeAgreement, this uses a synchronous commit and ignores the result it
        // returns.
        mContext.getSharedPreferences(AgEd, Context.MODE_PRIVATE).edit().putBoolean(AgEd, b).commit();
    }

    //获取已同意标识
    protected boolean isAgreeEd(Context mContext) {
        return mContext.getSharedPreferences(AgEd, Context.MODE_PRIVATE).getBoolean(AgEd, false);
    }

    //获取用户协议URL
    protected HashMap<String, String> getAgreementUrl() {
        // Returns the same two links as the dialog, but under the fixed keys "reg_agreement" and
        // "privacy_agreement" instead of resource texts; it also overwrites the URL fields.
        regAGUrl = ConstNB.API_HOST + ConstNB.REGISTER_POLICY_URL + "?g=" + ConstNB.GAME_ID;
        pyAGUrl = ConstNB.API_HOST + ConstNB.PRIVACY_POLICY_URL + "?g=" + ConstNB.GAME_ID;
        HashMap<String, String> map = new HashMap<>();
        map.put("reg_agreement", regAGUrl);
        map.put("privacy_agreement", pyAGUrl);
        return map;
    }

    /**
     * 直接设置为已同意协议
     */
    protected void setAgreeAgreement(Context mContext) {
        // Sets both flags without showing any dialog and without calling NBMsa.MsaInit, unlike the
        // agree button.
        setAgreeAgreement(mContext, true);
        setAgreeEd(mContext,true);
    }
}
