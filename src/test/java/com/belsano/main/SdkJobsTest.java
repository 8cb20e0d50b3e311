package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belsano.helper.NBPayInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** The game-facing jobs beyond the example run, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    private static SdkRun loggedInWithRole() throws Exception {
        SdkRun run = new SdkRun().init().login();
        // Every pay test starts from a login followed by this submitted server and role.
        java.util.Map<String, String> role = new java.util.HashMap<>();
        role.put("serverId", "1");
        role.put("serverName", "S1");
        role.put("roleId", "r1");
        role.put("roleName", "Hero");
        role.put("roleLevel", "1");
        BELSANO.getInstance().submitServerAndRole(role);
        return run;
    }

    /** Pays by alipay and returns the pay page's view. */
    private static WebView alipayPage() {
        pay();
        SdkRun.click("nbpay_submit");
        SdkRun.waitUntil(() -> SdkRun.view("nbpay_webview") != null);
        return (WebView) SdkRun.view("nbpay_webview");
    }

    private static void pay() {
        // The test checking the unpaid result reads "cp-9" back as cpOrderId in the result map.
        BELSANO.getInstance().pay(new NBPayInfo("cp-9", 600, "g1", "Gems", "60 gems", "", ""));
    }

    @Test
    public void initWithoutGameKeyFails() throws Exception {
        SdkRun run = new SdkRun();
        // With an empty key, init must report 101 without the agreement ever being accepted.
        ConstNB.GAME_KEY = "";
        BELSANO.getInstance().init(run.activity, (code, map) -> run.codes.add(code));
        run.await(101);
    }

    @Test
    public void badSignatureFailsTheGameCheck() throws Exception {
        SdkRun run = new SdkRun();
        ConstNB.GAME_KEY = "not-the-key";
        BELSANO.getInstance().init(run.activity, (code, map) -> {
            run.codes.add(code);
            run.last = map;
        });
        SdkRun.agree();
        run.await(101);
        assertTrue(run.last.get("reason").contains("401/bad sign"));
    }

    @Test
    public void alipayPageLeavesTheOrderUnpaid() throws Exception {
        SdkRun run = loggedInWithRole();
        WebView webView = alipayPage();
        // Feeding the web client PAY_FAIL_PATH acts as the pay page reaching its failure address.
        // Closing must then give 301 and never 300.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, run.server.url() + BackendServer.PAY_FAIL_PATH);
        SdkRun.click("nbpay_close");
        run.await(301);
        assertFalse(run.codes.contains(300));
    }

    @Test
    public void paidOrderReachesTheGame() throws Exception {
        SdkRun run = loggedInWithRole();
        WebView webView = alipayPage();
        // Test only: the payment app reports success.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, run.server.url() + "/belsano_e9jGvY8C_success");
        run.await(300);
    }

    @Test
    public void platformOrderIsReportedUnpaid() throws Exception {
        SdkRun run = loggedInWithRole();
        // With no pay methods offered, pay reports 301 at once without any submit, carrying the
        // game's order id.
        run.server.payMethods = new String[0];
        pay();
        run.await(301);
        assertEquals("cp-9", run.last.get("cpOrderId"));
    }

    @Test
    public void unsupportedPayMethodEndsAsPlatformOrder() throws Exception {
        SdkRun run = loggedInWithRole();
        // Only unionpay is offered, and submitting it must still end in 301.
        run.server.payMethods = new String[]{"unionpay"};
        pay();
        SdkRun.click("nbpay_submit");
        run.await(301);
    }

    @Test
    public void statisticsAreSentEncrypted() throws Exception {
        SdkRun run = new SdkRun();
        // The id is set between new SdkRun() and init, so init already sees it when deciding how
        // statistics are sent.
        ConstSDK.TOUTIAO_APP_ID = "1001";
        run.init();
        assertTrue(com.bytedance.applog.AppLog.encryptAndCompress);
    }

    @Test
    public void replyWithoutDataIsASuccess() throws Exception {
        new SdkRun().init();
        java.util.List<String> results = new java.util.ArrayList<>();
        // Posts the online event with empty params through the common request helper.
        NBHTTP.getInstance().post(ConstNB.EVENT_HOST + ConstNB.EVENT_GAME_ONLINE_URI, NBHTTP.getCommonReqParams(new java.util.HashMap<>()), new com.belsano.helper.NBHTTPResult() {
            @Override
            public void onSuccess(org.json.JSONObject json) {
                results.add("success " + json.optJSONObject("data"));
            }

            @Override
            public void onFailed(org.json.JSONObject json) {
                results.add("failed " + json);
            }
        });
        SdkRun.waitUntil(() -> !results.isEmpty());
        // "success {}" means onSuccess gets a json whose data is an empty object rather than
        // missing, so data can be read without a null check.
        assertEquals("success {}", results.get(0));
    }

    @Test
    public void switchAccountLogsOutAndInAgain() throws Exception {
        SdkRun run = new SdkRun().init().login();
        run.codes.clear();
        BELSANO.getInstance().switchAccount();
        // Clearing codes beforehand lets these awaits require a 400 from this switch, followed by
        // a new 200.
        run.await(400);
        run.await(200);
    }

    @Test
    public void oaidComesFromTheDeviceIdService() throws Exception {
        SdkRun run = new SdkRun().init();
        // The OAID must be 36 characters long.
        assertEquals(36, BELSANO.getInstance().getOAID(run.activity).length());
    }

    @Test
    public void toEvaluateOpensTheReviewPage() throws Exception {
        new SdkRun().init();
        ConstSDK.APP_ID = "163025";
        // Clearing the queue first makes the next started activity the one toEvaluate launches.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertTrue(BELSANO.getInstance().toEvaluate());
        android.content.Intent review = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, review.getAction());
        // APP_ID is set after init yet still reaches the review intent, so toEvaluate reads it at
        // call time.
        assertEquals("163025", review.getData().getQueryParameter("app_id"));
    }

    @Test
    public void sidebarFloatButtonCarriesTheRedPoint() throws Exception {
        ConstSDK.IS_OPEN_POP = true;
        SdkRun run = new SdkRun();
        // The flag is set on both sides of new SdkRun(), so it is true when init runs whatever the
        // constructor does.
        ConstSDK.IS_OPEN_POP = true;
        run.server.sidebar = true;
        run.init().login();
        ViewGroup content = run.activity.findViewById(android.R.id.content);
        // The float button is the content's last child. Its child 1 becoming visible is the red
        // point, and clicking child 0 must open the side panel and then hide the point.
        SdkRun.waitUntil(() -> content.getChildCount() > 0 && ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(1).getVisibility() == View.VISIBLE);
        ViewGroup floatView = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        floatView.getChildAt(0).performClick();
        assertTrue(PassportLeftPop.getInstance().isLeftPopShow);
        SdkRun.waitUntil(() -> floatView.getChildAt(1).getVisibility() == View.GONE);
    }

    @Test
    public void initAsksForStorageOnceADay() throws Exception {
        new SdkRun().init();
        // Idling the main looper runs the permission request init posted, which must include
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.content.Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertTrue(java.util.Arrays.asList(request.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)).contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // A second init in the same test must finish with 100 without starting another request.
        SdkRun again = new SdkRun();
        BELSANO.getInstance().init(again.activity, (code, map) -> again.codes.add(code));
        again.await(100);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void updateDownloadsTheNewVersion() throws Exception {
        SdkRun run = new SdkRun();
        // A latest version of 99.0 makes init show the update prompt, and btn_determine starts the
        // download.
        run.server.latestVersion = "99.0";
        BELSANO.getInstance().init(run.activity, (code, map) -> run.codes.add(code));
        SdkRun.agree();
        SdkRun.waitUntil(() -> SdkRun.view("btn_determine") != null);
        // No idling from here: the finished download installs and exits the process.
        SdkRun.view("btn_determine").performClick();
        java.io.File apk = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "belsano/" + com.belsano.helper.utils.NBUtils.getBundleID(run.activity) + "_v99.0.apk");
        // Polls up to 500 times at 10 ms, about 5 s, for the apk to reach 65536 bytes. The apk is
        // named after the bundle id with "_v99.0.apk" under belsano on external storage.
        for (int i = 0; i < 500 && apk.length() < 65536; i++) {
            Thread.sleep(10);
        }
        assertEquals(65536, apk.length());
    }
}
