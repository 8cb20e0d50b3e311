/*
 * Takes the data object of a server answer, passes its gt and challenge to CaptchaClient.verify,
 * and maps the captcha listener's success or failure onto VerificationInterface.
 */
package com.belsano.helper;

import android.content.Context;

import com.captcha.CaptchaClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the captcha that an 887 answer asks for (its data holds gt and challenge) and hands the
 * solved geetest_challenge, geetest_validate and geetest_seccode on as a JSON string.
 */
public class HumanVerification {
    public interface VerificationInterface {
        void onSuccess(String result);

        void onFailed(String msg);
    }

    /**
     * A missing data object fails at once without starting the captcha; missing gt or challenge
     * keys become empty strings through optString and are passed on as such.
     */
    public static void startCustomFlow(Context context, JSONObject json, final VerificationInterface verification) {
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            verification.onFailed("no captcha data");
            return;
        }
        final String challenge = data.optString("challenge");
        CaptchaClient.verify(context, data.optString("gt"), challenge, new CaptchaClient.Listener() {
            @Override
            public void onSuccess(String validate) {
                try {
                    // The same validate string fills both geetest_validate and geetest_seccode,
                    // and the challenge sent out is echoed back unchanged; a JSONException from
                    // put is reported through onFailed instead.
                    verification.onSuccess(new JSONObject().put("geetest_challenge", challenge)
                            .put("geetest_validate", validate).put("geetest_seccode", validate).toString());
                } catch (JSONException e) {
                    verification.onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String msg) {
                verification.onFailed(msg);
            }
        });
    }
}
