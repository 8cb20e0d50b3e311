/*
 * Drives the SDK through one full session from a single NBResult callback, so each step starts
 * only when the previous step's code arrives: 100 leads to login, 200 to role submission and a
 * payment, 300 or 301 to logout, and 400 to exit. The backend hosts and game credentials are
 * written into static fields before init runs, and every code received is appended to results in
 * arrival order.
 */
package com.belsano.main;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBServerRoleSubmitTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The example game: points the SDK at the backend given in the "backend_url" extra, then calls
 * init (which asks for storage permission), reads the OAID, then calls login, submitServerAndRole,
 * pay, logout and exit in turn, logging each result code.
 */
public class ExampleActivity extends Activity {
    public static final String GAME_ID = "1001";
    public static final String GAME_KEY = "example-game-key";
    /**
     * Collects every code the callback receives, in arrival order, including codes the switch does
     * not act on.
     */
    public final List<Integer> results = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra returns null when the extra is absent, and that null is then stored in
        // all three host fields.
        String backend = getIntent().getStringExtra("backend_url");
        ConstNB.API_HOST = backend;
        ConstNB.EVENT_HOST = backend;
        PassportConst.SDK_HOST = backend;
        ConstNB.GAME_ID = GAME_ID;
        ConstNB.GAME_KEY = GAME_KEY;

        BELSANO.getInstance().init(this, (code, map) -> {
            results.add(code);
            Log.i("ExampleActivity", "result " + code + " " + map);
            System.out.println("BELSANO result " + code + " " + map);
            switch (code) {
                case 100:
                    // Inside the lambda, this is the activity, so getOAID receives the activity as
                    // its context.
                    Log.i("ExampleActivity", "oaid " + BELSANO.getInstance().getOAID(this));
                    BELSANO.getInstance().login();
                    break;
                case 200:
                    Map<String, String> role = new HashMap<>();
                    role.put("serverId", "1");
                    role.put("serverName", "S1");
                    role.put("roleId", "r1");
                    role.put("roleName", "Hero");
                    role.put("roleLevel", "1");
                    role.put("roleCreateTime", "1700000000");
                    BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.ENTER_GAME, role);
                    // The amount is in fen, so 600 means 6.00 in the main unit; both extra fields
                    // are passed as empty strings.
                    BELSANO.getInstance().pay(new NBPayInfo("cp-1", 600, "g1", "Gems", "60 gems", "", ""));
                    break;
                // 301 is also what Passport.pay reports for an unpaid order, so a failed payment
                // leads to logout as well.
                case 300:
                case 301:
                    BELSANO.getInstance().logout();
                    break;
                case 400:
                    BELSANO.getInstance().exit();
                    break;
            }
        });
    }
}
