package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Passport account screens, each ending logged in or in the error the SDK shows. */
@RunWith(RobolectricTestRunner.class)
public class PassportTest {
    private static void type(String id, String text) {
        // Waiting for the view lets callers type right after requesting a screen, before it has
        // appeared.
        SdkRun.waitUntil(() -> SdkRun.view(id) != null);
        ((EditText) SdkRun.view(id)).setText(text);
    }

    private static void accept(String button) {
        // The agreement box is ticked before every submit this class makes.
        SdkRun.click("nb_agree_checkbox");
        SdkRun.click(button);
    }

    private static SdkRun registered() throws Exception {
        return register(new SdkRun().init());
    }

    /** Registers player1, which logs in, then logs out. */
    private static SdkRun register(SdkRun run) {
        // Clearing codes first means a 200 left over from an earlier login cannot satisfy the
        // await below.
        run.codes.clear();
        Passport.getInstance().showRegView();
        type("et_username", "player1");
        type("et_pwd", "secret1");
        accept("btn_reg_login");
        run.await(200);
        BELSANO.getInstance().logout();
        return run;
    }

    private static void passwordLogin(String password) {
        Passport.getInstance().showLoginNewView();
        type("et_username", "player1");
        type("et_pwd", password);
        accept("btn_determine");
    }

    @Test
    public void wrongPasswordIsShownThenCaptchaRetriesTheLogin() throws Exception {
        SdkRun run = registered();
        // Three wrong passwords in a row must each produce the toast. ShadowToast.reset clears it,
        // so each pass waits for a new one.
        for (int i = 0; i < 3; i++) {
            passwordLogin("wrong");
            SdkRun.waitUntil(() -> ShadowToast.showedToast("wrong password"));
            ShadowToast.reset();
        }
        run.codes.clear();
        passwordLogin("secret1");
        run.await(200);
        // After the right password, player1 must be among the remembered accounts.
        assertTrue(Passport.getInstance().getUsers().contains("player1"));
    }

    private static void smsLogin(SdkRun run) {
        Passport.getInstance().showLoginNewView();
        // tv_title_1 leads to the phone and code fields used next, while tv_title_2 leads to the
        // username and password fields.
        SdkRun.click("tv_title_1");
        type("et_phone", "13800000001");
        SdkRun.click("et_get_code");
        SdkRun.waitUntil(() -> run.server.smsCode("13800000001") != null);
        type("et_code", run.server.smsCode("13800000001"));
        accept("btn_determine");
        run.await(200);
    }

    @Test
    public void smsLoginCreatesThePhoneAccount() throws Exception {
        smsLogin(new SdkRun().init());
    }

    @Test
    public void retrievePasswordResetsItWithThePhoneCode() throws Exception {
        SdkRun run = new SdkRun().init();
        smsLogin(run);
        BELSANO.getInstance().logout();
        run.codes.clear();
        Passport.getInstance().showRetrievePwdView();
        type("confirmAccountEditT", "13800000001");
        SdkRun.click("confirmAccountBtn");
        // Fills each of the five boxes et_input_phone_1 to et_input_phone_5 with "0" before a code
        // is requested.
        for (int i = 1; i <= 5; i++) {
            type("et_input_phone_" + i, "0");
        }
        SdkRun.click("et_get_code");
        SdkRun.waitUntil(() -> run.server.smsCode("13800000001") != null);
        type("et_code", run.server.smsCode("13800000001"));
        type("et_new_pwd", "newpass1");
        SdkRun.click("btnChangePwd");
        // The change-password screen must close before the login view's password tab is used with
        // the new password.
        SdkRun.waitUntil(() -> SdkRun.view("btnChangePwd") == null);
        SdkRun.click("tv_title_2");
        type("et_username", "13800000001");
        type("et_pwd", "newpass1");
        accept("btn_determine");
        run.await(200);
    }

    @Test
    public void deletingAnAccountLeavesThePhoneAccountToLogIn() throws Exception {
        SdkRun run = new SdkRun().init();
        smsLogin(run);
        BELSANO.getInstance().logout();
        // The second SMS login, to the account now known, stores the phone number itself.
        run.codes.clear();
        smsLogin(run);
        BELSANO.getInstance().logout();
        // register adds player1 as another remembered account beside the phone account.
        register(run);
        Passport.getInstance().showLoginNewView();
        SdkRun.click("tv_title_2");
        SdkRun.click("imgBottom");
        android.widget.ListView users = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(run.activity.getResources().getIdentifier("userLv", "id", "com.belsano.manifest"));
        // The row is found by player1's index in getUsers, which has to match the order the
        // drop-down lists accounts in.
        int row = Passport.getInstance().getUsers().indexOf("player1");
        // getView builds a fresh row, so clicking its rlDelete reaches the same delete
        // confirmation a real tap would.
        users.getAdapter().getView(row, null, users).findViewById(run.activity.getResources().getIdentifier("rlDelete", "id", "com.belsano.manifest")).performClick();
        SdkRun.click("btn_determine");
        // No username is typed, so the login uses whatever the screen holds after the delete. The
        // wrong-password toast shows that a login was attempted with it.
        type("et_pwd", "wrong");
        accept("btn_determine");
        SdkRun.waitUntil(() -> ShadowToast.showedToast("wrong password"));
    }

    @Test
    public void changePasswordNeedsTheOldOne() throws Exception {
        SdkRun run = registered();
        Passport.getInstance().showChangePwdView();
        type("etUser", "player1");
        SdkRun.click("btnNext");
        // A wrong old password must give the toast and keep the screen open, so only et_pwd is
        // retyped before the second try.
        type("et_pwd", "wrong");
        type("et_new_pwd", "secret2");
        SdkRun.click("btnChange");
        SdkRun.waitUntil(() -> ShadowToast.showedToast("wrong password"));
        type("et_pwd", "secret1");
        SdkRun.click("btnChange");
        // The screen closing is taken as the change having succeeded, and the login with secret2
        // confirms it.
        SdkRun.waitUntil(() -> SdkRun.view("btnChange") == null);
        run.codes.clear();
        passwordLogin("secret2");
        run.await(200);
    }

    @Test
    public void quickRegisterThenSwitchUserLogsInAgain() throws Exception {
        SdkRun run = new SdkRun().init();
        ConstSDK.IS_SAVE_ACCOUNT_IMAGE = false;
        Passport.getInstance().showLoginNewView();
        accept("tv_q_reg");
        run.await(200);
        // lastUser after quick registration is the generated name. The switch view's enter must
        // log that same account in again.
        String user = Passport.getInstance().lastUser();
        BELSANO.getInstance().logout();
        run.codes.clear();
        Passport.getInstance().showSwiftLoginView();
        SdkRun.click("btn_determine");
        run.await(200);
        assertEquals(user, Passport.getInstance().lastUser());
    }

    @Test
    public void oneLoginUsesThePhoneLine() throws Exception {
        SdkRun run = new SdkRun().init();
        org.robolectric.Shadows.shadowOf((android.telephony.TelephonyManager) run.activity.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setLine1Number("13900000002");
        Passport.getInstance().startOneLogin();
        run.await(200);
        assertEquals("13900000002", Passport.getInstance().lastUser());
    }
}
