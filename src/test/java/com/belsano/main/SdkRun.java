/*
 * Builds a test host for the SDK. It clears the SDK's singletons and global settings, starts a
 * local BackendServer, points the API, event and passport hosts at it, and creates a Robolectric
 * activity. init and login call the SDK, then block until the callback given to init reports the
 * expected code; init also clicks through the agreement dialog. Waiting runs queued main-looper
 * work and polls, and dialog views are looked up by resource id name among the dialogs Robolectric
 * has recorded as shown.
 */
package com.belsano.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.tapsdk.bootstrap.account.TDSUser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** A game host for the tests: a fresh SDK pointed at a new backend stand-in. */
class SdkRun {
    final BackendServer server;
    final Activity activity;
    final List<Integer> codes = new ArrayList<>();
    Map<String, String> last;

    SdkRun() throws Exception {
        reset();
        server = new BackendServer("1001", "key");
        ConstNB.API_HOST = server.url();
        ConstNB.EVENT_HOST = server.url();
        PassportConst.SDK_HOST = server.url();
        ConstNB.GAME_ID = "1001";
        ConstNB.GAME_KEY = "key";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The SDK keeps singletons; each test starts from new ones. */
    static void reset() throws Exception {
        // Each listed class must declare a static field named sInstance, or getDeclaredField
        // throws and the constructor fails; passing a null target to set writes the static field
        // itself.
        for (Class<?> c : new Class<?>[]{BELSANO.class, NB.class, NBHTTP.class, NBAG.class, Passport.class, PassportLeftPop.class, NBFloatView.class, com.belsano.ui.dialog.NBLoading.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        TDSUser.logOut();
        ConstSDK.IS_OPEN_POP = false;
        ConstSDK.APP_ID = "";
        ConstSDK.TOUTIAO_APP_ID = "";
        ConstSDK.PF_KEY_TO_BELSANO = "taptap";
    }

    SdkRun init() {
        BELSANO.getInstance().init(activity, (code, map) -> {
            // Codes are only appended, never cleared, so await returns at once for a code already
            // reported earlier in the run, for example a second login waiting again for 200.
            codes.add(code);
            last = map;
        });
        agree();
        await(100);
        return this;
    }

    SdkRun login() {
        BELSANO.getInstance().login();
        await(200);
        return this;
    }

    void await(int code) {
        waitUntil(() -> codes.contains(code));
    }

    static void waitUntil(BooleanSupplier condition) {
        // Up to 1000 rounds with a 10 ms sleep each, so about ten seconds of sleeping pass before
        // fail. Each round first runs all queued main-looper tasks and then tests the condition.
        // The sleep gives the HTTP server, which answers on its own thread, time to reply.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached; dialogs " + ShadowDialog.getShownDialogs());
    }

    /** The player ticks and accepts the agreement dialog. */
    static void agree() {
        click("nb_agree_checkbox");
        click("btn_determine");
    }

    /** Clicks the view with this id once a dialog shows it. */
    static void click(String id) {
        waitUntil(() -> view(id) != null);
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with this id in the latest showing dialog that has it. */
    static View view(String id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog backwards, so a view present in several dialogs comes
        // from the latest one still showing; dialogs that are no longer showing are skipped.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            View view = dialog.isShowing() ? dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", "com.belsano.manifest")) : null;
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
