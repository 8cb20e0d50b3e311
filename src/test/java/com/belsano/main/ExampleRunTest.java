/*
 * Runs the example activity end to end against a local BackendServer built with the example's game
 * id and key, passing its url as the backend_url extra. The test accepts the agreement, clicks
 * nbpay_close and waits for 500. It then requires exactly 100, 200, 301, 400, 500 in that order.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import backend.BackendServer;

/** The README's start command: runs the example game against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunTest {
    @Test
    public void exampleRunsEveryStep() throws Exception {
        SdkRun.reset();
        BackendServer server = new BackendServer(ExampleActivity.GAME_ID, ExampleActivity.GAME_KEY);
        System.out.println("Backend stand-in at " + server.url());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class).putExtra("backend_url", server.url());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        SdkRun.agree();
        SdkRun.click("nbpay_close");
        // Waits for the last expected code before comparing, so the comparison does not run
        // against a list still filling.
        SdkRun.waitUntil(() -> activity.results.contains(500));
        assertEquals(Arrays.asList(100, 200, 301, 400, 500), activity.results);
        // The server is stopped only when the assertion passes, because a failure throws before
        // this line.
        server.stop();
    }
}
